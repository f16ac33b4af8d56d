/*
 * Gives client UI code a character's skill ranks through a single provider that is installed once,
 * guarded the same way as the level view. read returns empty off the client side, for a removed
 * player or when no provider exists. After the provider call, it rejects the result if the
 * provider or level changed or if the projection names another player's UUID.
 */
package de.ixvenia.dtccore.api.skill;

import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicReference;

import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;

/** UI-only rank projection; absence means no trustworthy view is open. */
public final class ClientSkillRanks {
    private static final AtomicReference<Provider> PROVIDER = new AtomicReference<>();

    private ClientSkillRanks() {}

    public static boolean registerProvider(Provider provider) {
        // First registration wins; later calls return false, and a null provider throws.
        return PROVIDER.compareAndSet(null, Objects.requireNonNull(provider));
    }

    public static Optional<Projection> read(Player expectedPlayer) {
        Objects.requireNonNull(expectedPlayer);
        Level level = expectedPlayer.level();
        if (!level.isClientSide() || expectedPlayer.isRemoved()) {
            return Optional.empty();
        }
        Provider provider = PROVIDER.get();
        if (provider == null) {
            return Optional.empty();
        }
        Optional<Projection> result = Objects.requireNonNull(provider.read(expectedPlayer));
        // This repeats the pre-call checks, so a result obtained while state changed is dropped.
        if (PROVIDER.get() != provider || expectedPlayer.level() != level || expectedPlayer.isRemoved()) {
            return Optional.empty();
        }
        return result.filter(view -> view.player().equals(expectedPlayer.getUUID()));
    }

    @FunctionalInterface
    public interface Provider {
        Optional<Projection> read(Player player);
    }

    public record Projection(
            UUID player,
            String catalogId,
            int catalogVersion,
            long ledgerRevision,
            Map<CharacterSkillRanks.Role, Integer> ranks
    ) {
        public Projection {
            // A null player throws before the rank checks, and a negative ledgerRevision is
            // rejected as the snapshot's owner revision. The stored ranks become the snapshot's
            // unmodifiable EnumMap copy.
            Objects.requireNonNull(player);
            // Revalidate catalog identity and the exact complete rank domain.
            ranks = new CharacterSkillRanks.Snapshot(
                    catalogId, catalogVersion, ledgerRevision, ranks).ranks();
        }

        public int rank(CharacterSkillRanks.Role role) {
            // Auto-unboxing cannot fail here because validation guarantees a rank for every role.
            return ranks.get(Objects.requireNonNull(role));
        }
    }
}
