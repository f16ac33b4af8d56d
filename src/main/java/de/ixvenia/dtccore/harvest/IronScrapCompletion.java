/*
 * Finishes a raw-iron harvest for one player and one block position. It grants extra yield, a
 * chance at copper and experience, but only while the situation at construction still holds. The
 * constructor records the level, position, player, connection, held stack, selected slot, game
 * tick and rank snapshot. Every reward step re-runs current() and re-reads the ranks, and gives
 * nothing if the player, tool, tick or block state has changed or the ranks no longer equal the
 * recorded snapshot.
 */
package de.ixvenia.dtccore.harvest;

import de.ixvenia.dtccore.api.CharacterProgressionApi;
import de.ixvenia.dtccore.api.skill.CharacterSkillRanks;

import java.util.Optional;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.network.ServerGamePacketListenerImpl;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.phys.Vec3;

/** Schliesst eine Roheisen-Ernte ab: Bonusertrag, Kupferanspruch und Erfahrung. */
public final class IronScrapCompletion {
    private static final NaturalHarvestRules.Material MATERIAL = NaturalHarvestRules.Material.RAW_IRON;
    private final ServerLevel level;
    private final BlockPos position;
    private final ServerPlayer player;
    private final ServerGamePacketListenerImpl connection;
    private final ItemStack hand;
    private final int slot;
    private final long tick;
    /**
     * Null when the ranks could not be read at construction. A null snapshot gives no bonus yield
     * and rank 0 for experience.
     */
    private final CharacterSkillRanks.Snapshot paid;

    public IronScrapCompletion(ServerLevel level, BlockPos pos, ServerPlayer player) {
        this.level = level;
        this.position = pos.immutable();
        this.player = player;
        this.connection = player.connection;
        this.hand = player.getMainHandItem();
        this.slot = player.getInventory().getSelectedSlot();
        this.tick = level.getGameTime();
        this.paid = ranks().orElse(null);
    }

    /** Liefert die zusaetzlichen Roheisen-Aequivalente fuer den aktuellen Rang. */
    public int bonusRawEquivalent() {
        if (paid == null || !current() || ranks().filter(paid::equals).isEmpty()) {
            return 0;
        }
        int rank = rank();
        // Ranks 0 and 5 use a fixed roll of 0. Other ranks roll 0 to 4.
        int roll = rank == 0 || rank == 5
                ? 0
                : level.getRandom().nextInt(5);
        // The count minus one is the yield beyond a single item. Example: a count of 3 returns 2
        // extra.
        return NaturalHarvestRules.count(MATERIAL, rank, roll) - 1;
    }

    public void afterConfirmedDelivery(int yield) {
        // With a null snapshot this check is skipped, so rewards still run as long as current()
        // holds.
        if (!current() || paid != null && ranks().filter(paid::equals).isEmpty()) {
            return;
        }
        try {
            // The claim receives suppliers rather than values, so it can re-check ranks and
            // currency itself. prepareCopper is passed so the copper entity is only built when the
            // claim asks for it.
            new PowerReserveOreClaim().issue(MATERIAL, paid,
                    this::ranks,
                    this::current,
                    () -> level.getRandom().nextInt(20),
                    this::prepareCopper);
            long experience = NaturalHarvestRules.experience(MATERIAL, yield, rank());
            if (experience <= 0L || !current()) {
                return;
            }
            CharacterProgressionApi.Snapshot progress = CharacterProgressionApi.snapshot(player.getUUID()).orElse(null);
            // Experience is granted only against the progression revision that matches the
            // snapshot's owner revision. A change in between cancels the award.
            if (progress == null || !current()
                    || paid != null && (progress.revision() != paid.ownerRevision()
                    || ranks().filter(paid::equals).isEmpty())) {
                return;
            }
            // Each award gets a fresh random id and the revision it was checked against.
            CharacterProgressionApi.award(player.getUUID(), new CharacterProgressionApi.AwardRequest(
                    CharacterProgressionApi.AwardSource.HARVEST_CONFIRMED, UUID.randomUUID(),
                    experience, progress.revision()));
        } catch (LinkageError | RuntimeException reward) {
            // Fehler bei den Belohnungen werden ignoriert; die Zustellung bleibt bestehen.
        }
    }

    private Optional<CharacterSkillRanks.Snapshot> ranks() {
        try {
            return CharacterProgressionApi.skillRanksSnapshot(level.getServer(), player.getUUID());
        } catch (LinkageError | RuntimeException unavailable) {
            return Optional.empty();
        }
    }

    private int rank() {
        return paid == null ? 0 : paid.rank(CharacterSkillRanks.Role.RESOURCE_RECOVERY);
    }

    /**
     * Requires the same game tick as construction, so rewards cannot be granted in a later tick.
     * The mined block must now be air, and the exact same single-item stack must be in the same
     * hand slot.
     */
    private boolean current() {
        return level.getServer().isSameThread()
                && level.getGameTime() == tick
                && player.level() == level
                && player.connection == connection
                && connection != null
                && connection.player == player
                && !player.hasDisconnected()
                && !player.isRemoved()
                && player.isAlive()
                && level.getServer().getPlayerList().getPlayer(player.getUUID()) == player
                && player.getInventory().getSelectedSlot() == slot
                && player.getMainHandItem() == hand
                && hand.getCount() == 1
                && level.getBlockState(position).isAir();
    }

    /**
     * Builds the copper entity at the block centre now but returns a Runnable that adds it to the
     * level only when run. The default pickup delay applies.
     */
    private Runnable prepareCopper() {
        Vec3 center = Vec3.atCenterOf(position);
        ItemEntity drop = new ItemEntity(level, center.x(), center.y(), center.z(),
                new ItemStack(Items.COPPER_INGOT));
        drop.setDefaultPickUpDelay();
        return () -> level.addFreshEntity(drop);
    }
}
