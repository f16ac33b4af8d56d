/*
 * Adds one starter planks item to a player's block drops when StarterWoodHarvest names one for the
 * break. Each enter pushes a frame onto a per-thread stack and each exit pops it, so the two must
 * be paired. Only an outermost qualifying break gets a real frame; others get the shared inactive
 * one. ready acts once on the top frame after the block has changed, appending a plank ItemEntity
 * at the block centre unless a planks drop already exists.
 */
package de.ixvenia.dtccore.harvest;

import de.calsator.neofab.Bruecke2;
import de.calsator.neofab.neoforge.event.level.BlockDropsEvent;
import de.ixvenia.dtccore.blockhp.HeavyMiningHarvest;
import de.ixvenia.dtccore.blockhp.StarterWoodHarvest;

import java.util.ArrayDeque;
import java.util.Deque;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.tags.ItemTags;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;

import org.slf4j.LoggerFactory;

/** Starter wood harvesting: adds one planks item unless the drops already contain planks. */
public final class TerminalWoodDropScope {
    /**
     * Per-thread stack, removed from the thread-local once exit empties it.
     */
    private static final ThreadLocal<Deque<Frame>> FRAMES = new ThreadLocal<>();
    /**
     * Shared sentinel for breaks that do not qualify; ready returns on it before touching used, so
     * it is never marked.
     */
    private static final Frame INACTIVE = new Frame(null, null, null, null, ItemStack.EMPTY, null);

    private TerminalWoodDropScope() {
    }

    public static void enter(
            ServerLevel level,
            ServerPlayer player,
            BlockPos position,
            BlockState state,
            boolean eligible) {
        var frames = FRAMES.get();
        if (frames == null) {
            frames = new ArrayDeque<>();
            FRAMES.set(frames);
        }
        var frame = INACTIVE;
        // Only an outermost break of an unchanged state that heavy mining does not replace may prepare salvage.
        if (frames.isEmpty() && eligible(level, player)
                && level.getBlockState(position) == state
                && !HeavyMiningHarvest.replacesTerminalWood(level, player, position, state)) {
            try {
                // The boolean parameter is only forwarded to terminalBoardForBreak; the player
                // checks come from the private eligible method.
                final var plank = StarterWoodHarvest.terminalBoardForBreak(
                        level, player, position, state, eligible);
                if (plank != null) {
                    // ready compares the event's tool against the tool copy taken here.
                    frame = new Frame(level, player, position.immutable(), state,
                            player.getMainHandItem().copy(), plank);
                }
            } catch (RuntimeException | LinkageError reported) {
                // A failed eligibility probe forgoes only the additional board item.
                LoggerFactory.getLogger(TerminalWoodDropScope.class)
                        .warn("Unable to prepare optional wood salvage at {}", position, reported);
            }
        }
        // Every enter pushes a frame so that exit stays balanced.
        frames.push(frame);
    }

    public static void ready(BlockDropsEvent event) {
        final var frames = FRAMES.get();
        if (frames == null) {
            return;
        }
        // Only the top frame is read, so inside a nested break ready sees that break's inactive
        // frame and adds nothing.
        final var frame = frames.peek();
        // The block at the position must no longer be the same block, so the board is only added
        // after the break has changed it.
        if (frame == null || frame == INACTIVE || frame.used || event.isCanceled()
                || event.getLevel() != frame.level || event.getBreaker() != frame.player
                || !event.getPos().equals(frame.pos) || event.getState() != frame.state
                || event.getBlockEntity() != null
                || !ItemStack.matches(frame.tool, event.getTool())
                || frame.level.getBlockState(frame.pos).getBlock() == frame.state.getBlock()) {
            return;
        }
        // The frame is marked used before the scan, so it is consumed even when existing planks
        // make the board unnecessary.
        frame.used = true;
        for (final var drop : event.getDrops()) {
            // Removed drop entities do not count as existing planks.
            if (!drop.isRemoved() && drop.getItem().is(ItemTags.PLANKS)) {
                return;
            }
        }
        final var center = Vec3.atCenterOf(frame.pos);
        final var board = new ItemEntity(frame.level, center.x(), center.y(), center.z(),
                new ItemStack(frame.plank));
        board.setDefaultPickUpDelay();
        // The drop list may reject additions; the board is then logged and discarded.
        try {
            event.getDrops().add(board);
        } catch (UnsupportedOperationException reported) {
            LoggerFactory.getLogger(TerminalWoodDropScope.class)
                    .warn("Wood salvage cannot extend native drops at {}", frame.pos, reported);
        }
    }

    /**
     * An exit with no stack on this thread does nothing.
     */
    public static void exit() {
        final var frames = FRAMES.get();
        if (frames == null) {
            return;
        }
        frames.pop();
        if (frames.isEmpty()) {
            FRAMES.remove();
        }
    }

    private static boolean eligible(ServerLevel level, ServerPlayer player) {
        // Same checks as the harvest scope's eligible, plus the fake-player exclusion via
        // Bruecke2.
        return player != null
                && !Bruecke2.isFakePlayer(player)
                && level.getServer().isSameThread()
                && player.level() == level
                && player.connection != null
                && !player.hasDisconnected()
                && !player.isRemoved()
                && player.isAlive()
                && !player.isSpectator()
                && !player.getAbilities().instabuild
                && level.getServer().getPlayerList().getPlayer(player.getUUID()) == player;
    }

    private static final class Frame {
        private final ServerLevel level;
        private final ServerPlayer player;
        private final BlockPos pos;
        private final BlockState state;
        private final ItemStack tool;
        private final Item plank;
        /**
         * Set by the first ready call that passes all checks.
         */
        private boolean used;

        private Frame(ServerLevel level, ServerPlayer player, BlockPos pos, BlockState state,
                ItemStack tool, Item plank) {
            this.level = level;
            this.player = player;
            this.pos = pos;
            this.state = state;
            this.tool = tool;
            this.plank = plank;
        }
    }
}
