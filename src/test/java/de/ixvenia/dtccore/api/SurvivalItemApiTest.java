/*
 * Exercises the survival and item facades against one booted test server, where each test joins
 * its own player at a separate spot near x 10000 so tests can share one overworld without touching
 * each other's blocks. A test drives a facade or posts an event, then checks stored state, the
 * payloads recorded on the player's connection, or events heard on the bus. Provider slots,
 * disease bindings and item or yield registrations live in the shared server. They stay in place
 * for every later test in the run, so a slot taken here is still taken afterwards.
 */
package de.ixvenia.dtccore.api;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import de.calsator.neofab.Start;
import de.calsator.neofab.neoforge.common.NeoForge;
import de.calsator.neofab.neoforge.event.entity.player.PlayerInteractEvent;
import de.ixvenia.dtccore.blockhp.HeavyMiningHarvest;
import de.ixvenia.dtccore.data.AnimalYieldDefinition;
import de.ixvenia.dtccore.entity.CarcassEntity;
import de.ixvenia.dtccore.groundpackage.InventoryStackReturn;
import de.ixvenia.dtccore.network.ConfirmedItemNoticePayload;
import de.ixvenia.dtccore.network.DangerStatePayload;
import de.ixvenia.dtccore.registry.ModEffects;
import de.ixvenia.dtccore.survival.hygiene.BloodyHandsService;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.entity.EntityTypes;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import org.junit.jupiter.api.Test;

/** Survival and item facades, their provider slots and the events a companion mod hears. */
class SurvivalItemApiTest {
    /**
     * Booted once when the class loads and reused by every test, so world edits and registrations
     * from earlier tests stay visible to later ones.
     */
    private static final Start START = Start.boot(Path.of("target", "test-server"), false);
    private static final ServerLevel LEVEL = START.server.overworld();

    /**
     * Filters the connection's recorded payloads by type and keeps their send order, so getLast is
     * always the newest payload of that type.
     */
    private static <T> List<T> sent(ServerPlayer player, Class<T> type) {
        return player.connection.sentPayloads.stream().filter(type::isInstance).map(type::cast).toList();
    }

    @Test
    void grantedProtectionIsStoredAndSyncedOnce() {
        // x 10500 keeps this player away from the x 10000 column the other tests build in.
        ServerPlayer player = START.join("protected_player", 10500.5, 64, 100.5);
        // The zone slot has one owner for the whole server (the hazard tests register theirs), so this
        // area is read through whichever provider holds it: none of them covers it.
        assertEquals(DangerZone.START_FOREST, DangerZoneApi.zoneAt(LEVEL, 10500, 100));
        // A null level fails at once with a NullPointerException instead of falling back to a
        // default zone.
        assertThrows(NullPointerException.class, () -> DangerZoneApi.zoneAt(null, 10500, 100));
        assertFalse(ProtectionApi.has(player, ProtectionType.RADIATION_PROTECTION));
        // grant answers true only when the protection is newly added; the repeated grant on the
        // next line is a no-op that answers false.
        assertTrue(ProtectionApi.grant(player, ProtectionType.RADIATION_PROTECTION));
        assertFalse(ProtectionApi.grant(player, ProtectionType.RADIATION_PROTECTION));
        assertTrue(ProtectionApi.has(player, ProtectionType.RADIATION_PROTECTION));
        // The mask only has to be non-zero here; the test then requires the newest
        // DangerStatePayload to carry exactly this value, which shows the grant was pushed to the
        // client.
        int mask = ProtectionApi.protectionMask(player);
        assertTrue(mask != 0);
        assertEquals(mask, sent(player, DangerStatePayload.class).getLast().protectionMask());
    }

    @Test
    void theBoundDiseaseTakesOverFoodPoisoningUntilItsOwnerUnbinds() {
        ServerPlayer player = START.join("hygiene", 10000.5, 64, 104.5);
        // setBloody answers true because the flag changes; clearBloody below likewise answers true
        // once and false when there is nothing left to clear.
        assertTrue(HygieneApi.setBloody(player));
        assertTrue(HygieneApi.isBloody(player));
        List<Integer> applied = new ArrayList<>();
        var owner = Identifier.parse("companion:disease");
        // The first owner to bind takes the single disease slot; the recording binder keeps every
        // severity it is handed, and the rival's bind on the next line is refused.
        assertTrue(HygieneApi.bindDiseaseSystem(owner, (target, food, severity, identity) -> applied.add(severity)));
        assertFalse(HygieneApi.bindDiseaseSystem(Identifier.parse("companion:rival"), (t, f, s, i) -> true));
        var bread = new ItemStack(Items.BREAD);
        // While a binder holds the slot, the 600 argument reaches it as the severity, so applied
        // becomes [600] and the built-in FOOD_POISONING effect is never applied.
        assertTrue(BloodyHandsService.tryApplyFoodPoisoning(player, bread, true, 1.0, 600, 0));
        assertEquals(List.of(600), applied);
        assertFalse(player.hasEffect(ModEffects.FOOD_POISONING));
        // Only the owner that bound the slot can free it, so the rival's unbind is refused and the
        // binding stays in place.
        assertFalse(HygieneApi.unbindDiseaseSystem(Identifier.parse("companion:rival")));
        assertTrue(HygieneApi.unbindDiseaseSystem(owner));
        // With the slot free, the same call falls back to the built-in effect, and the former
        // binder's list stays at one entry.
        assertTrue(BloodyHandsService.tryApplyFoodPoisoning(player, bread, true, 1.0, 600, 0));
        assertTrue(player.hasEffect(ModEffects.FOOD_POISONING));
        assertEquals(1, applied.size());
        assertTrue(HygieneApi.clearBloody(player));
        assertFalse(HygieneApi.clearBloody(player));

        var shears = new ItemStack(Items.SHEARS);
        // Marking succeeds once per stack and a repeat answers false; a stick is refused outright
        // because it does not count as a butchering tool.
        assertTrue(HygieneApi.markButcheringToolBloody(shears));
        assertFalse(HygieneApi.markButcheringToolBloody(shears));
        assertTrue(HygieneApi.clearButcheringToolBlood(shears));
        assertFalse(HygieneApi.markButcheringToolBloody(new ItemStack(Items.STICK)));

        // setzen stores the value as given, so prozent reads back 20.0 and stufe is 2; heilen then
        // makes behandelt true, and setzen 0.0 brings stufe back to 0.
        InfektionApi.setzen(player, 20.0);
        assertEquals(20.0, InfektionApi.prozent(player));
        assertEquals(2, InfektionApi.stufe(player));
        assertFalse(InfektionApi.behandelt(player));
        InfektionApi.heilen(player, 10.0);
        assertTrue(InfektionApi.behandelt(player));
        InfektionApi.setzen(player, 0.0);
        assertEquals(0, InfektionApi.stufe(player));
    }

    @Test
    void confirmedReceiptsAndFullInventoryNoticesReachTheClient() {
        ServerPlayer player = START.join("notice", 10000.5, 64, 108.5);
        var prototype = new ItemStack(Items.COBBLESTONE);
        int max = prototype.getMaxStackSize();
        // With cobblestone's maximum stack of 64, inserting 100 sends one notice per stack, 64
        // then 36; the prototype keeps its count of 1 because it is only a template.
        ConfirmedItemReceipt.confirmedInventoryInsert(player, prototype, max + 36);
        List<ConfirmedItemNoticePayload> notices = sent(player, ConfirmedItemNoticePayload.class);
        assertEquals(List.of(max, 36), notices.stream().map(ConfirmedItemNoticePayload::amount).toList());
        assertEquals(1, prototype.getCount());
        // A zero-amount acquisition is enough to raise the full-inventory state, and the newest
        // notice then carries the full-inventory marker as its prototype.
        ConfirmedItemReceipt.confirmedPlayerAcquisition(player, prototype, 0);
        assertTrue(ItemNoticeApi.inventoryFull(player));
        assertTrue(ItemNoticeApi.isInventoryFullMarker(sent(player, ConfirmedItemNoticePayload.class).getLast().prototype()));
        // One tick short of FULL_COOLDOWN_TICKS the state reads false, and it reads true again on
        // exactly the cooldown tick. At that point four notices exist: the two amounts, the first
        // marker and one more.
        START.tick(ItemNoticeApi.FULL_COOLDOWN_TICKS - 1);
        assertFalse(ItemNoticeApi.inventoryFull(player));
        START.tick(1);
        assertTrue(ItemNoticeApi.inventoryFull(player));
        assertEquals(4, sent(player, ConfirmedItemNoticePayload.class).size());
        // A plain barrier stack does not count as the marker.
        assertFalse(ItemNoticeApi.isInventoryFullMarker(new ItemStack(Items.BARRIER)));
    }

    @Test
    void keyboardIntentEmptiesTheHandsOnlyForItsActionAndReturnsStrays() {
        ServerPlayer player = START.join("intent", 10000.5, 64, 112.5);
        Inventory inventory = player.getInventory();
        var axe = new ItemStack(Items.IRON_AXE);
        var shield = new ItemStack(Items.STICK);
        inventory.setItem(inventory.getSelectedSlot(), axe);
        inventory.setItem(Inventory.SLOT_OFFHAND, shield);
        var pos = new BlockPos(10002, 64, 112);
        var event = new PlayerInteractEvent.RightClickBlock(player, InteractionHand.MAIN_HAND, pos,
                new BlockHitResult(pos.getCenter(), Direction.WEST, pos, false));
        var stray = new ItemStack(Items.FLINT, 3);
        // During the callback the intent flag is set and both hands are empty. The callback's own
        // return value becomes the result.
        boolean result = InteractionIntentContext.callKeyboardBlockOnlyWithEmptyHands(event, () -> {
            assertTrue(InteractionIntentContext.isKeyboardBlockOnly(event));
            assertTrue(player.getMainHandItem().isEmpty() && player.getOffhandItem().isEmpty());
            // An item placed in the hand during the callback is a stray: afterwards the original
            // axe and stick are back as the same instances, and the three flint are moved into the
            // inventory.
            inventory.setItem(inventory.getSelectedSlot(), stray);
            return true;
        });
        assertTrue(result);
        assertFalse(InteractionIntentContext.isKeyboardBlockOnly(event));
        assertSame(axe, player.getMainHandItem());
        assertSame(shield, player.getOffhandItem());
        assertTrue(inventory.getNonEquipmentItems().stream().anyMatch(stack -> stack.is(Items.FLINT) && stack.getCount() == 3));

        int packets = player.connection.sentPackets().size();
        // A successful add sends exactly one packet to the player.
        assertTrue(InventoryStackReturn.addPreservingRemainder(inventory, new ItemStack(Items.PAPER, 5), true));
        assertEquals(packets + 1, player.connection.sentPackets().size());
        // With every slot filled by bows the paper has nowhere to go, and the call throws an
        // IllegalStateException instead of dropping the item.
        for (int slot = 0; slot < Inventory.INVENTORY_SIZE; slot++) inventory.setItem(slot, new ItemStack(Items.BOW));
        assertThrows(IllegalStateException.class, () ->
                InventoryStackReturn.addPreservingRemainder(inventory, new ItemStack(Items.PAPER), true));
    }

    @Test
    void minedBlocksAndStarterAxeUpgradesGoThroughTheModsOwnChecks() {
        ServerPlayer player = START.join("companion_builder", 10000.5, 64, 116.5);
        // A yaw of -90 faces east (+x), so the pick from x 10000.5 at eye height lands on the
        // stone placed at x 10002, y 65.
        player.setYRot(-90);
        var stone = new BlockPos(10002, 65, 116);
        LEVEL.setBlock(stone, Blocks.STONE.defaultBlockState(), 3);
        var pickaxe = new ItemStack(Items.IRON_PICKAXE);
        player.getInventory().setItem(player.getInventory().getSelectedSlot(), pickaxe);
        BlockHitResult aim = (BlockHitResult) player.pick(6.0, 1.0F, false);
        var command = UUID.randomUUID();
        // A copy of the pickaxe is refused even with the same command id, while the actual held
        // stack is accepted. The refused hit does not use up that command id.
        assertFalse(HeavyMiningHarvest.hit(LEVEL, aim, pickaxe.copy(), player, command).accepted());
        assertTrue(HeavyMiningHarvest.hit(LEVEL, aim, pickaxe, player, command).accepted());
        // An accepted hit leaves a block HP snapshot at the stone position.
        assertTrue(BlockHpApi.snapshot(LEVEL, stone).isPresent());

        // The starter axe belongs to a companion mod; it registers it as its own item.
        var starterAxe = new Item(new Item.Properties());
        // Registered under b7_gear:stone_axe; the creative game mode and the construction frame
        // placed at the stone's position set up the upgrade path.
        BuiltInRegistries.ITEM.register(Identifier.fromNamespaceAndPath("b7_gear", "stone_axe"), starterAxe);
        player.setGameMode(GameType.CREATIVE);
        player.getInventory().setItem(player.getInventory().getSelectedSlot(), new ItemStack(starterAxe));
        BlockPos frame = stone;
        LEVEL.setBlock(frame, BuiltInRegistries.BLOCK.getValue(Identifier.parse("b7_core:construction_frame"))
                .defaultBlockState(), 3);
        List<ConstructionUpgradeEvent> upgrades = new ArrayList<>();
        // The listener keeps only events for this player, since the bus is shared with every other
        // test.
        NeoForge.EVENT_BUS.addListener(ConstructionUpgradeEvent.class, event -> {
            if (event.player() == player) upgrades.add(event);
        });
        // Three right-clicks, 12 ticks apart, must produce exactly one upgrade from
        // construction_frame to construction_wood at the frame position.
        for (int hit = 0; hit < 3; hit++) {
            NeoForge.EVENT_BUS.post(new PlayerInteractEvent.RightClickBlock(player, InteractionHand.MAIN_HAND, frame,
                    (BlockHitResult) player.pick(4.0, 1.0F, false)));
            START.tick(12);
        }
        assertEquals(1, upgrades.size());
        assertEquals(frame, upgrades.getFirst().position());
        assertEquals(Identifier.parse("b7_core:construction_frame"), upgrades.getFirst().previousBlock());
        assertEquals(Identifier.parse("b7_core:construction_wood"), upgrades.getFirst().upgradedBlock());
    }

    @Test
    void companionYieldsTurnTheirAnimalsIntoCarcassesTheFacadesRead() {
        ServerPlayer player = START.join("butcher", 10000.5, 64, 120.5);
        var none = AnimalYieldDefinition.YieldRange.ZERO;
        // The mule yields a fixed 3 beef and nothing else; the remaining fields are carried
        // through unchanged into the registration.
        var mule = new AnimalYieldDefinition(Optional.of(Identifier.parse("minecraft:mule")), Optional.empty(),
                AnimalYieldDefinition.SizeClass.LARGE, Identifier.parse("minecraft:beef"),
                new AnimalYieldDefinition.YieldRange(3, 3), none, none, none, none, List.of(), false, 200,
                new AnimalYieldDefinition.FreshnessTimes(1_000, 2_000, 3_000, 4_000), 1.0F, 0.5F);
        var id = Identifier.parse("companion:mule");
        assertTrue(AnimalYieldApi.registerAdditional(id, EntityTypes.MULE, mule));
        // An id that is already registered is refused even when it names a different entity type.
        assertFalse(AnimalYieldApi.registerAdditional(id, EntityTypes.DONKEY, mule));
        assertTrue(AnimalYieldApi.registeredAdditional().containsKey(id));
        // An unknown meat or special item (the registry answers air for it) refuses the whole registration.
        var donkey = Identifier.parse("companion:donkey");
        var hide = new AnimalYieldDefinition.SpecialResource(Identifier.parse("nosuchmod:hide"), new AnimalYieldDefinition.YieldRange(1, 1), 1.0F);
        // Each entry tries one unknown id, first as the meat and then as a special resource. Both
        // attempts are refused, and the donkey id is never registered.
        for (var unknown : Map.of("nosuchmod:meat", List.<AnimalYieldDefinition.SpecialResource>of(), "minecraft:beef", List.of(hide)).entrySet()) {
            var definition = new AnimalYieldDefinition(Optional.of(Identifier.parse("minecraft:donkey")), Optional.empty(),
                    AnimalYieldDefinition.SizeClass.LARGE, Identifier.parse(unknown.getKey()), new AnimalYieldDefinition.YieldRange(3, 3),
                    none, none, none, none, unknown.getValue(), false, 200,
                    new AnimalYieldDefinition.FreshnessTimes(1_000, 2_000, 3_000, 4_000), 1.0F, 0.5F);
            assertFalse(AnimalYieldApi.registerAdditional(donkey, EntityTypes.DONKEY, definition));
        }
        assertFalse(AnimalYieldApi.registeredAdditional().containsKey(donkey));
        // After the additional registration, the mule counts as supported for carcasses.
        assertTrue(CarcassApi.isSupported(EntityTypes.MULE));

        LivingEntity animal = EntityTypes.MULE.create(LEVEL, EntitySpawnReason.EVENT);
        animal.setPos(10002.5, 64, 120.5);
        LEVEL.addFreshEntity(animal);
        // Killing the registered mule turns it into a carcass, which the next lookup finds in a
        // small box around the kill spot.
        animal.kill(LEVEL);
        CarcassEntity carcass = LEVEL.getEntitiesOfClass(CarcassEntity.class, new AABB(10000, 60, 118, 10005, 70, 123),
                entity -> !entity.isRemoved()).getFirst();
        CarcassSnapshot snapshot = CarcassApi.findLoaded(LEVEL, carcass.getUUID()).orElseThrow();
        assertEquals("minecraft:mule", snapshot.originalEntityType());
        assertTrue(snapshot.meat() > 0);
        assertFalse(snapshot.skinned());
        // A UUID that is not a loaded carcass, such as the player's own, gives an empty result.
        assertTrue(CarcassApi.findLoaded(LEVEL, player.getUUID()).isEmpty());
        // With no harvest in progress, cancel answers false.
        assertFalse(HarvestingApi.cancel(player));
        // Removal answers true once, marks the entity removed, and answers false for the already
        // removed carcass.
        assertTrue(CarcassApi.removeControlled(LEVEL, carcass.getUUID()));
        assertTrue(carcass.isRemoved());
        assertFalse(CarcassApi.removeControlled(LEVEL, carcass.getUUID()));
    }
}
