/*
 * Lets DrawControlTiming set the draw duration that the first-person bow pull animation divides
 * by.
 */
package de.ixvenia.dtccore.mixin.client;

import de.ixvenia.dtccore.archery.DrawControlTiming;

import net.minecraft.client.Minecraft;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.renderer.ItemInHandRenderer;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.Constant;
import org.spongepowered.asm.mixin.injection.ModifyConstant;

/** The first-person bow pull divides the unscaled draw by the duration DrawControlTiming gives. */
@Mixin(ItemInHandRenderer.class)
abstract class ItemInHandRendererDrawControlTimingMixin {
    /**
     * With no ordinal, every 20.0F literal in renderArmWithItem passes through here.
     */
    @ModifyConstant(method = "renderArmWithItem", constant = @Constant(floatValue = 20.0F))
    private float dtc$bowDuration(float duration) {
        // Only the local player's arm is drawn in first person.
        LocalPlayer player = Minecraft.getInstance().player;
        // With no local player, as before a world is joined, the vanilla 20 is kept; otherwise the
        // duration is chosen from the item the player is using.
        return player == null ? duration : DrawControlTiming.clientBowDuration(duration, player.getUseItem(), player);
    }
}
