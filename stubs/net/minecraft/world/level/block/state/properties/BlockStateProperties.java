// Stand-in for the game's BlockStateProperties: plain, only what b7_core calls.
package net.minecraft.world.level.block.state.properties;

import net.minecraft.core.Direction;

public class BlockStateProperties {
    public static final Property<Boolean> OPEN = new Property<>("open", false);
    public static final Property<Boolean> POWERED = new Property<>("powered", false);
    public static final Property<Direction> HORIZONTAL_FACING = new Property<>("facing", Direction.NORTH);
    public static final Property<DoubleBlockHalf> DOUBLE_BLOCK_HALF = new Property<>("half", DoubleBlockHalf.LOWER);
}
