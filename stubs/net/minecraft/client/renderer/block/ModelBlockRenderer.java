// Stand-in for the game's ModelBlockRenderer: plain, only what b7_core calls.
package net.minecraft.client.renderer.block;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import net.minecraft.client.renderer.block.dispatch.BlockStateModel;
import net.minecraft.core.BlockPos;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.block.state.BlockState;

/** Tessellates one block's model into a section's vertices; the stand-in draws nothing. */
public class ModelBlockRenderer {
    public void tesselateBlock(BlockGetter level, BlockStateModel model, BlockState state, BlockPos pos,
            PoseStack poseStack, VertexConsumer consumer) {
    }
}
