/*
 * Gives client UI code the character level through a single provider that is installed once. read
 * returns empty unless the player is live on a client-side level and a provider exists. After
 * calling the provider, it rechecks that the provider, the player's level object and the removal
 * state are unchanged, and it drops any view whose UUID is not the player's.
 */
package de.ixvenia.dtccore.api.skill;

import java.util.Objects;
import java.util.Optional;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicReference;

import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;

/** Client-only level UI boundary; absence means no available projection. */
public final class ClientCharacterLevel {
    private static final AtomicReference<Provider> PROVIDER = new AtomicReference<>();

    private ClientCharacterLevel() {}

    public static boolean registerProvider(Provider provider) {
        // Only the first registration takes effect; later calls return false and leave it in
        // place, and a null provider throws.
        return PROVIDER.compareAndSet(null, Objects.requireNonNull(provider));
    }

    public static Optional<View> read(Player expectedPlayer) {
        Objects.requireNonNull(expectedPlayer);
        Level level = expectedPlayer.level();
        if (!level.isClientSide() || expectedPlayer.isRemoved()) {
            return Optional.empty();
        }
        Provider provider = PROVIDER.get();
        if (provider == null) {
            return Optional.empty();
        }
        // The provider must return an Optional, never null; a null result throws here.
        Optional<View> result = Objects.requireNonNull(provider.read(expectedPlayer));
        // The provider may be slow or switch state, so the state captured before the call is
        // checked again, and the result is discarded if anything changed.
        if (PROVIDER.get() != provider || expectedPlayer.level() != level || expectedPlayer.isRemoved()) {
            return Optional.empty();
        }
        return result.filter(view -> view.player().equals(expectedPlayer.getUUID()));
    }

    @FunctionalInterface
    public interface Provider {
        Optional<View> read(Player player);
    }

    /** Normal values have a cap; maximum values do not. */
    public record View(
            UUID player,
            int level,
            int freePoints,
            long xpInLevel,
            long xpForNextLevel,
            long lifetimeXp,
            boolean maximum
    ) {
        public View {
            Objects.requireNonNull(player);
            // xpInLevel may exceed xpForNextLevel only when maximum is set or the threshold is
            // zero.
            if (level < 0 || freePoints < 0 || xpInLevel < 0L || xpForNextLevel < 0L
                    || lifetimeXp < 0L || (!maximum && xpForNextLevel > 0L
                    && xpInLevel > xpForNextLevel)) {
                throw new IllegalArgumentException("invalid character level view");
            }
        }

        public float fraction() {
            if (maximum) {
                return 1F;
            }
            // For example, 30 of 120 gives 0.25, a zero threshold gives 0, and overshoot is
            // clamped to 1.
            return xpForNextLevel <= 0L
                    ? 0F : (float) Math.min(1D, (double) xpInLevel / xpForNextLevel);
        }
    }
}
