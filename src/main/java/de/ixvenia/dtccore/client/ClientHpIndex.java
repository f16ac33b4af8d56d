/*
 * Long-keyed helpers for client HP tracking. chunkOf packs a packed BlockPos's chunk X and Z into
 * one long. Keys keeps keys in insertion order with a round-robin cursor for spreading work over
 * calls. ChunkIndex groups positions by chunk, so a chunk's positions can be taken in one step and
 * passed to Keys.removeAll.
 */
package de.ixvenia.dtccore.client;

import it.unimi.dsi.fastutil.longs.Long2ObjectOpenHashMap;
import it.unimi.dsi.fastutil.longs.LongLinkedOpenHashSet;
import it.unimi.dsi.fastutil.longs.LongOpenHashSet;
import it.unimi.dsi.fastutil.longs.LongSet;

import net.minecraft.core.BlockPos;

final class ClientHpIndex {
    private ClientHpIndex() {
    }

    /**
     * The arithmetic shift floors negative coordinates: block x = -1 is chunk -1. X goes in the
     * low 32 bits and Z in the high 32 bits; for example, block (-1, y, 17) packs to
     * 0x00000001FFFFFFFF.
     */
    static long chunkOf(long pos) {
        long x = BlockPos.getX(pos) >> 4;
        long z = BlockPos.getZ(pos) >> 4;
        return (x & 0xFFFFFFFFL) | ((z & 0xFFFFFFFFL) << 32);
    }

    /**
     * The cursor names the key next() returns; with no cursor, next() starts again from the first
     * key.
     */
    static final class Keys {
        private final LongLinkedOpenHashSet order = new LongLinkedOpenHashSet();
        private boolean hasCursor;
        private long cursorKey;

        boolean add(long key) {
            if (!order.add(key)) {
                return false;
            }
            // With no cursor, a newly added key becomes the cursor even though it sits at the end
            // of the order.
            if (!hasCursor) {
                hasCursor = true;
                cursorKey = key;
            }
            return true;
        }

        boolean remove(long key) {
            if (!order.contains(key)) {
                return false;
            }
            // The cursor moves to its successor before removal, because iterator(key) needs the
            // key to still be present.
            if (hasCursor && cursorKey == key) {
                advancePast(key);
            }
            order.remove(key);
            return true;
        }

        void removeAll(LongSet chunk) {
            if (chunk.isEmpty() || order.isEmpty()) {
                return;
            }
            var keys = chunk.iterator();
            while (keys.hasNext()) {
                remove(keys.nextLong());
            }
        }

        private void advancePast(long key) {
            var keys = order.iterator(key);
            if (keys.hasNext()) {
                cursorKey = keys.nextLong();
            } else {
                hasCursor = false;
            }
        }

        boolean contains(long key) {
            return order.contains(key);
        }

        int size() {
            return order.size();
        }

        boolean isEmpty() {
            return order.isEmpty();
        }

        /** Returns the key at the cursor (or the first key) and moves the cursor past it. */
        long next() {
            // Precondition: not empty. For example, with keys A, B, C and cursor A, this returns A
            // and moves the cursor to B; after C the cursor clears and the next call wraps to A.
            long key = hasCursor ? cursorKey : order.firstLong();
            hasCursor = true;
            advancePast(key);
            return key;
        }

        /**
         * Walks from the start, so cost grows with index; index must be below size().
         */
        long get(int index) {
            var keys = order.iterator();
            for (int skipped = 0; skipped < index; skipped++) {
                keys.nextLong();
            }
            return keys.nextLong();
        }

        void clear() {
            order.clear();
            hasCursor = false;
        }
    }

    static final class ChunkIndex {
        private final Long2ObjectOpenHashMap<LongOpenHashSet> byChunk = new Long2ObjectOpenHashMap<>();

        void add(long pos) {
            long chunk = chunkOf(pos);
            LongOpenHashSet entries = byChunk.get(chunk);
            if (entries == null) {
                byChunk.put(chunk, entries = new LongOpenHashSet(4));
            }
            entries.add(pos);
        }

        void remove(long pos) {
            long chunk = chunkOf(pos);
            LongOpenHashSet entries = byChunk.get(chunk);
            // A chunk's set is dropped once it empties, so chunks() counts only chunks that still
            // hold positions.
            if (entries != null && entries.remove(pos) && entries.isEmpty()) {
                byChunk.remove(chunk);
            }
        }

        /**
         * Removes and hands over the chunk's set, or null if it has none; the index keeps no
         * reference to it.
         */
        LongOpenHashSet take(long chunk) {
            return byChunk.remove(chunk);
        }

        int chunks() {
            return byChunk.size();
        }

        /**
         * Sums every chunk's set on each call.
         */
        int entries() {
            int total = 0;
            for (var entries : byChunk.values()) {
                total += entries.size();
            }
            return total;
        }

        void clear() {
            byChunk.clear();
        }
    }
}
