/*
 * Keeps scent sources bucketed by chunk, with two reverse maps: one from source id to chunk key
 * and one from carrier UUID to source ids. Every mutation keeps all three maps in step. Adds and
 * upserts first purge expired sources in the target chunk, then append, evict the chunk's lowest
 * retention-scored source, or reject when the chunk is full. Searches walk chunks outward from the
 * query chunk in a precomputed nearest-first order, removing expired sources as they go, and stop
 * early on a candidate limit or an exhausted per-tick budget. Removals report each id to the
 * removal listener, but moving a source between chunks does not.
 */
package de.ixvenia.dtccore.survival.scent;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;
import java.util.function.LongConsumer;

import org.jspecify.annotations.Nullable;

final class ScentIndex {
    // Chunk radius that covers the largest search range (128 blocks), plus one chunk of margin.
    private static final int MAX_CHUNK_OFFSET = (int) Math.ceil(128.0 / 16.0) + 1;
    /**
     * Flattened (deltaX, deltaZ) pairs, nearest chunk first: 361 offsets stored as 722 ints.
     */
    private static final int[] ORDERED_CHUNK_OFFSETS = createOrderedChunkOffsets();

    /**
     * Capacity of each chunk bucket, checked to lie in 1..256; a full bucket forces an eviction or
     * a rejection.
     */
    private final int maxSourcesPerChunk;
    /**
     * Receives the id of each source dropped from the index by eviction, expiry, removal or clear,
     * but not of one moved between chunks by upsert.
     */
    private final LongConsumer removalListener;
    private final Map<Long, ChunkBucket> chunks = new HashMap<>();
    /**
     * Source id to packed chunk key; its size is the index size, and lookups that find no bucket
     * or no matching source drop the entry.
     */
    private final Map<Long, Long> sourceChunks = new HashMap<>();
    /**
     * Carrier to the ids of its sources; a set is removed as soon as it becomes empty.
     */
    private final Map<UUID, Set<Long>> carrierSources = new HashMap<>();

    ScentIndex(int maxSourcesPerChunk, LongConsumer removalListener) {
        if (maxSourcesPerChunk <= 0 || maxSourcesPerChunk > 256) {
            throw new IllegalArgumentException("maxSourcesPerChunk must be between 1 and 256");
        }
        this.maxSourcesPerChunk = maxSourcesPerChunk;
        this.removalListener = removalListener;
    }

    /**
     * Throws on an id already present, even if that source has expired but not yet been purged.
     */
    AddResult add(ScentSource source, long now) {
        if (sourceChunks.containsKey(source.id())) {
            throw new IllegalArgumentException("Duplicate scent id " + source.id());
        }

        long chunkKey = pack(source.chunkX(), source.chunkZ());
        ChunkBucket bucket = chunks.computeIfAbsent(chunkKey, ignored -> new ChunkBucket(maxSourcesPerChunk));
        // Purging first lets dead sources free slots before any live source is evicted; the count
        // is reported in the result.
        int expiredRemoved = removeExpired(chunkKey, bucket, now);
        if (bucket.sources.size() >= maxSourcesPerChunk) {
            int weakestIndex = weakestIndex(bucket, now);
            ScentSource weakest = bucket.sources.get(weakestIndex);
            // Ties keep the incumbent: a new score of 2.0 against a weakest score of 2.0 is
            // REJECTED.
            if (retentionScore(source, now) <= retentionScore(weakest, now)) {
                return new AddResult(AddStatus.REJECTED, 0L, expiredRemoved);
            }

            // Eviction goes through removeAt, so the listener hears of the evicted id.
            long evictedId = removeAt(chunkKey, bucket, weakestIndex).id();
            track(chunkKey, bucket, source);
            return new AddResult(AddStatus.REPLACED, evictedId, expiredRemoved);
        }

        track(chunkKey, bucket, source);
        return new AddResult(AddStatus.ADDED, 0L, expiredRemoved);
    }

    /**
     * Inserts a new id through add, replaces a known id in place when it stays in its chunk, or
     * moves it to another chunk under the same capacity rules.
     */
    AddResult upsert(ScentSource source, long now) {
        Long existingChunkKey = sourceChunks.get(source.id());
        if (existingChunkKey == null) {
            return add(source, now);
        }

        ChunkBucket existingBucket = chunks.get(existingChunkKey);
        // A mapping whose bucket is gone, or whose bucket lacks the id, is dropped and the source
        // is treated as new.
        if (existingBucket == null) {
            sourceChunks.remove(source.id());
            return add(source, now);
        }

        int existingIndex = findSourceIndex(existingBucket, source.id());
        if (existingIndex < 0) {
            sourceChunks.remove(source.id());
            return add(source, now);
        }

        long targetChunkKey = pack(source.chunkX(), source.chunkZ());
        if (targetChunkKey == existingChunkKey) {
            // An in-place swap needs no capacity check because the source reuses its own slot; the
            // purge runs afterwards, so a replacement that is already expired is removed at once
            // even though UPDATED is returned.
            ScentSource previous = existingBucket.sources.set(existingIndex, source);
            updateCarrier(previous, source);
            int expiredRemoved = removeExpired(targetChunkKey, existingBucket, now);
            removeEmptyBucket(targetChunkKey, existingBucket);
            return new AddResult(AddStatus.UPDATED, 0L, expiredRemoved);
        }

        ChunkBucket targetBucket = chunks.computeIfAbsent(targetChunkKey,
                ignored -> new ChunkBucket(maxSourcesPerChunk));
        int expiredRemoved = removeExpired(targetChunkKey, targetBucket, now);
        if (targetBucket.sources.size() >= maxSourcesPerChunk) {
            int weakestIndex = weakestIndex(targetBucket, now);
            ScentSource weakest = targetBucket.sources.get(weakestIndex);
            // On rejection the existing source stays untouched in its old chunk.
            if (retentionScore(source, now) <= retentionScore(weakest, now)) {
                return new AddResult(AddStatus.REJECTED, 0L, expiredRemoved);
            }

            // Evict, then detach, then track, so the id's mapping ends pointing at the new chunk;
            // detachAt does not notify the listener because the id stays in the index.
            long evictedId = removeAt(targetChunkKey, targetBucket, weakestIndex).id();
            detachAt(existingChunkKey, existingBucket, existingIndex);
            track(targetChunkKey, targetBucket, source);
            return new AddResult(AddStatus.UPDATED, evictedId, expiredRemoved);
        }

        detachAt(existingChunkKey, existingBucket, existingIndex);
        track(targetChunkKey, targetBucket, source);
        return new AddResult(AddStatus.UPDATED, 0L, expiredRemoved);
    }

    /**
     * Scans the bucket linearly; an id mapped to a chunk whose bucket lacks it loses its mapping
     * and yields false.
     */
    boolean remove(long id) {
        Long chunkKey = sourceChunks.get(id);
        if (chunkKey == null) {
            return false;
        }

        ChunkBucket bucket = chunks.get(chunkKey);
        if (bucket == null) {
            sourceChunks.remove(id);
            return false;
        }

        for (int index = 0; index < bucket.sources.size(); index++) {
            if (bucket.sources.get(index).id() == id) {
                removeAt(chunkKey, bucket, index);
                removeEmptyBucket(chunkKey, bucket);
                return true;
            }
        }

        sourceChunks.remove(id);
        return false;
    }

    /**
     * Expired sources are removed lazily here, with listener notification, and read as absent.
     */
    @Nullable ScentSource lookup(long id, long now) {
        Long chunkKey = sourceChunks.get(id);
        if (chunkKey == null) {
            return null;
        }

        ChunkBucket bucket = chunks.get(chunkKey);
        if (bucket == null) {
            sourceChunks.remove(id);
            return null;
        }

        for (int index = 0; index < bucket.sources.size(); index++) {
            ScentSource source = bucket.sources.get(index);
            if (source.id() != id) {
                continue;
            }
            if (source.isExpired(now)) {
                removeAt(chunkKey, bucket, index);
                removeEmptyBucket(chunkKey, bucket);
                return null;
            }
            return source;
        }

        sourceChunks.remove(id);
        return null;
    }

    SearchResult findStrongest(double x, double y, double z, double requestedRange, long now, boolean raining,
                               int candidateLimit, ScentQueryBudget tickBudget) {
        // Clamps the range to 1..128, so a request of 500 searches 128 and one of 0.2 searches 1.
        double range = Math.max(1.0, Math.min(128.0, requestedRange));
        int boundedCandidateLimit = Math.max(0, candidateLimit);
        if (boundedCandidateLimit == 0) {
            // A limit of zero or less reports candidateLimitReached without touching the tick
            // budget.
            return new SearchResult(null, 0, 0, true, false, Double.NEGATIVE_INFINITY);
        }
        // Chunk bounding box of the range: for x = -0.5 and range 10, floor(-10.5) = -11 lands in
        // chunk -1 and 9.5 in chunk 0.
        int centerChunkX = floorChunk(x);
        int centerChunkZ = floorChunk(z);
        int minimumChunkX = floorChunk(x - range);
        int maximumChunkX = floorChunk(x + range);
        int minimumChunkZ = floorChunk(z - range);
        int maximumChunkZ = floorChunk(z + range);

        ScentSource best = null;
        double bestScore = Double.NEGATIVE_INFINITY;
        double bestDistanceSquared = Double.POSITIVE_INFINITY;
        int examined = 0;
        int expiredRemoved = 0;
        boolean candidateLimitReached = false;
        boolean tickBudgetExhausted = false;

        search:
        for (int offsetIndex = 0; offsetIndex < ORDERED_CHUNK_OFFSETS.length; offsetIndex += 2) {
            int chunkX = centerChunkX + ORDERED_CHUNK_OFFSETS[offsetIndex];
            int chunkZ = centerChunkZ + ORDERED_CHUNK_OFFSETS[offsetIndex + 1];
            if (chunkX < minimumChunkX || chunkX > maximumChunkX
                    || chunkZ < minimumChunkZ || chunkZ > maximumChunkZ) {
                continue;
            }

            long chunkKey = pack(chunkX, chunkZ);
            ChunkBucket bucket = chunks.get(chunkKey);
            if (bucket == null) {
                continue;
            }

            for (int sourceIndex = 0; sourceIndex < bucket.sources.size(); sourceIndex++) {
                // The limit is tested before the budget, so reaching the limit spends no budget
                // unit.
                if (examined >= boundedCandidateLimit) {
                    candidateLimitReached = true;
                    break search;
                }
                // Every source visited costs one unit, expired ones included, and the budget
                // object can carry its remainder across several searches.
                if (!tickBudget.tryConsume()) {
                    tickBudgetExhausted = true;
                    break search;
                }
                examined++;

                ScentSource source = bucket.sources.get(sourceIndex);
                if (source.isExpired(now)) {
                    removeAt(chunkKey, bucket, sourceIndex);
                    expiredRemoved++;
                    // The next source has shifted into this slot; visit it on the next pass.
                    sourceIndex--;
                    continue;
                }

                double score = source.scoreAt(x, y, z, now, raining, range);
                // A negative-infinity score is treated as no match and skipped.
                if (score == Double.NEGATIVE_INFINITY) {
                    continue;
                }

                double distanceSquared = source.distanceSquaredTo(x, y, z);
                // Higher score wins, then the smaller squared distance, then the smaller id, so
                // the winner does not depend on bucket order.
                if (score > bestScore
                        || score == bestScore && distanceSquared < bestDistanceSquared
                        || score == bestScore && distanceSquared == bestDistanceSquared
                        && best != null && source.id() < best.id()) {
                    best = source;
                    bestScore = score;
                    bestDistanceSquared = distanceSquared;
                }
            }

            // Drops the bucket if expiry removals emptied it.
            removeEmptyBucket(chunkKey, bucket);
        }

        // With no match, source is null and score stays negative infinity.
        return new SearchResult(best, examined, expiredRemoved, candidateLimitReached,
                tickBudgetExhausted, bestScore);
    }

    /**
     * Drops the whole bucket and notifies the listener of every source in it, expired ones
     * included; the returned count covers them all.
     */
    int removeChunk(int chunkX, int chunkZ) {
        long chunkKey = pack(chunkX, chunkZ);
        ChunkBucket bucket = chunks.remove(chunkKey);
        if (bucket == null) {
            return 0;
        }

        int removed = bucket.sources.size();
        for (ScentSource source : bucket.sources) {
            sourceChunks.remove(source.id());
            untrackCarrier(source);
            removalListener.accept(source.id());
        }
        bucket.sources.clear();
        return removed;
    }

    int removeCarrier(UUID carrierId) {
        // The carrier's set is detached before the loop, so untrackCarrier inside remove finds no
        // set and the iterated set is never modified.
        Set<Long> ids = carrierSources.remove(carrierId);
        if (ids == null || ids.isEmpty()) {
            return 0;
        }

        int removed = 0;
        for (Long id : ids) {
            if (remove(id)) {
                removed++;
            }
        }
        return removed;
    }

    /**
     * Notifies the listener of every stored id before the maps are emptied.
     */
    void clear() {
        for (ChunkBucket bucket : chunks.values()) {
            for (ScentSource source : bucket.sources) {
                removalListener.accept(source.id());
            }
            bucket.sources.clear();
        }
        chunks.clear();
        sourceChunks.clear();
        carrierSources.clear();
    }

    /**
     * Counts mapped ids, including expired sources not yet purged.
     */
    int size() {
        return sourceChunks.size();
    }

    int chunkCount() {
        return chunks.size();
    }

    int chunkSize(int chunkX, int chunkZ) {
        ChunkBucket bucket = chunks.get(pack(chunkX, chunkZ));
        return bucket == null ? 0 : bucket.sources.size();
    }

    /**
     * Appends to the bucket, so among equally weak sources the oldest comes first and is evicted
     * first.
     */
    private void track(long chunkKey, ChunkBucket bucket, ScentSource source) {
        bucket.sources.add(source);
        sourceChunks.put(source.id(), chunkKey);
        if (source.carrierId() != null) {
            carrierSources.computeIfAbsent(source.carrierId(), ignored -> new HashSet<>()).add(source.id());
        }
    }

    /**
     * Leaves an emptied bucket in place; callers decide whether to call removeEmptyBucket.
     */
    private ScentSource removeAt(long chunkKey, ChunkBucket bucket, int index) {
        ScentSource removed = bucket.sources.remove(index);
        sourceChunks.remove(removed.id());
        untrackCarrier(removed);
        removalListener.accept(removed.id());
        return removed;
    }

    /**
     * Unlike removeAt, this skips the listener and removes the bucket itself once it is empty.
     */
    private ScentSource detachAt(long chunkKey, ChunkBucket bucket, int index) {
        ScentSource detached = bucket.sources.remove(index);
        sourceChunks.remove(detached.id());
        untrackCarrier(detached);
        removeEmptyBucket(chunkKey, bucket);
        return detached;
    }

    /**
     * Re-indexes the id only when the carrier actually changed, including to or from null.
     */
    private void updateCarrier(ScentSource previous, ScentSource replacement) {
        if (Objects.equals(previous.carrierId(), replacement.carrierId())) {
            return;
        }

        untrackCarrier(previous);
        if (replacement.carrierId() != null) {
            carrierSources.computeIfAbsent(replacement.carrierId(), ignored -> new HashSet<>()).add(replacement.id());
        }
    }

    private void untrackCarrier(ScentSource source) {
        if (source.carrierId() == null) {
            return;
        }

        Set<Long> ids = carrierSources.get(source.carrierId());
        if (ids == null) {
            return;
        }

        ids.remove(source.id());
        if (ids.isEmpty()) {
            carrierSources.remove(source.carrierId());
        }
    }

    private int removeExpired(long chunkKey, ChunkBucket bucket, long now) {
        int removed = 0;
        // The index advances only when nothing was removed, because a removal shifts the next
        // source into the current slot.
        for (int index = 0; index < bucket.sources.size();) {
            if (bucket.sources.get(index).isExpired(now)) {
                removeAt(chunkKey, bucket, index);
                removed++;
            } else {
                index++;
            }
        }
        return removed;
    }

    private void removeEmptyBucket(long chunkKey, ChunkBucket bucket) {
        if (bucket.sources.isEmpty()) {
            // The two-argument remove deletes the entry only if it still maps to this exact
            // bucket.
            chunks.remove(chunkKey, bucket);
        }
    }

    /**
     * Requires a non-empty bucket, since getFirst throws otherwise; add and upsert call it only
     * when the size has reached the capacity of at least 1. The strict comparison keeps the
     * earliest index on ties.
     */
    private static int weakestIndex(ChunkBucket bucket, long now) {
        int weakestIndex = 0;
        double weakestScore = retentionScore(bucket.sources.getFirst(), now);
        for (int index = 1; index < bucket.sources.size(); index++) {
            double score = retentionScore(bucket.sources.get(index), now);
            if (score < weakestScore) {
                weakestScore = score;
                weakestIndex = index;
            }
        }
        return weakestIndex;
    }

    private static int findSourceIndex(ChunkBucket bucket, long id) {
        for (int index = 0; index < bucket.sources.size(); index++) {
            if (bucket.sources.get(index).id() == id) {
                return index;
            }
        }
        return -1;
    }

    /**
     * Strength is taken without rain, then scaled by the type multiplier and by priority; strength
     * 0.5, multiplier 2 and priority 50 give 0.5 × 2 × 1.5 = 1.5.
     */
    private static double retentionScore(ScentSource source, long now) {
        return source.strengthAt(now, false)
                * source.type().attractionMultiplier()
                * (1.0 + source.priority() / 100.0);
    }

    private static int floorChunk(double coordinate) {
        // Flooring before floorDiv keeps negative coordinates in the lower chunk: -0.5 floors to
        // -1, which lands in chunk -1.
        return Math.floorDiv((int) Math.floor(coordinate), 16);
    }

    private static long pack(int x, int z) {
        // x fills the low 32 bits unsigned and z the high 32, so x = -1 and z = 2 pack to
        // 0x00000002FFFFFFFF.
        return (x & 0xffffffffL) | ((long) z << 32);
    }

    private static int[] createOrderedChunkOffsets() {
        int diameter = MAX_CHUNK_OFFSET * 2 + 1;
        List<ChunkOffset> offsets = new ArrayList<>(diameter * diameter);
        for (int deltaX = -MAX_CHUNK_OFFSET; deltaX <= MAX_CHUNK_OFFSET; deltaX++) {
            for (int deltaZ = -MAX_CHUNK_OFFSET; deltaZ <= MAX_CHUNK_OFFSET; deltaZ++) {
                offsets.add(new ChunkOffset(deltaX, deltaZ));
            }
        }

        // Sorts by squared distance, then deltaX, then deltaZ, for a fixed order: (0,0), then
        // (-1,0), (0,-1), (0,1), (1,0).
        offsets.sort(Comparator.comparingInt(ChunkOffset::distanceSquared)
                .thenComparingInt(ChunkOffset::deltaX)
                .thenComparingInt(ChunkOffset::deltaZ));

        int[] packed = new int[offsets.size() * 2];
        int target = 0;
        for (ChunkOffset offset : offsets) {
            packed[target++] = offset.deltaX();
            packed[target++] = offset.deltaZ();
        }
        return packed;
    }

    /**
     * ADDED fills a free slot; UPDATED keeps an existing id, in place or moved; REPLACED evicts
     * another id for a new one; REJECTED changes nothing beyond the purge.
     */
    enum AddStatus {
        ADDED,
        UPDATED,
        REPLACED,
        REJECTED
    }

    /**
     * evictedId is 0 when nothing was evicted.
     */
    record AddResult(AddStatus status, long evictedId, int expiredRemoved) {
        boolean accepted() {
            return status != AddStatus.REJECTED;
        }
    }

    record SearchResult(@Nullable ScentSource source,
                        int candidatesExamined,
                        int expiredRemoved,
                        boolean candidateLimitReached,
                        boolean tickBudgetExhausted,
                        double score) {
    }

    private record ChunkOffset(int deltaX, int deltaZ) {
        int distanceSquared() {
            return deltaX * deltaX + deltaZ * deltaZ;
        }
    }

    /**
     * The source list is presized to the per-chunk capacity.
     */
    private static final class ChunkBucket {
        private final List<ScentSource> sources;

        private ChunkBucket(int capacity) {
            this.sources = new ArrayList<>(capacity);
        }
    }
}
