/*
 * Holds one chunk's block-damage records, keyed by local position, plus door security entries
 * keyed by the same position, and converts both to and from flat int arrays. Records live in a
 * SparseDamageMap capped at MAX_RECORDS_PER_CHUNK. Deserialization clears everything, rejects
 * out-of-range schemas, reads records in six-int strides, and reads security only for schema 2 or
 * later. A security entry is only kept where a damage record exists at that position.
 */
package de.ixvenia.dtccore.blockhp;

import de.calsator.neofab.neoforge.common.util.ValueIOSerializable;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.function.Consumer;

import net.minecraft.world.level.storage.ValueInput;
import net.minecraft.world.level.storage.ValueOutput;

/** Compact persistent block-damage map and generic openable-door security state. */
public final class ChunkDamageData implements ValueIOSerializable {
    public static final int SCHEMA_VERSION = 3;
    public static final int INTS_PER_RECORD = 6;
    public static final int INTS_PER_SECURITY_RECORD = 6;
    public static final int MAX_RECORDS_PER_CHUNK = 65_536;

    private final SparseDamageMap records = new SparseDamageMap();
    private final Map<Integer, DoorSecurityRecord> security = new HashMap<>();

    public int size() { return records.size(); }
    /**
     * Empty needs both maps empty, while size counts only damage records.
     */
    public boolean isEmpty() { return records.size() == 0 && security.isEmpty(); }
    public BlockDamageRecord get(int localPosition) { return records.get(localPosition); }

    public void put(BlockDamageRecord record) {
        // The cap only blocks new positions; overwriting an existing position is still allowed at
        // the limit.
        if (records.size() >= MAX_RECORDS_PER_CHUNK && records.get(record.localPosition()) == null) {
            throw new IllegalStateException("DTC block damage record limit exceeded for one chunk");
        }
        records.put(record);
    }

    public boolean remove(int localPosition) {
        // Dropping the security entry together with the record matches deserialize, which discards
        // security for positions without a record.
        security.remove(localPosition);
        return records.remove(localPosition);
    }

    public DoorSecurityRecord security(int localPosition) { return security.get(localPosition); }
    public void putSecurity(DoorSecurityRecord value) { security.put(value.localPosition(), value); }
    public void removeSecurity(int localPosition) { security.remove(localPosition); }
    public void forEach(Consumer<BlockDamageRecord> consumer) { records.forEach(consumer); }
    public int[] encodedRecords() { return records.serialize(); }

    @Override
    public void serialize(ValueOutput output) {
        output.putInt("schema", SCHEMA_VERSION);
        output.putIntArray("records", records.serialize());
        // Each security entry is local position, barricade max HP, then the owner UUID as four
        // ints, high half first.
        int[] encodedSecurity = new int[security.size() * INTS_PER_SECURITY_RECORD];
        int cursor = 0;
        for (DoorSecurityRecord value : security.values()) {
            UUID owner = value.owner();
            // A null owner is written as zero bits, which deserialize reads back as null.
            long most = owner == null ? 0L : owner.getMostSignificantBits();
            long least = owner == null ? 0L : owner.getLeastSignificantBits();
            encodedSecurity[cursor++] = value.localPosition();
            encodedSecurity[cursor++] = value.barricadeMaxHp();
            encodedSecurity[cursor++] = (int) (most >>> 32);
            encodedSecurity[cursor++] = (int) most;
            encodedSecurity[cursor++] = (int) (least >>> 32);
            encodedSecurity[cursor++] = (int) least;
        }
        output.putIntArray("door_security", encodedSecurity);
    }

    @Override
    public void deserialize(ValueInput input) {
        records.clear();
        security.clear();
        // A missing schema reads as 0; a negative schema or one above SCHEMA_VERSION leaves both
        // maps empty.
        int schema = input.getIntOr("schema", 0);
        if (schema < 0 || schema > SCHEMA_VERSION) return;

        int[] encoded = input.getIntArray("records").orElseGet(() -> new int[0]);
        // A trailing partial record is dropped and the total is capped; e.g. 20 ints become 18,
        // which is three records.
        int safeLength = Math.min(
                encoded.length - encoded.length % INTS_PER_RECORD,
                MAX_RECORDS_PER_CHUNK * INTS_PER_RECORD
        );
        for (int i = 0; i < safeLength; i += INTS_PER_RECORD) {
            int damage = encoded[i + 1];
            int barricade = encoded[i + 4];
            // Entries with no damage, no barricade and a zero sixth field are skipped as empty,
            // and negative damage or barricade values are rejected.
            if (damage <= 0 && barricade <= 0 && encoded[i + 5] == 0) continue;
            if (damage < 0 || barricade < 0) continue;
            records.put(new BlockDamageRecord(
                    encoded[i], damage, encoded[i + 2], encoded[i + 3],
                    barricade, encoded[i + 5]
            ));
        }

        // Schemas 0 and 1 carry no door security array.
        if (schema < 2) return;
        int[] encodedSecurity = input.getIntArray("door_security").orElseGet(() -> new int[0]);
        int securityLength = Math.min(
                encodedSecurity.length - encodedSecurity.length % INTS_PER_SECURITY_RECORD,
                MAX_RECORDS_PER_CHUNK * INTS_PER_SECURITY_RECORD
        );
        for (int i = 0; i < securityLength; i += INTS_PER_SECURITY_RECORD) {
            int local = encodedSecurity[i];
            int barricadeMax = encodedSecurity[i + 1];
            // Records must already be loaded here, since security is kept only where a damage
            // record exists.
            if (barricadeMax < 0 || records.get(local) == null) continue;
            // The low half is masked so a negative int does not sign-extend over the high bits.
            long most = ((long) encodedSecurity[i + 2] << 32)
                    | ((long) encodedSecurity[i + 3] & 0xffff_ffffL);
            long least = ((long) encodedSecurity[i + 4] << 32)
                    | ((long) encodedSecurity[i + 5] & 0xffff_ffffL);
            UUID owner = most == 0L && least == 0L ? null : new UUID(most, least);
            security.put(local, new DoorSecurityRecord(local, barricadeMax, owner));
        }
    }
}
