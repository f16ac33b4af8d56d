/*
 * Exercises HopperStackTransfer.insert with the vanilla hopper move as its callback, and the count
 * field of OriginalStackCountCodec. hopperMove calls the private static
 * HopperBlockEntity.tryMoveInItem by reflection, so insert chooses how much to offer and vanilla
 * performs the move. The codec test covers the encode and parse round trip, the upper limit, the
 * default when count is absent, and the rejection of out-of-range counts.
 */
package de.ixvenia.dtccore.inventory;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.mojang.serialization.JsonOps;
import de.calsator.neofab.Start;
import java.lang.reflect.Method;
import java.nio.file.Path;
import net.minecraft.core.Direction;
import net.minecraft.world.Container;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.entity.HopperBlockEntity;
import org.junit.jupiter.api.Test;

/** The hopper's move into a slot and the count field of the item stack codec. */
class OriginalStackJoinTest {
    private static final Start START = Start.boot(Path.of("target", "test-server"), false);

    /** HopperStackTransferMixin: the bounded offer goes to the vanilla tryMoveInItem. */
    private static ItemStack hopperMove(Container destination, ItemStack stack, int slot) {
        return HopperStackTransfer.insert(destination, stack, slot, offered -> {
            try {
                Method vanilla = HopperBlockEntity.class.getDeclaredMethod("tryMoveInItem",
                        Container.class, Container.class, ItemStack.class, int.class, Direction.class);
                vanilla.setAccessible(true);
                // The receiver is null because the method is static; the source container argument
                // is null too.
                return (ItemStack) vanilla.invoke(null, null, destination, offered, slot, Direction.DOWN);
            } catch (ReflectiveOperationException e) {
                // Reflection failures become an AssertionError so that the lambda needs no checked
                // exception.
                throw new AssertionError(e);
            }
        });
    }

    @Test
    void aHopperMovesOnlyWhatTheSlotHasRoomFor() {
        // The joined player's inventory serves as the destination container.
        Inventory destination = START.join("hopper", 9000.5, 64, 140.5).getInventory();
        destination.setItem(5, new ItemStack(Items.FLINT, 40));
        ItemStack carried = new ItemStack(Items.FLINT, 100);
        // Worked case: slot 5 holds 40 flint and 59 more fit below 99, so the slot reaches 99. The
        // carried stack, returned as the same object, drops from 100 to 41.
        assertSame(carried, hopperMove(destination, carried, 5));
        assertEquals(99, destination.getItem(5).getCount());
        assertEquals(41, carried.getCount());
        // A full slot and a slot of another item take nothing.
        assertEquals(41, hopperMove(destination, carried, 5).getCount());
        destination.setItem(6, new ItemStack(Items.COAL, 1));
        assertEquals(41, hopperMove(destination, carried, 6).getCount());
        assertEquals(1, destination.getItem(6).getCount());
        // A destination that takes more than it was offered breaks the bounded insertion.
        assertThrows(IllegalStateException.class, () -> HopperStackTransfer.insert(destination, carried, 7,
                offered -> { destination.setItem(7, offered.copyWithCount(offered.getCount() + 1)); return ItemStack.EMPTY; }));
    }

    @Test
    void countsAboveNinetyNineSurviveTheStackCodec() {
        var count = OriginalStackCountCodec.field().codec();
        // 300 lies above ninety-nine and is written unchanged under the count key.
        JsonObject saved = count.encodeStart(JsonOps.INSTANCE, 300).getOrThrow().getAsJsonObject();
        assertEquals(300, saved.get("count").getAsInt());
        assertEquals(300, count.parse(JsonOps.INSTANCE, saved).getOrThrow());
        // A count of 20000 parses to the ceiling itself.
        assertEquals(OriginalStackLimits.CEILING,
                count.parse(JsonOps.INSTANCE, JsonParser.parseString("{\"count\": 20000}")).getOrThrow());
        assertEquals(1, count.parse(JsonOps.INSTANCE, new JsonObject()).getOrThrow());
        // 0 and 20001 are rejected as errors, not clamped into range.
        assertTrue(count.parse(JsonOps.INSTANCE, JsonParser.parseString("{\"count\": 20001}")).isError());
        assertTrue(count.parse(JsonOps.INSTANCE, JsonParser.parseString("{\"count\": 0}")).isError());
    }
}
