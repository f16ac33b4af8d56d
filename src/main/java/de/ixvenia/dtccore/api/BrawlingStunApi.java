/*
 * Lets one registered Reader look up the stun effect a living entity already has, and wraps each
 * lookup in checks. readExisting runs the reader through ReaderSlot with a before check: server
 * level, server thread, entity alive and present. An after check then requires the entity to still
 * be in the same level and to carry exactly the returned effect instance. ReaderSlot holds the
 * single provider and a per-thread guard against nested reads. A failed check, a nested read or an
 * exception yields null.
 */
package de.ixvenia.dtccore.api;

import java.util.Objects;
import java.util.function.BiPredicate;
import java.util.function.Function;
import java.util.function.Predicate;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.LivingEntity;

public final class BrawlingStunApi {
    private static final ReaderSlot<LivingEntity, MobEffectInstance> READER = new ReaderSlot<>();

    private BrawlingStunApi() {}

    public static void registerReader(Reader reader) {
        Objects.requireNonNull(reader, "reader");
        READER.register(reader::read);
    }

    public static MobEffectInstance readExisting(LivingEntity target) {
        try {
            // One-element array so the before lambda can record the level it saw and the after
            // lambda can require the entity to still be in that same level.
            ServerLevel[] expected = {null};
            // The after check compares the effect with ==, so a reader that returns a copy rather
            // than the instance the entity holds gets null.
            return READER.read(
                    target,
                    value -> {
                        if (!(value.level() instanceof ServerLevel level)) {
                            return false;
                        }
                        expected[0] = level;
                        return level.getServer().isSameThread()
                                && value.isAlive()
                                && !value.isRemoved();
                    },
                    (value, result) -> value.level() == expected[0]
                            && expected[0].getServer().isSameThread()
                            && value.isAlive()
                            && !value.isRemoved()
                            && value.getEffect(result.getEffect()) == result);
        } catch (RuntimeException | LinkageError unavailable) {
            // Any exception escaping READER.read also yields null.
            return null;
        }
    }

    @FunctionalInterface
    public interface Reader {
        MobEffectInstance read(LivingEntity target);
    }

    static final class ReaderSlot<T, R> {
        private volatile Function<T, R> provider;
        private final ThreadLocal<boolean[]> active = new ThreadLocal<>();

        /**
         * Only one provider may ever be set, and a second register throws IllegalStateException.
         * Being synchronized makes the null check and the write one step, and the volatile field
         * lets reading threads see the provider.
         */
        synchronized void register(Function<T, R> next) {
            Objects.requireNonNull(next, "reader");
            if (provider != null) {
                throw new IllegalStateException("Brawling stun reader already registered");
            }
            provider = next;
        }

        R read(T target) {
            return read(target, value -> true, (value, result) -> true);
        }

        R read(T target, Predicate<T> before, BiPredicate<T, R> after) {
            // Re-entrancy guard: if this thread is already inside a read, the inner call marks the
            // outer read invalidated and returns null. For example, a reader that calls
            // readExisting itself gets null from the inner call. The outer read then sees
            // invalidated[0] true after apply and also returns null.
            boolean[] previous = active.get();
            if (previous != null) {
                previous[0] = true;
                return null;
            }
            // Read once into a local so that the null check and apply use the same provider.
            Function<T, R> current = provider;
            if (target == null || current == null) {
                return null;
            }
            boolean[] invalidated = {false};
            active.set(invalidated);
            try {
                if (!before.test(target) || invalidated[0]) {
                    return null;
                }
                R result = current.apply(target);
                if (result == null || invalidated[0]) {
                    return null;
                }
                return after.test(target, result) && !invalidated[0] ? result : null;
            } catch (RuntimeException | LinkageError unavailable) {
                return null;
            } finally {
                // Removing the guard in finally lets the next read on this thread run, even after
                // an exception.
                active.remove();
            }
        }
    }
}
