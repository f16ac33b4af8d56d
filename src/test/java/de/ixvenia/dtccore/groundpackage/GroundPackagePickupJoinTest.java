/*
 * Checks that the ground package pickup respects an item entity's pickup delay. A fresh drop with
 * the default delay yields nothing; ten ticks later the whole stack moves into the player's
 * inventory, the entity is removed and a notice carrying the amount is sent. The delay is read
 * through PickupDelayAccess, which the test entity implements by reading the private field.
 */
package de.ixvenia.dtccore.groundpackage;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import de.calsator.neofab.Start;
import de.ixvenia.dtccore.network.ConfirmedItemNoticePayload;
import java.nio.file.Path;
import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Blocks;
import org.junit.jupiter.api.Test;

/** The pickup delay an item entity gives the ground package pickup. */
class GroundPackagePickupJoinTest {
    private static final Start START = Start.boot(Path.of("target", "test-server"), false);

    /** An item entity as ItemEntityPickupDelayMixin makes it: its own pickupDelay field read through the access. */
    private static final class MixedItemEntity extends ItemEntity implements GroundPackagePickupService.PickupDelayAccess {
        MixedItemEntity(Level level, double x, double y, double z, ItemStack stack) {
            super(level, x, y, z, stack);
        }

        @Override
        public int dtcCore$pickupDelay() {
            try {
                // Reflection reads the field declared on ItemEntity, the superclass, since the
                // subclass declares none of its own.
                var field = ItemEntity.class.getDeclaredField("pickupDelay");
                field.setAccessible(true);
                return field.getInt(this);
            } catch (ReflectiveOperationException e) {
                throw new AssertionError(e);
            }
        }
    }

    @Test
    void anItemPastItsDelayIsPickedUpAsAPackage() {
        ServerLevel level = START.server.overworld();
        // A stone floor at y 63 from z 59 to 63 lies under both the player and the item.
        for (int z = 59; z <= 63; z++) level.setBlock(new BlockPos(9000, 63, z), Blocks.STONE.defaultBlockState(), 3);
        ServerPlayer player = START.join("packager", 9000.5, 64, 60.5);
        player.setXRot(36.8F); // looking down at the package two blocks ahead
        MixedItemEntity item = new MixedItemEntity(level, 9000.5, 64, 62.5, new ItemStack(Items.FLINT, 3));
        // Vanilla's default delay is 10 ticks.
        item.setDefaultPickUpDelay();
        level.addFreshEntity(item);
        // The item is still within its delay, so nothing is taken.
        assertEquals(0, GroundPackagePickupService.tryPickup(player, item.getId(), item.getUUID()));
        START.tick(10);
        // After 10 ticks the delay has run out and all 3 flint are taken.
        assertEquals(3, GroundPackagePickupService.tryPickup(player, item.getId(), item.getUUID()));
        assertTrue(item.isRemoved());
        // With an empty inventory, the flint lands in slot 0.
        assertEquals(3, player.getInventory().getItem(0).getCount());
        assertTrue(player.connection.sentPayloads.stream()
                .anyMatch(payload -> payload instanceof ConfirmedItemNoticePayload notice && notice.amount() == 3));
    }
}
