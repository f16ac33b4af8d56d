/*
 * Captures one melee hit on a damage assembly so it can be checked and scored later in the same
 * tick. capture resolves the swing's reference, records each part's chunk and block state, and
 * builds the hit together with the player's position, game mode, selected slot, held stack and
 * game tick. It returns the hit only if current() passes straight away. current() compares all
 * recorded values against the live world. damageMilli runs a team read through this hit's own
 * TeamBlockRead, gated by current() and the caller's check, and then turns the ranks into milli
 * damage.
 */
package de.ixvenia.dtccore.blockhp;

import de.ixvenia.dtccore.B7CoreRegeln;
import de.ixvenia.dtccore.api.BlockHpApi;
import de.ixvenia.dtccore.api.DamageAssemblyDefinition;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.network.ServerGamePacketListenerImpl;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.phys.Vec3;

import org.jspecify.annotations.Nullable;

/** Snapshot of one melee hit on an assembly; only valid while player, hand and blocks stay unchanged this tick. */
final class NormalTeamBlockHit {
    /**
     * Keeps the chunk object and the exact block state, so current() can catch a chunk reload or
     * any block change by reference comparison.
     */
    private record Cell(BlockPos pos, LevelChunk chunk, BlockState state) {}

    private final ServerLevel level;
    private final ServerPlayer player;
    private final ServerGamePacketListenerImpl connection;
    /**
     * hand is the stack object the player held; copy is the caller's comparison stack, which
     * current() checks both for emptiness and for matching contents.
     */
    private final ItemStack hand, copy;
    private final int slot;
    private final long tick;
    private final Vec3 position;
    private final GameType gameType;
    private final List<Cell> cells;
    /**
     * basis is the swing reference's block damage against the assembly material at factor 1.0,
     * computed once in capture.
     */
    private final double rawDamage, basis, armorFactor;
    /**
     * True only for a single-part assembly whose block state BuriedSoilDamageRules marks as
     * eligible.
     */
    private final boolean soil;
    private final @Nullable HeldBlockSkill personal;
    private final TeamBlockRead reading = new TeamBlockRead();

    static @Nullable NormalTeamBlockHit capture(
            ServerLevel level,
            ServerPlayer player,
            ItemStack hand,
            ItemStack copy,
            int slot,
            DamageAssemblyDefinition assembly,
            BlockDamageProfile damageProfile,
            BlockMaterial material,
            double rawDamage,
            double armorFactor,
            @Nullable HeldBlockSkill personal) {
        // Besides the reference check, a hand holding a stack of more than one item is refused,
        // while an empty hand is allowed.
        var reference = MeleeReferences.forSwing(damageProfile, hand).orElse(null);
        if (!TeamBlockRules.supported(reference) || !hand.isEmpty() && hand.getCount() != 1) return null;
        var cells = new ArrayList<Cell>();
        for (var pos : assembly.parts()) {
            // Shifting by 4 gives the chunk coordinate, e.g. x = -17 gives chunk -2. getChunkNow
            // does not load chunks, so one unloaded part makes the whole capture fail.
            var chunk = level.getChunkSource().getChunkNow(pos.getX() >> 4, pos.getZ() >> 4);
            if (chunk == null) return null;
            // immutable() makes each stored position independent of any mutable position the
            // assembly may hand out.
            cells.add(new Cell(pos.immutable(), chunk, chunk.getBlockState(pos)));
        }
        var hit = new NormalTeamBlockHit(level, player, hand, copy, slot, cells, rawDamage,
                reference.blockDamage(material, 1.0, false), armorFactor, personal);
        // The snapshot is checked at once, so a hit that is already stale when captured yields
        // null.
        return hit.current() ? hit : null;
    }

    private NormalTeamBlockHit(
            ServerLevel level,
            ServerPlayer player,
            ItemStack hand,
            ItemStack copy,
            int slot,
            List<Cell> cells,
            double rawDamage,
            double basis,
            double armorFactor,
            @Nullable HeldBlockSkill personal) {
        this.level = level;
        this.player = player;
        this.connection = player.connection;
        this.hand = hand;
        this.copy = copy;
        this.slot = slot;
        this.cells = List.copyOf(cells);
        // Tick, position and game mode read here are the baseline that every later current() call
        // compares against.
        tick = level.getGameTime();
        position = player.position();
        gameType = player.gameMode.getGameModeForPlayer();
        this.rawDamage = rawDamage;
        this.basis = basis;
        this.armorFactor = armorFactor;
        this.personal = personal;
        // Uses the constructor argument, which holds the same cells as the copied list.
        soil = cells.size() == 1 && BuriedSoilDamageRules.eligible(cells.getFirst().state());
    }

    boolean current() {
        // Fails on any change. It needs the server thread, the same level, tick and non-null
        // connection, and a live, connected, non-spectator player without instabuild who is still
        // the player-list entry. Game mode, exact position (any movement counts) and selected slot
        // must be unchanged. If copy is empty the main hand must be empty; otherwise it must be
        // the very same stack object, and in both cases its contents must match copy.
        if (!level.getServer().isSameThread() || player.level() != level || level.getGameTime() != tick
                || player.connection != connection || connection == null || player.hasDisconnected()
                || player.isRemoved() || !player.isAlive() || player.isSpectator() || player.getAbilities().instabuild
                || level.getServer().getPlayerList().getPlayer(player.getUUID()) != player
                || player.gameMode.getGameModeForPlayer() != gameType
                || !player.position().equals(position)
                || player.getInventory().getSelectedSlot() != slot
                || (copy.isEmpty() ? !player.getMainHandItem().isEmpty() : player.getMainHandItem() != hand)
                || !ItemStack.matches(copy, player.getMainHandItem())) return false;
        // Each part must still lie in the same loaded chunk object and have the identical block
        // state.
        for (var cell : cells) {
            if (level.getChunkSource().getChunkNow(cell.pos().getX() >> 4, cell.pos().getZ() >> 4) != cell.chunk()
                    || cell.chunk().getBlockState(cell.pos()) != cell.state()) return false;
        }
        return true;
    }

    /**
     * Returns -1 when the snapshot or the caller's paid-and-record check fails during the read;
     * otherwise the damage in milli units, scaled by the server's player block-damage percentage
     * like any other player hit. original is the hit before that scaling.
     */
    int damageMilli(
            BlockHpApi.NormalMiningTeamReader reader,
            int original,
            BooleanSupplier paidAndRecordCurrent) {
        // The read gets a supplier that reads the team data for this player, an owner matcher from
        // the personal skill when there is one, and a validity check that requires both this
        // snapshot and the caller's check to still hold.
        var result = reading.read(
                () -> reader.read(player),
                personal == null ? null : personal::matchesTeamOwner,
                () -> current() && paidAndRecordCurrent.getAsBoolean());
        if (!result.current()) return -1;
        // The read's ranks go into BuriedSoilDamageRules together with the captured raw damage,
        // basis, armor factor and soil flag, and the result is passed on as mining damage.
        return B7CoreRegeln.spielerschaden(BuriedSoilDamageRules.damageMilli(
                rawDamage, basis, armorFactor, soil, result.ranks(), original),
                BlockHpApi.DamageKind.MINING, player);
    }
}
