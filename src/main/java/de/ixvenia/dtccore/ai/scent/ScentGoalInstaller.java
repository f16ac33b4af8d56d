/*
 * Adds a ScentInvestigateGoal to each zombie that joins a server level, but only if
 * ZombiePerceptionService manages it and both scent switches in ServerConfig are on. INSTALLED
 * records each zombie that got the goal, keyed by object identity through weak references, so a
 * second join event for the same live zombie adds nothing. When a zombie is garbage-collected its
 * reference is queued on COLLECTED_ZOMBIES, and those entries are purged before each insertion.
 * Server stop empties both structures. Every access to the set and the queue happens while holding
 * the INSTALLED lock.
 */
package de.ixvenia.dtccore.ai.scent;

import net.neoforged.bus.api.EventPriority;
import net.neoforged.bus.api.SubscribeEvent;
import de.calsator.neofab.fml.common.EventBusSubscriber;
import de.calsator.neofab.neoforge.event.entity.EntityJoinLevelEvent;
import de.calsator.neofab.neoforge.event.server.ServerStoppingEvent;
import de.ixvenia.dtccore.config.ServerConfig;
import de.ixvenia.dtccore.survival.perception.ZombiePerceptionService;

import java.lang.ref.ReferenceQueue;
import java.lang.ref.WeakReference;
import java.util.HashSet;
import java.util.Set;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.monster.zombie.Zombie;

@EventBusSubscriber(modid = "b7_core")
public final class ScentGoalInstaller {
    public static final int GOAL_PRIORITY = 5;

    /**
     * Weak references to collected zombies are enqueued here, which is how
     * removeCollectedReferences finds the stale set entries.
     */
    private static final ReferenceQueue<Zombie> COLLECTED_ZOMBIES = new ReferenceQueue<>();
    /**
     * Holds weak references, so tracking a zombie never keeps it in memory; equality and hashing
     * go by referent identity.
     */
    private static final Set<IdentityWeakReference> INSTALLED = new HashSet<>();

    private ScentGoalInstaller() {
    }

    /**
     * Lowest priority, so this runs after the other handlers for the same join event.
     */
    @SubscribeEvent(priority = EventPriority.LOWEST)
    private static void onEntityJoin(EntityJoinLevelEvent event) {
        if (!(event.getLevel() instanceof ServerLevel)
                || !(event.getEntity() instanceof Zombie zombie)
                || !ZombiePerceptionService.isManaged(zombie)
                || !ServerConfig.scentSystemEnabled()
                || !ServerConfig.zombieScentEnabled()) {
            return;
        }
        boolean install;
        synchronized (INSTALLED) {
            // Purges stale entries first, so the set only grows with zombies that are still
            // reachable.
            removeCollectedReferences();
            // add returns false when a reference to the same zombie instance is already present,
            // so the goal is installed at most once per live zombie.
            install = INSTALLED.add(new IdentityWeakReference(zombie));
        }
        // The goal is added outside the lock; the decision was already made atomically inside it.
        if (install) {
            zombie.goalSelector.addGoal(GOAL_PRIORITY, new ScentInvestigateGoal(zombie));
        }
    }

    @SubscribeEvent
    private static void onServerStopping(ServerStoppingEvent event) {
        synchronized (INSTALLED) {
            INSTALLED.clear();
            // Drains pending references so none stay queued for a set that no longer holds them.
            while (COLLECTED_ZOMBIES.poll() != null) {
            }
        }
    }

    /**
     * Only called while holding the INSTALLED lock.
     */
    private static void removeCollectedReferences() {
        IdentityWeakReference reference;
        while ((reference = (IdentityWeakReference) COLLECTED_ZOMBIES.poll()) != null) {
            // Removal still finds the entry after the referent is cleared, because hashCode is the
            // stored identity hash and equals matches the same reference object.
            INSTALLED.remove(reference);
        }
    }

    private static final class IdentityWeakReference extends WeakReference<Zombie> {
        /**
         * Captured at construction because get() returns null once the zombie is collected, and
         * the hash must not change while the reference sits in the set.
         */
        private final int identityHash;

        private IdentityWeakReference(Zombie zombie) {
            super(zombie, COLLECTED_ZOMBIES);
            this.identityHash = System.identityHashCode(zombie);
        }

        @Override
        public int hashCode() {
            return this.identityHash;
        }

        @Override
        public boolean equals(Object other) {
            if (this == other) {
                return true;
            }
            if (other instanceof IdentityWeakReference reference) {
                Zombie zombie = get();
                // Two references are equal only if both still point to the same object; a cleared
                // reference equals nothing except itself.
                return zombie != null && zombie == reference.get();
            }
            return false;
        }
    }
}
