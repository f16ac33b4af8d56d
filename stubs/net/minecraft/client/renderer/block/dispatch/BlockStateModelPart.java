// Stand-in for the game's BlockStateModelPart: plain, only what b7_core calls.
package net.minecraft.client.renderer.block.dispatch;

import java.util.List;

import net.minecraft.client.resources.model.geometry.BakedQuad;
import net.minecraft.client.resources.model.sprite.Material;
import net.minecraft.core.Direction;

import org.jspecify.annotations.Nullable;

/** One piece of a block model: quads culled by a side (null: never culled) and its material. */
public interface BlockStateModelPart {
    List<BakedQuad> getQuads(@Nullable Direction direction);

    boolean useAmbientOcclusion();

    Material.Baked particleMaterial();

    @BakedQuad.MaterialFlags int materialFlags();
}
