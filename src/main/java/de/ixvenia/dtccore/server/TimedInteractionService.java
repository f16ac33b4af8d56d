/*
 * Runs timed, held-key butchering work on the server in two forms. One is work on a carcass entity
 * with a suitable main-hand tool. The other is breaking down a quarter item held in one hand on a
 * butchering table, with a tool in the other hand. Client key messages enter through
 * handleHarvestKey or handleHarvestTableKey, where a per-player HarvestHoldState decides whether
 * to start, cancel or release. A successful start stores one Session per player in ACTIVE. Each
 * server player tick re-validates that session, drives its sounds, sends a progress payload every
 * 20 elapsed ticks, and finally completes or cancels it. Completion and cancellation both record
 * LAST_STAGE_END, which gates the next start. All shared state lives in static HashMaps with no
 * locking.
 */
package de.ixvenia.dtccore.server;

import de.ixvenia.dtccore.api.HygieneApi;
import de.ixvenia.dtccore.api.InteractionIntentContext;
import de.ixvenia.dtccore.api.ScentApi;
import de.ixvenia.dtccore.api.ScentHandle;
import de.ixvenia.dtccore.config.ServerConfig;
import de.ixvenia.dtccore.data.ToolQuality;
import de.ixvenia.dtccore.entity.CarcassEntity;
import de.ixvenia.dtccore.network.SkinningStatePayload;
import de.ixvenia.dtccore.network.TableWorkSoundPayload;
import de.ixvenia.dtccore.registry.ModAttachments;
import de.ixvenia.dtccore.registry.ModBlocks;
import de.ixvenia.dtccore.registry.ModSounds;
import de.ixvenia.dtccore.survival.carcass.CarcassState;
import de.ixvenia.dtccore.survival.harvesting.ButcheringTools;
import de.ixvenia.dtccore.survival.harvesting.HarvestAction;
import de.ixvenia.dtccore.survival.harvesting.HarvestSoundPlan;
import de.ixvenia.dtccore.survival.harvesting.QuarterData;
import de.ixvenia.dtccore.survival.scent.DtcScentPublishers;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ThreadLocalRandom;
import java.util.concurrent.atomic.AtomicLong;

import net.minecraft.core.SectionPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import de.calsator.neofab.neoforge.common.NeoForge;
import de.calsator.neofab.neoforge.event.entity.living.LivingDamageEvent;
import de.calsator.neofab.neoforge.event.entity.player.PlayerEvent;
import de.calsator.neofab.neoforge.event.entity.player.PlayerInteractEvent;
import de.calsator.neofab.neoforge.event.server.ServerStoppingEvent;
import de.calsator.neofab.neoforge.event.tick.PlayerTickEvent;

import org.jspecify.annotations.Nullable;

public final class TimedInteractionService {
    /**
     * Reach limit of 3 blocks, compared squared. For carcasses it is measured from the eye to the
     * bounding-box center; for tables, from the feet position to the block center.
     */
    private static final double MAX_DISTANCE_SQUARED = 9.0D;
    /**
     * A carcass session may drift at most 0.6 blocks horizontally from its start X/Z (0.6² =
     * 0.36). Only validContinue checks this; table sessions do not.
     */
    private static final double MAX_WORK_DRIFT_SQUARED = 0.36D;
    /**
     * Minimum gap after a stage ends or is cancelled. A stage ending at game time 1000 blocks
     * starts at 1007 (7 < 8) and allows one at 1008.
     */
    private static final long RESTART_COOLDOWN_TICKS = 8L;
    /**
     * Game time at which each player's last stage completed or was cancelled. Entries are removed
     * only on logout.
     */
    private static final Map<java.util.UUID, Long> LAST_STAGE_END = new HashMap<>();
    /**
     * Quarter work lasts min(1200, 80 + meatAmount * 4) ticks before tool quality and the config
     * multiplier apply. For example, 10 meat gives 120 ticks, and 300 meat gives 1280, which is
     * capped to 1200.
     */
    private static final int QUARTER_BASE_DURATION_TICKS = 80;
    private static final int QUARTER_TICKS_PER_MEAT = 4;
    private static final int MAX_QUARTER_DURATION_TICKS = 1_200;
    /**
     * Placeholder target id for table sessions, which have no entity. It keeps targetId non-null,
     * so the equals call in cancelForCarcass works on every session.
     */
    private static final UUID NO_ENTITY_TARGET = new UUID(0L, 0L);
    /**
     * Session ids start at a random positive value below Long.MAX_VALUE / 2 and grow by one per
     * start attempt that reaches id allocation.
     */
    private static final AtomicLong NEXT_SESSION_ID = new AtomicLong(
            ThreadLocalRandom.current().nextLong(1L, Long.MAX_VALUE / 2L));
    /**
     * At most one running session per player UUID. Every start path refuses while an entry exists.
     */
    private static final Map<java.util.UUID, Session> ACTIVE = new HashMap<>();
    /**
     * Key-hold tracking per player. It is created lazily by the key handlers and removed on
     * RELEASE, logout and server stop.
     */
    private static final Map<java.util.UUID, HarvestHoldState> NETWORK_HOLDS = new HashMap<>();

    private TimedInteractionService() {
    }

    /**
     * Hooks the tick, damage, logout, dimension-change and server-stopping handlers into the event
     * bus. Without this call, sessions start but never advance, complete or get cleaned up.
     */
    public static void register() {
        NeoForge.EVENT_BUS.addListener(TimedInteractionService::onPlayerTick);
        NeoForge.EVENT_BUS.addListener(TimedInteractionService::onDamage);
        NeoForge.EVENT_BUS.addListener(TimedInteractionService::onLogout);
        NeoForge.EVENT_BUS.addListener(TimedInteractionService::onDimensionChange);
        NeoForge.EVENT_BUS.addListener(TimedInteractionService::onServerStopping);
    }

    /**
     * entityId comes from the client message. RELEASE cancels a key-started session and forgets
     * the hold. CANCEL cancels it but keeps the hold. Every decision other than START ends here
     * without further action. cancelNetworkSession touches only sessions flagged networkHold, so
     * sessions started by other callers of tryStart keep running.
     */
    public static void handleHarvestKey(net.minecraft.server.level.ServerPlayer player, int entityId) {
        HarvestHoldState hold = NETWORK_HOLDS.computeIfAbsent(player.getUUID(), ignored -> new HarvestHoldState());
        HarvestHoldState.Decision decision = hold.accept(entityId, player.level().getGameTime());
        if (decision == HarvestHoldState.Decision.RELEASE) {
            cancelNetworkSession(player);
            NETWORK_HOLDS.remove(player.getUUID());
            return;
        }
        if (decision == HarvestHoldState.Decision.CANCEL) {
            cancelNetworkSession(player);
            return;
        }
        if (decision != HarvestHoldState.Decision.START) {
            return;
        }

        // The id is resolved in the player's current level. A non-carcass target or an already
        // busy player blocks the hold, so the still-held key does not keep retrying.
        Entity target = player.level().getEntity(entityId);
        if (!(target instanceof CarcassEntity carcass) || ACTIVE.containsKey(player.getUUID())) {
            hold.blockUntilRelease();
            return;
        }

        // Brings the carcass's time-derived state up to the current game time before tryStart
        // reads its next action and durations.
        carcass.refreshDerivedState(player.level().getGameTime());
        if (tryStart(player, carcass)) {
            // The entry is present here because tryStart put it in ACTIVE before returning true.
            // The flag ties this session to the key hold for cancelNetworkSession and
            // blockNetworkHold.
            ACTIVE.get(player.getUUID()).networkHold = true;
        } else {
            hold.blockUntilRelease();
        }
    }

    /**
     * Only sessions started from a key hold are cancelled, so a hold message never stops work
     * begun another way.
     */
    private static void cancelNetworkSession(net.minecraft.server.level.ServerPlayer player) {
        Session session = ACTIVE.get(player.getUUID());
        if (session != null && session.networkHold) {
            cancelForPlayer(player);
        }
    }

    /**
     * The table is identified to the hold state by its packed BlockPos long. Unlike the carcass
     * path, a START blocks the hold at once, so one key press makes at most one start attempt,
     * whether or not the attempt succeeds.
     */
    public static void handleHarvestTableKey(net.minecraft.server.level.ServerPlayer player, net.minecraft.core.BlockPos tablePos) {
        HarvestHoldState hold = NETWORK_HOLDS.computeIfAbsent(player.getUUID(), ignored -> new HarvestHoldState());
        HarvestHoldState.Decision decision = hold.acceptTable(tablePos.asLong(), player.level().getGameTime());
        if (decision == HarvestHoldState.Decision.CANCEL) {
            cancelNetworkSession(player);
            return;
        }
        if (decision != HarvestHoldState.Decision.START) {
            return;
        }
        hold.blockUntilRelease();
        // Failed preconditions end silently. These checks repeat inside tryStartQuarterProcessing,
        // but running them first avoids the cooldown message for a table the player cannot use.
        if (ACTIVE.containsKey(player.getUUID())
                || !basicPlayerState(player)
                || !isChunkLoaded(player.level(), tablePos)
                || !player.level().getBlockState(tablePos).is(ModBlocks.BUTCHERING_TABLE.get())
                || player.position().distanceToSqr(Vec3.atCenterOf(tablePos)) > MAX_DISTANCE_SQUARED
                || !lookingAtTable(player, tablePos)) {
            return;
        }

        // The restart cooldown is enforced here because tryStartQuarterProcessing does not check
        // LAST_STAGE_END itself.
        Long lastEnd = LAST_STAGE_END.get(player.getUUID());
        if (lastEnd != null && player.level().getGameTime() - lastEnd < RESTART_COOLDOWN_TICKS) {
            player.sendOverlayMessage(net.minecraft.network.chat.Component.translatable("hud.b7_core.harvest_cooldown"));
            return;
        }

        // Hands are tried in enum order, main hand first. The first hand holding a quarter with a
        // suitable tool in the other hand wins. If quarters are in both hands and no tool is held,
        // the loop finds nothing and the message below is shown.
        for (InteractionHand hand : InteractionHand.values()) {
            if (QuarterData.fromStack(player.getItemInHand(hand)).isPresent()
                    && ButcheringTools.isSuitable(player.getItemInHand(oppositeHand(hand)))) {
                // Passes the live stack instance, because tryStartQuarterProcessing compares it by
                // identity against the hand contents.
                tryStartQuarterProcessing(player, tablePos, hand, player.getItemInHand(hand));
                return;
            }
        }
        player.sendOverlayMessage(net.minecraft.network.chat.Component.translatable("hud.b7_core.table_items_required"));
    }

    /**
     * Blocks the hold only for key-started sessions. After completion or cancellation, a
     * still-held key then cannot immediately start the next stage.
     */
    private static void blockNetworkHold(net.minecraft.server.level.ServerPlayer player, Session session) {
        if (!session.networkHold) return;
        HarvestHoldState hold = NETWORK_HOLDS.get(player.getUUID());
        if (hold != null) {
            hold.blockUntilRelease();
        }
    }

    /**
     * Checks run in a fixed order: cooldown (with a message), silent state/range/sight checks,
     * tool suitability, action choice, durations, then the carcass lock. Returns true only after
     * the new session is in ACTIVE.
     */
    public static boolean tryStart(net.minecraft.server.level.ServerPlayer player, CarcassEntity carcass) {
        Long lastEnd = LAST_STAGE_END.get(player.getUUID());
        if (lastEnd != null && player.level().getGameTime() - lastEnd < RESTART_COOLDOWN_TICKS) {
            player.sendOverlayMessage(net.minecraft.network.chat.Component.translatable("hud.b7_core.harvest_cooldown"));
            return false;
        }
        // Rejects silently if the player is already busy, is in another level, is out of
        // eye-to-center reach, has no line of sight, or is not aiming at the carcass box.
        if (ACTIVE.containsKey(player.getUUID())
                || !basicPlayerState(player)
                || player.level() != carcass.level()
                || player.getEyePosition().distanceToSqr(carcass.getBoundingBox().getCenter()) > MAX_DISTANCE_SQUARED
                || !player.hasLineOfSight(carcass)
                || !lookingAt(player, carcass)) {
            return false;
        }

        // Carcass work always uses the main-hand item as the tool.
        ItemStack tool = player.getMainHandItem();
        ButcheringTools.Profile toolProfile = ButcheringTools.forStack(tool);
        if (!toolProfile.suitable()) {
            player.sendOverlayMessage(net.minecraft.network.chat.Component.translatable("hud.b7_core.butchering_tool_required"));
            return false;
        }
        ToolQuality quality = toolProfile.quality();
        // Sneaking asks for quartering only when the server config allows it.
        boolean preferQuarter = ServerConfig.allowQuartering() && player.isShiftKeyDown();
        HarvestAction action = carcass.nextAction(preferQuarter);
        if (action == HarvestAction.NONE) {
            player.sendOverlayMessage(net.minecraft.network.chat.Component.translatable("hud.b7_core.carcass_exhausted"));
            return false;
        }

        // The id is taken before the lock attempt. A failed lock still consumes an id, so ids are
        // unique but not contiguous.
        long id = NEXT_SESSION_ID.getAndIncrement();
        long start = player.level().getGameTime();
        // Duration is round(qualityDuration * multiplier), clamped to int and to at least 1. For
        // example, 200 ticks at multiplier 0.5 gives 100. A multiplier of 0 gives 0, which becomes
        // 1.
        int qualityDuration = carcass.actionDurationTicks(action, quality);
        int duration = Math.max(1, (int) Math.min(
                Integer.MAX_VALUE,
                Math.round((double) qualityDuration * ServerConfig.actionTimeMultiplier(action))));
        // Full duration is the whole action from scratch. For SKIN, the remaining duration can be
        // shorter. The difference becomes completedDuration, so progress resumes where it stopped:
        // full 300 with 120 remaining starts the client at 180/300.
        int fullQualityDuration = carcass.fullActionDurationTicks(action, quality);
        int fullDuration = Math.max(1, (int) Math.min(
                Integer.MAX_VALUE,
                Math.round((double) fullQualityDuration * ServerConfig.actionTimeMultiplier(action))));
        int completedDuration = action == HarvestAction.SKIN
                ? Math.max(0, fullDuration - duration)
                : 0;
        // The lock records player, session id, action, start and duration. Later ownsLock,
        // completeAction and unlock calls must present the same player UUID and session id.
        if (!carcass.tryLock(player.getUUID(), id, action, start, duration)) {
            player.sendOverlayMessage(net.minecraft.network.chat.Component.translatable("hud.b7_core.interaction_locked"));
            return false;
        }

        Session session = Session.forCarcass(
                id,
                player,
                carcass,
                action,
                tool,
                toolProfile,
                start,
                duration,
                completedDuration,
                fullDuration);
        // The processing scent outlives the expected work by 40 ticks. It may be absent (null),
        // and it is removed on completion or cancellation.
        session.transientScent = DtcScentPublishers
                .publishProcessing(player.level(), carcass, duration + 40L)
                .orElse(null);
        // Anchors the horizontal drift check in validContinue.
        session.startX = player.getX();
        session.startZ = player.getZ();
        ACTIVE.put(player.getUUID(), session);
        // Stores and syncs the running action on the player so clients see it. It is cleared again
        // on every completion and cancellation.
        setActiveAction(player, action);
        // Actions with chunked sound plans get their first chunk from animateAndSound, because
        // nextSoundTick starts at 0. Only the others play a start sound here.
        if (!HarvestSoundPlan.hasChunks(action)) {
            play(carcass, startSound(action), 0.55F, 0.98F);
        }
        // Sends elapsed 0; networkElapsed adds completedDurationTicks, so a resumed skinning
        // starts the client bar part-way.
        send(player, session, 0, SkinningStatePayload.START, carcass.stateAt(start));
        return true;
    }

    /**
     * quarterReference must be the exact stack instance in quarterHand. The tool is whatever sits
     * in the opposite hand. No cooldown is checked here; handleHarvestTableKey does that.
     */
    public static boolean tryStartQuarterProcessing(
            net.minecraft.server.level.ServerPlayer player,
            net.minecraft.core.BlockPos tablePos,
            InteractionHand quarterHand,
            ItemStack quarterReference) {
        if (ACTIVE.containsKey(player.getUUID())
                || !basicPlayerState(player)
                || player.getItemInHand(quarterHand) != quarterReference
                || !isChunkLoaded(player.level(), tablePos)
                || !player.level().getBlockState(tablePos).is(ModBlocks.BUTCHERING_TABLE.get())
                || player.position().distanceToSqr(Vec3.atCenterOf(tablePos)) > MAX_DISTANCE_SQUARED
                || !lookingAtTable(player, tablePos)) {
            return false;
        }

        // The quarter data is read before the permission event is posted. After the post, the
        // quarter data and tool profile are re-read and must be unchanged, since listeners run
        // during the post may alter the held stacks.
        QuarterData quarterData = QuarterData.fromStack(quarterReference).orElse(null);
        if (quarterData == null) return false;

        InteractionHand toolHand = oppositeHand(quarterHand);
        ItemStack toolReference = player.getItemInHand(toolHand);
        ButcheringTools.Profile toolProfile = ButcheringTools.forStack(toolReference);
        if (!toolProfile.suitable()) {
            player.sendOverlayMessage(net.minecraft.network.chat.Component.translatable("hud.b7_core.butchering_tool_required"));
            return false;
        }
        if (!tablePermissionsAllow(player, tablePos, quarterHand, quarterReference, toolReference)
                || QuarterData.fromStack(quarterReference).filter(quarterData::equals).isEmpty()
                || !toolProfile.equals(ButcheringTools.forStack(toolReference))) {
            return false;
        }

        ToolQuality quality = toolProfile.quality();
        long id = NEXT_SESSION_ID.getAndIncrement();
        long start = player.level().getGameTime();
        // Base ticks are capped at MAX_QUARTER_DURATION_TICKS before quality adjustment. Table
        // work always uses the BUTCHER time multiplier.
        int baseDuration = Math.min(
                MAX_QUARTER_DURATION_TICKS,
                QUARTER_BASE_DURATION_TICKS + quarterData.meatAmount() * QUARTER_TICKS_PER_MEAT);
        int qualityDuration = quality.adjustDurationTicks(baseDuration);
        int duration = Math.max(1, (int) Math.min(
                Integer.MAX_VALUE,
                Math.round((double) qualityDuration * ServerConfig.actionTimeMultiplier(HarvestAction.BUTCHER))));
        // Table sessions always carry HarvestAction.BUTCHER. They start with no completed portion,
        // as forQuarter sets it.
        Session session = Session.forQuarter(
                id,
                player,
                tablePos,
                quarterHand,
                quarterReference,
                quarterData,
                toolHand,
                toolReference,
                toolProfile,
                start,
                duration);
        ACTIVE.put(player.getUUID(), session);
        setActiveAction(player, HarvestAction.BUTCHER);
        // Puts the tool hand into the using state. completeQuarter and cancel end it with
        // stopUsingItem.
        player.startUsingItem(toolHand);
        // Polls the table sound playback at elapsed 0 so the first chunk, if any is due, plays on
        // start.
        playTableWorkSound(player.level(), session, 0);
        send(player, session, 0, SkinningStatePayload.START, quarterData.stateAt(start));
        return true;
    }

    /**
     * Scans linearly for the first session targeting this carcass; table sessions carry the
     * placeholder id. If that player is offline, the lock is released and the session dropped
     * directly, with no packets, sounds or cooldown.
     */
    public static void cancelForCarcass(CarcassEntity carcass, boolean silent) {
        Session found = null;
        for (Session session : ACTIVE.values()) {
            if (session.targetId.equals(carcass.getUUID())) {
                found = session;
                break;
            }
        }
        // Nothing happens unless a session was found and the carcass is in a server level.
        if (found == null || !(carcass.level() instanceof net.minecraft.server.level.ServerLevel level)) return;
        net.minecraft.server.level.ServerPlayer player = level.getServer().getPlayerList().getPlayer(found.playerId);
        if (player != null) {
            cancel(player, found, carcass, silent);
        } else {
            carcass.unlock(found.playerId, found.id);
            ACTIVE.remove(found.playerId);
        }
    }

    /**
     * Returns false when the player has no session. The carcass is looked up in the player's
     * current level. If it is not found there, cancel runs without unlocking or stopping carcass
     * sounds.
     */
    public static boolean cancelForPlayer(net.minecraft.server.level.ServerPlayer player) {
        Session session = ACTIVE.get(player.getUUID());
        if (session == null) return false;
        Entity target = isCarcassSession(session) ? player.level().getEntity(session.targetId) : null;
        cancel(player, session, target instanceof CarcassEntity carcass ? carcass : null, false);
        return true;
    }

    public static boolean isActive(net.minecraft.server.level.ServerPlayer player) {
        return ACTIVE.containsKey(player.getUUID());
    }

    /**
     * The first block expires stale key holds: when expire reports true, a key-started session is
     * cancelled. The second instanceof is needed because the first pattern variable is scoped to
     * its if block.
     */
    private static void onPlayerTick(PlayerTickEvent.Post event) {
        if (event.getEntity() instanceof net.minecraft.server.level.ServerPlayer player) {
            HarvestHoldState hold = NETWORK_HOLDS.get(player.getUUID());
            if (hold != null && hold.expire(player.level().getGameTime())) {
                cancelNetworkSession(player);
            }
        }
        if (!(event.getEntity() instanceof net.minecraft.server.level.ServerPlayer player)) return;
        Session session = ACTIVE.get(player.getUUID());
        if (session == null) return;
        // A non-null quarterData marks a table session; otherwise the session works a carcass.
        if (session.quarterData != null) {
            tickQuarter(player, session);
        } else {
            tickCarcass(player, session);
        }
    }

    /**
     * The carcass is re-resolved by UUID every tick. If it is missing or any continue rule fails,
     * the session is cancelled. When the entity still exists it is passed on, so the lock is
     * released.
     */
    private static void tickCarcass(net.minecraft.server.level.ServerPlayer player, Session session) {
        Entity entity = player.level().getEntity(session.targetId);
        if (!(entity instanceof CarcassEntity carcass) || !validContinue(player, carcass, session)) {
            cancel(player, session, entity instanceof CarcassEntity value ? value : null, false);
            return;
        }
        int elapsed = elapsed(player, session);
        // Stores skinning progress as a 0..1 fraction of the full action. For example, 180
        // completed plus 60 elapsed over a 300-tick full duration stores 0.8.
        if (session.action == HarvestAction.SKIN) {
            carcass.updateSkinningCheckpoint(session.totalProgress(elapsed));
        }
        // Completion is checked before sounds, so the final tick plays the finish sound rather
        // than one more cut.
        if (elapsed >= session.durationTicks) {
            completeCarcass(player, session, carcass);
            return;
        }
        animateAndSound(player, carcass, session, elapsed);
        // Every 20 elapsed ticks (including 0), the state is refreshed and the client gets an
        // UPDATE with the current freshness.
        if (elapsed % 20 == 0) {
            carcass.refreshDerivedState(player.level().getGameTime());
            send(player, session, elapsed, SkinningStatePayload.UPDATE, carcass.stateAt(player.level().getGameTime()));
        }
    }

    /**
     * Validation already rejects null table fields. The second check only gives non-null local
     * copies before use.
     */
    private static void tickQuarter(net.minecraft.server.level.ServerPlayer player, Session session) {
        if (!validQuarterContinue(player, session)) {
            cancel(player, session, null, false);
            return;
        }
        QuarterData quarterData = session.quarterData;
        net.minecraft.core.BlockPos tablePos = session.workPos;
        if (quarterData == null || tablePos == null) {
            cancel(player, session, null, false);
            return;
        }
        // Completion is checked before the work sound, so the final tick sends no further chunk.
        int elapsed = elapsed(player, session);
        if (elapsed >= session.durationTicks) {
            completeQuarter(player, session, quarterData, tablePos);
            return;
        }
        playTableWorkSound(player.level(), session, elapsed);
        if (elapsed % 20 == 0) {
            send(player, session, elapsed, SkinningStatePayload.UPDATE, quarterData.stateAt(player.level().getGameTime()));
        }
    }

    /**
     * Clamps to 0..Integer.MAX_VALUE. Game time earlier than the start yields 0, and very long
     * gaps saturate instead of overflowing.
     */
    private static int elapsed(net.minecraft.server.level.ServerPlayer player, Session session) {
        return (int) Math.min(Integer.MAX_VALUE, Math.max(0L, player.level().getGameTime() - session.startGameTime));
    }

    /**
     * With a chunked plan, once elapsed reaches nextSoundTick, chunk soundChunk mod count plays at
     * pitch 0.97–1.03. The next chunk is scheduled chunkTicks later. The return skips the
     * fixed-rhythm sounds below.
     */
    private static void animateAndSound(net.minecraft.server.level.ServerPlayer player, CarcassEntity carcass, Session session, int elapsed) {
        if (HarvestSoundPlan.hasChunks(session.action)) {
            if (elapsed >= session.nextSoundTick) {
                java.util.List<de.calsator.neofab.neoforge.registries.DeferredHolder<net.minecraft.sounds.SoundEvent, net.minecraft.sounds.SoundEvent>> chunks = HarvestSoundPlan.chunks(session.action);
                if (!chunks.isEmpty()) {
                    play(carcass, chunks.get(Math.floorMod(session.soundChunk, chunks.size())).get(), 0.85F,
                            0.97F + ThreadLocalRandom.current().nextFloat() * 0.06F);
                }
                session.nextSoundTick = elapsed + HarvestSoundPlan.chunkTicks(session.action, session.soundChunk);
                session.soundChunk++;
            }
            return;
        }
        // Plays a cut every 12 ticks with alternating sound and pitch. Elapsed 12 gives 12/12 = 1,
        // odd, so not alternate at pitch 1.02. Elapsed 24 gives 2, even, so alternate at pitch
        // 0.98. Division binds tighter than the bitwise and.
        if (elapsed > 0 && elapsed % 12 == 0) {
            boolean alternate = (elapsed / 12 & 1) == 0;
            play(carcass, cutSound(session.action, alternate), workVolume(session.action), alternate ? 0.98F : 1.02F);
        }
        // Only non-chunked skinning reaches here. It adds the skinning loop sound every 40 ticks.
        if (elapsed > 0 && elapsed % 40 == 0 && session.action == HarvestAction.SKIN) {
            play(carcass, ModSounds.SKINNING_LOOP.get(), 0.44F, 1.0F);
        }
    }

    /**
     * The completing flag and the ACTIVE identity check stop re-entry and stale sessions. The tool
     * copy and the selected slot are captured before confirmedRank runs. Ownership, slot and tool
     * contents are then verified again, so any change during that call cancels the session instead
     * of committing. The finally block always clears the flag.
     */
    private static void completeCarcass(net.minecraft.server.level.ServerPlayer player, Session session, CarcassEntity carcass) {
        if (session.completing || ACTIVE.get(player.getUUID()) != session) return;
        session.completing = true;
        try {
            if (!currentCarcassOwner(player, session, carcass)) {
                cancel(player, session, carcass, false);
                return;
            }

            ItemStack toolBeforeRead = session.toolReference.copy();
            int slotBeforeRead = player.getInventory().getSelectedSlot();
            int rank = CleanDressingSkill.confirmedRank(
                    player,
                    session.toolReference,
                    session.toolHand,
                    session.toolProfile);
            if (!currentCarcassOwner(player, session, carcass)
                    || player.getInventory().getSelectedSlot() != slotBeforeRead
                    || !ItemStack.matches(toolBeforeRead, session.toolReference)) {
                cancel(player, session, carcass, false);
                return;
            }
            commitCarcass(player, session, carcass, rank);
        } finally {
            session.completing = false;
        }
    }

    /**
     * Requires the server thread, the same player object and connection as at start (a reconnected
     * player is a new object), presence in the player list, this session still being current, and
     * the UUID resolving to this very carcass instance. All continue rules must also hold.
     */
    private static boolean currentCarcassOwner(
            net.minecraft.server.level.ServerPlayer player,
            Session session,
            CarcassEntity carcass) {
        return player.level().getServer().isSameThread()
                && session.actor == player
                && session.connection == player.connection
                && !player.hasDisconnected()
                && player.level().getServer().getPlayerList().getPlayer(player.getUUID()) == player
                && ACTIVE.get(player.getUUID()) == session
                && player.level().getEntity(session.targetId) == carcass
                && validContinue(player, carcass, session);
    }

    /**
     * completeAction receives the session id and the confirmed rank and returns the loot. Whether
     * the completion was accepted is read afterwards from the lock state.
     */
    private static void commitCarcass(
            net.minecraft.server.level.ServerPlayer player,
            Session session,
            CarcassEntity carcass,
            int confirmedRank) {
        java.util.List<ItemStack> loot = carcass.completeAction(
                player.getUUID(),
                session.id,
                session.action,
                session.toolProfile,
                player.level().getGameTime(),
                confirmedRank);
        if (carcass.ownsLock(player.getUUID(), session.id)) {
            // The lock is still held, so the completion was not accepted; cancel without handing out loot.
            cancel(player, session, carcass, false);
            return;
        }
        // The session is removed from ACTIVE before items are handed out, so no later tick can
        // reach this session again. LAST_STAGE_END starts the restart cooldown.
        ACTIVE.remove(player.getUUID());
        blockNetworkHold(player, session);
        LAST_STAGE_END.put(player.getUUID(), player.level().getGameTime());
        stopWorkSounds(carcass, session.action);
        removeTransientScent(player.level(), session);
        HygieneApi.setBloody(player);
        for (ItemStack stack : loot) {
            give(player, stack);
        }
        // Heavier cuts cost 2 base durability, and every other action costs 1. Tool quality then
        // adjusts the cost.
        int baseCost = session.action == HarvestAction.BUTCHER
                || session.action == HarvestAction.QUARTER
                || session.action == HarvestAction.DEBONE
                ? 2
                : 1;
        int durabilityCost = session.quality.adjustDurabilityCost(baseCost);
        // Wear and blood marking apply only if the recorded stack instance is still in the
        // recorded hand. A swapped-in stack is never damaged.
        if (session.toolReference == player.getItemInHand(session.toolHand)) {
            session.toolReference.hurtAndBreak(durabilityCost, player, session.toolHand);
            // The inventory is marked changed only when the bloody marking reports a change.
            if (HygieneApi.markButcheringToolBloody(session.toolReference)) {
                player.getInventory().setChanged();
            }
        }
        // Blood trace strength per action. Non-cutting actions publish a trace of strength 0.
        double bloodStrength = switch (session.action) {
            case GUT -> 2.4D;
            case BUTCHER, QUARTER -> 2.0D;
            case DEBONE -> 1.2D;
            case SKIN -> 1.5D;
            case NONE, WASH, REPAIR -> 0.0D;
        };
        DtcScentPublishers.publishBloodTrace(player.level(), carcass.position(), bloodStrength);
        DtcScentPublishers.refreshCarcass(player.level(), carcass);
        play(carcass, finishSound(session.action), 0.65F, 1.0F);
        // Passing durationTicks makes networkElapsed reach the full value: for skinning, completed
        // plus duration equals the full duration, and networkElapsed caps at networkDurationTicks.
        send(player, session, session.durationTicks, SkinningStatePayload.COMPLETE, carcass.stateAt(player.level().getGameTime()));
        clearActiveAction(player);
        player.stopUsingItem();
    }

    /**
     * The output item is resolved before the session is removed. If the output is null, the
     * quarter is missing, or the meat is non-positive, ACTIVE.remove is short-circuited and cancel
     * runs normally. If the remove itself fails, another path already ended this session, and that
     * cancel call returns at once.
     */
    private static void completeQuarter(
            net.minecraft.server.level.ServerPlayer player,
            Session session,
            QuarterData quarterData,
            net.minecraft.core.BlockPos tablePos) {
        Item outputItem = resolveQuarterOutput(quarterData, player.level().getGameTime());
        ItemStack quarterReference = session.quarterReference;
        if (outputItem == null || quarterReference == null || quarterData.meatAmount() <= 0
                || !ACTIVE.remove(player.getUUID(), session)) {
            cancel(player, session, null, false);
            return;
        }
        stopTableWorkSounds(player, session);
        // Consumes one quarter from the referenced stack and gives meatAmount of the output item.
        quarterReference.shrink(1);
        LAST_STAGE_END.put(player.getUUID(), player.level().getGameTime());
        HygieneApi.setBloody(player);
        giveStoredMeat(player, outputItem, quarterData.meatAmount());
        // Table work always uses base durability cost 2 before the quality adjustment.
        int durabilityCost = session.quality.adjustDurabilityCost(2);
        if (session.toolReference == player.getItemInHand(session.toolHand)) {
            session.toolReference.hurtAndBreak(durabilityCost, player, session.toolHand);
            if (HygieneApi.markButcheringToolBloody(session.toolReference)) {
                player.getInventory().setChanged();
            }
        }
        DtcScentPublishers.publishBloodTrace(player.level(), Vec3.atCenterOf(tablePos), 2.0D);
        playAt(player.level(), tablePos, ModSounds.BUTCHER_FINISH.get(), 0.65F, 1.0F);
        send(player, session, session.durationTicks, SkinningStatePayload.COMPLETE, quarterData.stateAt(player.level().getGameTime()));
        clearActiveAction(player);
        player.stopUsingItem();
    }

    /**
     * Spoiled or skeletonized quarters always yield rotten flesh, whatever meat id they carry. An
     * unparsable id, an unknown id or air returns null, which makes completeQuarter cancel.
     */
    private static @Nullable Item resolveQuarterOutput(QuarterData quarterData, long gameTime) {
        CarcassState state = quarterData.stateAt(gameTime);
        if (state == CarcassState.SPOILED || state == CarcassState.SKELETONIZED) {
            return Items.ROTTEN_FLESH;
        }
        Identifier itemId = Identifier.tryParse(quarterData.meatItemId());
        if (itemId == null) return null;
        Item output = BuiltInRegistries.ITEM.getOptional(itemId).orElse(null);
        return output == Items.AIR ? null : output;
    }

    /**
     * The amount is clamped to 0..16384 and split into stacks of the item's default max size. For
     * example, 100 meat with a max of 64 gives stacks of 64 and 36.
     */
    private static void giveStoredMeat(net.minecraft.server.level.ServerPlayer player, Item item, int amount) {
        int remaining = Math.max(0, Math.min(16_384, amount));
        while (remaining > 0) {
            int count = Math.min(remaining, item.getDefaultMaxStackSize());
            give(player, new ItemStack(item, count));
            remaining -= count;
        }
    }

    /**
     * Works on a copy, so the caller's stack is unchanged. Inventory.add shrinks the copy by what
     * fit, and any rest is dropped as an item entity 0.25 above the player's feet.
     */
    private static void give(net.minecraft.server.level.ServerPlayer player, ItemStack original) {
        ItemStack remainder = original.copy();
        player.getInventory().add(remainder);
        if (!remainder.isEmpty()) {
            player.level().addFreshEntity(new ItemEntity(player.level(), player.getX(), player.getY() + 0.25D, player.getZ(), remainder));
        }
    }

    /**
     * Cancels in the player's current level. The dimension-change path uses the other overload to
     * name the level that was left.
     */
    private static void cancel(
            net.minecraft.server.level.ServerPlayer player,
            Session session,
            @Nullable CarcassEntity carcass,
            boolean silent) {
        cancel(player, player.level(), session, carcass, silent);
    }

    /**
     * level is the level the session ran in. After a dimension change it is the level the player
     * left, not player.level().
     */
    private static void cancel(
            net.minecraft.server.level.ServerPlayer player,
            net.minecraft.server.level.ServerLevel level,
            Session session,
            @Nullable CarcassEntity carcass,
            boolean silent) {
        // Removal is conditional on this exact session, so a second cancel or a cancel after
        // completion does nothing.
        if (!ACTIVE.remove(player.getUUID(), session)) return;
        blockNetworkHold(player, session);
        removeTransientScent(level, session);
        // Cancellation also starts the restart cooldown, timed by the player's current level.
        LAST_STAGE_END.put(player.getUUID(), player.level().getGameTime());
        stopTableWorkSounds(player, session);
        // With a carcass: chunk sounds stop, the lock is released for this player and session id,
        // and a cancel sound plays unless silent. For table sessions, the cancel sound plays at
        // the table in the session's level.
        if (carcass != null) {
            stopWorkSounds(carcass, session.action);
            carcass.unlock(player.getUUID(), session.id);
            if (!silent) {
                play(carcass, ModSounds.SKINNING_CANCEL.get(), 0.3F, 0.9F);
            }
        } else if (session.quarterData != null && session.workPos != null && !silent) {
            playAt(level, session.workPos, ModSounds.SKINNING_CANCEL.get(), 0.3F, 0.9F);
        }
        // The STOP payload carries the carcass freshness, else the quarter freshness. It falls
        // back to FRESH for a carcass session whose entity could not be found.
        CarcassState state = carcass != null
                ? carcass.stateAt(player.level().getGameTime())
                : session.quarterData != null
                ? session.quarterData.stateAt(player.level().getGameTime())
                : CarcassState.FRESH;
        send(player, session, 0, SkinningStatePayload.STOP, state);
        clearActiveAction(player);
        player.stopUsingItem();
    }

    /**
     * The carcass must still be unclaimed, present, in the same level and dimension, and locked by
     * this session. The player must stay within the drift limit and reach, keep line of sight and
     * aim, and not sprint. The tool must be the same stack instance and still have an equal
     * profile, so an in-place change to that stack that alters its profile also stops work.
     */
    private static boolean validContinue(net.minecraft.server.level.ServerPlayer player, CarcassEntity carcass, Session session) {
        double driftX = player.getX() - session.startX;
        double driftZ = player.getZ() - session.startZ;
        return basicPlayerState(player)
                && !player.isSprinting()
                && driftX * driftX + driftZ * driftZ <= MAX_WORK_DRIFT_SQUARED
                && player.level() == carcass.level()
                && !carcass.isClaimed()
                && !carcass.isRemoved()
                && player.level().dimension().identifier().toString().equals(session.dimension)
                && player.getItemInHand(session.toolHand) == session.toolReference
                && ButcheringTools.forStack(player.getItemInHand(session.toolHand)).equals(session.toolProfile)
                && player.getEyePosition().distanceToSqr(carcass.getBoundingBox().getCenter()) <= MAX_DISTANCE_SQUARED
                && player.hasLineOfSight(carcass)
                && lookingAt(player, carcass)
                && carcass.ownsLock(player.getUUID(), session.id);
    }

    /**
     * Table work requires the same table block in a loaded chunk, reach from the player's feet, no
     * sprinting, and the same dimension. Both hands must hold the recorded instances, with the
     * tool profile and quarter data unchanged. Unlike the start, no aim is required while working.
     */
    private static boolean validQuarterContinue(net.minecraft.server.level.ServerPlayer player, Session session) {
        net.minecraft.core.BlockPos tablePos = session.workPos;
        InteractionHand quarterHand = session.quarterHand;
        ItemStack quarterReference = session.quarterReference;
        QuarterData quarterData = session.quarterData;
        return tablePos != null
                && quarterHand != null
                && quarterReference != null
                && quarterData != null
                && basicPlayerState(player)
                && !player.isSprinting()
                && player.level().dimension().identifier().toString().equals(session.dimension)
                && isChunkLoaded(player.level(), tablePos)
                && player.level().getBlockState(tablePos).is(ModBlocks.BUTCHERING_TABLE.get())
                && player.position().distanceToSqr(Vec3.atCenterOf(tablePos)) <= MAX_DISTANCE_SQUARED
                && player.getItemInHand(session.toolHand) == session.toolReference
                && ButcheringTools.forStack(session.toolReference).equals(session.toolProfile)
                && player.getItemInHand(quarterHand) == quarterReference
                && QuarterData.fromStack(quarterReference).filter(quarterData::equals).isPresent();
    }

    /**
     * Shared by every start and continue check. A player busy with a block repair counts as unable
     * to harvest.
     */
    private static boolean basicPlayerState(net.minecraft.server.level.ServerPlayer player) {
        return player.isAlive()
                && !player.isSpectator()
                && !player.isRemoved()
                && !BlockRepairService.isActive(player);
    }

    private static boolean isCarcassSession(Session session) {
        return session.quarterData == null;
    }

    private static InteractionHand oppositeHand(InteractionHand hand) {
        return hand == InteractionHand.MAIN_HAND ? InteractionHand.OFF_HAND : InteractionHand.MAIN_HAND;
    }

    /**
     * Casts a ray of length √9 + 0.2 = 3.2 blocks from the eye along the view direction. It hits
     * if the ray crosses the carcass box expanded by 0.15 on each side.
     */
    private static boolean lookingAt(net.minecraft.server.level.ServerPlayer player, CarcassEntity carcass) {
        Vec3 eye = player.getEyePosition();
        Vec3 end = eye.add(player.getViewVector(1.0F).scale(Math.sqrt(MAX_DISTANCE_SQUARED) + 0.2D));
        return carcass.getBoundingBox().inflate(0.15D).clip(eye, end).isPresent();
    }

    private static boolean lookingAtTable(net.minecraft.server.level.ServerPlayer player, net.minecraft.core.BlockPos tablePos) {
        BlockHitResult hit = tableRay(player);
        return hit.getType() == HitResult.Type.BLOCK && hit.getBlockPos().equals(tablePos);
    }

    /**
     * Casts a 3-block ray from the eye against block outline shapes, ignoring fluids, and returns
     * the first block hit.
     */
    private static BlockHitResult tableRay(net.minecraft.server.level.ServerPlayer player) {
        Vec3 eye = player.getEyePosition();
        Vec3 end = eye.add(player.getViewVector(1.0F).scale(3.0D));
        return player.level().clip(new ClipContext(
                eye,
                end,
                ClipContext.Block.OUTLINE,
                ClipContext.Fluid.NONE,
                player));
    }

    /**
     * First applies interaction checks: build permission at the table, enabled features, item
     * cooldowns, and adventure-mode placement rules. It then posts a right-click-block event with
     * item use denied. Use is allowed only if the event is not cancelled and block use is not
     * denied. Because listeners may change the world or hands during the post, every precondition
     * is re-checked afterwards.
     */
    private static boolean tablePermissionsAllow(
            net.minecraft.server.level.ServerPlayer player,
            net.minecraft.core.BlockPos tablePos,
            InteractionHand quarterHand,
            ItemStack quarter,
            ItemStack tool) {
        net.minecraft.server.level.ServerLevel level = player.level();
        if (!level.mayInteract(player, tablePos)
                || !level.getBlockState(tablePos).getBlock().isEnabled(level.enabledFeatures())
                || !quarter.getItem().isEnabled(level.enabledFeatures())
                || !tool.getItem().isEnabled(level.enabledFeatures())
                || player.getCooldowns().isOnCooldown(quarter)
                || player.getCooldowns().isOnCooldown(tool)
                || !(player.getAbilities().mayBuild
                        || quarter.canPlaceOnBlockInAdventureMode(new net.minecraft.world.level.block.state.pattern.BlockInWorld(
                                level,
                                tablePos,
                                false)))) {
            return false;
        }
        BlockHitResult hit = tableRay(player);
        if (hit.getType() != HitResult.Type.BLOCK || !hit.getBlockPos().equals(tablePos)) {
            return false;
        }
        PlayerInteractEvent.RightClickBlock event = new PlayerInteractEvent.RightClickBlock(
                player,
                quarterHand,
                tablePos,
                hit);
        event.setUseItem(net.minecraft.util.TriState.FALSE);
        // The post runs inside the supplier given to callKeyboardBlockOnlyWithEmptyHands, and that
        // call's result is used as the verdict.
        boolean allowed = InteractionIntentContext.callKeyboardBlockOnlyWithEmptyHands(event, () -> {
            NeoForge.EVENT_BUS.post(event);
            return !event.isCanceled() && event.getUseBlock() != net.minecraft.util.TriState.FALSE;
        });
        return allowed
                && basicPlayerState(player)
                && !ACTIVE.containsKey(player.getUUID())
                && player.level() == level
                && isChunkLoaded(level, tablePos)
                && level.getBlockState(tablePos).is(ModBlocks.BUTCHERING_TABLE.get())
                && player.getItemInHand(quarterHand) == quarter
                && player.getItemInHand(oppositeHand(quarterHand)) == tool
                && player.position().distanceToSqr(Vec3.atCenterOf(tablePos)) <= MAX_DISTANCE_SQUARED
                && lookingAtTable(player, tablePos);
    }

    /**
     * Only damage that actually reduced health cancels work. A hit fully absorbed elsewhere,
     * leaving 0 health damage, does not.
     */
    private static void onDamage(LivingDamageEvent.Post event) {
        if (event.getHealthDamage() > 0.0F
                && event.getEntity() instanceof net.minecraft.server.level.ServerPlayer player) {
            cancelForPlayer(player);
        }
    }

    /**
     * Forgets the cooldown, cancels any session silently in the current level, and drops the key
     * hold.
     */
    private static void onLogout(PlayerEvent.PlayerLoggedOutEvent event) {
        LAST_STAGE_END.remove(event.getEntity().getUUID());
        if (event.getEntity() instanceof net.minecraft.server.level.ServerPlayer player) {
            cancelPlayer(player, player.level(), true);
            NETWORK_HOLDS.remove(player.getUUID());
        }
    }

    private static void onDimensionChange(PlayerEvent.PlayerChangedDimensionEvent event) {
        if (event.getEntity() instanceof net.minecraft.server.level.ServerPlayer player) {
            // Cancelled silently in the level the player left; the event comes after the move. The
            // hold is kept but blocked so a still-held key does not start work in the new dimension.
            cancelPlayer(player, player.level().getServer().getLevel(event.getFrom()), true);
            HarvestHoldState hold = NETWORK_HOLDS.get(player.getUUID());
            if (hold != null) {
                hold.blockUntilRelease();
            }
        }
    }

    /**
     * Converts block X/Z to chunk coordinates and asks whether that chunk is loaded.
     */
    private static boolean isChunkLoaded(Level level, net.minecraft.core.BlockPos pos) {
        return level.hasChunk(
                SectionPos.blockToSectionCoord(pos.getX()),
                SectionPos.blockToSectionCoord(pos.getZ()));
    }

    private static void setActiveAction(
            net.minecraft.server.level.ServerPlayer player,
            HarvestAction action) {
        // Stores the enum ordinal, so reordering HarvestAction changes the stored values.
        player.setData(ModAttachments.ACTIVE_ACTION, action.ordinal());
        player.syncData(ModAttachments.ACTIVE_ACTION);
    }

    private static void clearActiveAction(net.minecraft.server.level.ServerPlayer player) {
        player.removeData(ModAttachments.ACTIVE_ACTION);
        player.syncData(ModAttachments.ACTIVE_ACTION);
    }

    /**
     * Iterates over a copy because cancel removes entries from ACTIVE. Sessions of players no
     * longer listed are only dropped by the clear, without unlocking their carcass.
     */
    private static void onServerStopping(ServerStoppingEvent event) {
        for (Session session : java.util.List.copyOf(ACTIVE.values())) {
            net.minecraft.server.level.ServerPlayer player = event.getServer().getPlayerList().getPlayer(session.playerId);
            if (player != null) {
                Entity entity = isCarcassSession(session) ? player.level().getEntity(session.targetId) : null;
                cancel(player, session, entity instanceof CarcassEntity carcass ? carcass : null, true);
            }
        }
        ACTIVE.clear();
        NETWORK_HOLDS.clear();
    }

    /**
     * Resolves the carcass in the given level, which after a dimension change is the one the
     * player left.
     */
    private static void cancelPlayer(net.minecraft.server.level.ServerPlayer player, net.minecraft.server.level.ServerLevel level, boolean silent) {
        Session session = ACTIVE.get(player.getUUID());
        if (session == null) return;
        Entity entity = isCarcassSession(session) ? level.getEntity(session.targetId) : null;
        cancel(player, level, session, entity instanceof CarcassEntity carcass ? carcass : null, silent);
    }

    private static void send(
            net.minecraft.server.level.ServerPlayer player,
            Session session,
            int elapsed,
            byte phase,
            CarcassState freshness) {
        // Skipped when the player's connection lacks the payload channel.
        if (!de.calsator.neofab.neoforge.network.registration.NetworkRegistry.hasChannel(
                player.connection,
                SkinningStatePayload.TYPE.id())) {
            // Clients without the channel get no progress updates; the session itself keeps running.
            return;
        }
        // The payload reports elapsed through networkElapsed and the full network duration, so a
        // resumed skinning shows overall progress.
        de.calsator.neofab.neoforge.network.PacketDistributor.sendToPlayer(
                player,
                new SkinningStatePayload(
                        session.id,
                        session.targetId,
                        session.networkElapsed(elapsed),
                        session.networkDurationTicks,
                        phase,
                        session.action,
                        session.toolItemId,
                        freshness));
    }

    /**
     * Clearing the handle makes repeated calls no-ops.
     */
    private static void removeTransientScent(net.minecraft.server.level.ServerLevel level, Session session) {
        if (session.transientScent != null) {
            ScentApi.remove(level, session.transientScent);
            session.transientScent = null;
        }
    }

    /**
     * Skinning has its own start sound; every other action starts with its plain cut sound.
     */
    private static net.minecraft.sounds.SoundEvent startSound(HarvestAction action) {
        return action == HarvestAction.SKIN
                ? ModSounds.SKINNING_START.get()
                : cutSound(action, false);
    }

    /**
     * QUARTER and SKIN alternate between two sounds. Non-cutting actions map to the hand-washing
     * sound.
     */
    private static net.minecraft.sounds.SoundEvent cutSound(HarvestAction action, boolean alternate) {
        return switch (action) {
            case GUT -> ModSounds.GUTTING_CUT.get();
            case BUTCHER -> ModSounds.BUTCHER_CUT.get();
            case QUARTER -> alternate ? ModSounds.BONE_CUT.get() : ModSounds.BUTCHER_CUT.get();
            case DEBONE -> ModSounds.BONE_CUT.get();
            case SKIN -> alternate ? ModSounds.SKINNING_CUT_1.get() : ModSounds.SKINNING_CUT_2.get();
            case NONE, WASH, REPAIR -> ModSounds.WASH_HANDS.get();
        };
    }

    private static net.minecraft.sounds.SoundEvent finishSound(HarvestAction action) {
        return action == HarvestAction.SKIN ? ModSounds.SKINNING_FINISH.get() : ModSounds.BUTCHER_FINISH.get();
    }

    private static float workVolume(HarvestAction action) {
        return switch (action) {
            case GUT -> 0.66F;
            case BUTCHER -> 0.60F;
            case QUARTER, DEBONE -> 0.68F;
            case SKIN -> 0.54F;
            case NONE, WASH, REPAIR -> 0.58F;
        };
    }

    /**
     * Only chunked plans need stopping. Players within 48 blocks of the carcass get a stop packet
     * for every chunk sound id in the PLAYERS source.
     */
    private static void stopWorkSounds(CarcassEntity carcass, HarvestAction action) {
        if (!(carcass.level() instanceof net.minecraft.server.level.ServerLevel level)
                || !HarvestSoundPlan.hasChunks(action)) {
            return;
        }
        for (net.minecraft.server.level.ServerPlayer listener : level.players()) {
            if (listener.distanceToSqr(carcass) > 48.0D * 48.0D) continue;
            for (var chunk : HarvestSoundPlan.chunks(action)) {
                listener.connection.send(new net.minecraft.network.protocol.game.ClientboundStopSoundPacket(
                        chunk.getId(),
                        net.minecraft.sounds.SoundSource.PLAYERS));
            }
        }
    }

    /**
     * poll returns the chunk index due at this elapsed tick, or a negative value when none is. The
     * chunk is sent as a payload to players inside the sound's range at volume 0.85 who have the
     * channel. Each recipient is remembered so the stop reaches them later.
     */
    private static void playTableWorkSound(
            net.minecraft.server.level.ServerLevel level,
            Session session,
            int elapsed) {
        if (session.tableSoundPlayback == null || session.workPos == null) return;
        int chunk = session.tableSoundPlayback.poll(elapsed);
        if (chunk < 0) return;
        net.minecraft.sounds.SoundEvent sound = HarvestSoundPlan.chunks(session.action).get(chunk).get();
        double range = sound.getRange(0.85F);
        net.minecraft.world.phys.Vec3 position = Vec3.atCenterOf(session.workPos);
        TableWorkSoundPayload payload = new TableWorkSoundPayload(
                session.id,
                session.dimension,
                session.workPos,
                chunk);
        for (net.minecraft.server.level.ServerPlayer listener : level.players()) {
            // The range check is strict, so a listener exactly at the range distance is skipped.
            if (listener.position().distanceToSqr(position) >= range * range) continue;
            if (!de.calsator.neofab.neoforge.network.registration.NetworkRegistry.hasChannel(
                    listener.connection,
                    TableWorkSoundPayload.TYPE.id())) {
                continue;
            }
            de.calsator.neofab.neoforge.network.PacketDistributor.sendToPlayer(listener, payload);
            session.tableSoundListeners.add(listener.getUUID());
        }
    }

    /**
     * STOP goes only when playback.stop() reports true. It is sent to every remembered listener
     * still online with the channel, even if they have since moved away, and then the set is
     * cleared.
     */
    private static void stopTableWorkSounds(
            net.minecraft.server.level.ServerPlayer player,
            Session session) {
        if (session.tableSoundPlayback == null || session.workPos == null
                || !session.tableSoundPlayback.stop()) {
            return;
        }
        TableWorkSoundPayload payload = new TableWorkSoundPayload(
                session.id,
                session.dimension,
                session.workPos,
                TableWorkSoundPayload.STOP);
        for (java.util.UUID listenerId : session.tableSoundListeners) {
            net.minecraft.server.level.ServerPlayer listener =
                    player.level().getServer().getPlayerList().getPlayer(listenerId);
            if (listener != null && de.calsator.neofab.neoforge.network.registration.NetworkRegistry.hasChannel(
                    listener.connection,
                    TableWorkSoundPayload.TYPE.id())) {
                de.calsator.neofab.neoforge.network.PacketDistributor.sendToPlayer(listener, payload);
            }
        }
        session.tableSoundListeners.clear();
    }

    /**
     * A null player in playSound means no one is excluded; nearby players hear it in the PLAYERS
     * source.
     */
    private static void play(CarcassEntity carcass, net.minecraft.sounds.SoundEvent sound, float volume, float pitch) {
        carcass.level().playSound(null, carcass.getX(), carcass.getY(), carcass.getZ(), sound, net.minecraft.sounds.SoundSource.PLAYERS, volume, pitch);
    }

    private static void playAt(net.minecraft.server.level.ServerLevel level, net.minecraft.core.BlockPos pos, net.minecraft.sounds.SoundEvent sound, float volume, float pitch) {
        level.playSound(null, pos, sound, net.minecraft.sounds.SoundSource.BLOCKS, volume, pitch);
    }

    /**
     * Per-player state of one running stage, for either carcass or table work. Identity fields
     * (actor, connection, tool and quarter stack instances) are compared with == each tick.
     */
    private static final class Session {
        private final long id;
        private final java.util.UUID playerId;
        /**
         * Held so ownership checks can tell the original player object and connection from a
         * reconnected one.
         */
        private final net.minecraft.server.level.ServerPlayer actor;
        private final net.minecraft.server.network.ServerGamePacketListenerImpl connection;
        /**
         * Set only while completeCarcass runs, to refuse re-entry.
         */
        private boolean completing;
        private final UUID targetId;
        private final String dimension;
        private final long startGameTime;
        private final int durationTicks;
        /**
         * Ticks of the action already done before this session, which is non-zero only for resumed
         * skinning.
         */
        private final int completedDurationTicks;
        /**
         * Full action length reported to clients, always at least 1.
         */
        private final int networkDurationTicks;
        private final HarvestAction action;
        private final ItemStack toolReference;
        private final InteractionHand toolHand;
        private final ToolQuality quality;
        private final ButcheringTools.Profile toolProfile;
        /**
         * True when the session was started from a key hold, which lets hold release and blocking
         * act on it.
         */
        private boolean networkHold;
        private final String toolItemId;
        private final net.minecraft.core.BlockPos workPos;
        private final InteractionHand quarterHand;
        private final ItemStack quarterReference;
        private final QuarterData quarterData;
        private ScentHandle transientScent;
        private double startX;
        private double startZ;
        /**
         * Elapsed tick at which the next chunked carcass sound plays. It starts at 0, with
         * soundChunk as the running chunk index.
         */
        private int nextSoundTick;
        private int soundChunk;
        /**
         * Present only for table sessions; carcass sessions use nextSoundTick and soundChunk
         * instead.
         */
        private final HarvestSoundPlan.Playback tableSoundPlayback;
        /**
         * Players that received a table work sound and must get the STOP payload.
         */
        private final java.util.Set<java.util.UUID> tableSoundListeners = new java.util.HashSet<>();

        /**
         * Clamps completed ticks to at least 0 and network ticks to at least 1, which keeps
         * totalProgress free of division by zero. Quality is taken from the profile, and a table
         * sound playback is built only when quarterData is present.
         */
        private Session(
                long id, net.minecraft.server.level.ServerPlayer actor, UUID targetId, String dimension, long startGameTime,
                int durationTicks, int completedDurationTicks, int networkDurationTicks,
                HarvestAction action, ItemStack toolReference,
                InteractionHand toolHand, ButcheringTools.Profile toolProfile, String toolItemId,
                net.minecraft.core.BlockPos workPos, InteractionHand quarterHand,
                ItemStack quarterReference, QuarterData quarterData) {
            this.id = id;
            this.playerId = actor.getUUID();
            this.actor = actor;
            this.connection = actor.connection;
            this.targetId = targetId;
            this.dimension = dimension;
            this.startGameTime = startGameTime;
            this.durationTicks = durationTicks;
            this.completedDurationTicks = Math.max(0, completedDurationTicks);
            this.networkDurationTicks = Math.max(1, networkDurationTicks);
            this.action = action;
            this.toolReference = toolReference;
            this.toolHand = toolHand;
            this.toolProfile = toolProfile;
            this.quality = toolProfile.quality();
            this.toolItemId = toolItemId;
            this.workPos = workPos;
            this.quarterHand = quarterHand;
            this.quarterReference = quarterReference;
            this.quarterData = quarterData;
            this.tableSoundPlayback = quarterData == null
                    ? null
                    : new HarvestSoundPlan.Playback(action, durationTicks);
        }

        /**
         * Carcass sessions always use the main hand for the tool and leave all table fields null.
         */
        private static Session forCarcass(
                long id,
                net.minecraft.server.level.ServerPlayer player,
                CarcassEntity carcass,
                HarvestAction action,
                ItemStack tool,
                ButcheringTools.Profile toolProfile,
                long start,
                int duration,
                int completedDuration,
                int fullDuration) {
            return new Session(
                    id,
                    player,
                    carcass.getUUID(),
                    player.level().dimension().identifier().toString(),
                    start,
                    duration,
                    completedDuration,
                    fullDuration,
                    action,
                    tool,
                    InteractionHand.MAIN_HAND,
                    toolProfile,
                    BuiltInRegistries.ITEM.getKey(tool.getItem()).toString(),
                    null,
                    null,
                    null,
                    null);
        }

        /**
         * Table sessions use the placeholder target, action BUTCHER, no completed portion, and a
         * network duration equal to the work duration. They store an immutable copy of the table
         * position.
         */
        private static Session forQuarter(
                long id,
                net.minecraft.server.level.ServerPlayer player,
                net.minecraft.core.BlockPos tablePos,
                InteractionHand quarterHand,
                ItemStack quarterReference,
                QuarterData quarterData,
                InteractionHand toolHand,
                ItemStack toolReference,
                ButcheringTools.Profile toolProfile,
                long start,
                int duration) {
            return new Session(
                    id,
                    player,
                    NO_ENTITY_TARGET,
                    player.level().dimension().identifier().toString(),
                    start,
                    duration,
                    0,
                    duration,
                    HarvestAction.BUTCHER,
                    toolReference,
                    toolHand,
                    toolProfile,
                    BuiltInRegistries.ITEM.getKey(toolReference.getItem()).toString(),
                    tablePos.immutable(),
                    quarterHand,
                    quarterReference,
                    quarterData);
        }

        /**
         * Caps completed plus elapsed at the network duration. For example, 180 + 150 over 300
         * gives 300, not 330, and negative elapsed counts as 0.
         */
        private int networkElapsed(int elapsed) {
            return Math.min(networkDurationTicks, completedDurationTicks + Math.max(0, elapsed));
        }

        /**
         * Returns a 0..1 fraction because networkElapsed is capped at networkDurationTicks, which
         * is at least 1.
         */
        private double totalProgress(int elapsed) {
            return (double) networkElapsed(elapsed) / (double) networkDurationTicks;
        }
    }

}
