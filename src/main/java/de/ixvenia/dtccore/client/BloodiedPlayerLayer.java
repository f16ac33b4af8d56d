/*
 * Draws the third-person blood overlay from values that BloodRenderHooks' render-state modifier
 * placed in the AvatarRenderState. When a pattern texture is present, the shared inflated model is
 * submitted with it, untinted. Otherwise the fallback arm texture is used, with an alpha that
 * grows with the blood level.
 */
package de.ixvenia.dtccore.client;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.logging.LogUtils;

import de.calsator.neofab.Bruecke2K;
import de.ixvenia.dtccore.DtcCore;

import net.minecraft.client.model.player.PlayerModel;
import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.client.renderer.entity.LivingEntityRenderer;
import net.minecraft.client.renderer.entity.RenderLayerParent;
import net.minecraft.client.renderer.entity.layers.RenderLayer;
import net.minecraft.client.renderer.entity.state.AvatarRenderState;
import net.minecraft.client.renderer.rendertype.RenderType;
import net.minecraft.client.renderer.rendertype.RenderTypes;
import net.minecraft.resources.Identifier;

/** Render layer that draws the blood overlay over a player. */
public final class BloodiedPlayerLayer
        extends RenderLayer<AvatarRenderState, PlayerModel> {
    private static final Identifier ARM_TEXTURE =
            DtcCore.id("textures/entity/player/bloody_arms.png");
    private static final RenderType ARM_RENDER_TYPE =
            RenderTypes.entityTranslucent(ARM_TEXTURE);
    /**
     * Static, so one failure turns the layer off for every player renderer it was added to, not
     * just the one that threw.
     */
    private static boolean disabled;

    public BloodiedPlayerLayer(
            RenderLayerParent<AvatarRenderState, PlayerModel> parent) {
        super(parent);
    }

    @Override
    public void submit(PoseStack pose, SubmitNodeCollector collector, int light,
                       AvatarRenderState state, float yRot, float xRot) {
        Integer level = Bruecke2K.renderDataGet(state, BloodRenderHooks.BLOOD_LEVEL);
        // Skips avatars without a positive level, invisible avatars and everything after a
        // failure.
        if (disabled || level == null || level <= 0 || state.isInvisible) return;
        // A failure in this optional layer disables it for the rest of the session.
        try {
            Identifier pattern = Bruecke2K.renderDataGet(state,
                    BloodRenderHooks.BLOOD_TEXTURE);
            // A pattern texture is drawn untinted; the fallback texture is tinted by level.
            collector.order(1)
                    .submitModel(BloodRenderHooks.bloodModel(state.skin.model()), state,
                            pose, pattern != null
                                    ? RenderTypes.entityTranslucent(pattern)
                                    : ARM_RENDER_TYPE, light,
                            LivingEntityRenderer.getOverlayCoords(state, 0f),
                            pattern != null ? 0xFFFFFFFF : colorForLevel(level), null,
                            state.outlineColor);
        } catch (RuntimeException incompatibleSubmit) {
            disabled = true;
            LogUtils.getLogger().warn("DTC blood layer disabled after a renderer incompatibility",
                    incompatibleSubmit);
        }
    }

    /**
     * Clamps the level to 1..3 and returns white with rising opacity. For example, level 0 or -2
     * maps to case 1 (0x78FFFFFF), level 2 to 0xB8FFFFFF, and level 7 to 3 (0xEEFFFFFF).
     */
    static int colorForLevel(int level) {
        return switch (Math.max(1, Math.min(3, level))) {
            case 1 -> 0x78FFFFFF;
            case 2 -> 0xB8FFFFFF;
            default -> 0xEEFFFFFF;
        };
    }
}
