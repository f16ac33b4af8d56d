/*
 * Holds the client's copy of one server-driven skinning session as static state: accept takes
 * server payloads, and HUD code reads the getters. A START payload opens a session and records its
 * id. Later payloads count only while a session is active and their id matches, and STOP or
 * COMPLETE clears everything. Each update stores elapsed and duration ticks plus two time anchors,
 * a nanoTime reading and a game-time-plus-partial-tick reading, so the two progress methods can
 * extrapolate between packets. Display components are built here, and sessions with a carcass
 * target notify HarvestKeyControls when they start and end.
 */
package de.ixvenia.dtccore.client;

import de.ixvenia.dtccore.core.HoldProgress;
import de.ixvenia.dtccore.network.SkinningStatePayload;
import de.ixvenia.dtccore.survival.carcass.CarcassState;
import de.ixvenia.dtccore.survival.harvesting.HarvestAction;

import java.util.UUID;

import net.minecraft.client.Minecraft;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.Items;

/** Last server-authored skinning progress for the local player. */
public final class ClientSkinningState {
    // Labels are built once per synced update, never per frame.
    private static boolean active;
    private static long sessionId;
    private static UUID targetId = new UUID(0L, 0L);
    /**
     * Starts at 1, and update floors it to 1, so the divisions in progress() never divide by zero.
     */
    private static int durationTicks = 1;
    private static int serverElapsedTicks;
    private static long receivedAtNanos;
    private static double receivedGameTick;
    private static HarvestAction action = HarvestAction.NONE;
    private static CarcassState freshness = CarcassState.FRESH;
    private static Component toolLabel = Component.empty();
    private static Component toolLine = Component.empty();
    private static Component freshnessLine = Component.empty();
    private static boolean hasToolLine;
    private static boolean hasFreshnessLine;

    private ClientSkinningState() {
    }

    public static void accept(SkinningStatePayload payload) {
        if (payload.state() == SkinningStatePayload.START) {
            // State 0 starts a new session.
            sessionId = payload.sessionId();
            update(payload);
            // active must be set before the isCarcassTarget check below, because that check
            // requires active; otherwise stageStarted would never fire.
            active = true;
            if (isCarcassTarget()) {
                HarvestKeyControls.stageStarted();
            }
        } else if (active && payload.sessionId() == sessionId) {
            // Packets for other sessions are ignored; states 2 and 3 end this one.
            if (payload.state() == SkinningStatePayload.STOP || payload.state() == SkinningStatePayload.COMPLETE) {
                // This check must come before clear(), since clear sets active to false and
                // isCarcassTarget would then return false, skipping stageEnded.
                if (isCarcassTarget()) HarvestKeyControls.stageEnded();
                clear();
            } else update(payload);
        }
    }

    private static void update(SkinningStatePayload payload) {
        targetId = payload.targetId();
        durationTicks = Math.max(1, payload.durationTicks());
        // A negative elapsed count is clamped to 0, so projected progress never starts below zero.
        serverElapsedTicks = Math.max(0, payload.elapsedTicks());
        receivedAtNanos = System.nanoTime();
        // Game-time anchor for progress(float) interpolation.
        var mc = Minecraft.getInstance();
        // With no level loaded the anchor falls back to 0.0; progress(float) returns 0 in that
        // case anyway.
        receivedGameTick = mc.level == null ? 0.0d
                : mc.level.getGameTime() + mc.getDeltaTracker().getGameTimeDeltaPartialTick(false);
        action = payload.action();
        freshness = payload.freshness();
        var tool = Identifier.tryParse(payload.toolItemId());
        // An unparseable id falls back to AIR, which, like a null lookup, yields an empty label
        // and no tool line.
        Item item = tool == null ? Items.AIR : BuiltInRegistries.ITEM.getValue(tool);
        toolLabel = item == null || item == Items.AIR ? Component.empty() : item.getName(item.getDefaultInstance());
        toolLine = item == null || item == Items.AIR ? Component.empty()
                : Component.translatable("hud.b7_core.interaction_tool", toolLabel);
        // Mirrors the same item test used for toolLabel and toolLine, so the flag and the
        // components always agree.
        hasToolLine = item != null && item != Items.AIR;
        // Only the five carcass actions get a freshness line; its inner key comes from the
        // freshness value's serialized name.
        freshnessLine = !hasCarcassFreshness(payload.action()) ? Component.empty()
                : Component.translatable("hud.b7_core.carcass_state",
                Component.translatable("state.b7_core.carcass." + payload.freshness().serializedName()));
        hasFreshnessLine = hasCarcassFreshness(payload.action());
    }

    private static boolean hasCarcassFreshness(HarvestAction value) {
        return value == HarvestAction.SKIN || value == HarvestAction.GUT
                || value == HarvestAction.BUTCHER || value == HarvestAction.QUARTER
                || value == HarvestAction.DEBONE;
    }

    public static boolean isActive() {
        return active;
    }

    public static double progress() {
        if (!active) return 0.0d;
        // Projects elapsed ticks from wall-clock time since the last update (50 ms per tick).
        double projected = serverElapsedTicks + (System.nanoTime() - receivedAtNanos) / 50_000_000.0d;
        return Math.max(0.0d, Math.min(1.0d, projected / durationTicks));
    }

    public static UUID carcassId() {
        return targetId;
    }

    /** True while the active session targets a carcass (non-zero target UUID). */
    public static boolean isCarcassTarget() {
        return active
                && (targetId.getMostSignificantBits() != 0L || targetId.getLeastSignificantBits() != 0L);
    }

    /** True while the active session is table BUTCHER/QUARTER work (no carcass target). */
    public static boolean isTableButchering() {
        // BUTCHER or QUARTER with a carcass target counts as carcass work, not table work.
        return active && !isCarcassTarget()
                && (action == HarvestAction.BUTCHER || action == HarvestAction.QUARTER);
    }

    /** Progress interpolated from the synced game-tick anchor and the frame's partial tick;
     *  {@link #progress()} is the wall-clock variant. */
    public static double progress(float partialTick) {
        var mc = Minecraft.getInstance();
        if (!active || mc.level == null) return 0.0d;
        return HoldProgress.interpolate(serverElapsedTicks,
                durationTicks, receivedGameTick, mc.level.getGameTime() + partialTick);
    }

    public static HarvestAction action() {
        return action;
    }

    public static CarcassState freshness() {
        return freshness;
    }

    public static Component toolLabel() {
        return toolLabel;
    }

    /** Interaction-tool line built from the synced tool item; empty when there is no tool. */
    public static Component toolLine() {
        return toolLine;
    }

    public static Component freshnessLine() {
        return freshnessLine;
    }

    public static boolean hasToolLine() {
        return hasToolLine;
    }

    public static boolean hasFreshnessLine() {
        return hasFreshnessLine;
    }

    /**
     * targetId is left as is, so carcassId() still returns the last target after clearing, while
     * isCarcassTarget turns false because active is false.
     */
    public static void clear() {
        active = false;
        sessionId = 0L;
        durationTicks = 1;
        serverElapsedTicks = 0;
        receivedAtNanos = 0L;
        receivedGameTick = 0.0d;
        action = HarvestAction.NONE;
        freshness = CarcassState.FRESH;
        toolLabel = Component.empty();
        toolLine = Component.empty();
        freshnessLine = Component.empty();
        hasToolLine = false;
        hasFreshnessLine = false;
    }
}
