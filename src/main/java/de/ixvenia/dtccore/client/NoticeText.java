/*
 * Builds the short text shown next to item and experience notices.
 */
package de.ixvenia.dtccore.client;

import de.ixvenia.dtccore.api.ItemNoticeApi;

import net.minecraft.network.chat.Component;
import net.minecraft.world.item.ItemStack;

final class NoticeText {
    private NoticeText() {}

    /** Compact experience marker. */
    static Component xpIcon() { return Component.translatable("b7_core.notice.xp_short"); }
    static Component xpName() { return Component.translatable("b7_core.notice.experience"); }

    /**
     * A null stack means experience, giving for example "+5 " followed by the XP marker; the
     * inventory-full marker gets no amount at all, and any other stack gets "+amount".
     */
    static Component amountLabel(long amount, ItemStack stack) {
        if (stack == null)
            return Component.literal("+" + amount + " ").append(xpIcon());
        if (ItemNoticeApi.isInventoryFullMarker(stack)) return Component.empty();
        return Component.literal("+" + amount);
    }
}
