/*
 * Holds at most one registered source that, for a player's own direct kill of a live zombie on the
 * server thread, hands out an Authority, which observe wraps in an Observation. registerSource
 * stores the Registration in a volatile field. observe reads that field once and checks it again
 * after the source call. Closing the Registration clears the field only if it is still current. A
 * thread-local array rejects nested observe calls made from inside the source. Observation.current
 * re-checks the world state and compares the returned ranks with the paid ranks captured at
 * observe time, closing the authority on any mismatch or failure.
 */
package de.ixvenia.dtccore.api;

import de.ixvenia.dtccore.api.skill.CharacterSkillRanks;

import java.util.Objects;

import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.monster.zombie.Zombie;

/** Lets one registered source supply a same-thread rank and ledger view for a player's kill of a primary zombie. */
public final class HeavyKillOwnerObservationApi {
    /**
     * Volatile so observe, isCurrent and Observation see registrations and closes made under the
     * class lock without taking the lock themselves.
     */
    private static volatile Registration binding;
    /**
     * Set only while a source call runs on this thread; a nested observe sets element 0 so the
     * outer call discards its authority.
     */
    private static final ThreadLocal<boolean[]> READING = new ThreadLocal<>();

    private HeavyKillOwnerObservationApi() {
    }

    /** Rank and ledger snapshots that must share the same owner revision. */
    public record View(CharacterSkillRanks.Snapshot ranks, CharacterProgressionApi.Snapshot ledger) {
        /**
         * A View can only pair snapshots of one revision, e.g. ranks at owner revision 7 with a
         * ledger at revision 8 throws.
         */
        public View {
            Objects.requireNonNull(ranks);
            Objects.requireNonNull(ledger);
            if (ranks.ownerRevision() != ledger.revision()) {
                throw new IllegalArgumentException("owner view mismatch");
            }
        }
    }

    /** Live authority handed out by the registered source; closed when the observation ends. */
    public interface Authority {
        View current();

        void close();
    }

    @FunctionalInterface
    public interface Source {
        Authority observe(ServerPlayer carrier, Zombie primary, DamageSource source,
                CharacterSkillRanks.Snapshot paidRanks);
    }

    /**
     * Synchronized so two registrations cannot both see an empty slot; a second one throws until
     * the first Registration is closed.
     */
    public static synchronized Registration registerSource(MinecraftServer server, Source source) {
        if (binding != null) {
            throw new IllegalStateException("kill-owner observation source already registered");
        }
        Registration value = new Registration(Objects.requireNonNull(server), Objects.requireNonNull(source));
        binding = value;
        return value;
    }

    public static final class Registration implements AutoCloseable {
        private final MinecraftServer server;
        private final Source source;

        private Registration(MinecraftServer server, Source source) {
            this.server = server;
            this.source = source;
        }

        /**
         * Turns false once this Registration is closed or another has replaced it.
         */
        public boolean isCurrent() {
            return binding == this;
        }

        @Override
        public void close() {
            // Uses the same monitor as registerSource and clears only its own binding, so a stale
            // Registration cannot remove a newer one.
            synchronized (HeavyKillOwnerObservationApi.class) {
                if (binding == this) {
                    binding = null;
                }
            }
        }
    }

    /**
     * Every rejected case returns null rather than throwing, so callers treat null as no
     * observation available.
     */
    public static Observation observe(ServerPlayer carrier, Zombie primary, DamageSource source,
                                      CharacterSkillRanks.Snapshot paidRanks) {
        Registration owner = binding;
        // Needs the registered server's own thread and a zombie that is alive, not removed and in
        // the player's level. The damage source's causing and direct entity must both be the
        // player, so indirect kills such as by projectile give null.
        if (owner == null || carrier == null || primary == null || source == null || paidRanks == null
                || carrier.level().getServer() != owner.server || !owner.server.isSameThread()
                || !primary.isAlive() || primary.isRemoved() || primary.level() != carrier.level()
                || source.getEntity() != carrier || source.getDirectEntity() != carrier) {
            return null;
        }
        // A present array means this call is nested inside a running source call on this thread;
        // flagging it makes the outer call give up as well.
        boolean[] outer = READING.get();
        if (outer != null) {
            outer[0] = true;
            return null;
        }
        boolean[] guard = new boolean[]{false};
        READING.set(guard);
        Authority authority = null;
        try {
            authority = owner.source.observe(carrier, primary, source, paidRanks);
            // Discards the authority if the source returned nothing, made a nested observe call,
            // or the registration was closed or replaced during the call; a non-null authority is
            // closed first so it is not left open.
            if (authority == null || guard[0] || binding != owner) {
                if (authority != null) {
                    authority.close();
                }
                return null;
            }
            return new Observation(owner, authority, carrier, primary, paidRanks);
        } catch (RuntimeException | LinkageError unavailable) {
            if (authority != null) {
                authority.close();
            }
            return null;
        } finally {
            // Removed rather than reset, so the thread keeps no value after the call.
            READING.remove();
        }
    }

    /** Re-verifies player, primary, connection and tick before and after every read. */
    public static final class Observation implements AutoCloseable {
        private final Registration owner;
        private final Authority authority;
        private final ServerPlayer player;
        private final Zombie primary;
        private final CharacterSkillRanks.Snapshot paid;
        /**
         * Owning thread; current() fails its checks and close() does nothing on any other thread.
         */
        private final Thread thread = Thread.currentThread();
        /**
         * Connection and game tick are captured at construction, so local() fails after a
         * reconnect or once the tick advances; an Observation is only usable within the tick it
         * was created in.
         */
        private final Object connection;
        private final long tick;
        private boolean closed;
        /**
         * Marks a read in progress so a re-entrant current() from inside authority.current() can
         * be detected.
         */
        private boolean reading;

        private Observation(Registration owner, Authority authority, ServerPlayer player,
                            Zombie primary, CharacterSkillRanks.Snapshot paid) {
            this.owner = owner;
            this.authority = authority;
            this.player = player;
            this.primary = primary;
            this.paid = paid;
            this.connection = player.connection;
            this.tick = player.level().getGameTime();
        }

        /**
         * Called both before and after the authority read, so a change made during the read, such
         * as the zombie leaving the level or the player disconnecting, is caught.
         */
        private boolean local() {
            return !closed && Thread.currentThread() == thread && binding == owner
                    && owner.server.isSameThread() && player.level().getServer() == owner.server
                    && primary.level() == player.level() && !player.isRemoved() && player.isAlive()
                    && !player.hasDisconnected() && player.connection == connection
                    && player.connection != null && player.connection.player == player
                    && owner.server.getPlayerList().getPlayer(player.getUUID()) == player
                    && player.level().getGameTime() == tick && !primary.isRemoved()
                    && player.level().getEntity(primary.getUUID()) == primary;
        }

        public View current() {
            // A nested call closes the whole observation and returns null; the outer call then
            // fails its second local() check because closed is set.
            if (reading) {
                close();
                return null;
            }
            if (!local()) {
                close();
                return null;
            }
            reading = true;
            try {
                View value = authority.current();
                // Besides revalidation, the returned ranks must match the paid snapshot in catalog
                // id, catalog version and rank map; the owner revision is compared only inside
                // View.
                if (!local() || value == null || !value.ranks().catalogId().equals(paid.catalogId())
                        || value.ranks().catalogVersion() != paid.catalogVersion()
                        || !value.ranks().ranks().equals(paid.ranks())) {
                    close();
                    return null;
                }
                return value;
            } catch (RuntimeException | LinkageError unavailable) {
                close();
                return null;
            } finally {
                // Cleared in finally so a failed read does not leave the observation marked as
                // reading.
                reading = false;
            }
        }

        @Override
        public void close() {
            // A repeated call or a call from another thread does nothing, so authority.close runs
            // at most once per Observation.
            if (Thread.currentThread() != thread || closed) {
                return;
            }
            closed = true;
            authority.close();
        }
    }
}
