/*
 * Lets other code register named providers that can veto block breaking, placing, damage and
 * explosions at a position. isDenied asks each provider in registration order and returns true on
 * the first DENY. A provider that throws, or that returns null, also causes a denial. Failures are
 * logged at most once per minute per provider. Providers are kept in an immutable list that is
 * swapped on each registration, so queries never lock while registration is serialized.
 */
package de.ixvenia.dtccore.api;

import com.mojang.logging.LogUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.function.BiConsumer;
import java.util.function.LongSupplier;

import net.minecraft.core.BlockPos;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;

import org.jspecify.annotations.Nullable;
import org.slf4j.Logger;

public final class AreaProtectionApi {
    private static final Logger LOGGER = LogUtils.getLogger();
    /**
     * Failure timestamps use System.nanoTime, which matches the nanosecond interval in Registry.
     */
    private static final Registry PROVIDERS = new Registry(System::nanoTime,
            (id, failure) -> LOGGER.error(
                    "Area protection provider {} failed; denying this operation (at most once/minute/provider)",
                    id, failure));

    private AreaProtectionApi() {
    }

    public enum Operation {
        BREAK,
        PLACE,
        DAMAGE,
        EXPLOSION
    }

    public enum Decision {
        PASS,
        DENY
    }

    @FunctionalInterface
    public interface Provider {
        Decision query(ServerLevel level, BlockPos pos, Operation operation, @Nullable Entity actor);
    }

    public static void registerProvider(Identifier id, Provider provider) {
        PROVIDERS.register(id, provider);
    }

    public static boolean isDenied(ServerLevel level, BlockPos pos, Operation operation, @Nullable Entity actor) {
        Objects.requireNonNull(level, "level");
        return PROVIDERS.isDenied(level, pos, operation, actor);
    }

    static final class Registry {
        /**
         * 60 seconds in nanoseconds.
         */
        private static final long FAILURE_LOG_INTERVAL_NANOS = 60_000_000_000L;

        private final LongSupplier clock;
        private final BiConsumer<Identifier, Throwable> failureLogger;
        /**
         * Replaced as a whole by register and read without locking by isDenied; volatile makes a
         * new list visible to query threads.
         */
        private volatile List<Entry> entries = List.of();

        Registry(LongSupplier clock, BiConsumer<Identifier, Throwable> failureLogger) {
            this.clock = Objects.requireNonNull(clock, "clock");
            this.failureLogger = Objects.requireNonNull(failureLogger, "failureLogger");
        }

        /**
         * Synchronized so that two registrations cannot both copy the same old list and lose an
         * entry.
         */
        synchronized void register(Identifier id, Provider provider) {
            if (id == null || provider == null) {
                throw new IllegalArgumentException("provider");
            }
            for (Entry entry : this.entries) {
                if (entry.id.equals(id)) {
                    // Registering the same provider instance again under the same id does nothing;
                    // a different provider under a taken id throws.
                    if (entry.provider == provider) {
                        return;
                    }
                    throw new IllegalStateException("An area protection provider is already registered for " + id);
                }
            }
            List<Entry> updated = new ArrayList<>(this.entries);
            updated.add(new Entry(id, provider));
            this.entries = List.copyOf(updated);
        }

        boolean isDenied(ServerLevel level, BlockPos pos, Operation operation, @Nullable Entity actor) {
            // Each provider gets an immutable copy, so a provider cannot see changes if the caller
            // mutates a mutable position during the loop.
            BlockPos immutablePosition = Objects.requireNonNull(pos, "position").immutable();
            Objects.requireNonNull(operation, "operation");
            for (Entry entry : this.entries) {
                try {
                    // A null decision throws NullPointerException, which the catch below turns
                    // into a denial.
                    Decision decision = Objects.requireNonNull(
                            entry.provider.query(level, immutablePosition, operation, actor),
                            "area protection decision");
                    if (decision == Decision.DENY) {
                        return true;
                    }
                } catch (RuntimeException | LinkageError failure) {
                    // Only the logging is rate-limited; every failing call still denies.
                    if (entry.shouldLog(this.clock.getAsLong())) {
                        this.failureLogger.accept(entry.id, failure);
                    }
                    // A failing provider denies the operation.
                    return true;
                }
            }
            // No providers, or every provider answering PASS, allows the operation.
            return false;
        }

        private static final class Entry {
            private final Identifier id;
            private final Provider provider;
            /**
             * Distinguishes the first failure, which is always logged, from a lastFailureLog of 0.
             */
            private boolean failureLogged;
            private long lastFailureLog;

            private Entry(Identifier id, Provider provider) {
                this.id = id;
                this.provider = provider;
            }

            /**
             * Synchronized per entry because several threads may report failures for the same
             * provider. Example: failures at t=0 s and t=30 s log once, and a failure at t=61 s
             * logs again.
             */
            private synchronized boolean shouldLog(long now) {
                if (this.failureLogged && now - this.lastFailureLog < FAILURE_LOG_INTERVAL_NANOS) {
                    return false;
                }
                this.failureLogged = true;
                this.lastFailureLog = now;
                return true;
            }
        }
    }
}
