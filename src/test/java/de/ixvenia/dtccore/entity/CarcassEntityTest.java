/*
 * Tests a carcass entity made from a cow on a booted test server. It covers saved state surviving
 * a reload, per-session action locks, decay timing, and the handling of newer or version-1 saves.
 * The carcass helper builds a carcass with a fixed yield roll and a death time in the past, then
 * adds it to the overworld. save and reload round-trip it through the same tag output and input
 * the game uses. Each test drives the carcass with tryLock, completeAction and accelerateDecay,
 * then checks stateAt at chosen ticks.
 */
package de.ixvenia.dtccore.entity;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import de.calsator.neofab.Start;
import de.ixvenia.dtccore.data.AnimalYieldDataManager;
import de.ixvenia.dtccore.data.ResolvedAnimalYieldDefinition;
import de.ixvenia.dtccore.data.ToolQuality;
import de.ixvenia.dtccore.registry.ModEntities;
import de.ixvenia.dtccore.survival.carcass.CarcassState;
import de.ixvenia.dtccore.survival.carcass.SkinningStage;
import de.ixvenia.dtccore.survival.harvesting.HarvestAction;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.EntityTypes;
import net.minecraft.world.entity.animal.cow.Cow;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.storage.TagValueInput;
import net.minecraft.world.level.storage.TagValueOutput;
import org.junit.jupiter.api.Test;

class CarcassEntityTest {
    /**
     * One server boot is shared by every test in the class, and all carcasses live in its
     * overworld.
     */
    private static final Start START = Start.boot(Path.of("target", "test-server"), false);
    /**
     * The worker id is derived from a constant name, so it is the same value in every test.
     */
    private static final UUID WORKER = UUID.nameUUIDFromBytes("worker".getBytes());

    /** A cow carcass at (x, 64, z) with 10 of every resource, dead 10000 ticks ago (cow data: stale after 48000). */
    private static CarcassEntity carcass(double x, double z) {
        ServerLevel level = START.server.overworld();
        Cow cow = new Cow(EntityTypes.COW, level);
        cow.setPos(x, 64, z);
        CarcassEntity carcass = new CarcassEntity(ModEntities.ANIMAL_CARCASS.get(), level);
        carcass.snapTo(x, 64, z, 0.0F, 0.0F);
        // The roll gives 10 each of meat, hide, offal, fat and bones, in the order the first test
        // reads them back. The death time is set 10000 ticks before the current game time.
        carcass.initializeFrom(cow, AnimalYieldDataManager.find(EntityTypes.COW).orElseThrow(),
                new ResolvedAnimalYieldDefinition.YieldRoll(Items.BEEF, 10, 10, 10, 10, 10, Map.of()), level.getGameTime() - 10_000L);
        // Without gravity the carcass stays at y 64 instead of falling.
        carcass.setNoGravity(true);
        level.addFreshEntity(carcass);
        return carcass;
    }

    /** The game saves the entity with its chunk and later loads it into a new instance. */
    private static CarcassEntity reload(CompoundTag saved) {
        CarcassEntity loaded = new CarcassEntity(ModEntities.ANIMAL_CARCASS.get(), START.server.overworld());
        loaded.load(new TagValueInput(saved));
        return loaded;
    }

    private static CompoundTag save(CarcassEntity carcass) {
        TagValueOutput output = new TagValueOutput();
        // The tag is saved without the entity type id, so it holds only the carcass's own fields,
        // which reload reads back into a fresh instance.
        carcass.saveWithoutId(output);
        return output.buildResult();
    }

    @Test
    void saveAndLoadKeepResourcesProgressAndDecayTimes() {
        CarcassEntity carcass = carcass(5300.5, 0.5);
        long now = START.server.overworld().getGameTime();
        // A skinning lock with a duration of 100 ticks, which the reload must drop.
        assertTrue(carcass.tryLock(WORKER, 1L, HarvestAction.SKIN, now, 100));
        // A checkpoint of 0.6 loads back as the REMOVED_50 stage.
        carcass.updateSkinningCheckpoint(0.6);
        // Worked example: with death at now - 10000 and stale after 48000, the carcass would turn
        // stale at now + 38000. The 30000-tick offset pulls that to now + 8000, which the
        // assertions after the reload check to the tick.
        carcass.accelerateDecay(30_000L);

        CarcassEntity loaded = reload(save(carcass));
        assertEquals(carcass.carcassId(), loaded.carcassId());
        assertEquals("minecraft:cow", loaded.originalEntityType());
        assertEquals(List.of(10, 10, 10, 10, 10), List.of(loaded.remainingMeat(), loaded.remainingHide(),
                loaded.remainingOffal(), loaded.remainingFat(), loaded.remainingBones()));
        assertEquals(SkinningStage.REMOVED_50, loaded.skinningStage());
        // Decay runs from the stored death time plus the stored offset, not from the load.
        assertEquals(CarcassState.FRESH, loaded.stateAt(now + 7_999L));
        assertEquals(CarcassState.STALE, loaded.stateAt(now + 8_000L));
        // With the same offset, skeletonized at now + 128000 means 148000 ticks after death.
        assertEquals(CarcassState.SKELETONIZED, loaded.stateAt(now + 128_000L));
        // An action lock never survives the reload.
        assertEquals(HarvestAction.NONE, loaded.activeAction());
        assertFalse(loaded.ownsLock(WORKER, 1L));
        // A different worker with a different session can lock at once, which shows the lock is
        // free.
        assertTrue(loaded.tryLock(UUID.randomUUID(), 2L, HarvestAction.SKIN, now, 100));
    }

    @Test
    void locksBelongToOneSessionForTheNextActionAndExpire() {
        CarcassEntity carcass = carcass(5300.5, 16.5);
        long now = START.server.overworld().getGameTime();
        UUID other = UUID.randomUUID();
        assertFalse(carcass.tryLock(WORKER, 1L, HarvestAction.BUTCHER, now, 100), "skinning comes first");
        assertTrue(carcass.tryLock(WORKER, 1L, HarvestAction.SKIN, now, 100));
        // Another worker is still refused at now + 139, inside duration + 40 = 140 ticks.
        assertFalse(carcass.tryLock(other, 2L, HarvestAction.SKIN, now + 139L, 100));
        // Another session of the same worker neither completes nor unlocks it.
        assertTrue(carcass.completeAction(WORKER, 9L, HarvestAction.SKIN, ToolQuality.SIMPLE, now).isEmpty());
        carcass.unlock(WORKER, 9L);
        assertTrue(carcass.ownsLock(WORKER, 1L));
        assertEquals(10, carcass.remainingHide());
        // Abandoned: free after the larger of the 200-tick timeout and duration + 40.
        assertFalse(carcass.tryLock(other, 2L, HarvestAction.SKIN, now + 199L, 100));
        assertTrue(carcass.tryLock(other, 2L, HarvestAction.SKIN, now + 200L, 100));
        // Taking over the expired lock leaves the first session without ownership.
        assertFalse(carcass.ownsLock(WORKER, 1L));
    }

    @Test
    void guttingAgesTheCarcassAndNewerOrLegacySavesAreHandled() {
        CarcassEntity carcass = carcass(5300.5, 32.5);
        long now = START.server.overworld().getGameTime();
        // A duration of 1 tick lets each action be locked and completed at the same game time.
        assertTrue(carcass.tryLock(WORKER, 1L, HarvestAction.SKIN, now, 1));
        carcass.completeAction(WORKER, 1L, HarvestAction.SKIN, ToolQuality.SIMPLE, now);
        // Opening the carcass costs a quarter of the fresh time (24000 / 4).
        assertTrue(carcass.tryLock(WORKER, 2L, HarvestAction.BUTCHER, now, 1));
        carcass.completeAction(WORKER, 2L, HarvestAction.BUTCHER, ToolQuality.SIMPLE, now);
        // Worked example: stale would have come at now + 38000 (death at now - 10000 plus 48000).
        // Gutting subtracts 6000 ticks, so now + 32000 is already stale.
        assertEquals(CarcassState.STALE, carcass.stateAt(now + 32_000L));
        // Spoiled meat comes off as rotten flesh.
        CarcassEntity spoiled = carcass(5300.5, 34.5);
        assertTrue(spoiled.tryLock(WORKER, 3L, HarvestAction.SKIN, now, 1));
        spoiled.completeAction(WORKER, 3L, HarvestAction.SKIN, ToolQuality.SIMPLE, now);
        // The offset makes this carcass 106000 ticks old at now, well past the 48000-tick stale
        // point, before any meat is butchered.
        spoiled.accelerateDecay(96_000L);
        assertTrue(spoiled.tryLock(WORKER, 4L, HarvestAction.BUTCHER, now, 1));
        List<ItemStack> meat = spoiled.completeAction(WORKER, 4L, HarvestAction.BUTCHER, ToolQuality.SIMPLE, now);
        assertTrue(meat.stream().anyMatch(stack -> stack.is(Items.ROTTEN_FLESH)) && meat.stream().noneMatch(stack -> stack.is(Items.BEEF)));

        // A save from a newer version loads emptied and claimed, and the next tick discards it.
        CompoundTag newer = save(carcass(5300.5, 36.5));
        // A version one above the entity's own marks the save as coming from a newer version.
        newer.putInt("StateVersion", CarcassEntity.CURRENT_STATE_VERSION + 1);
        CarcassEntity future = reload(newer);
        assertTrue(future.isClaimed());
        assertEquals(0, future.remainingMeat());
        // tick is called directly to run the discard check once.
        future.tick();
        assertTrue(future.isRemoved());
        // A version-1 save keeps its pending beef as meat.
        CompoundTag legacy = save(carcass(5300.5, 38.5));
        // Without StateVersion the save reads as version 1, where unfinished beef was kept in
        // PendingLoot.
        legacy.remove("StateVersion");
        legacy.put("PendingLoot", ItemStack.CODEC.listOf().encodeStart(net.minecraft.nbt.NbtOps.INSTANCE,
                List.of(new ItemStack(Items.BEEF, 5))).getOrThrow());
        // The 5 pending beef join the 10 meat of the roll: 10 + 5 = 15.
        assertEquals(15, reload(legacy).remainingMeat());

        // Scavengers ate all the meat of a carcass without offal or fat: skinning and deboning
        // leave nothing, so it is claimed and the next tick discards it.
        CarcassEntity eaten = new CarcassEntity(ModEntities.ANIMAL_CARCASS.get(), START.server.overworld());
        eaten.initializeFrom(new Cow(EntityTypes.COW, START.server.overworld()), AnimalYieldDataManager.find(EntityTypes.COW).orElseThrow(),
                new ResolvedAnimalYieldDefinition.YieldRoll(Items.BEEF, 4, 2, 0, 0, 3, Map.of()), now);
        // Asking for 9 returns only the 4 that remain, so no meat is left.
        assertEquals(4, eaten.consumeMeat(9, now));
        // Skinning takes the 2 hide and deboning the 3 bones. With no offal or fat, nothing is
        // left to harvest after these two actions.
        for (HarvestAction action : List.of(HarvestAction.SKIN, HarvestAction.DEBONE)) {
            assertTrue(eaten.tryLock(WORKER, 5L, action, now, 1));
            eaten.completeAction(WORKER, 5L, action, ToolQuality.SIMPLE, now);
        }
        assertTrue(eaten.isClaimed());
        eaten.tick();
        assertTrue(eaten.isRemoved());
    }
}
