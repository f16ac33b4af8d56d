// Stand-in for the loader's EventHooks: plain, only what b7_core calls.
package de.calsator.neofab.neoforge.event;

import de.calsator.neofab.neoforge.common.NeoForge;
import de.calsator.neofab.neoforge.event.entity.player.ItemEntityPickupEvent;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;

// Static hooks the game calls: each posts its event on the game bus.
public final class EventHooks {
    private EventHooks() {
    }

    // Asks the listeners whether the player may pick up the item entity; read canPickup() after.
    public static ItemEntityPickupEvent.Pre fireItemPickupPre(ItemEntity itemEntity, Player player) {
        return NeoForge.EVENT_BUS.post(new ItemEntityPickupEvent.Pre(player, itemEntity));
    }

    // Tells the listeners the player picked up (part of) the item entity; original is a copy of
    // the stack before the pickup.
    public static void fireItemPickupPost(ItemEntity itemEntity, Player player, ItemStack original) {
        NeoForge.EVENT_BUS.post(new ItemEntityPickupEvent.Post(player, itemEntity, original));
    }

    // A bow is released with this charge: the charge the shot goes on with, -1 when it is
    // cancelled. b7_core has no listener of the loader's arrow-loose event, so the stand-in posts
    // none and the charge passes unchanged.
    public static int onArrowLoose(ItemStack stack, Level level, Player player, int charge, boolean hasAmmo) {
        return charge;
    }
}
