// Stand-in for the game's Shapes: plain, only what b7_core calls.
package net.minecraft.world.phys.shapes;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import net.minecraft.core.Direction;
import net.minecraft.world.phys.AABB;

public class Shapes {
    private static final VoxelShape EMPTY = new VoxelShape(List.of());
    private static final VoxelShape BLOCK = new VoxelShape(List.of(new AABB(0, 0, 0, 1, 1, 1)));

    public static VoxelShape empty() {
        return EMPTY;
    }

    public static VoxelShape block() {
        return BLOCK;
    }

    public static VoxelShape box(double minX, double minY, double minZ, double maxX, double maxY, double maxZ) {
        // No range check here, since AABB swaps reversed bounds; the game's Shapes.box throws
        // IllegalArgumentException when a min exceeds its max.
        return new VoxelShape(List.of(new AABB(minX, minY, minZ, maxX, maxY, maxZ)));
    }

    public static VoxelShape or(VoxelShape first, VoxelShape second) {
        if (first.isEmpty()) return second;
        if (second.isEmpty()) return first;
        // Overlapping boxes stay as separate entries here; the game merges the union into one
        // voxel grid.
        List<AABB> boxes = new ArrayList<>(first.boxes);
        boxes.addAll(second.boxes);
        return new VoxelShape(boxes);
    }

    public static VoxelShape join(VoxelShape first, VoxelShape second, BooleanOp op) {
        return switch (op) {
            case ONLY_FIRST -> subtract(first, second);
        };
    }

    /** first minus second: each box is cut into the pieces lying outside every box of second. */
    private static VoxelShape subtract(VoxelShape first, VoxelShape second) {
        List<AABB> pieces = new ArrayList<>(first.boxes);
        for (AABB cutter : second.boxes) {
            List<AABB> next = new ArrayList<>();
            for (AABB box : pieces) cut(box, cutter, next);
            pieces = next;
        }
        return new VoxelShape(pieces);
    }

    private static void cut(AABB box, AABB cutter, List<AABB> out) {
        if (!box.intersects(cutter)) {
            out.add(box);
            return;
        }
        double minX = box.minX, maxX = box.maxX, minY = box.minY, maxY = box.maxY, minZ = box.minZ, maxZ = box.maxZ;
        if (cutter.minX > minX) out.add(new AABB(minX, minY, minZ, cutter.minX, maxY, maxZ));
        if (cutter.maxX < maxX) out.add(new AABB(cutter.maxX, minY, minZ, maxX, maxY, maxZ));
        double x0 = Math.max(minX, cutter.minX), x1 = Math.min(maxX, cutter.maxX);
        if (cutter.minY > minY) out.add(new AABB(x0, minY, minZ, x1, cutter.minY, maxZ));
        if (cutter.maxY < maxY) out.add(new AABB(x0, cutter.maxY, minZ, x1, maxY, maxZ));
        double y0 = Math.max(minY, cutter.minY), y1 = Math.min(maxY, cutter.maxY);
        if (cutter.minZ > minZ) out.add(new AABB(x0, y0, minZ, x1, y1, cutter.minZ));
        if (cutter.maxZ < maxZ) out.add(new AABB(x0, y0, cutter.maxZ, x1, y1, maxZ));
    }

    /** The shape as given faces NORTH; the others are turned clockwise about the block centre. */
    public static Map<Direction, VoxelShape> rotateHorizontal(VoxelShape north) {
        VoxelShape east = clockwise(north);
        VoxelShape south = clockwise(east);
        VoxelShape west = clockwise(south);
        return Map.of(Direction.NORTH, north, Direction.EAST, east, Direction.SOUTH, south, Direction.WEST, west);
    }

    private static VoxelShape clockwise(VoxelShape shape) {
        List<AABB> turned = new ArrayList<>();
        // Seen from above a clockwise quarter turn maps (x, z) to (1 - z, x).
        for (AABB box : shape.boxes) turned.add(new AABB(1 - box.maxZ, box.minY, box.minX, 1 - box.minZ, box.maxY, box.maxX));
        return new VoxelShape(turned);
    }
}
