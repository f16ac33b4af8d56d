/*
 * Draws carcass entities on the client. The constructor bakes one segmented model and one cutout
 * render type for each supported visual family, and stores them in maps keyed by family.
 * extractRenderState copies the carcass data into the render state and zeroes head rotation and
 * walk animation, so the body is drawn motionless. submit first offers the carcass to the
 * vanilla-animal model set, tinted by freshness. It falls back to the family's segmented model
 * when that set declines or the carcass is skeletonized. registerLayers has to have registered the
 * layer definitions before the constructor's bakeLayer calls can find them.
 */
package de.ixvenia.dtccore.client;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.math.Axis;

import de.ixvenia.dtccore.DtcCore;
import de.ixvenia.dtccore.entity.CarcassEntity;
import de.ixvenia.dtccore.survival.carcass.CarcassState;
import de.ixvenia.dtccore.survival.carcass.CarcassVisualFamily;

import java.util.EnumMap;
import java.util.Map;

import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.rendertype.RenderType;
import net.minecraft.client.renderer.rendertype.RenderTypes;
import net.minecraft.client.renderer.state.level.CameraRenderState;
import net.minecraft.resources.Identifier;
import de.calsator.neofab.neoforge.client.event.EntityRenderersEvent;

public final class CarcassRenderer extends EntityRenderer<CarcassEntity, CarcassRenderState> {
    /**
     * Built once per class load, with entries only for supported families, so it lines up key for
     * key with the per-instance model and render-type maps.
     */
    private static final Map<CarcassVisualFamily, Identifier> TEXTURES = createTextures();

    private final Map<CarcassVisualFamily, SegmentedCarcassModel> models;
    private final Map<CarcassVisualFamily, RenderType> renderTypes;
    private final VanillaAnimalCarcassModels vanillaAnimalModels;

    public CarcassRenderer(EntityRendererProvider.Context context) {
        super(context);
        models = new EnumMap<>(CarcassVisualFamily.class);
        renderTypes = new EnumMap<>(CarcassVisualFamily.class);
        shadowRadius = 0.72F;
        vanillaAnimalModels = new VanillaAnimalCarcassModels(context);
        // Unsupported families get no model or render type, which makes the lookups in submit
        // return null for them and sends them down the fallback path.
        for (var family : CarcassVisualFamily.values()) {
            if (family.supported()) {
                models.put(family, new SegmentedCarcassModel(context.bakeLayer(SegmentedCarcassModel.layer(family))));
                renderTypes.put(family, RenderTypes.entityCutout(TEXTURES.get(family)));
            }
        }
    }

    /**
     * Applies the same supported() filter and the same layer ids that the constructor bakes, so
     * every bakeLayer call has a matching definition.
     */
    public static void registerLayers(EntityRenderersEvent.RegisterLayerDefinitions event) {
        for (var family : CarcassVisualFamily.values()) {
            if (family.supported()) {
                event.registerLayerDefinition(SegmentedCarcassModel.layer(family), () -> SegmentedCarcassModel.createLayer(family));
            }
        }
    }

    @Override
    public CarcassRenderState createRenderState() {
        return new CarcassRenderState();
    }

    @Override
    public void extractRenderState(CarcassEntity entity, CarcassRenderState state, float partialTick) {
        super.extractRenderState(entity, state, partialTick);
        state.family = entity.visualFamily();
        state.entityType = entity.originalEntityType();
        state.bodyRotation = entity.bodyRotation();
        state.isBaby = entity.wasBaby();
        state.variant = entity.variantData();
        // Zeroed so the model is not posed with head turn or a leg swing.
        state.xRot = 0.0F;
        state.yRot = 0.0F;
        state.walkAnimationPos = 0.0F;
        state.walkAnimationSpeed = 0.0F;
        // Passed as the ordinal so the model can compare stages as plain ints.
        state.skinningStage = entity.skinningStage().ordinal();
        state.gutted = entity.isGutted();
        state.butchered = entity.isButchered();
        state.quartered = entity.isQuartered();
        state.freshness = entity.syncedState();
    }

    @Override
    public void submit(CarcassRenderState state, PoseStack poseStack, SubmitNodeCollector nodeCollector, CameraRenderState cameraState) {
        // Skeletonized carcasses never reach the vanilla models. For any other state, a true
        // result means the vanilla set already submitted the body, so the segmented model is
        // skipped and only the base renderer's submission runs.
        if (state.freshness != CarcassState.SKELETONIZED
            && vanillaAnimalModels.submit(state, poseStack, nodeCollector, freshnessColor(state.freshness))) {
            super.submit(state, poseStack, nodeCollector, cameraState);
            return;
        }
        SegmentedCarcassModel model = models.get(state.family);
        RenderType renderType = renderTypes.get(state.family);
        // A family without a baked model draws no body, but the base submission still happens.
        if (model == null || renderType == null) {
            super.submit(state, poseStack, nodeCollector, cameraState);
            return;
        }

        // Order matters. The transforms lift by the family offset, turn by 180 minus bodyRotation
        // (a bodyRotation of 90 gives 90 degrees), shrink babies to 55 percent, flip X and Y, then
        // turn 90 degrees about Z so the model's up axis ends up horizontal.
        poseStack.pushPose();
        poseStack.translate(0.0F, state.family.verticalOffset(), 0.0F);
        poseStack.rotate(Axis.YP.rotationDegrees(180.0F - state.bodyRotation));
        if (state.isBaby) {
            poseStack.scale(0.55F, 0.55F, 0.55F);
        }
        poseStack.scale(-1.0F, -1.0F, 1.0F);
        poseStack.rotate(Axis.ZP.rotationDegrees(90.0F));
        model.submit(
            nodeCollector,
            poseStack,
            renderType,
            state.lightCoords,
            state.outlineColor,
            state.skinningStage,
            state.gutted,
            state.freshness
        );
        // Popped before the base submission so it sees the untransformed pose stack.
        poseStack.popPose();
        super.submit(state, poseStack, nodeCollector, cameraState);
    }

    /**
     * ARGB tints, all fully opaque. FRESH is pure white, which leaves the texture colours
     * unchanged, and each later state darkens or shifts them.
     */
    private static int freshnessColor(CarcassState state) {
        return switch (state) {
            case FRESH -> 0xFFFFFFFF;
            case STALE -> 0xFFE2D6C1;
            case SPOILED -> 0xFF8C9467;
            case SKELETONIZED -> 0xFFC5BFAE;
        };
    }

    private static Map<CarcassVisualFamily, Identifier> createTextures() {
        var textures = new EnumMap<CarcassVisualFamily, Identifier>(CarcassVisualFamily.class);
        for (var family : CarcassVisualFamily.values()) {
            if (family.supported()) {
                textures.put(family, DtcCore.id("textures/entity/carcass/" + family.serializedName() + ".png"));
            }
        }
        // Map.copyOf returns an unmodifiable map, so the shared static table cannot be altered
        // after class initialisation.
        return Map.copyOf(textures);
    }
}
