/*
 * Gates repair experience awards behind a single bound Source. bindSource stores the first source
 * in the shared SOURCE reference and returns a SourceHandle. The handle's submit validates its
 * inputs, builds a Receipt tied to the calling thread, and forwards it to
 * CharacterProgressionApi.repair only when the receipt is current. The receipt stays usable only
 * inside that submit call, and code receiving it may call claim once.
 */
package de.ixvenia.dtccore.api;

import java.util.Objects;
import java.util.Optional;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicReference;

import net.minecraft.server.level.ServerPlayer;

public final class BlockRepairCompletion {
    private static final AtomicReference<Source> SOURCE = new AtomicReference<>();

    private BlockRepairCompletion() {}

    /** Only the first bound source is accepted; later binds get an empty result. */
    public static Optional<SourceHandle> bindSource(Source source) {
        Objects.requireNonNull(source);
        return SOURCE.compareAndSet(null, source)
                ? Optional.of(new SourceHandle(source)) : Optional.empty();
    }

    @FunctionalInterface
    public interface Source {
        boolean current(Object token, Receipt receipt);
    }

    public static final class SourceHandle {
        private final Source source;

        private SourceHandle(Source source) {
            this.source = source;
        }

        public CharacterProgressionApi.AwardResult submit(Object token, ServerPlayer player,
                                                          UUID id, CharacterProgressionApi.RepairObservation observation,
                                                          long baseXp) {
            // Any null argument, or a baseXp outside 1..1,000,000,000, returns unavailable before
            // a receipt exists. For example, a baseXp of 0 or 1,000,000,001 is refused.
            if (token == null || player == null || id == null || observation == null
                    || baseXp <= 0L || baseXp > 1_000_000_000L) {
                return CharacterProgressionApi.AwardResult.unavailable();
            }
            Receipt receipt = new Receipt(this, token, player, id, observation, baseXp);
            try {
                return receipt.current()
                        ? CharacterProgressionApi.repair(player.level().getServer(), player.getUUID(), receipt)
                        : CharacterProgressionApi.AwardResult.unavailable();
            } finally {
                // Closing the receipt in finally, even when repair throws, makes current and claim
                // return false for any receipt kept past this call.
                receipt.open = false;
            }
        }
    }

    public static final class Receipt {
        private final SourceHandle handle;
        private final Object token;
        /**
         * Captured in the constructor, so current succeeds only on the thread that called submit.
         */
        private final Thread thread;
        private final ServerPlayer player;
        private final UUID id;
        private final CharacterProgressionApi.RepairObservation observation;
        private final long baseXp;
        private boolean open = true;
        private boolean claimed;

        private Receipt(SourceHandle handle, Object token, ServerPlayer player, UUID id,
                        CharacterProgressionApi.RepairObservation observation, long baseXp) {
            this.handle = handle;
            this.token = token;
            this.player = player;
            this.id = id;
            this.observation = observation;
            this.baseXp = baseXp;
            this.thread = Thread.currentThread();
        }

        public ServerPlayer player() { return player; }
        public UUID id() { return id; }
        public long baseXp() { return baseXp; }
        public CharacterProgressionApi.RepairObservation observation() { return observation; }

        /**
         * All five checks must hold: same thread, still open, the bound source is still this
         * handle's source by identity, the observation reports its provider as current, and the
         * source accepts the token and receipt. The source callback runs last, only after the
         * cheaper checks pass.
         */
        public boolean current() {
            return Thread.currentThread() == thread && open
                    && SOURCE.get() == handle.source && observation.currentProvider()
                    && handle.source.current(token, this);
        }

        /**
         * One-shot. The first call that finds the receipt current sets claimed and returns true,
         * and every later call returns false. A call made while current is false also returns
         * false and leaves claimed unset.
         */
        public boolean claim() {
            if (claimed || !current()) return false;
            claimed = true;
            return true;
        }
    }
}
