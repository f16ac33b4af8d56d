// Stand-in for Sodium's BlockRenderer: plain, only what b7_core calls.
package net.caffeinemc.mods.sodium.client.render.chunk.compile.pipeline;

import net.minecraft.client.renderer.block.dispatch.BlockStateModel;
import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.state.BlockState;

/** Sodium's chunk builder renders one block's model into a section mesh; the stand-in draws nothing. */
public class BlockRenderer {
    /**
     * The body is empty: unlike Sodium, which meshes the model's quads into the chunk section,
     * nothing is rendered or recorded.
     */
    public void renderModel(BlockStateModel model, BlockState state, BlockPos pos, BlockPos origin) {
    }
}
