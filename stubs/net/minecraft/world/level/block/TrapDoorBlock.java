// Stand-in for the game's TrapDoorBlock: plain, only what b7_core calls.
package net.minecraft.world.level.block;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.block.state.properties.Half;
import net.minecraft.world.level.block.state.properties.Property;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.Shapes;
import net.minecraft.world.phys.shapes.VoxelShape;

public class TrapDoorBlock extends Block {
    public static final Property<Direction> FACING = BlockStateProperties.HORIZONTAL_FACING;
    public static final Property<Boolean> OPEN = BlockStateProperties.OPEN;
    public static final Property<Half> HALF = new Property<>("half", Half.BOTTOM);

    /**
     * The game's constructor also takes a BlockSetType, and its trapdoors carry a waterlogged
     * property; this one has neither.
     */
    public TrapDoorBlock(Properties properties) {
        super(properties, FACING, OPEN, HALF, BlockStateProperties.POWERED);
    }

    /** Closed: a 3 pixel slab at the bottom or top. Open: a 3 pixel panel against the side it faces away from. */
    @Override
    protected VoxelShape getShape(BlockState state, BlockGetter level, BlockPos pos, CollisionContext context) {
        if (state.getValue(OPEN)) {
            return Shapes.rotateHorizontal(box(0, 0, 13, 16, 16, 16)).get(state.getValue(FACING));
        }
        return state.getValue(HALF) == Half.TOP ? box(0, 13, 0, 16, 16, 16) : box(0, 0, 0, 16, 3, 16);
    }
}
