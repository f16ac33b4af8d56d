/*
 * Builds damaged door shapes and hole layouts for two visual stages: MEDIUM is shown as LIGHT, and
 * INTACT and DESTROYED get none. Single doors and double doors use different cut tables.
 * Single-door shapes come from CACHE, keyed by stage, half and leaf normal. Double-door shapes
 * come from DOUBLE_DOOR_CACHE, which also keys on whether the seam between the leaves lies at the
 * high end of the leaf's U axis. Both maps are built once at class load: frame turns a cut table
 * into a panel, which is then rotated to each horizontal direction, and holeMask returns the same
 * cuts as panel-local data instead of a shape.
 */
package de.ixvenia.dtccore.blockhp;

import de.ixvenia.dtccore.api.DamageAssemblyDefinition;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.DoorBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.DoorHingeSide;
import net.minecraft.world.level.block.state.properties.DoubleBlockHalf;
import net.minecraft.world.phys.shapes.Shapes;
import net.minecraft.world.phys.shapes.VoxelShape;

import org.jspecify.annotations.Nullable;

/**
 * Carves breaches into door collision and outline shapes.
 */
public final class DoorDamageShapes {

    /**
     * Unmodifiable after class load and holds only LIGHT and HEAVY keys, so every lookup first
     * maps the stage through visualStage.
     */
    private static final Map<DamageStage, Map<DoubleBlockHalf, Map<Direction, VoxelShape>>> CACHE = buildCache();
    /**
     * Holds 32 shapes, one per combination of 2 stages, 2 halves, 4 horizontal normals and 2 seam
     * sides, all made by buildDoubleDoorCache.
     */
    private static final Map<DoubleDoorKey, VoxelShape> DOUBLE_DOOR_CACHE = buildDoubleDoorCache();

    private DoorDamageShapes() {
    }

    /**
     * Returns null for a block that is not a door or for a stage without holes; otherwise it
     * returns the single-door shape for the door's half and current leaf normal, so an open leaf's
     * shape turns with it.
     */
    public static @Nullable VoxelShape forState(BlockState state, DamageStage stage) {
        DamageStage visual = visualStage(stage);
        if (visual == null || !(state.getBlock() instanceof DoorBlock)) return null;
        return CACHE.get(visual).get(state.getValue(DoorBlock.HALF)).get(leafNormal(state));
    }

    public static @Nullable VoxelShape forAssembly(
            BlockGetter level,
            BlockPos pos,
            BlockState state,
            DamageAssemblyDefinition assembly,
            DamageStage stage) {
        DamageStage visual = visualStage(stage);
        if (visual == null || !(state.getBlock() instanceof DoorBlock)) return null;
        DoubleBlockHalf half = state.getValue(DoorBlock.HALF);
        Direction normal = leafNormal(state);
        // Any assembly kind other than a double door falls back to the single-door shapes, exactly
        // as forState does.
        if (assembly.kind() != DamageAssemblyDefinition.Kind.DOUBLE_DOOR) {
            return CACHE.get(visual).get(half).get(normal);
        }
        // Which edge the seam sits on depends on facing, hinge and open state, all read through
        // gripAtMaximumCoordinate.
        return DOUBLE_DOOR_CACHE.get(new DoubleDoorKey(
                visual, half, normal, gripAtMaximumCoordinate(state)));
    }

    /** Returns the leaf-local hole layout for the stage, or null when the door shows no holes. */
    public static @Nullable HoleMask holeMask(
            BlockGetter level,
            BlockPos pos,
            BlockState state,
            DamageAssemblyDefinition assembly,
            DamageStage stage) {
        DamageStage visual = switch (stage) {
            case LIGHT, MEDIUM -> DamageStage.LIGHT;
            case HEAVY -> DamageStage.HEAVY;
            case INTACT, DESTROYED -> null;
        };
        if (visual == null || !(state.getBlock() instanceof DoorBlock)) return null;
        if (assembly.kind() != DamageAssemblyDefinition.Kind.DOUBLE_DOOR) {
            return singleDoorMask(state, visual);
        }
        boolean heavy = visual == DamageStage.HEAVY;
        // The seam side is computed the same way as in forAssembly, so the mask holds the same
        // cuts the cached double-door shape was built from, before the mirroring done inside
        // frame.
        boolean seamAtMax = gripAtMaximumCoordinate(state);
        return new HoleMask(
                leafNormal(state),
                doubleDoorCuts(state.getValue(DoorBlock.HALF), heavy, seamAtMax));
    }

    /** Hole layout of a single door leaf. */
    private static @Nullable HoleMask singleDoorMask(BlockState state, DamageStage stage) {
        // holeMask only calls this with LIGHT or HEAVY, so the mapping leaves the stage unchanged.
        DamageStage visual = switch (stage) {
            case LIGHT, MEDIUM -> DamageStage.LIGHT;
            case HEAVY -> DamageStage.HEAVY;
            case INTACT, DESTROYED -> null;
        };
        if (visual == null || !(state.getBlock() instanceof DoorBlock)) return null;
        return new HoleMask(
                leafNormal(state),
                singleDoorCuts(state.getValue(DoorBlock.HALF), visual == DamageStage.HEAVY));
    }

    /**
     * Each row is {minU, maxU, minY, maxY} in pixels. Rows are ascending by U and do not overlap,
     * as frame requires, and the lower and upper halves have separate rows.
     */
    private static Map<DamageStage, Map<DoubleBlockHalf, Map<Direction, VoxelShape>>> buildCache() {
        Map<DamageStage, Map<DoubleBlockHalf, Map<Direction, VoxelShape>>> result = new EnumMap<>(DamageStage.class);
        result.put(DamageStage.LIGHT, byHalf(
                new double[][]{
                        {5, 6, 11.5, 14.5}, {6, 7, 10, 16}, {7, 8.5, 9, 16},
                        {8.5, 9.5, 10, 16}, {9.5, 10.5, 11, 15}, {10.5, 11, 12, 13.5}},
                new double[][]{
                        {5, 6, 1, 4}, {6, 7, 0, 5}, {7, 8.5, 0, 6.5},
                        {8.5, 9.5, 0, 5.5}, {9.5, 10.5, 0.5, 4.5}, {10.5, 11, 2, 3.5}}));
        result.put(DamageStage.HEAVY, byHalf(
                new double[][]{
                        {2, 3, 10, 13}, {3, 4, 7.5, 15}, {4, 5.5, 6, 16},
                        {5.5, 7, 4.5, 16}, {7, 8.5, 5.5, 16}, {8.5, 10, 4, 16},
                        {10, 11.5, 6, 16}, {11.5, 13, 7, 14.5}, {13, 14, 9.5, 12.5}},
                new double[][]{
                        {2, 3, 2, 5}, {3, 4, 0.5, 8}, {4, 5.5, 0, 9.5},
                        {5.5, 7, 0, 11.5}, {7, 8.5, 0, 10.5}, {8.5, 10, 0, 12},
                        {10, 11.5, 0, 9.5}, {11.5, 13, 1, 8.5}, {13, 14, 3, 6}}));
        // Map.copyOf makes the outer map unmodifiable; byHalf copies the inner maps the same way.
        return Map.copyOf(result);
    }

    /** Precomputes shapes for both seam sides of every double-door leaf. */
    private static Map<DoubleDoorKey, VoxelShape> buildDoubleDoorCache() {
        HashMap<DoubleDoorKey, VoxelShape> result = new HashMap<>();
        for (DamageStage stage : List.of(DamageStage.LIGHT, DamageStage.HEAVY)) {
            for (DoubleBlockHalf half : DoubleBlockHalf.values()) {
                for (Direction normal : Direction.Plane.HORIZONTAL) {
                    for (boolean seamAtMax : List.of(false, true)) {
                        // The cut tables stay in leaf-local U, and frame(List, Direction) applies
                        // any mirroring that the rotation for this normal needs.
                        result.put(new DoubleDoorKey(stage, half, normal, seamAtMax), frame(
                                doubleDoorCuts(half, stage == DamageStage.HEAVY, seamAtMax), normal));
                    }
                }
            }
        }
        return Map.copyOf(result);
    }

    /** Builds the rotated frame shapes for both door halves. */
    private static Map<DoubleBlockHalf, Map<Direction, VoxelShape>> byHalf(double[][] lowerCuts, double[][] upperCuts) {
        Map<DoubleBlockHalf, Map<Direction, VoxelShape>> result = new EnumMap<>(DoubleBlockHalf.class);
        // rotateHorizontal yields one shape per horizontal direction from the single panel, so the
        // inner map is indexed by leaf normal.
        result.put(DoubleBlockHalf.LOWER, Shapes.rotateHorizontal(frame(lowerCuts)));
        result.put(DoubleBlockHalf.UPPER, Shapes.rotateHorizontal(frame(upperCuts)));
        return Map.copyOf(result);
    }

    /** Builds the leaf panel at z 13..16 with the given cuts left open. */
    private static VoxelShape frame(double[][] cuts) {
        // Walks the cuts in U order, with cursor marking the end of the last cut. Solid panel
        // fills each gap before a cut, and inside a cut only the parts below minY and above maxY
        // stay. Example: the light lower row {5, 6, 11.5, 14.5} adds the full-height box 0..5,
        // then 5..6 from y 0 to 11.5 and from 14.5 to 16, and moves cursor to 6.
        VoxelShape result = Shapes.empty();
        double cursor = 0;
        for (double[] cut : cuts) {
            // Rows must be sorted by minU and must not overlap. A row out of order gets its hole
            // covered by panel added for another gap.
            if (cut[0] > cursor) {
                result = Shapes.or(result, Block.box(cursor, 0, 13, cut[0], 16, 16));
            }
            // A cut starting at y 0 leaves nothing below it, and one ending at 16 leaves nothing
            // above, so no empty boxes are added.
            if (cut[2] > 0) {
                result = Shapes.or(result, Block.box(cut[0], 0, 13, cut[1], cut[2], 16));
            }
            if (cut[3] < 16) {
                result = Shapes.or(result, Block.box(cut[0], cut[3], 13, cut[1], 16, 16));
            }
            cursor = cut[1];
        }
        // Fills from the end of the last cut to the far edge; with no cuts at all, this is the
        // whole panel.
        if (cursor < 16) {
            result = Shapes.or(result, Block.box(cursor, 0, 13, 16, 16, 16));
        }
        // optimize merges the many thin boxes into fewer ones.
        return result.optimize();
    }

    /**
     * Mirrors the cuts in U before rotation when the leaf's positive U direction differs from the normal's clockwise
     * direction.
     */
    private static VoxelShape frame(List<Cut> cuts, Direction normal) {
        double[][] values = new double[cuts.size()][4];
        // Example: for NORTH, positive U is EAST and getClockWise is EAST, so nothing is mirrored.
        // For SOUTH, getClockWise is WEST, so the U values are mirrored.
        boolean mirrorForShapeRotation = positiveUDirection(normal) != normal.getClockWise();
        for (int index = 0; index < cuts.size(); index++) {
            Cut cut = cuts.get(index);
            // Mirroring swaps the ends, so a cut at U 15..16 becomes 0..1.
            double minU = mirrorForShapeRotation ? 16.0 - cut.maxU() : cut.minU();
            double maxU = mirrorForShapeRotation ? 16.0 - cut.minU() : cut.maxU();
            values[index] = new double[]{minU, maxU, cut.minY(), cut.maxY()};
        }
        if (mirrorForShapeRotation) {
            // Mirroring reverses the row order, and frame(double[][]) needs ascending rows, so
            // they are sorted again.
            java.util.Arrays.sort(values, Comparator.comparingDouble(value -> value[0]));
        }
        // rotateHorizontal builds all four rotations, and only the one for this normal is kept.
        return Shapes.rotateHorizontal(frame(values)).get(normal);
    }

    /**
     * These tables equal buildCache's single-door tables. Keep them equal so the mask and the
     * collision shape are built from the same cuts.
     */
    private static List<Cut> singleDoorCuts(DoubleBlockHalf half, boolean heavy) {
        if (!heavy && half == DoubleBlockHalf.LOWER) {
            return cuts(new double[][]{
                    {5, 6, 11.5, 14.5}, {6, 7, 10, 16}, {7, 8.5, 9, 16},
                    {8.5, 9.5, 10, 16}, {9.5, 10.5, 11, 15}, {10.5, 11, 12, 13.5}});
        }
        if (!heavy) {
            return cuts(new double[][]{
                    {5, 6, 1, 4}, {6, 7, 0, 5}, {7, 8.5, 0, 6.5},
                    {8.5, 9.5, 0, 5.5}, {9.5, 10.5, 0.5, 4.5}, {10.5, 11, 2, 3.5}});
        }
        if (half == DoubleBlockHalf.LOWER) {
            return cuts(new double[][]{
                    {2, 3, 10, 13}, {3, 4, 7.5, 15}, {4, 5.5, 6, 16},
                    {5.5, 7, 4.5, 16}, {7, 8.5, 5.5, 16}, {8.5, 10, 4, 16},
                    {10, 11.5, 6, 16}, {11.5, 13, 7, 14.5}, {13, 14, 9.5, 12.5}});
        }
        return cuts(new double[][]{
                {2, 3, 2, 5}, {3, 4, 0.5, 8}, {4, 5.5, 0, 9.5},
                {5.5, 7, 0, 11.5}, {7, 8.5, 0, 10.5}, {8.5, 10, 0, 12},
                {10, 11.5, 0, 9.5}, {11.5, 13, 1, 8.5}, {13, 14, 3, 6}});
    }

    /**
     * Rows give U as a distance from the seam, so the first row starts at the seam edge; seamAtMax
     * decides whether that edge is U 0 or U 16.
     */
    private static List<Cut> doubleDoorCuts(DoubleBlockHalf half, boolean heavy, boolean seamAtMax) {
        double[][] distanceCuts;
        if (!heavy && half == DoubleBlockHalf.LOWER) {
            distanceCuts = new double[][]{
                    {0, 1, 8.5, 16}, {1, 2, 9.5, 16}, {2, 3, 10.5, 16},
                    {3, 4, 11.5, 15.5}, {4, 5, 12.5, 14.5}};
        } else if (!heavy) {
            distanceCuts = new double[][]{
                    {0, 1, 0, 7}, {1, 2, 0, 6}, {2, 3, 0, 5},
                    {3, 4, 0.5, 4.5}, {4, 5, 1.5, 3.5}};
        } else if (half == DoubleBlockHalf.LOWER) {
            distanceCuts = new double[][]{
                    {0, 1.5, 3.5, 16}, {1.5, 3, 4.5, 16}, {3, 5, 5.5, 16},
                    {5, 7, 4, 16}, {7, 9, 5, 15.5}, {9, 11, 7, 14}};
        } else {
            distanceCuts = new double[][]{
                    {0, 1.5, 0, 12.5}, {1.5, 3, 0, 11.5}, {3, 5, 0, 10.5},
                    {5, 7, 0, 12}, {7, 9, 0.5, 10.5}, {9, 11, 2, 9}};
        }
        ArrayList<Cut> result = new ArrayList<>(distanceCuts.length);
        for (double[] cut : distanceCuts) {
            // Example: with the seam at max, the light lower row {0, 1, 8.5, 16} becomes U 15..16,
            // touching the seam edge. Swapping which end feeds min and max keeps min below max.
            double min = seamAtMax ? 16.0 - cut[1] : cut[0];
            double max = seamAtMax ? 16.0 - cut[0] : cut[1];
            result.add(new Cut(min, max, cut[2], cut[3]));
        }
        // Measuring from the far edge reverses the row order, so rows are sorted back into
        // ascending U for frame.
        result.sort(Comparator.comparingDouble(Cut::minU));
        return List.copyOf(result);
    }

    private static List<Cut> cuts(double[][] values) {
        return java.util.Arrays.stream(values)
                .map(value -> new Cut(value[0], value[1], value[2], value[3]))
                .toList();
    }

    /**
     * A null result here makes forState and forAssembly return null.
     */
    private static @Nullable DamageStage visualStage(DamageStage stage) {
        return switch (stage) {
            case LIGHT, MEDIUM -> DamageStage.LIGHT;
            case HEAVY -> DamageStage.HEAVY;
            case INTACT, DESTROYED -> null;
        };
    }

    /** Closed leaves face their facing; open leaves turn away from the hinge side. */
    private static Direction leafNormal(BlockState state) {
        // Example: an open door facing north gets normal WEST with a right hinge and EAST with a
        // left hinge.
        Direction facing = state.getValue(DoorBlock.FACING);
        if (!state.getValue(DoorBlock.OPEN)) return facing;
        return state.getValue(DoorBlock.HINGE) == DoorHingeSide.RIGHT
                ? facing.getCounterClockWise()
                : facing.getClockWise();
    }

    /** Whether the grip edge lies on the leaf's positive U side. */
    private static boolean gripAtMaximumCoordinate(BlockState state) {
        // Example: a closed door facing north with a left hinge has its grip edge EAST. Its normal
        // is NORTH, whose positive U is EAST, so this returns true and the seam is at U 16.
        return gripEdge(
                state.getValue(DoorBlock.FACING),
                state.getValue(DoorBlock.HINGE),
                state.getValue(DoorBlock.OPEN))
                == positiveUDirection(leafNormal(state));
    }

    /** Open doors keep the grip on the facing side; closed doors on the side opposite the hinge. */
    static Direction gripEdge(Direction facing, DoorHingeSide hinge, boolean open) {
        return open ? facing
                : hinge == DoorHingeSide.LEFT
                ? facing.getClockWise()
                : facing.getCounterClockWise();
    }

    /** Positive U runs south on X-facing panels and east on Z-facing panels. */
    static Direction positiveUDirection(Direction normal) {
        // Door facings are horizontal and leafNormal only turns them within the horizontal plane,
        // so this only trips on direct calls with UP or DOWN.
        if (normal.getAxis().isVertical()) throw new IllegalArgumentException("horizontal normal required");
        return normal.getAxis() == Direction.Axis.X ? Direction.SOUTH : Direction.EAST;
    }

    /**
     * Cuts are leaf-local, with U running toward positiveUDirection(normal). The compact
     * constructor stores an unmodifiable copy, so later changes to the caller's list do not show.
     */
    public record HoleMask(Direction normal, List<Cut> cuts) {
        public HoleMask {
            cuts = List.copyOf(cuts);
        }

        public Direction.Axis panelAxis() {
            return normal.getAxis();
        }
    }

    /** Panel-local cut in pixels: U along the panel, Y vertical. */
    public record Cut(double minU, double maxU, double minY, double maxY) {
    }

    /**
     * Record equality over all four fields lets it serve as the map key.
     */
    private record DoubleDoorKey(DamageStage stage, DoubleBlockHalf half, Direction normal, boolean seamAtMax) {
    }
}
