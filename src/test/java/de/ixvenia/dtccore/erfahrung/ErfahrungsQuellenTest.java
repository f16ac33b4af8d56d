/*
 * Tests how experience for broken blocks and crafted items reaches a progression provider. Amounts
 * build up per player and are booked as award requests on a 40-tick boundary, or when the player
 * logs out. A registered Ledger provider records the requests, while events are posted straight to
 * the event bus and the server is ticked forward to the next booking. Blocks the player placed
 * earn nothing when broken, and without a provider the amount waits until one is registered.
 */
package de.ixvenia.dtccore.erfahrung;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import de.calsator.neofab.Start;
import de.calsator.neofab.neoforge.common.NeoForge;
import de.calsator.neofab.neoforge.common.util.BlockSnapshot;
import de.calsator.neofab.neoforge.event.entity.player.PlayerEvent;
import de.calsator.neofab.neoforge.event.level.BlockEvent;
import de.calsator.neofab.neoforge.event.level.block.BreakBlockEvent;
import de.ixvenia.dtccore.DtcCore;
import de.ixvenia.dtccore.api.CharacterProgressionApi;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.UUID;
import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.Blocks;
import org.junit.jupiter.api.Test;

class ErfahrungsQuellenTest {
    /**
     * A shared boot; each test joins its own player at its own position in this overworld.
     */
    private static final Start START = Start.boot(Path.of("target", "test-server"), false);
    private static final ServerLevel LEVEL = START.server.overworld();

    /** A progression provider that accepts every award and keeps the requests for one player. */
    private static final class Ledger implements CharacterProgressionApi.Provider {
        final List<CharacterProgressionApi.AwardRequest> awards = new ArrayList<>();
        final UUID player;

        Ledger(ServerPlayer player) {
            this.player = player.getUUID();
        }

        @Override
        public Optional<CharacterProgressionApi.Snapshot> snapshot(UUID playerId) {
            // The 4 here is the revision the booked award is asserted to carry as
            // expectedRevision.
            return Optional.of(new CharacterProgressionApi.Snapshot(CharacterProgressionApi.SNAPSHOT_SCHEMA, 4, 0, 1, 0, 100, 0, 0));
        }

        @Override
        public CharacterProgressionApi.AwardResult award(UUID playerId, CharacterProgressionApi.AwardRequest request) {
            // Only requests for this ledger's player are kept, so awards to other players on the
            // shared server leave the counts alone.
            if (playerId.equals(player)) awards.add(request);
            return new CharacterProgressionApi.AwardResult("awarded", request.baseXp(), 5);
        }
    }

    private static void breakStone(ServerPlayer player, BlockPos pos) {
        // Posting the break event directly stands in for the player breaking stone at pos.
        NeoForge.EVENT_BUS.post(new BreakBlockEvent(LEVEL, pos, Blocks.STONE.defaultBlockState(), player));
    }

    private static void tickToBooking() {
        // Ticks up to the next multiple of 40. At tick count 53 it runs 40 - 13 = 27 ticks to
        // reach 80; at an exact multiple it runs a full 40.
        START.tick(40 - START.server.getTickCount() % 40);
    }

    @Test
    void brokenBlocksAndCraftsAreBookedEvery40TicksAndOnLogout() {
        ServerPlayer player = START.join("xp", 7700.5, 64, 7000.5);
        Ledger ledger = new Ledger(player);
        // The provider is registered only for this block; the registration is closed when the
        // block ends.
        try (var registration = CharacterProgressionApi.registerProvider(DtcCore.id("ledger"), ledger).orElseThrow()) {
            breakStone(player, new BlockPos(7701, 63, 7000));
            BlockPos placed = new BlockPos(7702, 64, 7000);
            NeoForge.EVENT_BUS.post(new BlockEvent.EntityPlaceEvent(player, LEVEL, placed, Blocks.STONE.defaultBlockState()));
            // The player placed this block, so breaking it adds nothing.
            breakStone(player, placed);
            // One placement may set two blocks, as a door does; breaking the second pays nothing either.
            BlockPos door = new BlockPos(7703, 64, 7000);
            NeoForge.EVENT_BUS.post(new BlockEvent.EntityMultiPlaceEvent(player, LEVEL, door, Blocks.STONE.defaultBlockState(),
                    List.of(BlockSnapshot.create(LEVEL, door), BlockSnapshot.create(LEVEL, door.above()))));
            breakStone(player, door.above());
            // Nothing is booked at break time; only the booking tick sends the amount.
            assertTrue(ledger.awards.isEmpty());
            tickToBooking();
            assertEquals(1, ledger.awards.size());
            assertEquals(CharacterProgressionApi.AwardSource.HARVEST_CONFIRMED, ledger.awards.getFirst().source());
            // The single award of 15 comes from the one stone at y 63 that the player did not
            // place.
            assertEquals(15, ledger.awards.getFirst().baseXp());
            assertEquals(4, ledger.awards.getFirst().expectedRevision());

            // Slots 1 and 2 of the inventory menu belong to its crafting grid and slot 0 is the
            // result, so taking paper from slot 0 counts as a craft from these two ingredients.
            player.inventoryMenu.getSlot(1).set(new ItemStack(Items.STICK));
            player.inventoryMenu.getSlot(2).set(new ItemStack(Items.COAL));
            player.inventoryMenu.getSlot(0).onTake(player, new ItemStack(Items.PAPER));
            // Logging out books the waiting amount at once, without ticking to a boundary.
            NeoForge.EVENT_BUS.post(new PlayerEvent.PlayerLoggedOutEvent(player));
            assertEquals(2, ledger.awards.size());
            assertEquals(6, ledger.awards.get(1).baseXp());
        }
    }

    @Test
    void withoutAProviderNothingIsBookedNothingFailsAndTheAmountWaits() {
        ServerPlayer player = START.join("xp_alone", 7710.5, 64, 7000.5);
        breakStone(player, new BlockPos(7711, 63, 7000));
        // No provider is registered yet, and this booking tick must not throw.
        tickToBooking();
        Ledger ledger = new Ledger(player);
        try (var registration = CharacterProgressionApi.registerProvider(DtcCore.id("ledger"), ledger).orElseThrow()) {
            tickToBooking();
            // The 15 earned before registration is booked at the next boundary, exactly once.
            assertEquals(List.of(15L), ledger.awards.stream().map(CharacterProgressionApi.AwardRequest::baseXp).toList());
        }
    }

    @Test
    void hardnessAndIngredientsSetTheAmount() {
        // Zero and NaN hardness earn nothing, a small hardness of 0.04 still earns 1, and 50 earns
        // 100.
        assertEquals(0, ErfahrungsQuellen.abbauEp(0.0F));
        assertEquals(0, ErfahrungsQuellen.abbauEp(Float.NaN));
        assertEquals(1, ErfahrungsQuellen.abbauEp(0.04F));
        assertEquals(100, ErfahrungsQuellen.abbauEp(50.0F));
        // The amount does not rise with the first argument: 9 and 1 both give 0, while 4 gives 12.
        assertEquals(0, ErfahrungsQuellen.handwerkEp(9, 1));
        assertEquals(0, ErfahrungsQuellen.handwerkEp(1, 1));
        assertEquals(12, ErfahrungsQuellen.handwerkEp(4, 1));
    }
}
