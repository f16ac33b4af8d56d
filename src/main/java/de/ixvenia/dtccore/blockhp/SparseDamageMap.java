/*
 * Stores damage records in parallel primitive arrays indexed by one open-addressing hash table
 * with linear probing, so each record costs a few array slots rather than an object. put, get and
 * remove all probe from the mixed hash of the local position. put doubles the table before it
 * would pass the load threshold, and remove shrinks it when it falls below a fifth full. Deletion
 * shifts later entries back into the freed slot, which keeps every probe chain unbroken without
 * tombstones. forEach and serialize walk slots in table order and hand out fresh record copies.
 */
package de.ixvenia.dtccore.blockhp;

import java.util.Arrays;
import java.util.function.Consumer;

/** Compact open-addressing map of block damage records keyed by local position. */
final class SparseDamageMap {
    /**
     * The capacity always stays a power of two, so `hash & (length - 1)` picks a slot.
     */
    private static final int MIN_CAPACITY = 16;
    /**
     * Keeps at least a third of the slots empty, so every probe loop in find and put reaches an
     * empty slot and ends. At capacity 16 the threshold is (int) 10.4 = 10.
     */
    private static final float LOAD_FACTOR = 0.65F;

    /**
     * All six value arrays and used share one index per slot; keys[i] holds meaning only while
     * used[i] is nonzero.
     */
    private int[] keys;
    private int[] damage;
    private int[] fingerprints;
    private int[] lastTicks;
    private int[] barricades;
    private int[] flags;
    private byte[] used;
    private int size;
    private int threshold;

    SparseDamageMap() {
        allocate(MIN_CAPACITY);
    }

    private SparseDamageMap(int capacity) {
        allocate(capacity);
    }

    int size() {
        return size;
    }

    long estimatedArrayBytes() {
        // Six int arrays at 4 bytes each plus one byte array is 25 bytes per slot, so 16 slots
        // give 400.
        return keys.length * 25L;
    }

    BlockDamageRecord get(int key) {
        int index = find(key);
        return index < 0 ? null : snapshot(index);
    }

    void put(BlockDamageRecord record) {
        // Grows before probing, so the new entry's slot is found in the table it will stay in.
        // With 10 entries at capacity 16, the 11th put moves to 32.
        if (size + 1 > threshold) {
            rehash(keys.length << 1);
        }
        int mask = keys.length - 1;
        int i;
        // Linear probe: stops on an empty slot or on the same key, which is overwritten in place
        // without changing size.
        for (i = mix(record.localPosition()) & mask; used[i] != 0; i = (i + 1) & mask) {
            if (keys[i] == record.localPosition()) { assign(i, record); return; }
        }
        used[i] = 1;
        assign(i, record);
        size++;
    }

    boolean remove(int key) {
        int index = find(key);
        if (index < 0) return false;
        shiftKeys(index);
        size--;
        // With 64 slots, dropping below 12 entries halves the table to 32, whose threshold is 20.
        // It never shrinks below MIN_CAPACITY.
        if (keys.length > MIN_CAPACITY && size < keys.length / 5) rehash(keys.length >> 1);
        return true;
    }

    void clear() {
        // Only the occupancy flags are reset; the value arrays keep stale data that is unreachable
        // until overwritten, and the capacity is kept.
        Arrays.fill(used, (byte) 0);
        size = 0;
    }

    void forEach(Consumer<BlockDamageRecord> consumer) {
        for (int i = 0; i < used.length; i++) {
            if (used[i] != 0) consumer.accept(snapshot(i));
        }
    }

    int[] serialize() {
        // Six ints per record in slot order, not key order; multiplyExact throws rather than
        // allocating a wrapped length.
        int[] encoded = new int[Math.multiplyExact(size, 6)];
        int[] cursor = { 0 };
        // The one-element array lets the lambda advance a write offset, since captured locals must
        // be effectively final.
        forEach(record -> {
            int i = cursor[0];
            encoded[i] = record.localPosition();
            encoded[i + 1] = record.damageMilliHp();
            encoded[i + 2] = record.blockFingerprint();
            encoded[i + 3] = record.lastDamageTick();
            encoded[i + 4] = record.barricadeHp();
            encoded[i + 5] = record.flags();
            cursor[0] += 6;
        });
        return encoded;
    }

    private int find(int key) {
        int mask = keys.length - 1;
        // Returns the slot of key or -1 once an empty slot shows the key is absent.
        for (int i = mix(key) & mask; used[i] != 0; i = (i + 1) & mask) {
            if (keys[i] == key) return i;
        }
        return -1;
    }

    /**
     * Backward-shift deletion: walks the chain after the hole and pulls back each entry whose home
     * slot lies at or before the hole, so find never stops early on a gap.
     */
    private void shiftKeys(int hole) {
        int mask = keys.length - 1;
        for (int next = (hole + 1) & mask; used[next] != 0; next = (next + 1) & mask) {
            int ideal = mix(keys[next]) & mask;
            // Both distances are taken mod the table size so wrap-around works. The entry at next
            // may move only if its distance from its home slot is at least its distance from the
            // hole, meaning the hole sits between them.
            if (((next - ideal) & mask) >= ((next - hole) & mask)) {
                copy(next, hole);
                hole = next;
            }
        }
        // The last hole left after shifting becomes the only slot that is freed.
        used[hole] = 0;
    }

    private void rehash(int requestedCapacity) {
        // Rebuilds into a fresh map of the target size by reinserting every entry, then adopts its
        // arrays; the new map is sized so these puts do not grow it again.
        SparseDamageMap next = new SparseDamageMap(nextPowerOfTwo(requestedCapacity));
        forEach(next::put);
        keys = next.keys; damage = next.damage; fingerprints = next.fingerprints;
        lastTicks = next.lastTicks; barricades = next.barricades; flags = next.flags;
        used = next.used; size = next.size; threshold = next.threshold;
    }

    private void allocate(int requested) {
        // Requests are raised to MIN_CAPACITY and rounded up to a power of two, so 20 becomes 32.
        int capacity = nextPowerOfTwo(Math.max(MIN_CAPACITY, requested));
        keys = new int[capacity];
        damage = new int[capacity];
        fingerprints = new int[capacity];
        lastTicks = new int[capacity];
        barricades = new int[capacity];
        flags = new int[capacity];
        used = new byte[capacity];
        // The max keeps the threshold at least 1 for any capacity.
        threshold = Math.max(1, (int) (capacity * LOAD_FACTOR));
    }

    private void assign(int index, BlockDamageRecord record) {
        keys[index] = record.localPosition();
        damage[index] = record.damageMilliHp();
        fingerprints[index] = record.blockFingerprint();
        lastTicks[index] = record.lastDamageTick();
        barricades[index] = record.barricadeHp();
        flags[index] = record.flags();
    }

    private void copy(int from, int to) {
        used[to] = 1; keys[to] = keys[from]; damage[to] = damage[from];
        fingerprints[to] = fingerprints[from]; lastTicks[to] = lastTicks[from];
        barricades[to] = barricades[from]; flags[to] = flags[from];
    }

    private BlockDamageRecord snapshot(int index) {
        return new BlockDamageRecord(keys[index], damage[index], fingerprints[index],
                lastTicks[index], barricades[index], flags[index]);
    }

    /**
     * Scrambles all 32 bits of the position so neighbouring positions land in scattered slots even
     * after masking to the low bits.
     */
    private static int mix(int value) {
        value ^= value >>> 16;
        value *= 0x7feb352d;
        value ^= value >>> 15;
        value *= 0x846ca68b;
        return value ^ (value >>> 16);
    }

    private static int nextPowerOfTwo(int value) {
        // Rounds up via the bit length of value - 1: 17 gives 32, 16 stays 16, and 1 or less gives
        // 1.
        return value <= 1 ? 1 : 1 << (32 - Integer.numberOfLeadingZeros(value - 1));
    }
}
