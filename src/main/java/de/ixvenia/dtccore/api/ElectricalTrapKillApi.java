/*
 * Lets exactly one producer confirm electrical-trap kills and hands each confirmation to a single
 * consumer. registerSource installs the producer once. read asks it for an Authority for a
 * specific victim and native damage source and wraps a non-null answer in a Kill tied to the
 * reading thread. Kill.current rechecks every held fact against live state, consume hands the kill
 * out once, and close switches both off.
 */
package de.ixvenia.dtccore.api;

import java.util.Objects;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.LivingEntity;

/** Single-source, single-consumer authority for electrical-trap kills. */
public final class ElectricalTrapKillApi {
    /**
     * Volatile so read sees a registration made on another thread without locking; it is only
     * written inside the synchronized registerSource.
     */
    private static volatile Source source;

    private ElectricalTrapKillApi() {}

    @FunctionalInterface
    public interface Source {
        Authority confirmed(LivingEntity victim, DamageSource nativeSource);
    }

    /** The source decides whether its confirmation is still current. */
    public interface Authority {
        ServerPlayer owner();
        boolean current();
    }

    /**
     * Synchronized so two concurrent registrations cannot both see null; any second registration
     * throws, even with the same producer.
     */
    public static synchronized void registerSource(Source producer) {
        Objects.requireNonNull(producer);
        if (source != null) {
            throw new IllegalStateException("Electrical trap source already registered");
        }
        source = producer;
    }

    /** Returns the registered source's confirmation for this kill, or {@code null}. */
    public static Kill read(LivingEntity victim, DamageSource nativeSource) {
        // Read once into a local so the null check and the call use the same producer.
        Source producer = source;
        if (producer == null || victim == null || nativeSource == null) {
            return null;
        }
        Authority authority = producer.confirmed(victim, nativeSource);
        return authority == null ? null : new Kill(producer, authority, victim, nativeSource);
    }

    public static final class Kill implements AutoCloseable {
        private final Source producer;
        private final Authority authority;
        private final LivingEntity victim;
        private final DamageSource nativeSource;
        private final ServerPlayer owner;
        /**
         * The creating thread; current, consume and close do nothing useful on any other thread.
         */
        private final Thread thread = Thread.currentThread();
        private boolean consumed;
        private boolean closed;

        private Kill(Source producer, Authority authority, LivingEntity victim, DamageSource nativeSource) {
            this.producer = producer;
            this.authority = authority;
            this.victim = victim;
            this.nativeSource = nativeSource;
            // Owner is captured once here; current later compares it by identity with the
            // authority's live owner, so an owner change, or a null owner at read time, makes the
            // kill stale.
            this.owner = authority.owner();
        }

        public ServerPlayer owner() { return owner; }

        /** A held fact is not sufficient; the producer, exact objects, owner, and authority must still agree. */
        public boolean current(LivingEntity actualVictim, DamageSource actualSource) {
            // All comparisons are by identity, so an equal but different victim or damage source
            // object does not match.
            return !closed
                && Thread.currentThread() == thread
                && ElectricalTrapKillApi.source == producer
                && victim == actualVictim
                && nativeSource == actualSource
                && owner != null
                && authority.current()
                && authority.owner() == owner;
        }

        /** The confirmed kill has a single downstream consumer for its lifetime. */
        public boolean consume() {
            // Returns true at most once per Kill and does not itself call current.
            if (closed || consumed || Thread.currentThread() != thread) return false;
            consumed = true;
            return true;
        }

        @Override public void close() {
            // A close from another thread is ignored and leaves the kill open.
            if (Thread.currentThread() == thread) closed = true;
        }
    }
}
