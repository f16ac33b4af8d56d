// Stand-in for the game's BlockItem: plain, only what b7_core calls.
package net.minecraft.world.item;

import net.minecraft.world.level.block.Block;

/** The item form of a block. */
public class BlockItem extends Item {
    private final Block block;

    /**
     * Without a useOn of its own, using this on a block places nothing here, unlike the game.
     */
    public BlockItem(Block block, Properties properties) {
        super(properties);
        this.block = block;
    }

    public Block getBlock() {
        return block;
    }
}
