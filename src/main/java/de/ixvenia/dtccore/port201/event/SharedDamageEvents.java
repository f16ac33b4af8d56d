package de.ixvenia.dtccore.port201.event;

import de.ixvenia.dtccore.port.PortDamageEvents;

import java.util.Map;
import java.util.WeakHashMap;

import net.minecraft.world.entity.LivingEntity;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.entity.living.LivingAttackEvent;
import net.minecraftforge.event.entity.living.LivingHurtEvent;
import net.minecraftforge.eventbus.api.EventPriority;

/**
 * Shared damage notifications.
 * <p>
 * Server-side, the incoming amount and the absorption before the hit are recorded from
 * {@link LivingAttackEvent} and {@link LivingHurtEvent}. {@link LivingIncomingDamageEvent} is posted for
 * incoming damage, and {@link LivingDamageEvent.Post} after damage, carrying the original amount and the
 * absorption consumed.
 * <p>
 * Nothing is recorded or posted while a pipeline owner has {@linkplain #claimPipeline(String) claimed}
 * the damage outcome.
 */
public final class SharedDamageEvents {
    /** Incoming damage amount and absorption before the hit, keyed by entity for the duration of a hit. */
    private static final Map<LivingEntity, float[]> HURT = new WeakHashMap<>();

    /** The mod claiming the damage outcome; read on every server hit, so volatile. */
    private static volatile String pipelineOwner;

    /**
     * This is guarded by the synchronized init rather than by volatile.
     */
    private static boolean initialized;

    private SharedDamageEvents() {
    }

    /**
     * Claims the damage outcome; suppresses {@link LivingIncomingDamageEvent} and
     * {@link LivingDamageEvent.Post}.
     */
    public static void claimPipeline(String pipelineOwner) {
        SharedDamageEvents.pipelineOwner = pipelineOwner;
    }

    /** The mod that claimed the damage pipeline, or null when unclaimed. */
    public static String pipelineOwner() {
        return pipelineOwner;
    }

    /** Idempotent listener registration. */
    public static synchronized void init() {
        if (initialized) {
            return;
        }
        initialized = true;

        // HIGHEST priority together with receiving cancelled events captures the amount before
        // other listeners change it.
        MinecraftForge.EVENT_BUS.addListener(EventPriority.HIGHEST, true, LivingAttackEvent.class, event -> {
            // Client-side levels and claimed pipelines record nothing, so later stages find no
            // entry.
            if (pipelineOwner == null && !event.getEntity().m_9236_().m_5776_()) {
                synchronized (HURT) {
                    // Index 0 holds the incoming amount and index 1 the absorption. A second
                    // attack before the post step overwrites the entry.
                    HURT.put(event.getEntity(), new float[]{event.getAmount(),
                            event.getEntity().m_6103_()});
                }
            }
        });

        MinecraftForge.EVENT_BUS.addListener(EventPriority.HIGHEST, true, LivingHurtEvent.class, event -> {
            LivingEntity entity = event.getEntity();
            if (pipelineOwner != null || entity.m_9236_().m_5776_()) {
                return;
            }
            synchronized (HURT) {
                float[] entry = HURT.get(entity);
                if (entry == null) {
                    // On a hurt with no prior attack record, the amount stored is the hurt-stage
                    // amount, not the attack-stage one.
                    HURT.put(entity, new float[]{event.getAmount(), entity.m_6103_()});
                } else {
                    // The attack-time amount is kept, but absorption is refreshed because it can
                    // change between attack and hurt.
                    entry[1] = entity.m_6103_();
                }
            }
        });

        PortDamageEvents.addIncomingListener(damage -> {
            if (pipelineOwner != null) {
                return;
            }
            LivingIncomingDamageEvent event = new LivingIncomingDamageEvent(damage.getEntity(),
                    damage.getSource(), damage.getAmount());
            MinecraftForge.EVENT_BUS.post(event);
            // Listeners may change the amount, so it is written back to the underlying damage.
            damage.setAmount(event.getAmount());
        });

        PortDamageEvents.addPostListener(post -> {
            if (pipelineOwner != null) {
                return;
            }
            LivingEntity entity = post.getEntity();
            float[] entry;
            synchronized (HURT) {
                // The entry is removed rather than read, so it cannot leak into the next hit.
                // WeakHashMap also drops entries for entities no longer referenced.
                entry = HURT.remove(entity);
            }
            // Without a recorded entry the original damage is the final amount and no absorption is reported.
            float originalAttack = entry == null ? post.getNewDamage() : entry[0];
            float absorption =
                entry == null ? 0f : Math.max(0f, entry[1] - entity.m_6103_());
            MinecraftForge.EVENT_BUS.post(new LivingDamageEvent.Post(entity, post.getSource(),
                originalAttack, post.getNewDamage(), absorption));
        });
    }
}
