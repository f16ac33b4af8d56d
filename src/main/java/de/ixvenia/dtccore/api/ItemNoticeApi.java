/*
 * Sends a player an inventory-full notice, a named barrier stack carrying a custom-data marker,
 * through PickupNotificationsBridge, and lets receivers recognise that stack with
 * isInventoryFullMarker. Sends are throttled per player UUID by server tick count, so repeated
 * calls within the cooldown send nothing and return false.
 */
package de.ixvenia.dtccore.api;

import de.ixvenia.dtccore.groundpackage.PickupNotificationsBridge;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import net.minecraft.core.component.DataComponents;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.component.CustomData;

/**
 * Meldet dem Spieler ein volles Inventar ueber eine Marker-Notice, hoechstens einmal pro Cooldown.
 */
public final class ItemNoticeApi {
    public static final String MARKER_KEY = "b7_notice";
    public static final String MARKER_FULL = "full";
    public static final int FULL_COOLDOWN_TICKS = 40;
    /**
     * Tick of the last send per player UUID; each send overwrites the entry.
     */
    private static final Map<UUID, Integer> LAST_FULL = new HashMap<>();
    private static ItemStack marker;

    private ItemNoticeApi() {
    }

    public static boolean inventoryFull(ServerPlayer player) {
        if (player == null || player.connection == null || player.hasDisconnected()) {
            return false;
        }
        int now = player.level().getServer().getTickCount();
        Integer last = LAST_FULL.get(player.getUUID());
        // Suppressed while fewer than 40 ticks have passed: a send at tick 100 blocks ticks 100 to
        // 139 and allows 140; a current tick below the stored one is not suppressed.
        if (last != null && now >= last && now - last < FULL_COOLDOWN_TICKS) {
            return false;
        }
        LAST_FULL.put(player.getUUID(), now);
        PickupNotificationsBridge.sendConfirmed(player, marker());
        return true;
    }

    public static boolean isInventoryFullMarker(ItemStack stack) {
        if (stack == null || stack.isEmpty() || !stack.is(Items.BARRIER)) {
            return false;
        }
        CustomData data = stack.get(DataComponents.CUSTOM_DATA);
        // Matches only barrier stacks whose custom data holds MARKER_FULL under MARKER_KEY; a
        // missing key reads as an empty string and fails.
        return data != null && MARKER_FULL.equals(data.copyTag().getStringOr(MARKER_KEY, ""));
    }

    /**
     * Builds the template once and returns copies, so senders never share or change the cached
     * stack.
     */
    private static ItemStack marker() {
        if (marker == null) {
            ItemStack stack = new ItemStack(Items.BARRIER);
            stack.set(DataComponents.CUSTOM_NAME, Component.translatable("b7_core.notice.inventory_full"));
            CompoundTag tag = new CompoundTag();
            tag.putString(MARKER_KEY, MARKER_FULL);
            stack.set(DataComponents.CUSTOM_DATA, CustomData.of(tag));
            marker = stack;
        }
        return marker.copy();
    }
}
