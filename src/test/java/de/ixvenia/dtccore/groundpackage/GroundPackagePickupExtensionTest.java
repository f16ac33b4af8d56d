/*
 * Checks that a pickup adapter registered with GroundPackagePickupExtension receives whatever part
 * of a ground package the player's inventory cannot hold. What the adapter takes out of that
 * remainder is counted as picked up, and only one adapter may be registered.
 */
package de.ixvenia.dtccore.groundpackage;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import de.calsator.neofab.Start;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import org.junit.jupiter.api.Test;

/** The package pickup adapter slot a companion backpack mod fills. */
class GroundPackagePickupExtensionTest {
    @Test
    void theAdapterTakesTheRemainderTheInventoryCouldNotHold() {
        var start = Start.boot(Path.of("target", "test-server"), false);
        ServerLevel level = start.server.overworld();
        ServerPlayer player = start.join("packer", 10000.5, 64, 130.5);
        Inventory inventory = player.getInventory();
        // Bows do not stack, so every inventory slot is full and no flint fits.
        for (int slot = 0; slot < Inventory.INVENTORY_SIZE; slot++) inventory.setItem(slot, new ItemStack(Items.BOW));
        var source = new ItemStack(Items.FLINT, 40);
        var entity = new ItemEntity(level, 10001.5, 64, 130.5, source);
        level.addFreshEntity(entity);
        List<Integer> remainders = new ArrayList<>();
        GroundPackagePickupExtension.register((taker, pickup, remainder) -> {
            // While the adapter runs, creative discard of the remainder is suppressed.
            assertTrue(PickupTransferContext.suppressesCreativeDiscard(taker.getInventory(), remainder));
            remainders.add(remainder.getCount());
            // Shrinking the remainder by 5 is how the adapter takes those items.
            remainder.shrink(5);
        });
        // A second registration is refused with an exception.
        assertThrows(IllegalStateException.class, () -> GroundPackagePickupExtension.register((p, e, s) -> { }));
        // The full inventory takes nothing; the adapter takes five, and the pickup counts them.
        assertEquals(5, PickupTransferContext.transferGroundPackage(player, entity, source));
        assertEquals(List.of(40), remainders);
        // The adapter's shrink shows in the source stack: 40 - 5 = 35.
        assertEquals(35, source.getCount());
    }
}
