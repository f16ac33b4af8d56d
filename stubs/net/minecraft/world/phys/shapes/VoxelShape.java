// Stand-in for the game's VoxelShape: plain, only what b7_core calls.
package net.minecraft.world.phys.shapes;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;

/** A shape kept as a list of block-local boxes. */
public class VoxelShape {
    final List<AABB> boxes;

    VoxelShape(List<AABB> boxes) {
        this.boxes = List.copyOf(boxes);
    }

    public List<AABB> toAabbs() {
        return boxes;
    }

    public boolean isEmpty() {
        return boxes.isEmpty();
    }

    /** Drops empty boxes; the boxes stay as they are otherwise. */
    public VoxelShape optimize() {
        List<AABB> kept = new ArrayList<>();
        for (AABB box : boxes) {
            if (box.maxX > box.minX && box.maxY > box.minY && box.maxZ > box.minZ) kept.add(box);
        }
        return kept.size() == boxes.size() ? this : new VoxelShape(kept);
    }

    /**
     * How far the moving box may go along the axis (up to desired, sign kept) before it touches one
     * of this shape's boxes that overlap it on the other two axes.
     */
    public double collide(Direction.Axis axis, AABB moving, double desired) {
        double eps = 1.0E-7;
        double allowed = desired;
        for (AABB box : boxes) {
            if (!overlapsAcross(axis, box, moving)) continue;
            double boxMin = min(axis, box), boxMax = max(axis, box);
            double movingMin = min(axis, moving), movingMax = max(axis, moving);
            if (allowed > 0.0 && boxMin >= movingMax - eps) {
                allowed = Math.min(allowed, boxMin - movingMax);
            } else if (allowed < 0.0 && boxMax <= movingMin + eps) {
                allowed = Math.max(allowed, boxMax - movingMin);
            }
        }
        return allowed;
    }

    private static boolean overlapsAcross(Direction.Axis axis, AABB a, AABB b) {
        boolean x = a.minX < b.maxX && a.maxX > b.minX;
        boolean y = a.minY < b.maxY && a.maxY > b.minY;
        boolean z = a.minZ < b.maxZ && a.maxZ > b.minZ;
        return axis == Direction.Axis.X ? y && z : axis == Direction.Axis.Y ? x && z : x && y;
    }

    private static double min(Direction.Axis axis, AABB box) {
        return axis == Direction.Axis.X ? box.minX : axis == Direction.Axis.Y ? box.minY : box.minZ;
    }

    private static double max(Direction.Axis axis, AABB box) {
        return axis == Direction.Axis.X ? box.maxX : axis == Direction.Axis.Y ? box.maxY : box.maxZ;
    }

    /** Nearest entry of the segment into this shape placed at pos, or null. */
    public BlockHitResult clip(Vec3 from, Vec3 to, BlockPos pos) {
        AABB best = null;
        double bestT = Double.POSITIVE_INFINITY;
        for (AABB local : boxes) {
            AABB box = new AABB(local.minX + pos.getX(), local.minY + pos.getY(), local.minZ + pos.getZ(),
                    local.maxX + pos.getX(), local.maxY + pos.getY(), local.maxZ + pos.getZ());
            if (box.contains(from)) {
                // The location is from itself here; the game moves it 0.001 of the way toward to.
                return new BlockHitResult(from, facing(from.subtract(to)), pos, true);
            }
            double t = box.clip(from, to).map(hit -> hit.subtract(from).lengthSqr()).orElse(Double.POSITIVE_INFINITY);
            if (t < bestT) {
                bestT = t;
                best = box;
            }
        }
        if (best == null) return null;
        Vec3 hit = best.clip(from, to).orElseThrow();
        return new BlockHitResult(hit, face(best, hit), pos, false);
    }

    /** Direction of the largest component of v. */
    static Direction facing(Vec3 v) {
        double ax = Math.abs(v.x), ay = Math.abs(v.y), az = Math.abs(v.z);
        if (ax >= ay && ax >= az) return v.x < 0 ? Direction.WEST : Direction.EAST;
        if (ay >= az) return v.y < 0 ? Direction.DOWN : Direction.UP;
        return v.z < 0 ? Direction.NORTH : Direction.SOUTH;
    }

    private static Direction face(AABB box, Vec3 hit) {
        double eps = 1.0E-7;
        if (Math.abs(hit.x - box.minX) < eps) return Direction.WEST;
        if (Math.abs(hit.x - box.maxX) < eps) return Direction.EAST;
        if (Math.abs(hit.y - box.minY) < eps) return Direction.DOWN;
        if (Math.abs(hit.y - box.maxY) < eps) return Direction.UP;
        if (Math.abs(hit.z - box.minZ) < eps) return Direction.NORTH;
        return Direction.SOUTH;
    }
}
