/*
 * Draws a hold-to-harvest prompt for a carcass or a butchering table within three blocks, and
 * hides the crosshair when the prompt would cover it. target and tableTarget find what is being
 * looked at. The two render methods draw the prompt with progress from ClientSkinningState.
 * promptSize fits the prompt to the width of the harvest key label.
 */
package de.ixvenia.dtccore.client;

import de.calsator.neofab.neoforge.client.event.RenderGuiLayerEvent;
import de.calsator.neofab.neoforge.client.gui.VanillaGuiLayers;
import de.ixvenia.dtccore.config.ClientConfig;
import de.ixvenia.dtccore.entity.CarcassEntity;
import de.ixvenia.dtccore.registry.ModBlocks;

import net.minecraft.client.DeltaTracker;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.EntityHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

import org.jspecify.annotations.Nullable;

final class CarcassHoldHud {
    private CarcassHoldHud() {}

    /**
     * Acts only on the crosshair layer. The prompt condition mirrors render: a table prompt, or a
     * carcass target while no skinning runs or the running skinning is on a carcass.
     */
    static void onGuiLayer(RenderGuiLayerEvent.Pre event) {
        if (!event.getName().equals(VanillaGuiLayers.CROSSHAIR)) return;
        Minecraft client = Minecraft.getInstance();
        if (client.player == null || client.gui.screen() != null
                || client.gui.hud.isHidden()) {
            return;
        }
        // Hide the crosshair while a prompt is drawn over it.
        if (showsTablePrompt()
                || ((!ClientSkinningState.isActive()
                || ClientSkinningState.isCarcassTarget())
                && target() != null)) {
            // The crosshair is hidden only when the offset prompt still overlaps the centre. For
            // example, a size of 40 gives a half of 20, so offsets up to 25 pixels on both axes
            // cancel the crosshair.
            int halfReplacement = promptSize(HarvestKeyControls.HARVEST
                    .getTranslatedKeyMessage()) / 2;
            boolean promptCoversCrosshair = Math.abs(
                    ClientConfig.offsetX()) <= halfReplacement + 5
                    && Math.abs(ClientConfig.offsetY()) <= halfReplacement + 5;
            if (promptCoversCrosshair) event.setCanceled(true);
        }
    }

    /**
     * 9.0 is the squared distance, so the carcass's bounding-box centre must be within 3 blocks of
     * the eyes. It must also be pickable and in line of sight.
     */
    static @Nullable CarcassEntity target() {
        if (GroundPackageControls.blocksOtherInteraction()) return null;
        Minecraft client = Minecraft.getInstance();
        if (client.player == null || client.gui.screen() != null
                || client.player.isSpectator()
                || !client.player.isAlive()
                || !(client.hitResult instanceof EntityHitResult hit)
                || !(hit.getEntity() instanceof CarcassEntity carcass)
                || !carcass.isPickable()
                || client.player.getEyePosition().distanceToSqr(
                        carcass.getBoundingBox().getCenter()) > 9.0
                || !client.player.hasLineOfSight(carcass)) {
            return null;
        }
        return carcass;
    }

    /** The butchering table the player looks at within 3 blocks, or null. */
    static @Nullable BlockPos tableTarget() {
        if (GroundPackageControls.blocksOtherInteraction()) return null;
        Minecraft client = Minecraft.getInstance();
        if (client.player == null || client.level == null
                || client.gui.screen() != null
                || client.player.isSpectator()
                || !client.player.isAlive()
                || !(client.hitResult instanceof BlockHitResult hit)
                || hit.getType() != HitResult.Type.BLOCK) {
            return null;
        }
        // Both the hit point from the eyes and the block centre from the feet must be within 3
        // blocks (squared 9.0), and the block must be a butchering table.
        if (client.player.getEyePosition().distanceToSqr(hit.getLocation()) > 9.0
                || client.player.position().distanceToSqr(
                        Vec3.atCenterOf(hit.getBlockPos())) > 9.0
                || !client.level.getBlockState(hit.getBlockPos()).is(
                        ModBlocks.BUTCHERING_TABLE.get())) {
            return null;
        }
        return hit.getBlockPos();
    }

    /** Whether the butchering table prompt is shown; used by the crosshair override and the HUD drawer. */
    static boolean showsTablePrompt() {
        // While a ground package is aimed, the table prompt is suppressed even during table
        // butchering.
        if (GroundPackageControls.isAimed()) return false;
        Minecraft client = Minecraft.getInstance();
        return client.player != null && client.gui.screen() == null
                && !client.gui.hud.isHidden()
                && (ClientSkinningState.isTableButchering()
                || (!ClientSkinningState.isActive() && tableTarget() != null));
    }

    static void render(GuiGraphicsExtractor graphics, DeltaTracker deltaTracker) {
        Minecraft client = Minecraft.getInstance();
        if (client.player == null || client.gui.screen() != null
                || client.gui.hud.isHidden()) return;
        // A carcass target takes precedence, so the table prompt is drawn only when no carcass is
        // targeted.
        CarcassEntity carcass = target();
        if (carcass == null) {
            if (showsTablePrompt()) renderTable(graphics, deltaTracker);
            return;
        }
        // Progress is shown only when the running skinning is on this very carcass; any other
        // carcass shows an empty ring.
        boolean active = ClientSkinningState.isCarcassTarget()
                && ClientSkinningState.carcassId().equals(carcass.getUUID());
        int x = graphics.guiWidth() / 2 + ClientConfig.offsetX();
        int y = graphics.guiHeight() / 2 + ClientConfig.offsetY();
        Component label = HarvestKeyControls.HARVEST.getTranslatedKeyMessage();
        int size = promptSize(label);
        HoldInteractionPrompt.draw(graphics, x, y,
                active ? ClientSkinningState.progress(
                        deltaTracker.getGameTimeDeltaPartialTick(false)) : 0.0,
                label, size, promptThickness(
                        ClientConfig.thickness()));
    }

    static void renderTable(GuiGraphicsExtractor graphics,
                            DeltaTracker deltaTracker) {
        Minecraft client = Minecraft.getInstance();
        if (client.player == null || client.gui.screen() != null
                || client.gui.hud.isHidden()) return;
        int x = graphics.guiWidth() / 2 + ClientConfig.offsetX();
        int y = graphics.guiHeight() / 2 + ClientConfig.offsetY();
        Component label = HarvestKeyControls.HARVEST.getTranslatedKeyMessage();
        int size = promptSize(label);
        HoldInteractionPrompt.draw(graphics, x, y,
                ClientSkinningState.isTableButchering()
                ? ClientSkinningState.progress(
                        deltaTracker.getGameTimeDeltaPartialTick(false)) : 0.0,
                label, size, promptThickness(ClientConfig.thickness()));
    }

    /** Prompt size for the given key label, using the configured size and thickness. */
    private static int promptSize(Component label) {
        return promptSize(ClientConfig.size(), ClientConfig.thickness(),
                Minecraft.getInstance().font.width(label));
    }

    /**
     * The minimum is half the configured size (capped at 160), with a floor of 16. The label needs
     * 0.75 of its width plus two thicknesses plus 8. The result is capped at 80 and rounded up to
     * even. Size 64, thickness 4, width 20: floor 32, required 15+4+8=27, so 32. A required value
     * of 33 would become 34.
     */
    static int promptSize(int configuredSize, int configuredThickness,
                          int labelWidth) {
        int floor = Math.max(16,
                Math.min(160, configuredSize) / 2);
        int required = (int) Math.ceil(Math.max(0, labelWidth) * 0.75)
                + promptThickness(configuredThickness) * 2 + 8;
        int capped = Math.min(80, Math.max(floor, required));
        return capped + 1 & ~1;
    }

    /**
     * Halves the thickness after capping it at 8, with a minimum of 1: 5 gives 2, 20 gives 4, and
     * 0 or a negative value gives 1.
     */
    static int promptThickness(int configuredThickness) {
        return Math.max(1, Math.min(8, configuredThickness) / 2);
    }
}
