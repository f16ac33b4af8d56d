// Stand-in for the game's RotatedPillarBlock: plain, only what b7_core calls.
package net.minecraft.world.level.block;

import net.minecraft.core.Direction;
import net.minecraft.world.level.block.state.properties.Property;

public class RotatedPillarBlock extends Block {
    public static final Property<Direction.Axis> AXIS = new Property<>("axis", Direction.Axis.Y);

    public RotatedPillarBlock(Properties properties) {
        super(properties, AXIS);
    }
}
