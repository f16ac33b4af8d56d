/*
 * Decides whether a player counts as sheltered by sampling blocks around their eye position, and
 * caches the answer per player UUID. isSheltered reuses a cached result while the player stays in
 * the same dimension, stays within a small radius and the sample is younger than the given tick
 * age. Otherwise it calls compute, which reads the heightmap depth, scans five roof columns and
 * four horizontal wall directions, and hands the counts to qualifies. Any block lookup that lands
 * in an unloaded chunk makes compute return false, and that false is cached like any other result.
 * Cache entries are removed only through invalidateNear, forget and clear.
 */
package de.ixvenia.dtccore.survival.hazard;

import de.ixvenia.dtccore.DtcCore;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.tags.TagKey;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.levelgen.Heightmap;

/** Deterministic local shelter detector that fails closed whenever required chunks are unloaded. */
public final class ShelterDetector {

    /**
     * Blocks in this tag never count as a roof in roofAbove, and validWall also rejects them as
     * walls.
     */
    public static final TagKey<Block> INVALID_ROOFS =
            TagKey.create(Registries.BLOCK, DtcCore.id("invalid_shelter_roofs"));

    /**
     * Number of blocks scanned upward above each roof column, starting one block above eye height.
     */
    private static final int ROOF_RANGE = 10;
    /**
     * Number of blocks scanned outward in each horizontal direction when looking for a wall.
     */
    private static final int WALL_RANGE = 4;
    /**
     * 14 squared is 196. That exceeds the farthest sampled block, at offset (1, 10, 0) or about
     * 10.05 blocks, plus the 2-block radius within which a cached sample is reused.
     */
    private static final int INVALIDATION_RADIUS_SQUARED = 14 * 14;
    /**
     * Shared static map keyed by player UUID. Entries are never expired by age; a stale entry is
     * only ignored.
     */
    private static final Map<UUID, CacheEntry> CACHE = new HashMap<>();

    private ShelterDetector() {}

    /**
     * cacheTicks is the maximum sample age in game ticks. With 20, a sample taken at tick 100 is
     * reused up to tick 119 and recomputed at tick 120.
     */
    public static boolean isSheltered(ServerPlayer player, int cacheTicks) {
        ServerLevel level = player.level();
        BlockPos eye = BlockPos.containing(player.getX(), player.getEyeY(), player.getZ());
        long now = level.getGameTime();
        Identifier dimension = level.dimension().identifier();
        CacheEntry cached = CACHE.get(player.getUUID());
        // A squared distance of 4 or less allows a move of two blocks along one axis (4) or one
        // block on each of three axes (3), but not two and one (5).
        if (cached != null && cached.dimension().equals(dimension) && now - cached.sampleTick() < cacheTicks
                && cached.samplePosition().distSqr(eye) <= 4.0D) {
            return cached.sheltered();
        }
        boolean sheltered = compute(level, eye);
        // Stores the fresh result, including a fail-closed false, and replaces any earlier entry
        // for this player.
        CACHE.put(player.getUUID(), new CacheEntry(dimension, eye.immutable(), now, sheltered));
        return sheltered;
    }

    /**
     * A roof above the eye column is required in every case. Depth 6 with 3 covered columns passes
     * on depth alone. At depth 2 the rule needs either 4 columns with 2 walls or 3 columns with 3
     * walls, so 3 columns with 2 walls fails.
     */
    static boolean qualifies(int surfaceDepth, int roofCoverage, int enclosedSides, boolean centerRoof) {
        if (!centerRoof) return false;
        if (surfaceDepth >= 5 && roofCoverage >= 3) return true;
        return (roofCoverage >= 4 && enclosedSides >= 2)
                || (roofCoverage >= 3 && enclosedSides >= 3);
    }

    /**
     * Drops every cached entry in the same dimension whose sample lies within 14 blocks of the
     * changed block, so the next isSheltered call recomputes.
     */
    public static void invalidateNear(ServerLevel level, BlockPos changed) {
        Identifier dimension = level.dimension().identifier();
        Iterator<CacheEntry> iterator = CACHE.values().iterator();
        while (iterator.hasNext()) {
            CacheEntry cached = iterator.next();
            if (cached.dimension().equals(dimension)
                    && cached.samplePosition().distSqr(changed) <= INVALIDATION_RADIUS_SQUARED) {
                iterator.remove();
            }
        }
    }

    /**
     * Removes one player's entry. Without this call an entry stays in the map until it is
     * invalidated or cleared.
     */
    public static void forget(UUID playerId) {
        CACHE.remove(playerId);
    }

    public static void clear() {
        CACHE.clear();
    }

    private static boolean compute(ServerLevel level, BlockPos eye) {
        // The eye's own chunk must be loaded to read the heightmap; otherwise the player is
        // treated as unsheltered.
        LevelChunk owner = loadedChunk(level, eye);
        if (owner == null) return false;
        int localX = Math.floorMod(eye.getX(), 16);
        int localZ = Math.floorMod(eye.getZ(), 16);
        // MOTION_BLOCKING_NO_LEAVES ignores leaves, so a tree canopy does not add to the depth. A
        // heightmap value of 70 with the eye at 64 gives a depth of 6, which meets the depth
        // branch in qualifies.
        int surface = owner.getHeight(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, localX, localZ);
        int surfaceDepth = surface - eye.getY();

        int roofCoverage = 0;
        boolean centerRoof = false;
        // The center column comes first, then the four orthogonal neighbours at eye height; only
        // index 0 sets centerRoof.
        int[][] roofOffsets = {{0, 0}, {1, 0}, {-1, 0}, {0, 1}, {0, -1}};
        for (int index = 0; index < roofOffsets.length; index++) {
            RoofSample sample = roofAbove(level, eye.offset(roofOffsets[index][0], 0, roofOffsets[index][1]));
            // One unloaded roof column aborts the whole check, even if the other columns already
            // suffice.
            if (!sample.loaded()) return false;
            if (sample.valid()) {
                roofCoverage++;
                if (index == 0) centerRoof = true;
            }
        }

        int enclosedSides = 0;
        // Each of the four horizontal directions adds at most one enclosed side, so enclosedSides
        // ranges from 0 to 4.
        for (Direction direction : Direction.Plane.HORIZONTAL) {
            WallSample sample = wallInDirection(level, eye, direction);
            if (!sample.loaded()) return false;
            if (sample.enclosed()) enclosedSides++;
        }

        return qualifies(surfaceDepth, roofCoverage, enclosedSides, centerRoof);
    }

    /**
     * Returns on the first block above the column that has a non-empty collision shape and passes
     * over air and other blocks without collision. That block is a valid roof unless it is tagged
     * or holds fluid. OPEN means nothing solid was found within ROOF_RANGE.
     */
    private static RoofSample roofAbove(ServerLevel level, BlockPos column) {
        for (int offset = 1; offset <= ROOF_RANGE; offset++) {
            BlockPos position = column.above(offset);
            BlockState state = loadedState(level, position);
            if (state == null) return RoofSample.UNLOADED;
            if (state.isAir() || state.getCollisionShape(level, position).isEmpty()) continue;
            return new RoofSample(true, !state.is(INVALID_ROOFS)
                    && state.getFluidState().isEmpty());
        }
        return RoofSample.OPEN;
    }

    /**
     * Checks eye level and the block above it at distances 1 to 4. The first valid block at either
     * height ends the scan as ENCLOSED.
     */
    private static WallSample wallInDirection(ServerLevel level, BlockPos eye, Direction direction) {
        for (int distance = 1; distance <= WALL_RANGE; distance++) {
            BlockPos lower = eye.relative(direction, distance);
            BlockPos upper = lower.above();
            BlockState lowerState = loadedState(level, lower);
            BlockState upperState = loadedState(level, upper);
            if (lowerState == null || upperState == null) return WallSample.UNLOADED;
            if (validWall(level, lower, lowerState) || validWall(level, upper, upperState)) {
                return WallSample.ENCLOSED;
            }
        }
        return WallSample.OPEN;
    }

    /**
     * Applies the roof rules (tag, fluid, empty collision shape) and also rejects air.
     */
    private static boolean validWall(ServerLevel level, BlockPos position, BlockState state) {
        return !state.isAir()
                && !state.is(INVALID_ROOFS)
                && state.getFluidState().isEmpty()
                && !state.getCollisionShape(level, position).isEmpty();
    }

    private static BlockState loadedState(ServerLevel level, BlockPos position) {
        LevelChunk chunk = loadedChunk(level, position);
        return chunk == null ? null : chunk.getBlockState(position);
    }

    /**
     * getChunkNow returns only an already loaded chunk and does not load or generate one. A null
     * result becomes a fail-closed answer in the callers. floorDiv maps block -1 to chunk -1, not
     * 0.
     */
    private static LevelChunk loadedChunk(ServerLevel level, BlockPos position) {
        return level.getChunkSource().getChunkNow(
                Math.floorDiv(position.getX(), 16),
                Math.floorDiv(position.getZ(), 16));
    }

    /**
     * loaded is false when the scan hit an unloaded chunk. OPEN means the chunks were loaded but
     * no valid roof was found.
     */
    private record RoofSample(boolean loaded, boolean valid) {
        private static final RoofSample UNLOADED = new RoofSample(false, false);
        private static final RoofSample OPEN = new RoofSample(true, false);
    }

    private record WallSample(boolean loaded, boolean enclosed) {
        private static final WallSample UNLOADED = new WallSample(false, false);
        private static final WallSample OPEN = new WallSample(true, false);
        private static final WallSample ENCLOSED = new WallSample(true, true);
    }

    private record CacheEntry(Identifier dimension, BlockPos samplePosition, long sampleTick,
                              boolean sheltered) {}
}
