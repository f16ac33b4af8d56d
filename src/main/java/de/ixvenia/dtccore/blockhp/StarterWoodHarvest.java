/*
 * Caps how many planks a player gets by hitting starter logs, and records which wood blocks
 * players placed. A per-chunk attachment maps packed block positions, as decimal strings, to
 * boards already paid (0 to 6) or to -1 for a placed block; it is saved only while non-empty.
 * before is called for a hit and snapshots the damage and the count already paid into an Attempt;
 * after compares the damage once the hit lands and spawns one board per 5000 milli-HP step
 * crossed. Placement and replacement hooks keep the -1 marks current, and terminalBoardForBreak
 * uses the same history to decide whether a broken wood block pays a board.
 */
package de.ixvenia.dtccore.blockhp;

import com.mojang.serialization.Codec;

import de.calsator.neofab.Bruecke2;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.bus.api.SubscribeEvent;
import de.calsator.neofab.fml.common.EventBusSubscriber;
import de.calsator.neofab.neoforge.attachment.AttachmentType;
import de.calsator.neofab.neoforge.common.CommonHooks;
import de.calsator.neofab.neoforge.common.util.FakePlayer;
import de.calsator.neofab.neoforge.event.level.BlockEvent;
import de.calsator.neofab.neoforge.registries.NeoForgeRegistries;
import de.calsator.neofab.neoforge.registries.RegisterEvent;
import de.calsator.neofab.zusatz.Zusatz;
import de.ixvenia.dtccore.api.BlockHpApi;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.tags.BlockTags;
import net.minecraft.tags.ItemTags;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.RotatedPillarBlock;
import net.minecraft.world.level.block.SoundType;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.gamerules.GameRules;
import net.minecraft.world.phys.Vec3;

/** Bounds bare-hand and axe board payouts per starter log and tracks placed wood blocks. */
@EventBusSubscriber(modid = "b7_core")
public final class StarterWoodHarvest {
    /**
     * Milli-HP of damage per board paid.
     */
    private static final int STEP = 5000;
    private static final int HAND_LIMIT = 2;
    private static final int AXE_LIMIT = 6;
    /**
     * History marker for a player-placed block; any nonzero entry blocks both per-hit payouts and
     * break payouts.
     */
    private static final int PLACED = -1;
    private static final Set<String> WOOD_TYPES = Set.of("oak", "spruce", "birch", "jungle",
            "acacia", "dark_oak", "pale_oak", "mangrove", "cherry", "bamboo", "crimson", "warped");
    /**
     * Only the first suffix that matches decides; terminalBoard does not try later ones.
     */
    private static final List<String> WOOD_BLOCK_SUFFIXES = List.of("_fence_gate", "_trapdoor", "_stairs",
            "_slab", "_fence", "_door", "_planks", "_stem", "_hyphae", "_wood", "_log");
    private static final Identifier HISTORY_ID =
            Identifier.fromNamespaceAndPath("b7_core", "starter_tree_yield");
    /**
     * The codec accepts only values from -1 to 6, and the predicate skips saving an empty map.
     * xmap turns loaded maps into mutable HashMaps and saves an immutable copy.
     */
    private static final AttachmentType<Map<String, Integer>> HISTORY = AttachmentType.<Map<String, Integer>>builder(() -> new HashMap<>())
            .serialize(Codec.unboundedMap(Codec.STRING, Codec.intRange(PLACED, AXE_LIMIT)).<Map<String, Integer>>xmap(
                    HashMap::new, Map::copyOf).fieldOf("entries"), values -> !values.isEmpty())
            .build();
    /**
     * Holds the stack being dropped during a payout so isPayout can spot it by identity while drop
     * handlers run.
     */
    private static final ThreadLocal<ItemStack> PAYOUT = new ThreadLocal<>();

    private StarterWoodHarvest() {
    }

    @SubscribeEvent
    public static void register(RegisterEvent event) {
        event.register(NeoForgeRegistries.Keys.ATTACHMENT_TYPES, HISTORY_ID, () -> HISTORY);
    }

    /**
     * Runs last and skips cancelled events, so only placements that went through get marked.
     */
    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void onPlaced(BlockEvent.EntityPlaceEvent event) {
        // The identity check makes sure the world still holds exactly the placed state before it
        // is marked.
        if (event.isCanceled() || !(event.getEntity() instanceof Player)
                || !(event.getLevel() instanceof ServerLevel level)
                || terminalBoard(event.getPlacedBlock()) == null
                || level.getBlockState(event.getPos()) != event.getPlacedBlock()) return;
        BlockPos pos = event.getPos();
        LevelChunk chunk = chunkAt(level, pos);
        if (chunk == null) return;
        // A placed block is marked -1 whether or not it had an entry, and markUnsaved makes the
        // chunk save the change.
        Zusatz.getData(chunk, HISTORY).put(key(pos), PLACED);
        chunk.markUnsaved();
    }

    /**
     * Called when a block in a chunk changes. Wood pushed in by a piston counts as placed; a
     * tracked spot that turns into a non-board block loses its entry.
     */
    static void onReplaced(LevelChunk chunk, BlockPos pos, BlockState oldState, BlockState newState) {
        if (oldState == newState || !(chunk.getLevel() instanceof ServerLevel)) return;
        Map<String, Integer> history = Zusatz.getExistingDataOrNull(chunk, HISTORY);
        if (oldState.is(Blocks.MOVING_PISTON) && terminalBoard(newState) != null) {
            Zusatz.getData(chunk, HISTORY).put(key(pos), PLACED);
            chunk.markUnsaved();
        } else if (history != null && history.containsKey(key(pos)) && terminalBoard(newState) == null) {
            history.remove(key(pos));
            // Removing the attachment once empty keeps chunks without entries from carrying it.
            if (history.isEmpty()) Zusatz.removeData(chunk, HISTORY);
            chunk.markUnsaved();
        }
    }

    /** Returns the board owed for breaking a wood block, or null when none is owed. */
    public static Item terminalBoardForBreak(
            ServerLevel level, ServerPlayer player, BlockPos pos, BlockState state, boolean firstBreakHit) {
        Item board = terminalBoard(state);
        LevelChunk chunk = chunkAt(level, pos);
        // Nothing is owed for non-wood blocks, unloaded chunks, or when block drops are off.
        if (board == null || chunk == null || !level.getGameRules().get(GameRules.BLOCK_DROPS)) return null;
        Map<String, Integer> history = Zusatz.getExistingDataOrNull(chunk, HISTORY);
        // A placed block (-1) or a log that has already paid boards by hand gets nothing on break.
        if (history != null && history.getOrDefault(key(pos), 0) != 0) return null;
        // Modded blocks must also resolve to a WOOD material profile.
        if (!BuiltInRegistries.BLOCK.getKey(state.getBlock()).getNamespace().equals("minecraft")) {
            BlockHpProfile profile = BlockHpProfiles.resolve(state, level, pos);
            if (profile == null || profile.material() != BlockMaterial.WOOD) return null;
        }
        // On a first hit the board is paid here only when before would not build an attempt, so a
        // hit that the per-hit path pays does not also pay here.
        return !firstBreakHit || before(player, pos, pos, state) == null ? board : null;
    }

    private static Item terminalBoard(BlockState state) {
        // Blocks with block entities never pay.
        if (state.hasBlockEntity()) return null;
        Identifier id = BuiltInRegistries.BLOCK.getKey(state.getBlock());
        String path = id.getPath();
        if (id.getNamespace().equals("minecraft")) {
            // Stripped variants pay like unstripped ones, so stripped_dark_oak_log goes through as
            // dark_oak_log.
            if (path.startsWith("stripped_")) path = path.substring("stripped_".length());
            if (path.equals("bamboo_block") || path.equals("bamboo_mosaic")
                    || path.equals("bamboo_mosaic_slab") || path.equals("bamboo_mosaic_stairs")) {
                return Items.BAMBOO_PLANKS;
            }
            for (String suffix : WOOD_BLOCK_SUFFIXES) {
                if (path.endsWith(suffix)) {
                    String wood = path.substring(0, path.length() - suffix.length());
                    // The prefix before the suffix must be a known wood type: dark_oak_wood gives
                    // dark_oak_planks, while stone_stairs gives null at once.
                    return WOOD_TYPES.contains(wood) ? plank(wood) : null;
                }
            }
            return null;
        }
        boolean frame = id.getNamespace().equals("b7_core")
                && (path.equals("construction_frame") || path.equals("construction_wood"));
        // Any b7_ block of exactly the base Block class with wood sound counts; subclasses such as
        // stairs or slabs do not.
        boolean woodBuilt = id.getNamespace().startsWith("b7_")
                && state.getBlock().getClass() == Block.class
                && state.getSoundType() == SoundType.WOOD;
        return frame || woodBuilt ? Items.OAK_PLANKS : null;
    }

    /** Builds a payout attempt for a direct log hit, or null when the hit earns no boards. */
    static Attempt before(ServerPlayer player, BlockPos culprit, BlockPos target, BlockState state) {
        // Only a direct hit on a log by a real player qualifies; culprit must equal target.
        if (!state.is(BlockTags.LOGS) || !culprit.equals(target)
                || Bruecke2.isFakePlayer(player) || player instanceof FakePlayer) return null;
        ServerLevel level = player.level();
        if (!level.dimension().equals(Level.OVERWORLD)
                || !level.getGameRules().get(GameRules.BLOCK_DROPS)) return null;
        ItemStack tool = player.getMainHandItem();
        // Bare hand allows 2 boards, an axe 6, and any other held item none.
        int limit = tool.isEmpty() ? HAND_LIMIT
                : tool.is(BlockHpTags.AXES) || tool.is(ItemTags.AXES) ? AXE_LIMIT : 0;
        if (limit == 0) return null;
        Item board = board(state);
        LevelChunk chunk = chunkAt(level, target);
        if (board == null || chunk == null) return null;
        Map<String, Integer> history = Zusatz.getExistingDataOrNull(chunk, HISTORY);
        int awarded = history == null ? 0 : history.getOrDefault(key(target), 0);
        // Placed logs and logs that hit their limit stop paying. A log paid twice by hand can
        // still pay up to 4 more with an axe.
        if (awarded == PLACED || awarded >= limit) return null;
        // A log with no leaves above qualifies only as an upright oak log that the weathered-oak
        // provider reports as generated with no placed marks.
        if (!hasCanopy(level, target) && (!state.is(Blocks.OAK_LOG)
                || state.getValue(RotatedPillarBlock.AXIS) != Direction.Axis.Y
                || !StarterWeatheredOak.isGenerated(
                level, target, history == null ? Map.of() : history, PLACED))) return null;

        BlockHpProfile profile = BlockHpProfiles.resolve(state, level, target);
        if (profile == null) return null;
        // Damage before the hit in milli-HP, or 0 when no record exists yet.
        int damage = BlockHpApi.snapshot(level, target)
                .map(snapshot -> snapshot.diskRecord().damageMilliHp()).orElse(0);
        // The tool is copied so later changes to the held stack do not alter the snapshot.
        return new Attempt(state, board, tool.copy(), damage, awarded, profile.maxHp(), limit);
    }

    /** Pays one board per 5000-milli-HP threshold crossed, up to the attempt's remaining limit. */
    static void after(ServerPlayer player, BlockPos target, Direction side, Attempt before,
                      BlockHpApi.DamageResult result) {
        if (!result.accepted() || result.damageApplied() <= 0) return;
        // A destroyed block counts as fully damaged at maximum HP × 1000; with no snapshot the
        // damage is taken as unchanged.
        int afterDamage = result.destroyed() ? before.maximum() * 1000
                : result.snapshot() == null ? before.damage() : result.snapshot().diskRecord().damageMilliHp();
        // Counts 5000-milli-HP steps crossed, capped by what is left of the limit. Damage 4200 to
        // 11000 crosses 2 steps; with limit 6 and 1 already paid, 2 boards drop.
        int quota = Math.min(before.limit() - before.awarded(),
                afterDamage / STEP - before.damage() / STEP);
        if (quota <= 0) return;
        ServerLevel level = player.level();
        // For a destroyed block the count is not stored; the block's replacement clears its entry
        // through onReplaced.
        if (!result.destroyed()) {
            LevelChunk chunk = chunkAt(level, target);
            // The block must still be the same state that was hit.
            if (chunk == null || chunk.getBlockState(target) != before.state()) return;
            Map<String, Integer> history = Zusatz.getData(chunk, HISTORY);
            // The count must match the snapshot; if another payout moved it since, this one is
            // dropped instead of paying twice.
            if (history.getOrDefault(key(target), 0) != before.awarded()) return;
            history.put(key(target), before.awarded() + quota);
            chunk.markUnsaved();
        }

        // Drops the boards 0.7 blocks out from the block centre on the side that was hit.
        Vec3 center = Vec3.atCenterOf(target).add(side.getStepX() * 0.7,
                side.getStepY() * 0.7, side.getStepZ() * 0.7);
        ItemStack drop = new ItemStack(before.board(), quota);
        ItemEntity entity = new ItemEntity(level, center.x(), center.y(), center.z(), drop);
        entity.setDefaultPickUpDelay();
        ItemStack previous = PAYOUT.get();
        PAYOUT.set(drop);
        try {
            // Sends the drop through the standard block-drop hook with the player and the copied
            // tool. The previous PAYOUT value is put back afterwards so nested payouts keep
            // working.
            CommonHooks.handleBlockDrops(level, target, before.state(), null,
                    new ArrayList<>(List.of(entity)), player, before.tool());
        } finally {
            if (previous == null) PAYOUT.remove(); else PAYOUT.set(previous);
        }
    }

    static boolean isPayout(ItemStack stack) {
        return PAYOUT.get() == stack;
    }

    private static Item board(BlockState state) {
        // Only upright logs pay; sideways logs yield no board.
        if (!state.is(BlockTags.LOGS) || !state.hasProperty(RotatedPillarBlock.AXIS)
                || state.getValue(RotatedPillarBlock.AXIS) != Direction.Axis.Y) return null;
        Identifier id = BuiltInRegistries.BLOCK.getKey(state.getBlock());
        String path = id.getPath();
        // Vanilla, unstripped logs only: oak_log loses its last 4 characters, giving oak and then
        // oak_planks.
        return id.getNamespace().equals("minecraft") && !path.startsWith("stripped_")
                && path.endsWith("_log") ? plank(path.substring(0, path.length() - 4)) : null;
    }

    private static Item plank(String wood) {
        Identifier id = Identifier.withDefaultNamespace(wood + "_planks");
        // Returns null unless the derived ID names an item that is tagged as planks.
        return BuiltInRegistries.ITEM.getOptional(id)
                .filter(item -> item.getDefaultInstance().is(ItemTags.PLANKS)).orElse(null);
    }

    /**
     * Walks up to 16 blocks above. Leaves on the block itself or beside it in a loaded chunk mean
     * a canopy, and the walk stops at the first block that is not a log. A log with four logs and
     * then leaves above it gives true.
     */
    private static boolean hasCanopy(ServerLevel level, BlockPos origin) {
        for (int y = 1; y <= 16; y++) {
            BlockPos position = origin.above(y);
            BlockState state = level.getBlockState(position);
            if (state.is(BlockTags.LEAVES)) return true;
            for (Direction side : Direction.Plane.HORIZONTAL) {
                BlockPos neighbor = position.relative(side);
                if (level.isLoaded(neighbor) && level.getBlockState(neighbor).is(BlockTags.LEAVES)) {
                    return true;
                }
            }
            // The leaf check runs first, so leaves resting on the first block above the trunk
            // still count.
            if (!state.is(BlockTags.LOGS)) return false;
        }
        return false;
    }

    private static LevelChunk chunkAt(ServerLevel level, BlockPos pos) {
        // Shifting by 4 turns block into chunk coordinates; only chunks already loaded are
        // returned.
        return level.getChunkSource().getChunkNow(pos.getX() >> 4, pos.getZ() >> 4);
    }

    private static String key(BlockPos pos) {
        // Same string key format used by the weathered-oak adapter.
        return Long.toString(pos.asLong());
    }

    /**
     * damage is in milli-HP before the hit, maximum is in whole HP, and awarded is the count
     * already paid when the attempt was built.
     */
    record Attempt(BlockState state, Item board, ItemStack tool,
                   int damage, int awarded, int maximum, int limit) {
    }
}
