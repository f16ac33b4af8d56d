// Stand-in for the game's ItemInHandRenderer: plain, only what b7_core's mixins target.
package net.minecraft.client.renderer;

import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.item.BowItem;
import net.minecraft.world.item.ItemStack;

/** Draws the held items in first person. */
public class ItemInHandRenderer {
    /** A bow drawn in this hand is pulled back by the ticks drawn over the 20-tick full draw. */
    private void renderArmWithItem(AbstractClientPlayer player, float partialTick, InteractionHand hand, ItemStack itemStack,
            PoseStack poseStack) {
        // Only a pull offset is applied here, while the game's method also draws the arm and the
        // item.
        if (player.isUsingItem() && player.getUsedItemHand() == hand && itemStack.getItem() instanceof BowItem) {
            float pull = Math.min(1.0F, (player.getTicksUsingItem() + partialTick) / 20.0F);
            poseStack.translate(0.0F, 0.0F, pull * 0.04F);
        }
    }
}
