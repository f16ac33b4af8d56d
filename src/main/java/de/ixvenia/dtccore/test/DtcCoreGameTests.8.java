package de.ixvenia.dtccore.test;

import com.mojang.logging.LogUtils;

import de.ixvenia.dtccore.DtcCore;
import de.ixvenia.dtccore.ai.scent.ScentInvestigateGoal;
import de.ixvenia.dtccore.api.ScentApi;
import de.ixvenia.dtccore.api.ScentHandle;
import de.ixvenia.dtccore.api.ScentMetrics;
import de.ixvenia.dtccore.api.ScentReading;
import de.ixvenia.dtccore.data.AnimalYieldDataManager;
import de.ixvenia.dtccore.data.ResolvedAnimalYieldDefinition;
import de.ixvenia.dtccore.data.ToolQuality;
import de.ixvenia.dtccore.entity.CarcassEntity;
import de.ixvenia.dtccore.registry.ModEntities;
import de.ixvenia.dtccore.survival.harvesting.HarvestAction;
import de.ixvenia.dtccore.survival.scent.ScentType;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.UUID;
import java.util.function.Consumer;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.gametest.framework.BuiltinTestFunctions;
import net.minecraft.gametest.framework.FunctionGameTestInstance;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.gametest.framework.GameTestInstance;
import net.minecraft.gametest.framework.TestData;
import net.minecraft.gametest.framework.TestEnvironmentDefinition;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.entity.EntityTypes;
import net.minecraft.world.entity.animal.cow.Cow;
import net.minecraft.world.entity.monster.zombie.Zombie;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.Rotation;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.living.LivingChangeTargetEvent;
import net.neoforged.neoforge.event.tick.PlayerTickEvent;

import org.slf4j.Logger;

public final class DtcCoreGameTests {
    private static final Logger LOGGER = LogUtils.getLogger();

    private static final int SCENT_STRESS_SOURCE_COUNT = 500;
    private static final double SCENT_STRESS_SPACING_METERS = 2.0;
    private static final int SCENT_STRESS_OBSERVATION_TICKS = 80;

    private static void zombieInvestigatesReachableScent(GameTestHelper helper) {
        Zombie zombie = spawnAt(helper, EntityTypes.ZOMBIE, 1.0, 2.0, 1.0, EntitySpawnReason.EVENT);
        zombie.setPermanentlyInvulnerable(true);
        // All target goals are removed and the target is cleared, because an attack target
        // preempts scent investigation and would mask scent-driven movement.
        zombie.targetSelector.removeAllGoals(goal -> true);
        zombie.setTarget(null);
        Vec3 center = zombie.position().add(5.0, 0.0, 0.0);
        ScentHandle handle = ScentApi.add(
                helper.getLevel(), ScentType.BLOOD_TRAIL, center, 8.0, 32.0, 400L, false
        ).orElseThrow();
        // The center is exactly 5 blocks along x, so this starts at 25.0 squared blocks.
        double before = zombie.position().distanceToSqr(center);
        long requestsBefore = ScentApi.metrics(helper.getLevel()).pathRequests();
        helper.runAfterDelay(80L, () -> {
            long requestsAfter = ScentApi.metrics(helper.getLevel()).pathRequests();
            double after = zombie.position().distanceToSqr(center);
            // The source is removed before the assertions, so a failed assertion does not leave it
            // in the index.
            ScentApi.remove(helper.getLevel(), handle);
            helper.assertTrue(
                    requestsAfter > requestsBefore,
                    "the installed zombie goal must request a path toward reachable scent"
            );
            // These are squared distances, so the zombie must cut the squared distance by more
            // than 0.25. Starting from 25.0, it must be below 24.75.
            helper.assertTrue(
                    after + 0.25 < before,
                    "the zombie must move measurably closer to reachable scent"
            );
            helper.succeed();
        });
    }

    private static void zombieIgnoresScentOutsideSourceRange(GameTestHelper helper) {
        Zombie zombie = spawnAt(helper, EntityTypes.ZOMBIE, 1.0, 2.0, 1.0, EntitySpawnReason.EVENT);
        zombie.setPermanentlyInvulnerable(true);
        // The source is 10 blocks away, and its fifth argument is 3.0 instead of the 32.0 used in
        // the reachable test.
        ScentHandle handle = ScentApi.add(
                helper.getLevel(),
                ScentType.BLOOD_TRAIL,
                zombie.position().add(10.0, 0.0, 0.0),
                8.0,
                3.0,
                200L,
                false
        ).orElseThrow();
        // The goal is built directly and is never added to the goal selector, so its checks only
        // run when the test calls them.
        ScentInvestigateGoal goal = new ScentInvestigateGoal(zombie);
        helper.runAfterDelay(25L, () -> {
            helper.assertFalse(
                    goal.canUse(),
                    "a zombie must ignore scent outside that source's bounded range"
            );
            ScentApi.remove(helper.getLevel(), handle);
            helper.succeed();
        });
    }

    private static void zombieTargetPreemptsScentGoal(GameTestHelper helper) {
        Zombie zombie = spawnAt(helper, EntityTypes.ZOMBIE, 1.0, 2.0, 1.0, EntitySpawnReason.EVENT);
        zombie.setPermanentlyInvulnerable(true);
        Cow cow = spawnAt(helper, EntityTypes.COW, 3.0, 2.0, 1.0, EntitySpawnReason.EVENT);
        ScentHandle handle = ScentApi.add(
                helper.getLevel(),
                ScentType.CARCASS,
                zombie.position().add(5.0, 0.0, 0.0),
                8.0,
                32.0,
                200L,
                false
        ).orElseThrow();
        ScentInvestigateGoal goal = new ScentInvestigateGoal(zombie);
        helper.runAfterDelay(25L, () -> {
            zombie.setTarget(cow);
            helper.assertFalse(
                    goal.canUse(),
                    "an existing attack target must prevent scent investigation"
            );
            zombie.setTarget(null);
            helper.assertTrue(
                    goal.canUse(),
                    "the same reachable scent must be usable without an attack target"
            );
            // The goal is started first and the target is set only afterwards. This exercises
            // preemption of an already active investigation rather than blocking at canUse.
            goal.start();
            zombie.setTarget(cow);
            goal.tick();
            helper.assertFalse(
                    goal.canContinueToUse(),
                    "acquiring a target must immediately end active scent investigation"
            );
            // Ending the goal must leave the target that was just set untouched.
            helper.assertTrue(
                    zombie.getTarget() == cow,
                    "scent investigation must never replace the existing attack target"
            );
            goal.stop();
            ScentApi.remove(helper.getLevel(), handle);
            helper.succeed();
        });
    }

    private static void zombieFeedsOnReachableCarcass(GameTestHelper helper) {
        Cow cow = spawnAt(helper, EntityTypes.COW, 2.5, 2.0, 1.0, EntitySpawnReason.EVENT);
        // Killing the cow leaves a carcass entity with stored meat nearby.
        cow.hurtServer(helper.getLevel(), helper.getLevel().damageSources().generic(), 1_000.0F);
        // Waiting 4 ticks gives the dead cow time to be replaced by its carcass entity before the
        // search.
        helper.runAfterDelay(4L, () -> {
            // getFirst throws when the list is empty, so a missing carcass fails the test here
            // rather than later.
            CarcassEntity carcass = helper.getLevel().getEntitiesOfClass(
                    CarcassEntity.class,
                    cow.getBoundingBox().inflate(4.0)
            ).getFirst();
            int before = carcass.remainingMeat();
            Zombie zombie = spawnAt(helper, EntityTypes.ZOMBIE, 1.0, 2.0, 1.0, EntitySpawnReason.EVENT);
            zombie.setPermanentlyInvulnerable(true);
            // Without gravity, the zombie stays exactly at the computed arrival point instead of
            // settling or sliding away from it.
            zombie.setNoGravity(true);
            ScentReading reading = ScentApi.query(helper.getLevel(), carcass.position(), 8.0)
                    .filter(candidate -> carcass.getUUID().equals(candidate.carrierId()))
                    .orElseThrow();
            // Place the zombie directly at a deterministic arrival point beside the carcass scent,
            // so the test does not depend on navigation from the spawn position.
            Vec3 approach = scentArrivalPosition(zombie, reading);
            zombie.setPos(approach);
            ScentInvestigateGoal goal = new ScentInvestigateGoal(zombie);
            helper.runAfterDelay(25L, () -> {
                // The zombie's own installed goal may already have fed during the delay. The goal
                // is driven through one start/tick/stop cycle by hand only when no meat was taken
                // yet.
                if (carcass.remainingMeat() == before) {
                    helper.assertTrue(
                            goal.canUse(),
                            "the nearby fresh-carcass scent must be selectable for feeding"
                    );
                    goal.start();
                    goal.tick();
                    goal.stop();
                }
                ScentMetrics metrics = ScentApi.metrics(helper.getLevel());
                Optional<?> observedSource = ScentApi.lookup(helper.getLevel(), reading.handle());
                helper.assertTrue(
                        carcass.remainingMeat() < before,
                        "a zombie reaching a fresh carcass must consume stored meat"
                        + " [queries=" + metrics.totalQueries()
                        + ", paths=" + metrics.pathRequests()
                        + ", sourcePresent=" + observedSource.isPresent()
                        + ", zombie=" + zombie.position()
                        + ", carcass=" + carcass.position()
                        + ", target=" + zombie.getTarget()
                        + ", navigationDone=" + zombie.getNavigation().isDone()
                        + "]"
                );
                helper.assertTrue(
                        carcass.remainingMeat() >= 0,
                        "zombie feeding must never make carcass resources negative"
                );
                helper.succeed();
            });
        });
    }

    private static void multipleRawMeatPlayersStayBounded(GameTestHelper helper) {
        // Sources already in the level are recorded first, so only the three players'
        // contributions are counted.
        int baselineSources = ScentApi.metrics(helper.getLevel()).indexedSources();
        ServerPlayer first = helper.makeMockServerPlayerInLevel();
        ServerPlayer second = helper.makeMockServerPlayerInLevel();
        ServerPlayer third = helper.makeMockServerPlayerInLevel();
        ServerPlayer[] players = {first, second, third};
        for (int index = 0; index < players.length; index++) {
            players[index].setPos(helper.absoluteVec(new Vec3(1.0 + index, 2.0, 1.0)));
            players[index].getInventory().add(new ItemStack(Items.BEEF));
            // Derive the tick counter from the player's UUID so each player starts at a fixed phase.
            players[index].tickCount = Math.floorMod(-players[index].getUUID().hashCode(), 40);
            NeoForge.EVENT_BUS.post(new PlayerTickEvent.Post(players[index]));
        }
        for (int index = 0; index < players.length; index++) {
            players[index].setPos(helper.absoluteVec(new Vec3(1.5 + index, 2.0, 1.5)));
            // Adding exactly 40 keeps tickCount + hashCode a multiple of 40, so the second post
            // hits the same per-player phase as the first one.
            players[index].tickCount += 40;
            NeoForge.EVENT_BUS.post(new PlayerTickEvent.Post(players[index]));
        }
        // Each player was posted twice, so equality with baseline + 3 means the second tick reused
        // each player's source instead of adding a second one.
        helper.assertValueEqual(
                ScentApi.metrics(helper.getLevel()).indexedSources(),
                baselineSources + players.length,
                "three raw-meat players must retain exactly three sources after refresh"
        );
        for (ServerPlayer player : players) {
            ScentApi.removeCarrier(helper.getLevel(), player.getUUID());
        }
        helper.succeed();
    }

    private static void blockedPlayerTargetRequiresEvidence(GameTestHelper helper) {
        Zombie zombie = spawnAt(helper, EntityTypes.ZOMBIE, 1.0, 2.0, 1.0, EntitySpawnReason.EVENT);
        ServerPlayer player = helper.makeMockServerPlayerInLevel();
        player.setPos(helper.absoluteVec(new Vec3(5.0, 2.0, 1.0)));
        // The wall stands at x=3, y 1..4, z 0..2, which puts it between the zombie at x=1 and the
        // player at x=5.
        placeSightWall(helper);
        LivingChangeTargetEvent event = targetEvent(zombie, player);
        NeoForge.EVENT_BUS.post(event);
        helper.assertTrue(
                event.getNewAboutToBeSetTarget() == null,
                "a wall-blocked player without evidence must not become a live target"
        );
        helper.succeed();
    }

    private static void visiblePlayerIsDirectEvidence(GameTestHelper helper) {
        Zombie zombie = spawnAt(helper, EntityTypes.ZOMBIE, 1.0, 2.0, 1.0, EntitySpawnReason.EVENT);
        ServerPlayer player = helper.makeMockServerPlayerInLevel();
        // No wall is placed here, and the player stands 3 blocks from the zombie in open line of
        // sight.
        player.setPos(helper.absoluteVec(new Vec3(4.0, 2.0, 1.0)));
        LivingChangeTargetEvent event = targetEvent(zombie, player);
        NeoForge.EVENT_BUS.post(event);
        helper.assertTrue(
                event.getNewAboutToBeSetTarget() == player,
                "a visible in-range player must be accepted as direct evidence"
        );
        helper.succeed();
    }

    private static void directHurtIsEvidenceThroughWall(GameTestHelper helper) {
        Zombie zombie = spawnAt(helper, EntityTypes.ZOMBIE, 1.0, 2.0, 1.0, EntitySpawnReason.EVENT);
        ServerPlayer player = helper.makeMockServerPlayerInLevel();
        player.setPos(helper.absoluteVec(new Vec3(5.0, 2.0, 1.0)));
        placeSightWall(helper);
        // The hit must land before the target event is posted, so the evidence already exists when
        // the event is handled.
        zombie.hurtServer(helper.getLevel(), helper.getLevel().damageSources().playerAttack(player), 1.0F);
        LivingChangeTargetEvent event = targetEvent(zombie, player);
        NeoForge.EVENT_BUS.post(event);
        helper.assertTrue(
                event.getNewAboutToBeSetTarget() == player,
                "recent direct hurt must remain valid evidence through a wall"
        );
        helper.succeed();
    }

    private static void skinningReturnsVanillaLeather(GameTestHelper helper) {
        Cow cow = spawnAt(helper, EntityTypes.COW, 1.0, 2.0, 1.0, EntitySpawnReason.EVENT);
        cow.hurtServer(helper.getLevel(), helper.getLevel().damageSources().generic(), 1_000.0F);
        helper.runAfterDelay(4L, () -> {
            CarcassEntity carcass = helper.getLevel().getEntitiesOfClass(
                    CarcassEntity.class,
                    cow.getBoundingBox().inflate(4.0)
            ).getFirst();
            UUID harvester = UUID.randomUUID();
            long gameTime = helper.getLevel().getGameTime();
            helper.assertTrue(
                    carcass.tryLock(harvester, 71L, HarvestAction.SKIN, gameTime, 1),
                    "a fresh animal carcass must allow skinning"
            );
            List<ItemStack> drops = carcass.completeAction(
                    harvester,
                    71L,
                    HarvestAction.SKIN,
                    ToolQuality.SIMPLE,
                    gameTime + 1L
            );
            helper.assertTrue(
                    drops.stream().anyMatch(stack -> stack.is(Items.LEATHER)),
                    "skinning must return vanilla minecraft:leather"
            );
            // The match uses the registry key string because the custom hide item may not be
            // registered at all.
            helper.assertTrue(
                    drops.stream().noneMatch(
                            stack -> BuiltInRegistries.ITEM.getKey(stack.getItem()).toString().equals("b7_core:hide")
                    ),
                    "the retired custom hide must never return"
            );
            helper.succeed();
        });
    }

    private static void combinedStress(GameTestHelper helper) {
        ServerLevel level = helper.getLevel();
        // This cow is never added to the level. It is only moved to each grid position so that
        // initializeFrom has a positioned source animal.
        Cow sourceProvider = EntityTypes.COW.create(level, EntitySpawnReason.EVENT);
        ResolvedAnimalYieldDefinition definition = AnimalYieldDataManager.find(EntityTypes.COW).orElseThrow();
        Vec3 absoluteOrigin = helper.absoluteVec(Vec3.ZERO);
        BlockPos firstChunk = BlockPos.containing(absoluteOrigin.x, absoluteOrigin.y, absoluteOrigin.z);
        // The stress grid is 25 columns by 20 rows at 2-block spacing, so x reaches 2 + 24*2 = 50
        // and z reaches 2 + 19*2 = 40. Zombies sit 2 blocks further out, and 56/46 covers both
        // with some margin.
        BlockPos lastChunk = firstChunk.offset(56, 0, 46);
        // The arithmetic shift floors toward negative infinity, so this gives the right chunk
        // index for negative block coordinates too.
        int minimumChunkX = firstChunk.getX() >> 4;
        int maximumChunkX = lastChunk.getX() >> 4;
        int minimumChunkZ = firstChunk.getZ() >> 4;
        int maximumChunkZ = lastChunk.getZ() >> 4;
        for (int chunkX = minimumChunkX; chunkX <= maximumChunkX; chunkX++) {
            for (int chunkZ = minimumChunkZ; chunkZ <= maximumChunkZ; chunkZ++) {
                level.setChunkForced(chunkX, chunkZ, true);
            }
        }
        int accepted = 0;
        List<ScentHandle> handles = new ArrayList<>(SCENT_STRESS_SOURCE_COUNT);
        for (int index = 0; index < SCENT_STRESS_SOURCE_COUNT; index++) {
            Vec3 position = helper.absoluteVec(new Vec3(
                    2.0 + (index % 25) * SCENT_STRESS_SPACING_METERS,
                    3.0,
                    2.0 + (index / 25) * SCENT_STRESS_SPACING_METERS
            ));
            sourceProvider.snapTo(position.x, position.y, position.z, 0.0F, 0.0F);
            CarcassEntity carcass = new CarcassEntity(ModEntities.ANIMAL_CARCASS.get(), level);
            carcass.snapTo(position.x, position.y, position.z, 0.0F, 0.0F);
            carcass.setNoGravity(true);
            carcass.initializeFrom(
                    sourceProvider,
                    definition,
                    definition.rollServer(level.getRandom(), ToolQuality.SIMPLE, false),
                    level.getGameTime()
            );
            // addFreshEntity returns false when the entity is rejected, and that would make the
            // later carcass count fall short of 500.
            helper.assertTrue(level.addFreshEntity(carcass), "all stress carcasses must enter the loaded test level");
            Zombie zombie = EntityTypes.ZOMBIE.create(level, EntitySpawnReason.EVENT);
            // Each zombie sits 2 blocks off on both x and z and 1 block up from its carcass, so
            // the two entities do not overlap.
            zombie.snapTo(position.x + 2.0, position.y + 1.0, position.z + 2.0, 0.0F, 0.0F);
            zombie.setNoGravity(true);
            zombie.setPersistenceRequired();
            helper.assertTrue(level.addFreshEntity(zombie), "all stress zombies must enter the loaded test level");
            Optional<ScentHandle> handle = ScentApi.add(
                    level,
                    ScentType.RAW_MEAT,
                    position.add(0.5, 0.0, 0.5),
                    1.0,
                    24.0,
                    400L,
                    false
            );
            if (handle.isPresent()) {
                accepted++;
                handles.add(handle.orElseThrow());
            }
        }
        // This is checked before the delay, so a rejected source fails the test immediately
        // instead of skewing the logged metrics.
        helper.assertValueEqual(
                accepted,
                SCENT_STRESS_SOURCE_COUNT,
                "all stress sources must be accepted without chunk loading"
        );
        helper.runAfterDelay(SCENT_STRESS_OBSERVATION_TICKS, () -> {
            int carcassCount = 0;
            int zombieCount = 0;
            for (Entity entity : level.getAllEntities()) {
                if (entity instanceof CarcassEntity) {
                    carcassCount++;
                } else if (entity instanceof Zombie) {
                    zombieCount++;
                }
            }
            ScentMetrics metrics = ScentApi.metrics(level);
            Runtime runtime = Runtime.getRuntime();
            // This is only a sample of heap in use at log time and depends on when the last
            // garbage collection ran.
            long usedMemory = runtime.totalMemory() - runtime.freeMemory();
            LOGGER.info(
                    "DTC_STRESS_METRICS carcasses={} zombies={} sources={} avg_tick_ms={} "
                            + "queries={} candidates={} paths={} used_memory_bytes={}",
                    carcassCount,
                    zombieCount,
                    metrics.indexedSources(),
                    level.getServer().getAverageTickTimeNanos() / 1_000_000.0,
                    metrics.totalQueries(),
                    metrics.totalCandidatesExamined(),
                    metrics.pathRequests(),
                    usedMemory
            );
            for (ScentHandle handle : handles) {
                ScentApi.remove(level, handle);
            }
            // Sources are removed and chunks unforced before the assertions, so a failed count
            // check still leaves the level without forced chunks or stress sources.
            for (int chunkX = minimumChunkX; chunkX <= maximumChunkX; chunkX++) {
                for (int chunkZ = minimumChunkZ; chunkZ <= maximumChunkZ; chunkZ++) {
                    level.setChunkForced(chunkX, chunkZ, false);
                }
            }
            helper.assertValueEqual(
                    carcassCount,
                    SCENT_STRESS_SOURCE_COUNT,
                    "all stress carcasses must remain loaded"
            );
            helper.assertValueEqual(
                    zombieCount,
                    SCENT_STRESS_SOURCE_COUNT,
                    "all stress zombies must remain loaded"
            );
            // This is a lower bound, not an equality, because the index can also hold
            // carrier-bound sources such as the carcass scent that the feeding test finds by
            // carrier id.
            helper.assertTrue(
                    metrics.indexedSources() >= SCENT_STRESS_SOURCE_COUNT,
                    "the bounded index must retain at least the explicit 500 sources"
            );
            helper.succeed();
        });
    }

    private static void placeSightWall(GameTestHelper helper) {
        for (int y = 1; y <= 4; y++) {
            for (int z = 0; z <= 2; z++) {
                helper.setBlock(3, y, z, Blocks.STONE);
            }
        }
    }

    private static LivingChangeTargetEvent targetEvent(Zombie zombie, ServerPlayer player) {
        return new LivingChangeTargetEvent(
                zombie,
                player,
                LivingChangeTargetEvent.LivingTargetType.MOB_TARGET
        );
    }

    // Deterministic point on a ring around the scent, derived from the zombie and scent handle.
    private static Vec3 scentArrivalPosition(Zombie zombie, ScentReading reading) {
        // Both UUID halves and the handle id are folded into the seed, so the same zombie gets a
        // different arrival point for a different scent handle.
        long seed = zombie.getUUID().getMostSignificantBits()
                ^ zombie.getUUID().getLeastSignificantBits()
                ^ reading.handle().id() * 0x9E3779B97F4A7C15L;
        long mixed = seed;
        mixed = (mixed ^ (mixed >>> 33)) * 0xFF51AFD7ED558CCDL;
        mixed ^= mixed >>> 33;
        // The low 16 bits pick the angle and the next 8 bits pick the radius, so the two do not
        // move together. Low bits 0x8000 give 32768 / 65535 * 2π ≈ π, which lands on the far side
        // along -x.
        double angle = (mixed & 0xFFFFL) / 65_535.0 * Math.PI * 2.0;
        // The radius stays within 1.15 to 1.90 blocks. Radius bits 0x00 give 1.15 and 0xFF give
        // 1.15 + 0.75 = 1.90, so the zombie never sits on the carcass itself.
        double radius = 1.15 + ((mixed >>> 16) & 0xFFL) / 255.0 * 0.75;
        return new Vec3(
                reading.x() + Math.cos(angle) * radius,
                reading.y(),
                reading.z() + Math.sin(angle) * radius
        );
    }

    private static TestData<Holder<TestEnvironmentDefinition<?>>> testData(
            Holder<TestEnvironmentDefinition<?>> environment,
            int maxTicks,
            int skyPadding
    ) {
        return new TestData<>(
                environment,
                Level.OVERWORLD,
                Identifier.withDefaultNamespace("empty"),
                maxTicks,
                0,
                true,
                Rotation.NONE,
                false,
                1,
                1,
                false,
                skyPadding
        );
    }

    private static GameTestInstance directTest(
            Consumer<GameTestHelper> test,
            TestData<Holder<TestEnvironmentDefinition<?>>> data
    ) {
        // run is overridden, so the supplied consumer executes instead of the function named here.
        // The test must call succeed or fail itself.
        return new FunctionGameTestInstance(BuiltinTestFunctions.ALWAYS_PASS, data) {
            @Override
            public void run(GameTestHelper helper) {
                test.accept(helper);
            }
        };
    }

    private static Identifier id(String path) {
        return DtcCore.id(path);
    }

    private record RepairSignalObservation(
            int repairedMilliHp,
            int remainingDamageMilliHp,
            int committedDamageMilliHp,
            boolean recordPresent
    ) {}
}
