/*
 * Decides whether a block state stops motion: two named blocks are excluded outright, and every
 * other state falls back to its isSolid flag.
 */
package de.ixvenia.dtccore;

import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;

/**
 * Collision check: solid blocks block motion, except cobwebs and bamboo saplings.
 */
public final class B7Kollision {
    private B7Kollision() {
    }

    /**
     * Cobwebs and bamboo saplings never block motion, whatever isSolid reports for them.
     */
    public static boolean blocksMotion(BlockState state) {
        // The block checks run first, so isSolid is never consulted for a cobweb or bamboo
        // sapling; a stone state passes both checks and returns its isSolid result.
        return state.getBlock() != Blocks.COBWEB
            && state.getBlock() != Blocks.BAMBOO_SAPLING
            && state.isSolid();
    }
}
