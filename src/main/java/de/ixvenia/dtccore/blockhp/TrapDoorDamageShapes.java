/*
 * Precomputes damaged collision shapes for trapdoors and looks them up by damage stage, open
 * state, half and facing. buildCache carves notches out of a 3-pixel-thick panel using per-stage
 * cut tables, once flat (closed) and once upright and rotated to each facing (open). forState
 * folds MEDIUM into the LIGHT shape and returns null for intact or destroyed blocks and for
 * non-trapdoor blocks.
 */
package de.ixvenia.dtccore.blockhp;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.core.Direction;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.TrapDoorBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.Half;
import net.minecraft.world.phys.shapes.Shapes;
import net.minecraft.world.phys.shapes.VoxelShape;

/** Damaged-stage shapes for thin trapdoor panel states. */
public final class TrapDoorDamageShapes {
    /**
     * The cache holds 2 stages × 2 open states × 2 halves × 4 horizontal facings = 32 shapes and
     * is immutable after buildCache.
     */
    private static final Map<Key, VoxelShape> CACHE = buildCache();

    private TrapDoorDamageShapes() {}

    public static VoxelShape forState(BlockState state, DamageStage stage) {
        DamageStage visible = switch (stage) {
            case LIGHT, MEDIUM -> DamageStage.LIGHT;
            case HEAVY -> DamageStage.HEAVY;
            case INTACT, DESTROYED -> null;
        };
        // Null means there is no damaged shape for this state: either the stage has no visible
        // damage, or the block is not a trapdoor.
        if (visible == null || !(state.getBlock() instanceof TrapDoorBlock)) return null;
        return CACHE.get(new Key(visible, state.getValue(TrapDoorBlock.OPEN), state.getValue(TrapDoorBlock.HALF), state.getValue(TrapDoorBlock.FACING)));
    }

    private static Map<Key, VoxelShape> buildCache() {
        Map<Key, VoxelShape> values = new HashMap<>();
        for (DamageStage stage : new DamageStage[] { DamageStage.LIGHT, DamageStage.HEAVY }) {
            // Each row is {xStart, xEnd, lowEnd, highStart} in 0–16 pixel units. Within
            // xStart–xEnd, only the panel below lowEnd and the panel above highStart stay solid.
            // Rows must be ordered by rising x without overlap.
            double[][] cuts = stage == DamageStage.LIGHT
                ? new double[][] {
                    { 5.0, 6.0, 7.5, 10.0 }, { 6.0, 7.0, 6.0, 11.0 }, { 7.0, 8.5, 5.0, 12.0 },
                    { 8.5, 9.5, 6.0, 11.5 }, { 9.5, 10.5, 6.5, 10.5 }, { 10.5, 11.0, 8.0, 9.5 }
                }
                : new double[][] {
                    { 2.5, 4.0, 6.5, 10.0 }, { 4.0, 5.5, 4.0, 12.5 }, { 5.5, 7.0, 2.5, 13.5 },
                    { 7.0, 9.0, 3.5, 14.5 }, { 9.0, 10.5, 2.0, 13.0 }, { 10.5, 12.0, 4.5, 12.0 },
                    { 12.0, 13.5, 6.0, 9.5 }
                };
            for (Half half : Half.values()) {
                for (Direction facing : Direction.Plane.HORIZONTAL) {
                    values.put(new Key(stage, false, half, facing), horizontal(half, cuts));
                    // Closed shapes do not depend on facing. Open shapes are built once as a
                    // vertical panel at z 13–16 and then rotated per facing.
                    values.put(new Key(stage, true, half, facing), Shapes.rotateHorizontal(vertical(cuts)).get(facing));
                }
            }
        }
        return Map.copyOf(values);
    }

    private static VoxelShape horizontal(Half half, double[][] cuts) {
        // A closed panel occupies y 13–16 for the TOP half and y 0–3 for the BOTTOM half.
        double y1 = half == Half.TOP ? 13.0 : 0.0;
        double y2 = half == Half.TOP ? 16.0 : 3.0;
        VoxelShape shape = Shapes.empty();
        double x = 0.0;
        for (double[] cut : cuts) {
            // For example, the first LIGHT row {5, 6, 7.5, 10} gives a full-depth slab from x 0 to
            // 5, then within x 5 to 6 solid strips at z 0–7.5 and z 10–16, which leaves a gap at z
            // 7.5–10.
            if (cut[0] > x) shape = Shapes.or(shape, Block.box(x, y1, 0.0, cut[0], y2, 16.0));
            if (cut[2] > 0.0) shape = Shapes.or(shape, Block.box(cut[0], y1, 0.0, cut[1], y2, cut[2]));
            if (cut[3] < 16.0) shape = Shapes.or(shape, Block.box(cut[0], y1, cut[3], cut[1], y2, 16.0));
            x = cut[1];
        }
        // The rest of the panel after the last cut (x 11 to 16 for LIGHT) is filled in solid.
        if (x < 16.0) shape = Shapes.or(shape, Block.box(x, y1, 0.0, 16.0, y2, 16.0));
        return shape.optimize();
    }

    private static VoxelShape vertical(double[][] cuts) {
        VoxelShape shape = Shapes.empty();
        double x = 0.0;
        for (double[] cut : cuts) {
            // This is the same carving as in horizontal, except that the notch bounds run along y
            // in a vertical panel at z 13–16.
            if (cut[0] > x) shape = Shapes.or(shape, Block.box(x, 0.0, 13.0, cut[0], 16.0, 16.0));
            if (cut[2] > 0.0) shape = Shapes.or(shape, Block.box(cut[0], 0.0, 13.0, cut[1], cut[2], 16.0));
            if (cut[3] < 16.0) shape = Shapes.or(shape, Block.box(cut[0], cut[3], 13.0, cut[1], 16.0, 16.0));
            x = cut[1];
        }
        if (x < 16.0) shape = Shapes.or(shape, Block.box(x, 0.0, 13.0, 16.0, 16.0, 16.0));
        return shape.optimize();
    }

    private record Key(DamageStage stage, boolean open, Half half, Direction facing) {}
}
