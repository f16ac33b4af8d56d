/*
 * Hooks the blood overlay into player rendering in three steps, all wired by register. A layer is
 * added to each player renderer. A render-state modifier copies each avatar's blood level and
 * pattern texture into its AvatarRenderState, where BloodiedPlayerLayer reads them back through
 * the two context keys. For the local player's first-person arm, the level is read straight from
 * the attachments and the arm of a cached model is submitted. Both paths draw the same inflated
 * models from bloodModel, and a bloody-hands flag with no blood level counts as level 3.
 */
package de.ixvenia.dtccore.client;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.logging.LogUtils;

import de.calsator.neofab.Bruecke;
import de.calsator.neofab.Bruecke2;
import de.calsator.neofab.Bruecke2K;
import net.neoforged.bus.api.IEventBus;
import de.calsator.neofab.neoforge.client.event.EntityRenderersEvent;
import de.calsator.neofab.neoforge.client.event.RenderArmEvent;
import de.calsator.neofab.neoforge.client.renderstate.AvatarRenderStateModifier;
import de.calsator.neofab.neoforge.client.renderstate.RegisterRenderStateModifiersEvent;
import de.calsator.neofab.neoforge.common.NeoForge;
import de.ixvenia.dtccore.DtcCore;
import de.ixvenia.dtccore.registry.ModAttachments;

import java.util.EnumMap;
import java.util.IdentityHashMap;
import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.client.entity.ClientAvatarEntity;
import net.minecraft.client.model.Model;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.model.geom.builders.CubeDeformation;
import net.minecraft.client.model.geom.builders.LayerDefinition;
import net.minecraft.client.model.player.PlayerModel;
import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.client.renderer.entity.player.AvatarRenderer;
import net.minecraft.client.renderer.entity.state.AvatarRenderState;
import net.minecraft.client.renderer.rendertype.RenderType;
import net.minecraft.client.renderer.rendertype.RenderTypes;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.resources.Identifier;
import net.minecraft.util.Unit;
import net.minecraft.util.context.ContextKey;
import net.minecraft.world.entity.Avatar;
import net.minecraft.world.entity.HumanoidArm;
import net.minecraft.world.entity.player.PlayerModelType;

import org.slf4j.Logger;

/**
 * Client hooks that draw the blood overlay on players in third and first person.
 */
public final class BloodRenderHooks {
    /**
     * Effective blood level for the layer; the modifier stores null instead of a non-positive
     * level, so a missing value means nothing is drawn.
     */
    static final ContextKey<Integer> BLOOD_LEVEL =
            new ContextKey<>(DtcCore.id("blood_level"));
    /**
     * Pattern texture chosen per player; it may be null, in which case the shared arm texture
     * tinted by level is used instead.
     */
    static final ContextKey<Identifier> BLOOD_TEXTURE =
            new ContextKey<>(DtcCore.id("blood_texture"));

    /**
     * Outward inflation of the overlay model so it sits just above the skin.
     */
    private static final float BLOOD_INFLATION = 0.27F;
    private static final Identifier ARM_TEXTURE =
            DtcCore.id("textures/entity/player/bloody_arms.png");
    private static final RenderType ARM_RENDER_TYPE =
            RenderTypes.entityTranslucent(ARM_TEXTURE);
    private static final Logger LOGGER = LogUtils.getLogger();
    /**
     * Wrappers keyed by the ModelPart instance itself, not by equals. The arms come from the
     * cached PlayerModels, so each arm of each skin type gets exactly one wrapper.
     */
    private static final Map<ModelPart, Model<Unit>> FIRST_PERSON_MODELS =
            new IdentityHashMap<>();
    /**
     * One inflated model per skin type, built lazily by bloodModel and shared with the
     * third-person layer.
     */
    private static final Map<PlayerModelType, PlayerModel> OWN_ARM_MODELS =
            new EnumMap<>(PlayerModelType.class);
    /**
     * Set once a first-person submit throws and never cleared, so the arm overlay stays off for
     * the rest of the run.
     */
    private static boolean firstPersonOverlayDisabled;

    private BloodRenderHooks() {}

    /**
     * The first two listeners go on the mod bus passed in; the arm listener goes on the global
     * game bus, where arm render events are posted.
     */
    public static void register(IEventBus modEventBus) {
        Bruecke.addListener(modEventBus, BloodRenderHooks::addPlayerLayers,
                EntityRenderersEvent.AddLayers.class);
        Bruecke.addListener(modEventBus, BloodRenderHooks::registerStateModifier,
                RegisterRenderStateModifiersEvent.class);
        Bruecke.addListener(NeoForge.EVENT_BUS, BloodRenderHooks::renderFirstPersonArm,
                RenderArmEvent.class);
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    private static void addPlayerLayers(EntityRenderersEvent.AddLayers event) {
        // A skin with no player renderer gets no layer.
        for (PlayerModelType skin : event.getSkins()) {
            // A skin type may have no player renderer; those are skipped rather than given a
            // layer.
            AvatarRenderer renderer = event.getPlayerRenderer(skin);
            if (renderer != null) addLayer(renderer);
        }
    }

    private static void addLayer(AvatarRenderer renderer) {
        renderer.addLayer(new BloodiedPlayerLayer(renderer));
    }

    private static void registerStateModifier(
            RegisterRenderStateModifiersEvent event) {
        event.registerAvatarEntityModifier(new AvatarRenderStateModifier() {
            @Override
            public <T extends Avatar & ClientAvatarEntity> void accept(
                    T entity, AvatarRenderState state) {
                // Runs once per avatar per frame, so the level and texture always reflect the
                // current attachment values.
                int level = Bruecke2.anhang_getData(entity, ModAttachments.BLOOD_LEVEL);
                // Bloody hands without a blood level still show the full overlay.
                if (level <= 0 && Bruecke2.anhang_getData(
                        entity, ModAttachments.BLOODY_HANDS)) level = 3;
                // Storing null for level 0 or below lets the layer skip the avatar with a single
                // null check.
                Bruecke2K.renderDataSet(state, BLOOD_LEVEL, level > 0 ? level : null);
                // The texture is looked up even at level 0 and may come back null; the layer
                // checks the level first, so the value is then unused.
                Bruecke2K.renderDataSet(state, BLOOD_TEXTURE, BloodPatternTextures.texture(
                        entity.getUUID(), level,
                        entity.getSkin().model() == PlayerModelType.SLIM));
            }
        });
    }

    /**
     * Always uses the local player's data, since the first-person arm is only ever the viewer's
     * own.
     */
    private static void renderFirstPersonArm(RenderArmEvent event) {
        Minecraft minecraft = Minecraft.getInstance();
        AbstractClientPlayer player = minecraft.player;
        if (player == null) return;
        int level = Bruecke2.anhang_getData(player, ModAttachments.BLOOD_LEVEL);
        if (level <= 0 && Bruecke2.anhang_getData(player, ModAttachments.BLOODY_HANDS)) {
            level = 3;
        }
        PlayerModelType skin = player.getSkin().model();
        Identifier pattern = BloodPatternTextures.texture(
                player.getUUID(), level, skin == PlayerModelType.SLIM);
        // Nothing is drawn without blood or after an earlier submit failed.
        if (level <= 0 || firstPersonOverlayDisabled) return;
        PlayerModel model = bloodModel(skin);
        boolean right = event.getArm() == HumanoidArm.RIGHT;
        ModelPart arm = right ? model.rightArm : model.leftArm;
        // The cached model is also posed by the third-person layer each frame, so the arm is reset
        // to its default pose before the tilt is applied.
        arm.resetPose();
        arm.visible = true;
        // Only the bare arm is overlaid; the sleeves stay hidden.
        model.leftSleeve.visible = false;
        model.rightSleeve.visible = false;
        // Slight outward tilt of the rendered arm.
        arm.zRot = right ? 0.1F : -0.1F;
        // A wrapper is created on the first draw of this arm and reused afterwards.
        Model<Unit> firstPersonModel = FIRST_PERSON_MODELS.get(arm);
        if (firstPersonModel == null) {
            firstPersonModel = new Model.Simple(arm, RenderTypes::entityTranslucent);
            FIRST_PERSON_MODELS.put(arm, firstPersonModel);
        }
        PoseStack pose = event.getPoseStack();
        try {
            // Same colour rule as the third-person layer: opaque white for a pattern, a
            // level-based tint for the fallback texture. The overlay and outline are off.
            event.getSubmitNodeCollector()
                    .order(1)
                    .submitModel(firstPersonModel, Unit.INSTANCE, pose,
                            pattern != null
                                    ? RenderTypes.entityTranslucent(pattern)
                                    : ARM_RENDER_TYPE, event.getLightCoords(),
                            OverlayTexture.NO_OVERLAY,
                            pattern != null
                                    ? 0xFFFFFFFF
                                    : BloodiedPlayerLayer.colorForLevel(level),
                            null, 0);
        } catch (RuntimeException incompatibleSubmit) {
            // Only runtime exceptions from the submit are caught; after one, every later call
            // returns early at the disabled check.
            firstPersonOverlayDisabled = true;
            LOGGER.warn("DTC first-person blood overlay disabled after a renderer incompatibility",
                    incompatibleSubmit);
        }
    }

    /**
     * Builds the mesh with every cube grown by BLOOD_INFLATION on a 64×64 texture layout, slim
     * arms for SLIM skins. computeIfAbsent builds it only on first request per skin type.
     */
    static PlayerModel bloodModel(PlayerModelType skin) {
        return OWN_ARM_MODELS.computeIfAbsent(skin, type -> {
            boolean slim = type == PlayerModelType.SLIM;
            return new PlayerModel(LayerDefinition.create(
                    PlayerModel.createMesh(new CubeDeformation(BLOOD_INFLATION),
                            slim), 64, 64).bakeRoot(), slim);
        });
    }
}
