package de.ixvenia.dtccore.test;
import de.ixvenia.dtccore.api.InteractionIntentContext;
import de.ixvenia.dtccore.config.ServerConfig;
import de.ixvenia.dtccore.data.ToolQuality;
import de.ixvenia.dtccore.entity.CarcassEntity;
import de.ixvenia.dtccore.registry.ModBlocks;
import de.ixvenia.dtccore.registry.ModItems;
import de.ixvenia.dtccore.server.TimedInteractionService;
import de.ixvenia.dtccore.survival.carcass.CarcassState;
import de.ixvenia.dtccore.survival.carcass.SkinningStage;
import de.ixvenia.dtccore.survival.harvesting.ButcheringTools;
import de.ixvenia.dtccore.survival.harvesting.HarvestAction;
import de.ixvenia.dtccore.survival.harvesting.QuarterData;
import java.util.List;
import java.util.UUID;
import java.util.function.Consumer;

import net.minecraft.commands.arguments.EntityAnchorArgument;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.NbtOps;
import net.minecraft.nbt.Tag;
import net.minecraft.resources.RegistryOps;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.entity.EntityTypes;
import net.minecraft.world.entity.animal.cow.Cow;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.context.UseOnContext;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.neoforged.fml.ModList;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.player.PlayerInteractEvent;
import net.neoforged.neoforge.event.tick.PlayerTickEvent;

/**
 * Game tests for timed harvesting, table processing, legacy item aliases and carcass state.
 */
public final class DtcCoreGameTests {

    /**
     * Checks that a hold spanning one completed skin stage does not start butchering until the key
     * is released and pressed again.
     */
    private static void harvestHoldCompletionCannotChain(final GameTestHelper helper) {
        final CarcassEntity carcass = butcheringFixture(helper);
        final ServerPlayer player = butcheringPlayer(helper, carcass);
        player.setItemInHand(InteractionHand.MAIN_HAND, new ItemStack(Items.IRON_SWORD));
        // Same derivation as the server session: base ticks times the config multiplier, rounded,
        // never below 1. For example, 120 ticks at multiplier 0.5 gives 60.
        final int duration = Math.max(1, (int) Math.round(carcass.actionDurationTicks(HarvestAction.SKIN, ToolQuality.SIMPLE)
                * ServerConfig.actionTimeMultiplier(HarvestAction.SKIN)));
        // Fails early when config pushes the duration outside the range the delayed checks were
        // written for. Above 15 keeps the hold running across several heartbeat ticks.
        helper.assertTrue(duration > 15 && duration < 1900, "fixture duration must fit network hold test");

        TimedInteractionService.handleHarvestKey(player, carcass.getId());
        helper.assertTrue(TimedInteractionService.isActive(player), "network stage must start");
        // Every tick re-sends the held key and posts a player tick, like a client heartbeat. The
        // hold therefore continues past completion, which must not chain into the next stage.
        helper.onEachTick(() -> {
            TimedInteractionService.handleHarvestKey(player, carcass.getId());
            NeoForge.EVENT_BUS.post(new PlayerTickEvent.Post(player));
        });
        // Twelve ticks of slack after the computed duration before checking completion.
        helper.runAfterDelay(duration + 12L, () -> {
            helper.assertTrue(carcass.isSkinned(), "heartbeat stage must actually finish");
            helper.assertValueEqual(countInventory(player, Items.LEATHER), 80,
                "server Session must apply the loaded sword factor to actual inventory output");
            helper.assertFalse(TimedInteractionService.isActive(player),
                "continued hold after cooldown must not start the next stage");
            helper.assertValueEqual(carcass.nextAction(false), HarvestAction.BUTCHER,
                "next stage must still be available, not auto-completed");
            // Passing -1 is how these tests signal key release; the following press is a fresh
            // one.
            TimedInteractionService.handleHarvestKey(player, -1);
            TimedInteractionService.handleHarvestKey(player, carcass.getId());
            helper.assertTrue(TimedInteractionService.isActive(player),
                "release and new hold must start next stage");
            TimedInteractionService.handleHarvestKey(player, -1);
            carcass.discard();
            helper.succeed();
        });
    }

    /**
     * Checks that stacks saved under removed knife ids load as the replacement item, keep damage
     * 17, and re-save under the replacement id.
     */
    private static void legacyKnifeIdsKeepDamage(final GameTestHelper helper) {
        // Replacement priority is butchery first, then refurbished_furniture, then vanilla shears.
        // The registry key of SKINNING_KNIFE must match whichever is loaded.
        final String replacementId = ModList.get().isLoaded("butchery")
            ? "butchery:iron_skinning_knife"
            : ModList.get().isLoaded("refurbished_furniture")
            ? "refurbished_furniture:knife"
            : "minecraft:shears";
        helper.assertValueEqual(BuiltInRegistries.ITEM.getKey(ModItems.SKINNING_KNIFE.get()).toString(), replacementId,
            "unregistered compatibility handle must resolve the selected real pack item");
        final RegistryOps<Tag> ops = helper.getLevel().registryAccess().createSerializationContext(NbtOps.INSTANCE);
        for (final String removedId : List.of("b7_core:skinning_knife", "animated_field_dressing:skinning_knife")) {
            // A saved stack in codec layout: id, count and a components map with damage 17 to
            // prove wear survives aliasing.
            final CompoundTag saved = new CompoundTag(3);
            saved.putString("id", removedId);
            saved.putInt("count", 1);
            final CompoundTag components = new CompoundTag(1);
            components.putInt("minecraft:damage", 17);
            saved.put("components", components);
            final ItemStack loaded = ItemStack.CODEC.parse(ops, saved).getOrThrow();
            helper.assertTrue(loaded.is(ModItems.SKINNING_KNIFE.get()), "legacy ID must decode to replacement: " + removedId);
            helper.assertValueEqual(loaded.getDamageValue(), 17, "legacy positive wear must survive alias decoding");
            final Tag encoded = ItemStack.CODEC.encodeStart(ops, loaded).getOrThrow();
            helper.assertTrue(encoded instanceof CompoundTag, "encoded stack must remain a compound");
            // Defaulting to "" makes a missing id fail the equality instead of throwing.
            helper.assertValueEqual(((CompoundTag) encoded).getStringOr("id", ""), replacementId,
                "saving must emit the canonical replacement, never the removed DTC item");
            final ItemStack reloaded = ItemStack.CODEC.parse(ops, encoded).getOrThrow();
            helper.assertTrue(reloaded.is(ModItems.SKINNING_KNIFE.get()), "replacement must round-trip");
            helper.assertValueEqual(reloaded.getDamageValue(), 17, "round-trip must preserve wear");
        }
        helper.succeed();
    }

    /**
     * Places a survival mock player at relative (3.5, 2, 1.5), north of the table at (3, 2, 3),
     * and aims at the table's centre. With no gravity and zero velocity the player cannot drift
     * off that aim. The old rotations are copied so an interpolated view equals the aim just set.
     */
    private static ServerPlayer tablePlayer(final GameTestHelper helper, final BlockPos table) {
        final ServerPlayer player = helper.makeMockServerPlayerInLevel();
        player.setGameMode(GameType.SURVIVAL);
        player.setNoGravity(true);
        final Vec3 pos = helper.absoluteVec(new Vec3(3.5, 2.0, 1.5));
        player.setPos(pos.x, pos.y, pos.z);
        player.setDeltaMovement(Vec3.ZERO);
        player.lookAt(EntityAnchorArgument.Anchor.EYES, Vec3.atCenterOf(table));
        player.yRotO = player.getYRot();
        player.xRotO = player.getXRot();
        return player;
    }

    /**
     * The 3 is the beef count the table test expects back exactly.
     */
    private static ItemStack tableQuarter(final GameTestHelper helper) {
        return new QuarterData("minecraft:cow", "minecraft:beef", 3, helper.getLevel().getGameTime(),
            24_000L, 72_000L, 168_000L).toStack();
    }

    /**
     * Checks that one E press on the table processes one quarter exactly once in either hand
     * layout, and that release does not cancel it.
     */
    private static void tableKeyProcessesOnce(final GameTestHelper helper, final InteractionHand quarterHand) {
        final BlockPos table = helper.absolutePos(new BlockPos(3, 2, 3));
        helper.getLevel().setBlockAndUpdate(table, ((Block) ModBlocks.BUTCHERING_TABLE.get()).defaultBlockState());
        final ServerPlayer player = tablePlayer(helper, table);
        if (quarterHand == InteractionHand.OFF_HAND) {
            player.setGameMode(GameType.CREATIVE);
        }
        final InteractionHand toolHand = quarterHand == InteractionHand.MAIN_HAND
            ? InteractionHand.OFF_HAND
            : InteractionHand.MAIN_HAND;
        final ItemStack tool = new ItemStack(Items.IRON_SWORD);
        final ItemStack stack = tableQuarter(helper);
        player.setItemInHand(toolHand, tool);
        player.setItemInHand(quarterHand, stack);
        final BlockHitResult hit = new BlockHitResult(Vec3.atCenterOf(table), Direction.NORTH, table, false);
        helper.assertValueEqual(stack.getItem().useOn(new UseOnContext(player, quarterHand, hit)), InteractionResult.PASS,
            "right-click must never start quarter processing");
        helper.assertFalse(TimedInteractionService.isActive(player), "Vanilla USE must leave service inactive");

        // Table processing uses 92 base ticks, adjusted by the tool's quality and then by the
        // butcher multiplier. It must exceed 16 because the check at tick 16 expects the work
        // still active.
        final int duration = Math.max(1, (int) Math.round(ButcheringTools.forStack(tool).quality().adjustDurationTicks(92)
            * ServerConfig.actionTimeMultiplier(HarvestAction.BUTCHER)));
        helper.assertTrue(duration > 16 && duration < 200, "table fixture must fit automatic lifetime test");
        TimedInteractionService.handleHarvestTableKey(player, table);
        helper.assertTrue(TimedInteractionService.isActive(player), "valid E press must start in either hand layout");
        TimedInteractionService.handleHarvestTableKey(player, table);
        helper.onEachTick(() -> NeoForge.EVENT_BUS.post(new PlayerTickEvent.Post(player)));
        helper.runAfterDelay(16L, () -> {
            helper.assertTrue(TimedInteractionService.isActive(player), "automatic table ignores carcass watchdog");
            TimedInteractionService.handleHarvestKey(player, -1);
            helper.assertTrue(TimedInteractionService.isActive(player), "E release must not cancel automatic table work");
            TimedInteractionService.handleHarvestTableKey(player, table);
        });
        helper.runAfterDelay(duration + 12L, () -> {
            helper.assertFalse(TimedInteractionService.isActive(player), "automatic action must actually finish");
            // stack is the instance placed in hand, so emptiness proves the held quarter itself
            // was consumed.
            helper.assertTrue(stack.isEmpty(), "the stored quarter must be consumed once");
            helper.assertValueEqual(countInventory(player, Items.BEEF), 3, "stored meat must not be amplified or duplicated");

            // This press comes without a release after the finished action, so it counts as the
            // same held press and must not start.
            player.setItemInHand(quarterHand, tableQuarter(helper));
            TimedInteractionService.handleHarvestTableKey(player, table);
            helper.assertFalse(TimedInteractionService.isActive(player), "an earlier rejected held press cannot restart");
            TimedInteractionService.handleHarvestKey(player, -1);
            TimedInteractionService.handleHarvestTableKey(player, table);
            helper.assertTrue(TimedInteractionService.isActive(player), "release and new E may process a new quarter");
            TimedInteractionService.cancelForPlayer(player);
            TimedInteractionService.handleHarvestKey(player, -1);
            helper.succeed();
        });
    }

    /**
     * Each invalid target or state must leave the service inactive, and only a released then
     * renewed press may start afterwards.
     */
    private static void tableKeyRejectsInvalidTargets(final GameTestHelper helper) {
        final BlockPos table = helper.absolutePos(new BlockPos(3, 2, 3));
        helper.getLevel().setBlockAndUpdate(table, ((Block) ModBlocks.BUTCHERING_TABLE.get()).defaultBlockState());
        final ServerPlayer player = tablePlayer(helper, table);
        final ItemStack quarter = tableQuarter(helper);
        player.setItemInHand(InteractionHand.MAIN_HAND, quarter);
        player.setItemInHand(InteractionHand.OFF_HAND, new ItemStack(Items.IRON_SWORD));

        // At 20,000,000 blocks the chunk index is 20,000,000 >> 4 = 1,250,000, far from the test
        // area. This press must be rejected without loading that chunk.
        final BlockPos remote = new BlockPos(20_000_000, 100, 20_000_000);
        helper.assertFalse(helper.getLevel().hasChunk(remote.getX() >> 4, remote.getZ() >> 4),
            "remote fixture precondition");
        TimedInteractionService.handleHarvestTableKey(player, remote);
        helper.assertFalse(TimedInteractionService.isActive(player), "arbitrary unloaded packet must fail");
        helper.assertFalse(helper.getLevel().hasChunk(remote.getX() >> 4, remote.getZ() >> 4),
            "a request must not load remote chunks");
        TimedInteractionService.handleHarvestKey(player, -1);

        TimedInteractionService.handleHarvestTableKey(player, table.above());
        helper.assertFalse(TimedInteractionService.isActive(player), "non-table block must fail");
        TimedInteractionService.handleHarvestKey(player, -1);

        // Two stacked stone blocks at z=2 sit between the player at z=1.5 and the table at z=3.
        // They cut the eye-to-table line, so only a server-side ray check can reject this press.
        final BlockPos blocker = helper.absolutePos(new BlockPos(3, 2, 2));
        helper.getLevel().setBlockAndUpdate(blocker, Blocks.STONE.defaultBlockState());
        helper.getLevel().setBlockAndUpdate(blocker.above(), Blocks.STONE.defaultBlockState());
        TimedInteractionService.handleHarvestTableKey(player, table);
        helper.assertFalse(TimedInteractionService.isActive(player), "an occluded table must fail server ray validation");
        helper.getLevel().setBlockAndUpdate(blocker, Blocks.AIR.defaultBlockState());
        helper.getLevel().setBlockAndUpdate(blocker.above(), Blocks.AIR.defaultBlockState());
        TimedInteractionService.handleHarvestTableKey(player, table);
        // A press rejected while held stays rejected after the cause is gone. Only a release (-1)
        // followed by a new press may start work, so each rejection below ends with a release.
        helper.assertFalse(TimedInteractionService.isActive(player), "removing obstruction cannot revive held input");
        TimedInteractionService.handleHarvestKey(player, -1);

        final Vec3 eye = player.getEyePosition();
        final Vec3 center = Vec3.atCenterOf(table);
        // Looking at eye - (center - eye) mirrors the target through the eye, so the view points
        // straight away from the table. The dot product near -1 confirms it.
        player.lookAt(EntityAnchorArgument.Anchor.EYES, eye.subtract(center.subtract(eye)));
        helper.assertTrue(player.getViewVector(1.0F).dot(center.subtract(eye).normalize()) < -0.99,
            "fixture head/view must actually face away from the table");
        final BlockHitResult actualHit = helper.getLevel().clip(
            new ClipContext(eye, eye.add(player.getViewVector(1.0F).scale(3.0)),
                ClipContext.Block.OUTLINE, ClipContext.Fluid.NONE, player));
        helper.assertTrue(actualHit.getType() != HitResult.Type.BLOCK || !actualHit.getBlockPos().equals(table),
            "fixture native ray must miss the requested table before testing server rejection");
        TimedInteractionService.handleHarvestTableKey(player, table);
        helper.assertFalse(TimedInteractionService.isActive(player), "packet coordinates cannot replace actual aim");
        TimedInteractionService.handleHarvestKey(player, -1);
        player.lookAt(EntityAnchorArgument.Anchor.EYES, center);

        player.setItemInHand(InteractionHand.OFF_HAND, ItemStack.EMPTY);
        TimedInteractionService.handleHarvestTableKey(player, table);
        helper.assertFalse(TimedInteractionService.isActive(player), "quarter without opposite cutting tool must fail");
        player.setItemInHand(InteractionHand.OFF_HAND, new ItemStack(Items.IRON_SWORD));
        TimedInteractionService.handleHarvestTableKey(player, table);
        helper.assertFalse(TimedInteractionService.isActive(player), "equipping a tool cannot revive rejected press");
        TimedInteractionService.handleHarvestKey(player, -1);

        player.setGameMode(GameType.ADVENTURE);
        TimedInteractionService.handleHarvestTableKey(player, table);
        helper.assertFalse(TimedInteractionService.isActive(player), "E must retain native adventure item-use restrictions");
        player.setGameMode(GameType.SURVIVAL);
        TimedInteractionService.handleHarvestKey(player, -1);

        // Forty-tick cooldown on the quarter. It is removed by its cooldown group so later presses
        // are not blocked.
        player.getCooldowns().addCooldown(quarter, 40);
        TimedInteractionService.handleHarvestTableKey(player, table);
        helper.assertFalse(TimedInteractionService.isActive(player), "quarter cooldown must prohibit E processing");
        player.getCooldowns().removeCooldown(player.getCooldowns().getCooldownGroup(quarter));
        TimedInteractionService.handleHarvestKey(player, -1);

        // One-element array so the lambda can record that it ran.
        final boolean[] hookRan = {false};
        final Consumer<PlayerInteractEvent.RightClickBlock> claimHook = event -> {
            if (event.getEntity() != player || !event.getPos().equals(table)) return;
            hookRan[0] = true;
            helper.assertTrue(InteractionIntentContext.isKeyboardBlockOnly(event),
                "permission hook must identify keyboard intent");
            helper.assertTrue(player.getMainHandItem().isEmpty() && player.getOffhandItem().isEmpty(),
                "permission listeners must not execute held-item right-click actions");
            event.setCanceled(true);
        };
        NeoForge.EVENT_BUS.addListener(claimHook);
        // finally unregisters the listener even when an assertion throws, so it cannot cancel
        // table presses in later tests.
        try {
            TimedInteractionService.handleHarvestTableKey(player, table);
            helper.assertTrue(hookRan[0], "claim permission hook must actually run");
            helper.assertFalse(TimedInteractionService.isActive(player), "canceled claim hook must prevent E processing");
            helper.assertTrue(player.getMainHandItem() == quarter && player.getOffhandItem().is(Items.IRON_SWORD),
                "permission callback must restore both original hands");
        } finally {
            NeoForge.EVENT_BUS.unregister(claimHook);
        }
        TimedInteractionService.handleHarvestTableKey(player, table);
        helper.assertFalse(TimedInteractionService.isActive(player), "permission recovery cannot revive rejected input");
        TimedInteractionService.handleHarvestKey(player, -1);
        TimedInteractionService.handleHarvestTableKey(player, table);
        helper.assertTrue(TimedInteractionService.isActive(player), "fresh authorized press after corrections must start");
        // Same instance as placed at the start; every rejected press above must leave its count at
        // 1.
        helper.assertValueEqual(quarter.getCount(), 1, "no rejection may consume the quarter");
        TimedInteractionService.cancelForPlayer(player);
        TimedInteractionService.handleHarvestKey(player, -1);
        helper.succeed();
    }

    /**
     * Walks skin, quarter and debone in order, checking each stage locks once and yields its own
     * drops.
     */
    private static void harvestActionsAreExactlyOnce(final GameTestHelper helper) {
        // 1000 damage kills the cow outright. The four-tick wait lets the carcass appear before
        // searching a box inflated by 4. getFirst throws if no carcass was found.
        final Cow cow = spawnAt(helper, EntityTypes.COW, 1.0, 2.0, 1.0, EntitySpawnReason.EVENT);
        cow.hurtServer(helper.getLevel(), helper.getLevel().damageSources().generic(), 1000.0F);
        helper.runAfterDelay(4L, () -> {
            final CarcassEntity carcass = helper.getLevel().getEntitiesOfClass(CarcassEntity.class, cow.getBoundingBox().inflate(4.0)).getFirst();
            final UUID owner = UUID.randomUUID();
            final long now = helper.getLevel().getGameTime();
            // Each tryLock and completeAction pair shares the same long value (1, 5, 7). A new
            // value is used for every later lock attempt.
            helper.assertTrue(carcass.tryLock(owner, 1L, HarvestAction.SKIN, now, 1), "first skin lock must succeed");
            // Checkpoints sit at 0.25, 0.5 and 0.75. Each returns true only on first reach, and a
            // lower value afterwards returns false.
            helper.assertFalse(carcass.updateSkinningCheckpoint(0.249),
                "less than 25 percent must not persist a checkpoint");
            helper.assertValueEqual(carcass.skinningStage(), SkinningStage.INTACT,
                "stage must remain intact before the first checkpoint");
            helper.assertTrue(carcass.updateSkinningCheckpoint(0.25), "25 percent must persist exactly once");
            helper.assertValueEqual(carcass.skinningStage(), SkinningStage.REMOVED_25,
                "first visual segment must be removed");
            helper.assertTrue(carcass.updateSkinningCheckpoint(0.50), "50 percent must persist exactly once");
            helper.assertTrue(carcass.updateSkinningCheckpoint(0.75), "75 percent must persist exactly once");
            helper.assertFalse(carcass.updateSkinningCheckpoint(0.74),
                "progress may never move a checkpoint backwards");
            helper.assertValueEqual(carcass.nextAction(false), HarvestAction.SKIN,
                "gutting must remain blocked until atomic skin completion");
            carcass.completeAction(owner, 1L, HarvestAction.SKIN, ToolQuality.SIMPLE, now + 1L);
            helper.assertTrue(carcass.isSkinned(), "skin flag must persist");
            helper.assertFalse(carcass.tryLock(owner, 2L, HarvestAction.SKIN, now, 1), "second skin lock must be rejected");
            helper.assertFalse(carcass.tryLock(owner, 3L, HarvestAction.GUT, now, 1), "the separate gut stage no longer exists");
            helper.assertValueEqual(carcass.nextAction(false), HarvestAction.BUTCHER, "second stage must be butchering");
            // nextAction reports BUTCHER here, yet the lock is taken with QUARTER. The drops must
            // hold quarters and no bones.
            helper.assertTrue(carcass.tryLock(owner, 5L, HarvestAction.QUARTER, now, 1), "quartering a configured large animal must succeed");
            final List<ItemStack> quarterDrops = carcass.completeAction(owner, 5L, HarvestAction.QUARTER, ToolQuality.SIMPLE, now + 1L);
            helper.assertTrue(quarterDrops.stream().anyMatch(stack -> stack.is((Item) ModItems.CARCASS_QUARTER.get())), "quartering must create carcass quarters");
            helper.assertTrue(quarterDrops.stream().noneMatch(stack -> stack.is(Items.BONE)), "bones must not come out before the debone stage");
            helper.assertTrue(carcass.isGutted(), "organs and fat come out with the second stage");
            helper.assertFalse(carcass.tryLock(owner, 6L, HarvestAction.QUARTER, now, 1), "quartering cannot be repeated");
            helper.assertValueEqual(carcass.nextAction(false), HarvestAction.DEBONE, "third stage must be deboning");
            helper.assertTrue(carcass.tryLock(owner, 7L, HarvestAction.DEBONE, now, 1), "debone lock must succeed");
            final List<ItemStack> boneDrops = carcass.completeAction(owner, 7L, HarvestAction.DEBONE, ToolQuality.SIMPLE, now + 1L);
            helper.assertTrue(!boneDrops.isEmpty() && boneDrops.stream().allMatch(stack -> stack.is(Items.BONE)), "deboning must yield vanilla bones only");
            helper.assertValueEqual(carcass.nextAction(false), HarvestAction.NONE, "nothing may be left after deboning");
            helper.succeed();
        });
    }

    /**
     * Checks that decay follows from game time and that feeding never drives resources negative.
     */
    private static void decayIsTimestampDerived(final GameTestHelper helper) {
        final Cow cow = spawnAt(helper, EntityTypes.COW, 1.0, 2.0, 1.0, EntitySpawnReason.EVENT);
        cow.hurtServer(helper.getLevel(), helper.getLevel().damageSources().generic(), 1000.0F);
        helper.runAfterDelay(4L, () -> {
            final CarcassEntity carcass = helper.getLevel().getEntitiesOfClass(CarcassEntity.class, cow.getBoundingBox().inflate(4.0)).getFirst();
            final long start = helper.getLevel().getGameTime();
            helper.assertValueEqual(carcass.stateAt(start), CarcassState.FRESH, "new carcass must be fresh");
            // Ten million ticks lies past every decay stage, so the state follows from timestamps
            // alone.
            helper.assertValueEqual(carcass.stateAt(start + 10_000_000L), CarcassState.SKELETONIZED,
                "large time jump must derive the skeletonized state without ticking");
            final int meatBefore = carcass.remainingMeat();
            // Asking for Integer.MAX_VALUE must be clamped to what remains, never below zero.
            helper.assertTrue(carcass.consumeMeat(Integer.MAX_VALUE, start) <= meatBefore
                && carcass.remainingMeat() >= 0, "feeding can never make resources negative");
            // Guarded because a carcass may hold no bones after feeding.
            if (carcass.remainingBones() > 0) {
                helper.assertFalse(carcass.isButchered(),
                    "zombie feeding must leave remaining bones available for butchering");
            }
            helper.succeed();
        });
    }

}
