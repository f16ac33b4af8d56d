/*
 * Builds rotated copies of a block shape for each horizontal facing, and tests block-state
 * properties with a caller's predicate. rotateHorizontal treats the given shape as facing north
 * and derives east, south and west from one, two and three quarter turns about the vertical axis.
 */
package de.ixvenia.dtccore.port;

import java.util.ArrayList;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;
import java.util.function.BiPredicate;

import net.minecraft.core.Direction;
import net.minecraft.world.level.block.state.StateHolder;
import net.minecraft.world.level.block.state.properties.Property;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.shapes.Shapes;
import net.minecraft.world.phys.shapes.VoxelShape;

public final class PortShapes {
    private PortShapes() {
    }

    public static Map<Direction, VoxelShape> rotateHorizontal(VoxelShape shape) {
        Map<Direction, VoxelShape> shapes = new EnumMap<>(Direction.class);
        shapes.put(Direction.NORTH, shape);
        shapes.put(Direction.EAST, rotate(shape, 1));
        shapes.put(Direction.SOUTH, rotate(shape, 2));
        shapes.put(Direction.WEST, rotate(shape, 3));
        return shapes;
    }

    /**
     * Each quarter turn maps x to 1 minus z and z to x, swapping min and max so each box stays
     * ordered; heights are kept and a 0 to 1 block frame is assumed. For example, x 0 to 0.25 with
     * z 0 to 1 becomes x 0 to 1 with z 0 to 0.25. The turned boxes are unioned into one shape.
     */
    private static VoxelShape rotate(VoxelShape shape, int quarterTurns) {
        List<AABB> boxes = new ArrayList<>(shape.m_83299_());
        VoxelShape rotated = Shapes.m_83040_();
        for (AABB box : boxes) {
            double minX = box.f_82288_, minZ = box.f_82290_, maxX = box.f_82291_, maxZ = box.f_82293_;
            for (int i = 0; i < quarterTurns; i++) {
                double newMinX = 1.0D - maxZ;
                double newMaxX = 1.0D - minZ;
                double newMinZ = minX;
                double newMaxZ = maxX;
                minX = newMinX;
                maxX = newMaxX;
                minZ = newMinZ;
                maxZ = newMaxZ;
            }
            rotated = Shapes.m_83110_(rotated, Shapes.m_83048_(minX, box.f_82289_, minZ, maxX, box.f_82292_, maxZ));
        }
        return rotated.m_83296_();
    }

    @SuppressWarnings({"rawtypes", "unchecked"})
    public static boolean anyValue(StateHolder<?, ?> holder, BiPredicate<Property<?>, String> predicate) {
        for (Map.Entry<Property<?>, Comparable<?>> entry : holder.m_61148_().entrySet()) {
            // raw type so the stored value can be passed back to the property for naming
            Property property = entry.getKey();
            if (predicate.test(entry.getKey(), property.m_6940_((Comparable) entry.getValue()))) {
                return true;
            }
        }
        return false;
    }
}
