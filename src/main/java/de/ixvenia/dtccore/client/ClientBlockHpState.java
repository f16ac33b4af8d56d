/*
 * Keeps the client's copy of block hit points, fed by per-block delta payloads and whole-chunk
 * snapshot payloads, and keyed by `BlockPos.asLong`. Each accepted entry can drive the vanilla
 * crack overlay through `destroyBlockProgress`, using a synthetic breaker id per position. `tick`
 * refreshes those overlays round-robin within a fixed per-tick budget. A deadline queue limits how
 * long the HUD shows selected entries, including short-lived copies kept after a full-HP reset
 * removes a record. Chunk indexes mirror both maps so a chunk snapshot can drop everything
 * previously known for that chunk. Every public method synchronizes on the class, so all shared
 * maps are only touched under that lock.
 */
package de.ixvenia.dtccore.client;

import de.ixvenia.dtccore.api.DamageAssemblyDefinition;
import de.ixvenia.dtccore.blockhp.BlockHpTags;
import de.ixvenia.dtccore.blockhp.BlockMaterial;
import de.ixvenia.dtccore.blockhp.DamageAssemblies;
import de.ixvenia.dtccore.blockhp.DamageStage;
import de.ixvenia.dtccore.config.ClientConfig;
import de.ixvenia.dtccore.network.BlockHpDeltaPayload;
import de.ixvenia.dtccore.network.ChunkBlockHpPayload;

import it.unimi.dsi.fastutil.longs.Long2LongOpenHashMap;
import it.unimi.dsi.fastutil.longs.Long2ObjectOpenHashMap;
import it.unimi.dsi.fastutil.longs.LongOpenHashSet;

import java.util.ArrayDeque;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.LongConsumer;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.core.BlockPos;
import net.minecraft.core.SectionPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;
import net.minecraft.world.level.block.state.BlockState;

public final class ClientBlockHpState {
    /**
     * Caps the number of `KEYS.next()` calls made in one tick, further limited by `KEYS.size()`.
     */
    private static final int REFRESH_BUDGET_PER_TICK = 128;
    private static final int HUD_DEADLINE_BUDGET_PER_TICK = 128;
    /**
     * Two seconds in nanoseconds, added to `System.nanoTime()` whenever a timed HUD deadline is
     * scheduled.
     */
    private static final long TRANSIENT_HUD_DURATION_NANOS = 2_000_000_000L;
    /**
     * Persistent entries; `RECORD_CHUNKS` must be updated alongside it, which `putRecord` and
     * `removeRecord` do.
     */
    private static final Long2ObjectOpenHashMap<Entry> RECORDS = new Long2ObjectOpenHashMap<>();
    /**
     * Entries kept only for the HUD after a full-HP reset removes the persistent record;
     * `TRANSIENT_CHUNKS` mirrors it through `putTransient` and `removeTransient`.
     */
    private static final Long2ObjectOpenHashMap<Entry> TRANSIENT_HUD = new Long2ObjectOpenHashMap<>();
    private static final HudDeadlineQueue HUD_DEADLINES = new HudDeadlineQueue();
    /**
     * Keys whose crack overlay `tick` re-applies; a key is added only while the overlay setting is
     * on and the entry uses the vanilla crack.
     */
    private static final ClientHpIndex.Keys KEYS = new ClientHpIndex.Keys();
    private static final ClientHpIndex.ChunkIndex RECORD_CHUNKS = new ClientHpIndex.ChunkIndex();
    private static final ClientHpIndex.ChunkIndex TRANSIENT_CHUNKS = new ClientHpIndex.ChunkIndex();
    /**
     * Adapters keyed by block registry id, looked up in `markDirty` from the block currently at
     * the changed position.
     */
    private static final Map<Identifier, DirtyAdapter> DIRTY_ADAPTERS = new HashMap<>();

    private ClientBlockHpState() {
    }

    /**
     * Registering the same instance again for an id is a no-op, while a different adapter for an
     * id already taken throws; a null id or adapter throws `IllegalArgumentException`.
     */
    public static synchronized void registerDirtyAdapter(Identifier blockId, DirtyAdapter adapter) {
        if (blockId == null || adapter == null) throw new IllegalArgumentException("adapter");
        DirtyAdapter existing = DIRTY_ADAPTERS.putIfAbsent(blockId, adapter);
        if (existing != null && existing != adapter)
            throw new IllegalStateException("A client block HP dirty adapter is already registered for " + blockId);
    }

    public static synchronized void accept(BlockHpDeltaPayload payload) {
        accept(payload, true);
    }

    /**
     * `scheduleHud` is false for chunk snapshot records, so bulk loads never start HUD timers. A
     * removal, a non-positive HP value and a normal update each take their own branch.
     */
    private static void accept(BlockHpDeltaPayload payload, boolean scheduleHud) {
        long key = payload.pos().asLong();
        if (payload.removed()) {
            Entry previous = removeRecord(key);
            removeTransient(key);
            HUD_DEADLINES.cancel(key);
            KEYS.remove(key);
            clearCrack(payload.pos());
            // A full-HP reset keeps a transient copy so the HUD can still show the block for the
            // timed window.
            if (scheduleHud && payload.fullHpReset()) {
                putTransient(key, entry(payload));
                HUD_DEADLINES.schedule(key, System.nanoTime() + TRANSIENT_HUD_DURATION_NANOS);
            }
            // A re-render is only needed if something was shown before or the reset produced a
            // transient entry.
            if (previous != null || payload.fullHpReset()) markDirty(payload.pos());
            return;
        }
        // Treated like a removal but without a transient copy; this branch also keeps
        // `refreshCrack` from dividing by a zero `maxHp`.
        if (payload.currentHp() <= 0 || payload.maxHp() <= 0) {
            Entry previous = removeRecord(key);
            removeTransient(key);
            HUD_DEADLINES.cancel(key);
            KEYS.remove(key);
            clearCrack(payload.pos());
            if (previous != null) markDirty(payload.pos());
            return;
        }
        Entry previous = RECORDS.get(key);
        Entry current = entry(payload);
        // A live record supersedes any transient copy at the same key.
        removeTransient(key);
        putRecord(key, current);
        // Each new delta restarts the two-second window for entries with a timed HUD; for other
        // entries the deadline is dropped, so `hudVisible` never consults it.
        if (scheduleHud && usesTransientHud(current))
            HUD_DEADLINES.schedule(key, System.nanoTime() + TRANSIENT_HUD_DURATION_NANOS);
        else HUD_DEADLINES.cancel(key);
        updateCrackTracking(key, current);
        // HP-only changes refresh the crack through `updateCrackTracking` but skip the costlier
        // section re-render.
        if (previous == null || previous.stage() != current.stage() || previous.flags() != current.flags())
            markDirty(current.pos());
    }

    public static synchronized void accept(ChunkBlockHpPayload payload) {
        long chunkKey = payload.chunkPos().pack();
        // When the index yields keys for this chunk, each old record has its crack cleared and is
        // marked dirty before the snapshot's records are re-applied.
        LongOpenHashSet oldRecords = RECORD_CHUNKS.take(chunkKey);
        if (oldRecords != null) {
            for (long recordKey : oldRecords) {
                Entry previous = RECORDS.remove(recordKey);
                HUD_DEADLINES.cancel(recordKey);
                if (previous != null) {
                    clearCrack(previous.pos());
                    markDirty(previous.pos());
                }
            }
            // Tracking keys are removed in bulk after the loop rather than one at a time.
            KEYS.removeAll(oldRecords);
        }
        LongOpenHashSet oldTransient = TRANSIENT_CHUNKS.take(chunkKey);
        if (oldTransient != null) {
            for (long transientKey : oldTransient) {
                TRANSIENT_HUD.remove(transientKey);
                HUD_DEADLINES.cancel(transientKey);
            }
        }
        payload.records().forEach(record -> accept(record, false));
    }

    /**
     * The chunk index is only touched when the map actually gained or lost the key, so replacing
     * an existing value leaves it unchanged.
     */
    private static Entry removeRecord(long key) { Entry removed = RECORDS.remove(key); if (removed != null) RECORD_CHUNKS.remove(key); return removed; }
    private static void putRecord(long key, Entry value) { if (RECORDS.put(key, value) == null) RECORD_CHUNKS.add(key); }
    private static void removeTransient(long key) { if (TRANSIENT_HUD.remove(key) != null) TRANSIENT_CHUNKS.remove(key); }
    private static void putTransient(long key, Entry value) { if (TRANSIENT_HUD.put(key, value) == null) TRANSIENT_CHUNKS.add(key); }

    /**
     * A miss on the exact position falls back to the record stored at the master position of the
     * block's damage assembly, so any part of a multi-block resolves to one shared entry. Without
     * a loaded level the fallback yields null.
     */
    public static synchronized Entry get(BlockPos pos) {
        Entry direct = RECORDS.get(pos.asLong());
        if (direct != null) return direct;
        Minecraft minecraft = Minecraft.getInstance();
        if (minecraft == null || minecraft.level == null) return null;
        BlockState state = minecraft.level.getBlockState(pos);
        DamageAssemblyDefinition assembly = DamageAssemblies.resolve(minecraft.level, pos, state);
        return RECORDS.get(assembly.master().asLong());
    }

    /**
     * A persistent entry wins over a transient one. An expired persistent entry only loses its
     * deadline and stays in `RECORDS`, while an expired transient entry is deleted here as well as
     * by `tick`.
     */
    public static synchronized Entry hudEntry(BlockPos pos) {
        Entry persistent = get(pos);
        long nowNanos = System.nanoTime();
        if (persistent != null) {
            Minecraft minecraft = Minecraft.getInstance();
            if (minecraft == null || minecraft.level == null) return null;
            if (hudVisible(usesTransientHud(persistent), HUD_DEADLINES.deadline(persistent.pos().asLong()), nowNanos)) return persistent;
            HUD_DEADLINES.cancel(persistent.pos().asLong());
            return null;
        }
        Entry transientEntry = transientEntry(pos);
        if (transientEntry == null) return null;
        long key = transientEntry.pos().asLong();
        if (timedHudVisible(HUD_DEADLINES.deadline(key), nowNanos)) return transientEntry;
        removeTransient(key);
        HUD_DEADLINES.cancel(key);
        return null;
    }

    /**
     * Non-timed entries are always visible. A timed entry scheduled at now + 2e9 ns stays visible
     * while `nanoTime` is below that value and is hidden once it equals or passes it.
     */
    static boolean hudVisible(boolean transientHud, long deadlineNanos, long nowNanos) { return !transientHud || timedHudVisible(deadlineNanos, nowNanos); }
    static boolean timedHudVisible(long deadlineNanos, long nowNanos) { return deadlineNanos > nowNanos; }
    // Flag bit 0x20000000: the current-HP HUD is only shown for a limited time.
    static boolean usesTransientCurrentHpHud(int flags) { return (flags & 0x20000000) != 0; }
    /**
     * The vending-machine check reads the live block state, so the answer can change with the
     * world even when the entry's flags do not.
     */
    private static boolean usesTransientHud(Entry entry) { return usesTransientCurrentHpHud(entry.flags()) || isVendingMachine(entry.pos()); }

    private static boolean isVendingMachine(BlockPos pos) {
        Minecraft minecraft = Minecraft.getInstance();
        return minecraft != null && minecraft.level != null && minecraft.level.getBlockState(pos).is(BlockHpTags.IMMERSIVE_LOOT_VENDING_MACHINES);
    }

    /**
     * Leaving the world (no level) wipes all state. Otherwise up to 128 current deadlines are
     * expired, each one removing its transient entry; for persistent keys that removal finds
     * nothing, so the record is kept.
     */
    public static synchronized void tick() {
        Minecraft minecraft = Minecraft.getInstance();
        if (minecraft == null || minecraft.level == null) { clear(); return; }
        HUD_DEADLINES.purgeExpired(System.nanoTime(), HUD_DEADLINE_BUDGET_PER_TICK, ClientBlockHpState::removeTransient);
        if (!ClientConfig.persistentDamageOverlayEnabled() || KEYS.isEmpty()) return;
        // With 40 tracked keys only 40 refreshes happen, so each key is visited once per tick at
        // most.
        int budget = Math.min(REFRESH_BUDGET_PER_TICK, KEYS.size());
        for (int i = 0; i < budget; i++) {
            Entry entry = RECORDS.get(KEYS.next());
            // A key with no record is skipped instead of being refreshed.
            if (entry != null) refreshCrack(entry);
        }
    }

    public static synchronized void clear() {
        // Cracks are cleared while positions are still available; `clearCrack` does nothing if no
        // level is loaded.
        if (!RECORDS.isEmpty()) RECORDS.values().forEach(entry -> clearCrack(entry.pos()));
        RECORDS.clear();
        TRANSIENT_HUD.clear();
        HUD_DEADLINES.clear();
        KEYS.clear();
        RECORD_CHUNKS.clear();
        TRANSIENT_CHUNKS.clear();
    }

    private static Entry entry(BlockHpDeltaPayload payload) {
        // The position is copied with `immutable()` so the stored record cannot change under its
        // map key; material and stage are decoded from ordinals.
        return new Entry(payload.pos().immutable(), payload.currentHp(), payload.maxHp(), payload.barricadeHp(),
                payload.barricadeMaxHp(), payload.flags(), BlockMaterial.byOrdinal(payload.material()), DamageStage.byOrdinal(payload.stage()));
    }

    private static Entry transientEntry(BlockPos pos) {
        Entry direct = TRANSIENT_HUD.get(pos.asLong());
        if (direct != null) return direct;
        Minecraft minecraft = Minecraft.getInstance();
        if (minecraft == null || minecraft.level == null) return null;
        BlockState state = minecraft.level.getBlockState(pos);
        DamageAssemblyDefinition assembly = DamageAssemblies.resolve(minecraft.level, pos, state);
        return TRANSIENT_HUD.get(assembly.master().asLong());
    }

    private static void updateCrackTracking(long key, Entry entry) {
        // When the overlay setting is off or the crack does not apply, the key stops being
        // refreshed and any overlay already drawn is removed.
        if (ClientConfig.persistentDamageOverlayEnabled() && usesVanillaCrack(entry)) {
            KEYS.add(key);
            refreshCrack(entry);
        } else {
            KEYS.remove(key);
            clearCrack(entry.pos());
        }
    }

    private static boolean usesVanillaCrack(Entry entry) {
        Minecraft minecraft = Minecraft.getInstance();
        if (minecraft == null || minecraft.level == null) return false;
        BlockState state = minecraft.level.getBlockState(entry.pos());
        // Air gets no overlay, so a stale record at an emptied position stops being tracked.
        if (state.isAir()) return false;
        DamageAssemblyDefinition assembly = DamageAssemblies.resolve(minecraft.level, entry.pos(), state);
        return usesVanillaCrack(assembly.kind(), entry.flags(), entry.material());
    }

    static boolean usesVanillaCrack(DamageAssemblyDefinition.Kind kind) {
        // Same as the flag-aware check with no flag bits set.
        return usesVanillaCrack(kind, 0);
    }

    // Flag bit 0x40000000 suppresses the vanilla crack overlay.
    static boolean usesVanillaCrack(DamageAssemblyDefinition.Kind kind, int flags) {
        return (flags & 0x40000000) == 0
                && kind != DamageAssemblyDefinition.Kind.SINGLE_DOOR
                && kind != DamageAssemblyDefinition.Kind.DOUBLE_DOOR
                && kind != DamageAssemblyDefinition.Kind.TRAPDOOR
                && kind != DamageAssemblyDefinition.Kind.GARAGE_DOOR
                && kind != DamageAssemblyDefinition.Kind.FENCE_GATE
                && kind != DamageAssemblyDefinition.Kind.CUSTOM;
    }

    static boolean usesVanillaCrack(DamageAssemblyDefinition.Kind kind, int flags, BlockMaterial material) {
        // A garage-door material suppresses the crack even when the assembly kind alone would
        // allow it.
        return material != BlockMaterial.GARAGE_DOOR && usesVanillaCrack(kind, flags);
    }

    private static void refreshCrack(Entry entry) {
        Minecraft minecraft = Minecraft.getInstance();
        if (minecraft == null || minecraft.level == null) return;
        // Stage is 9 − hp·10/max, clamped to 0..9. For 30/100 that gives 9 − 3 = 6. For full HP
        // (100/100) it gives −1, clamped to 0. For 1/100 it gives 9. The long multiply keeps large
        // HP values from overflowing.
        int stage = Math.max(0, Math.min(9, 9 - (int) (entry.currentHp() * 10L / entry.maxHp())));
        minecraft.level.destroyBlockProgress(crackId(entry.pos()), entry.pos(), stage);
    }

    private static void clearCrack(BlockPos pos) {
        Minecraft minecraft = Minecraft.getInstance();
        if (minecraft == null || minecraft.level == null) return;
        // Progress −1 removes the overlay registered under this position's breaker id.
        minecraft.level.destroyBlockProgress(crackId(pos), pos, -1);
    }

    private static void markDirty(BlockPos pos) {
        Minecraft minecraft = Minecraft.getInstance();
        if (minecraft == null || minecraft.level == null) return;
        // The registry id selects an optional adapter; the section re-render below runs whether or
        // not one exists.
        Identifier blockId = BuiltInRegistries.BLOCK.getKey(minecraft.level.getBlockState(pos).getBlock());
        DirtyAdapter adapter = DIRTY_ADAPTERS.get(blockId);
        if (adapter != null) adapter.markDirty(minecraft.level, pos);
        BlockState state = minecraft.level.getBlockState(pos);
        // Each section touched by the assembly's parts is re-rendered together with its
        // neighbours.
        for (SectionPos section : sectionsFor(DamageAssemblies.resolve(minecraft.level, pos, state).parts()))
            minecraft.level.setSectionDirtyWithNeighbors(section.x(), section.y(), section.z());
    }
    public record Entry(BlockPos pos, int currentHp, int maxHp, int barricadeHp, int barricadeMaxHp, int flags,
                        BlockMaterial material, DamageStage stage) {
    }

    /**
     * Duplicates are collapsed, so a multi-block inside one section causes one dirty call; the
     * result is an unmodifiable copy.
     */
    static Set<SectionPos> sectionsFor(List<BlockPos> parts) {
        Set<SectionPos> sections = new HashSet<>();
        for (BlockPos part : parts) sections.add(SectionPos.of(part));
        return Set.copyOf(sections);
    }

    /**
     * `deadlines` holds the current deadline per key, while `queue` is an append-only FIFO that
     * can still hold superseded items. Every schedule here uses now plus a constant, so items are
     * appended in nondecreasing deadline order and only the head needs checking.
     */
    static final class HudDeadlineQueue {
        private final Long2LongOpenHashMap deadlines = new Long2LongOpenHashMap();
        private final ArrayDeque<HudDeadline> queue = new ArrayDeque<>();

        void schedule(long key, long deadlineNanos) {
            deadlines.put(key, deadlineNanos);
            queue.addLast(new HudDeadline(key, deadlineNanos));
        }

        void cancel(long key) { deadlines.remove(key); }
        long deadline(long key) { return deadlines.get(key); }

        int purgeExpired(long nowNanos, int budget, LongConsumer onCurrentExpiry) {
            int processed = 0;
            // Stale items count against the budget, so a burst of reschedules can delay real
            // expiries by a tick.
            while (processed < budget && !queue.isEmpty() && queue.peekFirst().deadlineNanos() <= nowNanos) {
                HudDeadline candidate = queue.removeFirst();
                processed++;
                // A queue item is stale if its key was cancelled or rescheduled. For example,
                // scheduling at T and then at T+x leaves an item for T whose value no longer
                // matches the map.
                if (!deadlines.containsKey(candidate.key()) || deadlines.get(candidate.key()) != candidate.deadlineNanos())
                    continue;
                deadlines.remove(candidate.key());
                onCurrentExpiry.accept(candidate.key());
            }
            return processed;
        }

        /**
         * Any difference between these two counts is made up of stale queue items not yet purged.
         */
        int activeDeadlineCount() { return deadlines.size(); }
        int queuedDeadlineCount() { return queue.size(); }
        void clear() { deadlines.clear(); queue.clear(); }
    }

    // Position hash with the sign bit set, used as the breaker id for the crack overlay.
    private static int crackId(BlockPos pos) {
        long key = pos.asLong();
        // The unsigned shift folds the high half in without sign extension before the sign bit is
        // forced on.
        return (int) (key ^ (key >>> 32)) | 0x80000000;
    }

    private record HudDeadline(long key, long deadlineNanos) {
    }

    /**
     * Invoked from `markDirty`, always while the class lock is held, for the block id it was
     * registered under.
     */
    @FunctionalInterface
    public interface DirtyAdapter {
        void markDirty(ClientLevel level, BlockPos pos);
    }
}
