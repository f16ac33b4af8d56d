// Stand-in for the game's LiquidBlock: plain, only what b7_core calls.
package net.minecraft.world.level.block;

public class LiquidBlock extends Block {
    public LiquidBlock(Properties properties) {
        // The game's constructor also takes the fluid; here every liquid reads as a water source.
        super(properties.liquid());
    }
}
