/*
 * Checks hold-to-work timed interactions: skinning, butchering, deboning and quartering carcasses,
 * and processing a quarter at a butchering table. `press` encodes a HarvestKeyPayload as the
 * client would send it and handles it on the server. A payload naming a carcass id or a table
 * position is a held key; it starts work and, when resent, acts as the heartbeat. A payload with
 * −1 is the release. Tests resend the held payload every tick to keep the watchdog satisfied. They
 * check TimedInteractionService.isActive, the carcass's active action and remaining yield, items
 * paid out, hygiene flags, sent payloads and the last action-bar text.
 */
package de.ixvenia.dtccore.server;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import de.calsator.neofab.Start;
import de.calsator.neofab.neoforge.common.NeoForge;
import de.calsator.neofab.neoforge.event.entity.player.PlayerEvent;
import de.calsator.neofab.neoforge.network.registration.NetworkRegistry;
import de.ixvenia.dtccore.api.HygieneApi;
import de.ixvenia.dtccore.api.ScentApi;
import de.ixvenia.dtccore.api.ScentHandle;
import de.ixvenia.dtccore.data.AnimalYieldDataManager;
import de.ixvenia.dtccore.data.ResolvedAnimalYieldDefinition;
import de.ixvenia.dtccore.entity.CarcassEntity;
import de.ixvenia.dtccore.network.HarvestKeyPayload;
import de.ixvenia.dtccore.network.SkinningStatePayload;
import de.ixvenia.dtccore.registry.ModBlocks;
import de.ixvenia.dtccore.registry.ModEntities;
import de.ixvenia.dtccore.registry.ModItems;
import de.ixvenia.dtccore.survival.harvesting.HarvestAction;
import de.ixvenia.dtccore.survival.harvesting.QuarterData;
import de.ixvenia.dtccore.survival.scent.ScentType;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import net.minecraft.commands.arguments.EntityAnchorArgument;
import net.minecraft.core.BlockPos;
import net.minecraft.network.protocol.game.ClientboundSetActionBarTextPacket;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.EntityTypes;
import net.minecraft.world.entity.animal.cow.Cow;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.Vec3;
import org.junit.jupiter.api.Test;

class TimedInteractionServiceTest {
    private static final Start START = Start.boot(Path.of("target", "test-server"), false);

    /** A fresh cow carcass at (x, 64, z) with 10 meat, hide and bones, held in place. */
    private static CarcassEntity carcass(ServerLevel level, double x, double z) {
        Cow cow = new Cow(EntityTypes.COW, level);
        cow.setPos(x, 64, z);
        CarcassEntity carcass = new CarcassEntity(ModEntities.ANIMAL_CARCASS.get(), level);
        // snapTo places the carcass before it is added, so no movement is interpolated.
        carcass.snapTo(x, 64, z, 0.0F, 0.0F);
        carcass.initializeFrom(cow, AnimalYieldDataManager.find(EntityTypes.COW).orElseThrow(),
                new ResolvedAnimalYieldDefinition.YieldRoll(Items.BEEF, 10, 10, 0, 0, 10, Map.of()), level.getGameTime());
        // Without gravity the carcass stays at y 64, so the worker's view and reach line stay
        // fixed.
        carcass.setNoGravity(true);
        level.addFreshEntity(carcass);
        return carcass;
    }

    /** A player 1.5 blocks north of the carcass, looking at it, with the tool in the main hand. */
    private static ServerPlayer worker(String name, CarcassEntity carcass, ItemStack tool) {
        // North is −z, so the worker stands at the carcass z minus 1.5.
        ServerPlayer player = START.join(name, carcass.getX(), carcass.getY(), carcass.getZ() - 1.5);
        // Aiming the eyes at the bounding-box centre makes the carcass the entity picked along the
        // view.
        player.lookAt(EntityAnchorArgument.Anchor.EYES, carcass.getBoundingBox().getCenter());
        player.setItemInHand(InteractionHand.MAIN_HAND, tool);
        return player;
    }

    /** The client sends the harvest key payload: an entity id held, -1 released. */
    private static void press(ServerPlayer player, HarvestKeyPayload payload) {
        NetworkRegistry.handleOnServer(player, NetworkRegistry.transmit(NetworkRegistry.Direction.TO_SERVER,
                payload, player.level().registryAccess()));
    }

    private static int count(ServerPlayer player, net.minecraft.world.item.Item item) {
        // Sums every matching stack, so items spread over several slots are all counted.
        int count = 0;
        for (ItemStack stack : player.getInventory()) {
            if (stack.is(item)) count += stack.getCount();
        }
        return count;
    }

    private static String lastOverlay(ServerPlayer player) {
        List<Object> packets = player.connection.sentPackets();
        // Scans backwards for the newest action-bar packet; other packets sent after it are
        // skipped. Returns "" if none was ever sent.
        for (int i = packets.size() - 1; i >= 0; i--) {
            // These tests compare the returned text with translation keys.
            if (packets.get(i) instanceof ClientboundSetActionBarTextPacket text) return text.text().getString();
        }
        return "";
    }

    /**
     * Holds the key at the carcass until the stage ends, keeps holding a while (no next stage may
     * start), then releases; returns the action that ran.
     */
    private static HarvestAction hold(ServerPlayer player, CarcassEntity carcass) {
        HarvestKeyPayload held = new HarvestKeyPayload(carcass.getId());
        press(player, held);
        // Read right after the start, because the carcass goes back to NONE once the stage ends.
        HarvestAction action = carcass.activeAction();
        assertTrue(TimedInteractionService.isActive(player));
        // Up to 300 ticks, resending the heartbeat each tick, until the service reports the stage
        // finished.
        for (int i = 0; i < 300 && TimedInteractionService.isActive(player); i++) {
            START.tick(1);
            press(player, held);
        }
        // Ten more ticks with the key still held must not start the next stage; that needs a fresh
        // press.
        for (int i = 0; i < 10; i++) {
            START.tick(1);
            press(player, held);
            assertFalse(TimedInteractionService.isActive(player), "a held key does not chain into the next stage");
        }
        // The release lets the next `hold` start with a new press.
        press(player, new HarvestKeyPayload(-1));
        return action;
    }

    @Test
    void heldHarvestKeyRunsEachStageOncePaysOutAndBloodies() {
        ServerLevel level = START.server.overworld();
        CarcassEntity carcass = carcass(level, 5100.5, 0.5);
        ServerPlayer player = worker("skinner", carcass, new ItemStack(Items.IRON_SWORD));
        assertEquals(HarvestAction.SKIN, hold(player, carcass));
        // 10 hide with a sword (yield factor 0.8) at simple quality.
        assertEquals(8, count(player, Items.LEATHER));
        assertTrue(HygieneApi.isBloody(player));
        assertTrue(HygieneApi.isButcheringToolBloody(player.getMainHandItem()));
        // A SkinningStatePayload marking COMPLETE was sent for this carcass's UUID.
        assertTrue(player.connection.sentPayloads.stream().anyMatch(payload -> payload instanceof SkinningStatePayload state
                && state.targetId().equals(carcass.getUUID()) && state.state() == SkinningStatePayload.COMPLETE));
        // Holding again runs BUTCHER and then DEBONE, each once.
        assertEquals(List.of(HarvestAction.BUTCHER, HarvestAction.DEBONE), List.of(hold(player, carcass), hold(player, carcass)));
        // Each yield is 10 times the sword's 0.8 factor, so 8 leather, 8 beef and 8 bones.
        assertEquals(List.of(8, 8, 8), List.of(count(player, Items.LEATHER), count(player, Items.BEEF), count(player, Items.BONE)));
        assertTrue(carcass.isClaimed(), "an emptied carcass is claimed");

        // Sneaking quarters the meat instead.
        CarcassEntity quartered = carcass(level, 5100.5, 8.5);
        ServerPlayer sneaking = worker("quarterer", quartered, new ItemStack(Items.IRON_SWORD));
        // Sneaking makes the stage after SKIN a QUARTER instead of BUTCHER.
        sneaking.setShiftKeyDown(true);
        assertEquals(List.of(HarvestAction.SKIN, HarvestAction.QUARTER), List.of(hold(sneaking, quartered), hold(sneaking, quartered)));
        // The quartered carcass pays out 4 carcass quarters.
        assertEquals(4, count(sneaking, ModItems.CARCASS_QUARTER.get()));
    }

    @Test
    void missingToolAndSecondPlayerAreRefusedReleaseAndSilenceCancel() {
        CarcassEntity carcass = carcass(START.server.overworld(), 5100.5, 16.5);
        HarvestKeyPayload held = new HarvestKeyPayload(carcass.getId());
        ServerPlayer bare = worker("bare", carcass, ItemStack.EMPTY);
        // Bare hands are refused at the start, with the butchering-tool message.
        press(bare, held);
        assertFalse(TimedInteractionService.isActive(bare));
        assertEquals("hud.b7_core.butchering_tool_required", lastOverlay(bare));

        ServerPlayer first = worker("first", carcass, new ItemStack(Items.IRON_SWORD));
        ServerPlayer second = worker("second", carcass, new ItemStack(Items.IRON_SWORD));
        press(first, held);
        // The first worker holds the carcass, so the second is refused with the lock message.
        press(second, held);
        assertFalse(TimedInteractionService.isActive(second));
        assertEquals("hud.b7_core.interaction_locked", lastOverlay(second));
        // Heartbeats keep the work going past the 15-tick watchdog; the release cancels it unpaid.
        for (int i = 0; i < 20; i++) {
            START.tick(1);
            press(first, held);
        }
        assertTrue(TimedInteractionService.isActive(first));
        press(first, new HarvestKeyPayload(-1));
        assertFalse(TimedInteractionService.isActive(first));
        assertEquals(HarvestAction.NONE, carcass.activeAction());
        // Hide is still 10 and no leather was paid, so the cancelled stage paid nothing.
        assertEquals(List.of(10, 0), List.of(carcass.remainingHide(), count(first, Items.LEATHER)));
        // A held key whose heartbeats stop is cancelled by the watchdog.
        START.tick(8);
        // A new press after the release starts work on the same carcass again.
        press(first, held);
        assertTrue(TimedInteractionService.isActive(first));
        // Sixteen ticks without a heartbeat is past the 15-tick watchdog, which cancels the work.
        START.tick(16);
        assertFalse(TimedInteractionService.isActive(first));
        assertEquals(HarvestAction.NONE, carcass.activeAction());
        // Releasing resets the key state so it does not leak into other tests.
        press(first, new HarvestKeyPayload(-1));
    }

    /** A player next to a butchering table at (x, 64, z), looking at it: quarter in the off hand, sword in the main hand. */
    private static ServerPlayer tableWorker(String name, BlockPos table, ItemStack quarter) {
        // Flag 3 updates the neighbours and sends the new table to clients.
        START.server.overworld().setBlock(table, ModBlocks.BUTCHERING_TABLE.get().defaultBlockState(), 3);
        // The player stands at the table's x centre, 1 block north, at the table's y.
        ServerPlayer player = START.join(name, table.getX() + 0.5, table.getY(), table.getZ() - 1.0);
        player.lookAt(EntityAnchorArgument.Anchor.EYES, Vec3.atCenterOf(table));
        player.setItemInHand(InteractionHand.MAIN_HAND, new ItemStack(Items.IRON_SWORD));
        player.setItemInHand(InteractionHand.OFF_HAND, quarter);
        return player;
    }

    private static ItemStack quarter(int meat) {
        long now = START.server.overworld().getGameTime();
        // The quarter is stamped with the current game time, and its meat count sets the beef the
        // table pays out.
        return new QuarterData("minecraft:cow", "minecraft:beef", meat, now, 24_000L, 72_000L, 168_000L).toStack();
    }

    @Test
    void tableKeyProcessesOneQuarterPerPress() {
        BlockPos table = new BlockPos(5200, 64, 0);
        ServerPlayer player = tableWorker("table", table, quarter(5));
        HarvestKeyPayload held = HarvestKeyPayload.table(table);
        press(player, held);
        assertTrue(TimedInteractionService.isActive(player));
        for (int i = 0; i < 300 && TimedInteractionService.isActive(player); i++) {
            START.tick(1);
            press(player, held);
        }
        // A 5-meat quarter gives 5 beef.
        assertEquals(5, count(player, Items.BEEF));
        assertTrue(player.getOffhandItem().isEmpty(), "the quarter is used up");
        assertTrue(HygieneApi.isButcheringToolBloody(player.getMainHandItem()));
        // A new quarter while the key is still held waits for the next press.
        player.setItemInHand(InteractionHand.OFF_HAND, quarter(3));
        // The new 3-meat quarter is not started while the old press is still held.
        START.tick(10);
        press(player, held);
        assertFalse(TimedInteractionService.isActive(player));
        press(player, new HarvestKeyPayload(-1));
        // After a release, a fresh press starts work on the new quarter.
        press(player, held);
        assertTrue(TimedInteractionService.isActive(player));
        press(player, new HarvestKeyPayload(-1));
        // Cancelling here stops the started work from running into later tests.
        TimedInteractionService.cancelForPlayer(player);
    }

    @Test
    void tableKeyRejectsOtherBlocksUnseenTablesAndMissingQuarters() {
        ServerLevel level = START.server.overworld();
        BlockPos table = new BlockPos(5200, 64, 16);
        ServerPlayer player = tableWorker("table_wrong", table, quarter(5));
        HarvestKeyPayload release = new HarvestKeyPayload(-1);
        // Another table the player neither faces nor reaches.
        BlockPos remote = table.offset(0, 0, 8);
        level.setBlock(remote, ModBlocks.BUTCHERING_TABLE.get().defaultBlockState(), 3);
        press(player, HarvestKeyPayload.table(remote));
        assertFalse(TimedInteractionService.isActive(player));
        press(player, release);
        // The block looked at is no table.
        level.setBlock(table, Blocks.STONE.defaultBlockState(), 3);
        press(player, HarvestKeyPayload.table(table));
        assertFalse(TimedInteractionService.isActive(player));
        press(player, release);
        level.setBlock(table, ModBlocks.BUTCHERING_TABLE.get().defaultBlockState(), 3);
        // With the table back but the off hand empty, the press is refused with the table-items
        // message.
        player.setItemInHand(InteractionHand.OFF_HAND, ItemStack.EMPTY);
        press(player, HarvestKeyPayload.table(table));
        assertFalse(TimedInteractionService.isActive(player));
        assertEquals("hud.b7_core.table_items_required", lastOverlay(player));
        press(player, release);
        player.setItemInHand(InteractionHand.OFF_HAND, quarter(5));
        press(player, HarvestKeyPayload.table(table));
        assertTrue(TimedInteractionService.isActive(player), "the same setup with a quarter works");
        TimedInteractionService.cancelForPlayer(player);
        press(player, release);
    }

    @Test
    void changingDimensionCancelsTheHarvestInTheLevelLeft() {
        ServerLevel overworld = START.server.overworld();
        // A second level built on the shared server under the vanilla the_nether key gives the
        // player somewhere to move to.
        ServerLevel nether = new ServerLevel(START.server,
                ResourceKey.create(ResourceKey.createRegistryKey(Identifier.withDefaultNamespace("dimension")),
                        Identifier.withDefaultNamespace("the_nether")));
        CarcassEntity carcass = carcass(overworld, 5100.5, 32.5);
        ServerPlayer player = worker("traveller", carcass, new ItemStack(Items.IRON_SWORD));
        // The overworld hands its next scent id to the processing scent of the work started below;
        // in the nether that id belongs to a blood trail.
        ScentHandle probe = ScentApi.add(overworld, ScentType.BLOOD_TRAIL, carcass.position(), 1.0, 8.0, 100L, true).orElseThrow();
        ScentApi.remove(overworld, probe);
        ScentHandle processing = new ScentHandle(probe.id() + 1);
        // Force-loading chunk 0,0 in the nether lets the blood trails at the origin be added
        // there.
        nether.setChunkForced(0, 0, true);
        ScentHandle trail;
        // Keeps adding nether trails, removing each one whose id is still below the target, until
        // a trail holds an id of at least the processing id.
        do {
            trail = ScentApi.add(nether, ScentType.BLOOD_TRAIL, Vec3.ZERO, 1.0, 8.0, 100L, true).orElseThrow();
        } while (trail.id() < processing.id() && ScentApi.remove(nether, trail));
        press(player, new HarvestKeyPayload(carcass.getId()));
        // The started work added its processing scent to the overworld under that id.
        assertTrue(ScentApi.lookup(overworld, processing).isPresent());

        // The game moves the player, then posts the event.
        nether.addFreshEntity(player);
        // The event names the overworld as the level left and the nether as the one entered.
        NeoForge.EVENT_BUS.post(new PlayerEvent.PlayerChangedDimensionEvent(player, Level.OVERWORLD, nether.dimension()));
        assertFalse(TimedInteractionService.isActive(player));
        assertEquals(HarvestAction.NONE, carcass.activeAction(), "the carcass left behind is unlocked");
        // The processing scent is removed from the overworld, the level left.
        assertTrue(ScentApi.lookup(overworld, processing).isEmpty());
        // The nether trail holding the same id is untouched, so cleanup used the level left and
        // not the player's current one.
        assertTrue(ScentApi.lookup(nether, trail).isPresent());
        player.discard();
    }
}
