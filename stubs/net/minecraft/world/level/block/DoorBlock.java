// Stand-in for the game's DoorBlock: plain, only what b7_core calls.
package net.minecraft.world.level.block;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.block.state.properties.DoorHingeSide;
import net.minecraft.world.level.block.state.properties.DoubleBlockHalf;
import net.minecraft.world.level.block.state.properties.Property;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.Shapes;
import net.minecraft.world.phys.shapes.VoxelShape;

public class DoorBlock extends Block {
    public static final Property<Direction> FACING = BlockStateProperties.HORIZONTAL_FACING;
    public static final Property<Boolean> OPEN = BlockStateProperties.OPEN;
    public static final Property<DoorHingeSide> HINGE = new Property<>("hinge", DoorHingeSide.LEFT);
    public static final Property<DoubleBlockHalf> HALF = BlockStateProperties.DOUBLE_BLOCK_HALF;

    /**
     * The game's constructor also takes a BlockSetType; this one takes only the settings.
     */
    public DoorBlock(Properties properties) {
        super(properties, FACING, OPEN, HINGE, BlockStateProperties.POWERED, HALF);
    }

    /** A 3 pixel leaf on the side its normal faces away from: the facing when closed, turned by the hinge when open. */
    @Override
    protected VoxelShape getShape(BlockState state, BlockGetter level, BlockPos pos, CollisionContext context) {
        Direction facing = state.getValue(FACING);
        Direction normal = !state.getValue(OPEN) ? facing
                : state.getValue(HINGE) == DoorHingeSide.RIGHT ? facing.getCounterClockWise() : facing.getClockWise();
        return Shapes.rotateHorizontal(box(0, 0, 13, 16, 16, 16)).get(normal);
    }
}
