// Stand-in for the game's FenceGateBlock: plain, only what b7_core calls.
package net.minecraft.world.level.block;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.block.state.properties.Property;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.Shapes;
import net.minecraft.world.phys.shapes.VoxelShape;

public class FenceGateBlock extends Block {
    public static final Property<Direction> FACING = BlockStateProperties.HORIZONTAL_FACING;
    public static final Property<Boolean> OPEN = BlockStateProperties.OPEN;

    public FenceGateBlock(Properties properties) {
        super(properties, FACING, OPEN, BlockStateProperties.POWERED);
    }

    /** A 4 pixel thick gate across the middle of the block, crossing the facing axis; open gates have no body. */
    @Override
    protected VoxelShape getShape(BlockState state, BlockGetter level, BlockPos pos, CollisionContext context) {
        // Here an open gate has no outline either, and the closed collision is one block tall, not
        // the game's 1.5.
        if (state.getValue(OPEN)) return Shapes.empty();
        return state.getValue(FACING).getAxis() == Direction.Axis.Z
                ? box(0, 0, 6, 16, 16, 10)
                : box(6, 0, 0, 10, 16, 16);
    }
}
