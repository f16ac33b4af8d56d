// Stand-in for the game's BlockStateModel: plain, only what b7_core calls.
package net.minecraft.client.renderer.block.dispatch;

import java.util.List;

import net.minecraft.client.resources.model.geometry.BakedQuad;
import net.minecraft.client.resources.model.sprite.Material;
import net.minecraft.util.RandomSource;

/** The model of one block state: the parts it draws (which may depend on the random). */
public interface BlockStateModel {
    void collectParts(RandomSource random, List<BlockStateModelPart> output);

    Material.Baked particleMaterial();

    @BakedQuad.MaterialFlags int materialFlags();
}
