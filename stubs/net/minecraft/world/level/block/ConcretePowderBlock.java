// Stand-in for the game's ConcretePowderBlock: plain, only what b7_core calls.
package net.minecraft.world.level.block;

/**
 * Extends Block, not FallingBlock as in the game, so this powder never falls.
 */
public class ConcretePowderBlock extends Block {
    public ConcretePowderBlock(Properties properties) {
        super(properties);
    }
}
