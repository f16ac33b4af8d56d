/*
 * Removes a stage-dependent set of slot-shaped boxes from a fence gate's shape. The input comes
 * back unchanged for blocks that are not fence gates and for stages without holes, and MEDIUM uses
 * the LIGHT pattern. Results are memoised in one shared map keyed by input shape, stage, facing
 * and open state, and every access to that map holds its lock.
 */
package de.ixvenia.dtccore.blockhp;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.core.Direction;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.FenceGateBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.shapes.BooleanOp;
import net.minecraft.world.phys.shapes.Shapes;
import net.minecraft.world.phys.shapes.VoxelShape;

/**
 * Cuts damage apertures out of fence-gate shapes.
 */
public final class FenceGateDamageShapes {
    /**
     * A plain HashMap, so every read and write goes through synchronized (CACHE).
     */
    private static final Map<Key, VoxelShape> CACHE = new HashMap<>();

    private FenceGateDamageShapes() {
    }

    public static VoxelShape subtract(VoxelShape original, BlockState state, DamageStage stage) {
        DamageStage visual = switch (stage) {
            case LIGHT, MEDIUM -> DamageStage.LIGHT;
            case HEAVY -> DamageStage.HEAVY;
            case INTACT, DESTROYED -> null;
        };
        if (visual == null || !(state.getBlock() instanceof FenceGateBlock)) return original;
        boolean open = state.getValue(FenceGateBlock.OPEN);
        Direction facing = state.getValue(FenceGateBlock.FACING);
        Key key = new Key(original, visual, facing, open);
        // computeIfAbsent runs the join only on the first request for a key. Holding the lock
        // across it keeps two threads from changing the map at once.
        synchronized (CACHE) {
            // ONLY_FIRST keeps the parts of original outside the aperture, that is, original minus
            // the holes.
            return CACHE.computeIfAbsent(key, ignored -> Shapes.join(
                    original,
                    aperture(visual, facing, open),
                    BooleanOp.ONLY_FIRST).optimize());
        }
    }

    /** Coordinates are block-local; opening turns the panel axis clockwise from the facing axis. */
    private static VoxelShape aperture(DamageStage stage, Direction facing, boolean open) {
        // Example: a closed gate facing north gives axis Z, so each hole spans z 0..16 and takes
        // its x range from the row's first two values. Opening the gate switches the axis to X.
        Direction.Axis panelAxis = open ? facing.getClockWise().getAxis() : facing.getAxis();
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
            // Each hole runs through the whole block along the chosen axis, so it cuts the panel
            // wherever it sits on that axis.
            result = Shapes.or(result, panelAxis == Direction.Axis.X
                    ? Block.box(0.0, cut[2], cut[0], 16.0, cut[3], cut[1])
                    : Block.box(cut[0], cut[2], 0.0, cut[1], cut[3], 16.0));
        }
        return result.optimize();
    }

    private record Key(VoxelShape original, DamageStage stage, Direction facing, boolean open) {
    }
}
