/*
 * Picks out openable blocks other than doors, trapdoors and fence gates for damage holes, and cuts
 * those holes the same way as fence gates. eligible filters by block class, required properties,
 * registry namespace, path keywords and class-name keywords. subtract removes a light or heavy set
 * of boxes, which run through the block along the axis from panelAxis. Results are memoised under
 * a lock in a map keyed by input shape, stage and axis.
 */
package de.ixvenia.dtccore.blockhp;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import net.minecraft.core.Direction;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.DoorBlock;
import net.minecraft.world.level.block.FenceGateBlock;
import net.minecraft.world.level.block.TrapDoorBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.phys.shapes.BooleanOp;
import net.minecraft.world.phys.shapes.Shapes;
import net.minecraft.world.phys.shapes.VoxelShape;

/** Damage apertures for openable blocks that are not vanilla doors, trapdoors or fence gates. */
public final class GenericOpenableDamageShapes {
    /**
     * A plain HashMap, only touched inside synchronized (CACHE).
     */
    private static final Map<Key, VoxelShape> CACHE = new HashMap<>();

    private GenericOpenableDamageShapes() {
    }

    public static boolean eligible(BlockState state) {
        // Blocks without both OPEN and HORIZONTAL_FACING are rejected because panelAxis reads both
        // properties.
        if (state.getBlock() instanceof DoorBlock || state.getBlock() instanceof TrapDoorBlock
                || state.getBlock() instanceof FenceGateBlock
                || !state.hasProperty(BlockStateProperties.OPEN)
                || !state.hasProperty(BlockStateProperties.HORIZONTAL_FACING)) {
            return false;
        }
        Identifier id = BuiltInRegistries.BLOCK.getKey(state.getBlock());
        String path = id.getPath().toLowerCase(Locale.ROOT);
        String className = state.getBlock().getClass().getName().toLowerCase(Locale.ROOT);
        // Checked before the exclusions below, so portcullis blocks that verticalPortcullis
        // accepts stay eligible even though their path contains "portcullis".
        if (verticalPortcullis(state)) return true;
        // One namespace, plus garage and portcullis blocks matched by path or class name, are
        // excluded even when a later keyword would match; a path such as garage_door returns
        // false.
        if ("b7_settlements".equals(id.getNamespace()) || path.contains("garage")
                || path.contains("portcullis") || className.contains("garagedoor")) {
            return false;
        }
        // Keywords are matched against the lower-cased path and the lower-cased fully qualified
        // class name. A path such as oak_hatch is eligible, while a path with none of these words
        // is not.
        return path.contains("door") || path.contains("gate") || path.contains("shutter")
                || path.contains("hatch") || className.contains("doublegate")
                || className.contains("shutter");
    }

    /** Openable portcullis blocks from the mcwdoors namespace. */
    public static boolean verticalPortcullis(BlockState state) {
        // Same property requirement as eligible, so any block passing here can also be read by
        // panelAxis.
        if (!state.hasProperty(BlockStateProperties.OPEN)
                || !state.hasProperty(BlockStateProperties.HORIZONTAL_FACING)) return false;
        Identifier id = BuiltInRegistries.BLOCK.getKey(state.getBlock());
        return "mcwdoors".equals(id.getNamespace())
                && id.getPath().toLowerCase(Locale.ROOT).contains("portcullis");
    }

    /** Opening turns the panel axis clockwise from the facing axis. */
    public static Direction.Axis panelAxis(BlockState state) {
        Direction facing = state.getValue(BlockStateProperties.HORIZONTAL_FACING);
        return state.getValue(BlockStateProperties.OPEN)
                ? facing.getClockWise().getAxis()
                : facing.getAxis();
    }

    public static VoxelShape subtract(VoxelShape original, BlockState state, DamageStage stage) {
        DamageStage visual = switch (stage) {
            case LIGHT, MEDIUM -> DamageStage.LIGHT;
            case HEAVY -> DamageStage.HEAVY;
            case INTACT, DESTROYED -> null;
        };
        if (visual == null || !eligible(state)) return original;
        // The key holds the axis rather than the facing, so the two facings along one axis share a
        // cache entry.
        Key key = new Key(original, visual, panelAxis(state));
        synchronized (CACHE) {
            // ONLY_FIRST subtracts the aperture from original, and the join runs once per key.
            return CACHE.computeIfAbsent(key, ignored -> Shapes.join(
                    original,
                    aperture(visual, panelAxis(state)),
                    BooleanOp.ONLY_FIRST).optimize());
        }
    }

    /** Coordinates are block-local. */
    private static VoxelShape aperture(DamageStage stage, Direction.Axis axis) {
        double[][] cuts = stage == DamageStage.HEAVY
                ? new double[][]{
                {2.5, 4.0, 6.5, 10.0}, {4.0, 5.5, 4.0, 12.5},
                {5.5, 7.0, 2.5, 13.5}, {7.0, 9.0, 3.5, 14.5},
                {9.0, 10.5, 2.0, 13.0}, {10.5, 12.0, 4.5, 12.0},
                {12.0, 13.5, 6.0, 9.5}}
                : new double[][]{
                {5.0, 6.0, 7.5, 10.0}, {6.0, 7.0, 6.0, 11.0},
                {7.0, 8.5, 5.0, 12.0}, {8.5, 9.5, 6.0, 11.5},
                {9.5, 10.5, 6.5, 10.5}, {10.5, 11.0, 8.0, 9.5}};
        VoxelShape result = Shapes.empty();
        for (double[] cut : cuts) {
            // Example: axis X with the light row {5.0, 6.0, 7.5, 10.0} adds a box spanning x
            // 0..16, y 7.5..10 and z 5..6.
            result = Shapes.or(result, axis == Direction.Axis.X
                    ? Block.box(0.0, cut[2], cut[0], 16.0, cut[3], cut[1])
                    : Block.box(cut[0], cut[2], 0.0, cut[1], cut[3], 16.0));
        }
        return result.optimize();
    }

    /**
     * Record equality over the three fields lets it serve as the map key.
     */
    private record Key(VoxelShape original, DamageStage stage, Direction.Axis axis) {
    }
}
