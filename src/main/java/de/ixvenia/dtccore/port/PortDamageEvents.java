package de.ixvenia.dtccore.port;

import de.ixvenia.dtccore.archery.DrawControlDamageScope;

import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Consumer;

import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.LivingEntity;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.entity.living.LivingDamageEvent;
import net.minecraftforge.eventbus.api.EventPriority;

/**
 * Server-side damage hooks:
 *
 * <ul>
 *   <li>{@code fireIncoming} lets listeners change the incoming damage amount.</li>
 *   <li>The post listeners receive the amount recorded from {@link LivingDamageEvent}
 *       at {@code LOWEST} (0 when the event was canceled), delivered by {@code firePost}.</li>
 * </ul>
 */
public final class PortDamageEvents {

    /**
     * Copy-on-write: listeners may be added while another thread is firing.
     */
    private static final List<Consumer<IncomingDamage>> INCOMING = new CopyOnWriteArrayList<>();
    private static final List<Consumer<DamagePost>> POST = new CopyOnWriteArrayList<>();
    /**
     * Weak keys, so a record whose firePost never comes does not keep its entity reachable; at
     * most one pending record per entity.
     */
    private static final Map<LivingEntity, DamagePost> PENDING = new WeakHashMap<>();

    /**
     * Read and written only under the class lock held by addPostListener.
     */
    private static boolean registered;

    private PortDamageEvents() {
    }

    /** Registers a listener for the mutable incoming damage amount. */
    public static synchronized void addIncomingListener(Consumer<IncomingDamage> listener) {
        INCOMING.add(listener);
    }

    /** Registers a listener for the recorded post-resolution amount and source. */
    public static synchronized void addPostListener(Consumer<DamagePost> listener) {
        // The Forge listener is registered lazily, when the first post listener is added.
        register();
        POST.add(listener);
    }

    private static void register() {
        if (!registered) {
            registered = true;
            // LOWEST + receiveCanceled: observe last, including canceled events.
            MinecraftForge.EVENT_BUS.addListener(
                    EventPriority.LOWEST, true, LivingDamageEvent.class, PortDamageEvents::captureDamage);
        }
    }

    private static void captureDamage(LivingDamageEvent event) {
        LivingEntity entity = event.getEntity();
        // Client-side levels record nothing.
        if (entity.m_9236_().m_5776_()) {
            return;
        }
        synchronized (PENDING) {
            // A later damage event for the same entity before firePost replaces the earlier
            // record.
            PENDING.put(entity, new DamagePost(
                    entity, event.getSource(), event.isCanceled() ? 0.0F : event.getAmount()));
        }
    }

    /**
     * Runs the incoming listeners inside the draw-control damage scope and returns the
     * resulting amount; on the client or without listeners the amount is returned unchanged.
     */
    public static float fireIncoming(LivingEntity entity, DamageSource source, float amount) {
        // With no listeners nothing is allocated; on the client the input is always returned.
        if (INCOMING.isEmpty() || entity.m_9236_().m_5776_()) {
            return amount;
        }
        IncomingDamage event = new IncomingDamage(entity, source, amount);
        DrawControlDamageScope.incoming(entity, event, () -> {
            for (Consumer<IncomingDamage> listener : INCOMING) {
                listener.accept(event);
            }
            return false;
        });
        // The amount after all listeners; for example, 10 halved by one listener and raised by 2
        // by the next gives 7.
        return event.getAmount();
    }

    public static void firePost(LivingEntity entity) {
        DamagePost event;
        synchronized (PENDING) {
            // Removing the record consumes it, so each recorded damage reaches post listeners at
            // most once.
            event = PENDING.remove(entity);
        }
        // Nothing is recorded on the client, before the first post listener, or after the record
        // has been consumed.
        if (event == null) {
            return;
        }
        for (Consumer<DamagePost> listener : POST) {
            listener.accept(event);
        }
    }

    /** Incoming damage with a mutable amount. */
    public static final class IncomingDamage {

        private final LivingEntity entity;
        private final DamageSource source;
        private final float originalAmount;
        private float amount;

        IncomingDamage(LivingEntity entity, DamageSource source, float originalAmount) {
            this.entity = entity;
            this.source = source;
            this.originalAmount = originalAmount;
            // The amount starts equal to the original until a listener changes it.
            this.amount = originalAmount;
        }

        public LivingEntity getEntity() {
            return this.entity;
        }

        public DamageSource getSource() {
            return this.source;
        }

        /** The current (possibly already-mutated) damage amount. */
        public float getAmount() {
            return this.amount;
        }

        public void setAmount(float amount) {
            this.amount = amount;
        }

        /** The damage as received before any mutation in this event. */
        public float getOriginalAmount() {
            return this.originalAmount;
        }

        /** Returns this event itself. */
        public Object getContainer() {
            return this;
        }

        /** Constant false — there is no cancel path. */
        public boolean isCanceled() {
            return false;
        }
    }

    /** The entity, source and the recorded damage amount. */
    public static final class DamagePost {

        private final LivingEntity entity;
        private final DamageSource source;
        private final float newDamage;

        DamagePost(LivingEntity entity, DamageSource source, float newDamage) {
            this.entity = entity;
            this.source = source;
            this.newDamage = newDamage;
        }

        public LivingEntity getEntity() {
            return this.entity;
        }

        public DamageSource getSource() {
            return this.source;
        }

        /** Damage amount recorded at {@code LOWEST} (0 when the event was canceled). */
        public float getNewDamage() {
            return this.newDamage;
        }
    }
}
