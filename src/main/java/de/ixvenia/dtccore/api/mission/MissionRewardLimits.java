/*
 * Holds the shared bounds for mission rewards, checks on identifiers, revisions and digests, and
 * the binary encoding used to hash receipt identities. The encoding helpers write into a
 * DataOutputStream that sha256 supplies to an Encoder, so hashing a value means writing its fields
 * in a fixed order with these helpers. Bytes wraps a byte array with copy-in, copy-out and content
 * equality, so digests compare by value.
 */
package de.ixvenia.dtccore.api.mission;

import java.io.DataOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.security.DigestOutputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;
import java.util.Objects;
import java.util.UUID;

public final class MissionRewardLimits {
    public static final int SCHEMA = 1;
    public static final int MISSION_CONTRACT = 3;
    public static final int OPEN_SLOTS = 2;
    public static final int CHOICES = 5;
    public static final int MAX_RESOURCE_BYTES = 256;
    public static final int MAX_COMPONENT_BYTES = 65_536;
    public static final int MAX_ENVELOPE_BYTES = 262_144;
    public static final int MAX_BASE_MONEY = 500;
    public static final int MAX_NEW_MONEY = 625;
    public static final long MAX_BASE_XP = 1_000_000_000L;
    public static final String MONEY_ID = "b7_core:dollars";

    private MissionRewardLimits() {
    }

    /**
     * Checks the UTF-8 byte length, not the char count, and a lowercase namespace:path shape, then
     * returns the same string; "b7_core:dollars" passes, while "Core:x" or a value without a colon
     * throws.
     */
    public static String resourceId(String value) {
        Objects.requireNonNull(value, "resource id");
        if (value.getBytes(StandardCharsets.UTF_8).length > MAX_RESOURCE_BYTES
                || !value.matches("[a-z0-9_.-]+:[a-z0-9_./-]+")) {
            throw new IllegalArgumentException("Invalid bounded resource id");
        }
        return value;
    }

    public static long nextRevision(long current) {
        if (current < 0) {
            throw new IllegalArgumentException("Negative revision");
        }
        // Math.incrementExact throws ArithmeticException at Long.MAX_VALUE instead of wrapping to
        // a negative revision.
        return Math.incrementExact(current);
    }

    public static void expectedRevision(long actual, long expected) {
        // A negative expected revision is rejected even when it equals actual, so callers cannot
        // match a corrupt negative state.
        if (expected < 0 || actual != expected) {
            throw new IllegalStateException("Stale receipt revision");
        }
    }

    public static Bytes digest(Bytes value) {
        Objects.requireNonNull(value, "digest");
        // Only the length is checked; the same instance is returned so the call can wrap a
        // constructor argument.
        if (value.size() != 32) {
            throw new IllegalArgumentException("SHA-256 must be 32 bytes");
        }
        return value;
    }

    static void text(DataOutputStream out, String text) throws IOException {
        // The prefix counts encoded bytes, so "é" writes length 2, keeping the stream decodable
        // and unambiguous between adjacent fields.
        byte[] bytes = text.getBytes(StandardCharsets.UTF_8);
        out.writeInt(bytes.length);
        out.write(bytes);
    }

    static void uuid(DataOutputStream out, UUID value) throws IOException {
        out.writeLong(value.getMostSignificantBits());
        out.writeLong(value.getLeastSignificantBits());
    }

    static void bytes(DataOutputStream out, Bytes value) throws IOException {
        out.writeInt(value.size());
        out.write(value.copy());
    }

    /**
     * The null output stream discards the bytes, so only the digest is produced; closing the
     * stream before digest() makes sure every write reached the hash.
     */
    static Bytes sha256(Encoder encoder) {
        try {
            MessageDigest digest = MessageDigest.getInstance("SHA-256");
            try (DataOutputStream out = new DataOutputStream(
                    new DigestOutputStream(OutputStream.nullOutputStream(), digest))) {
                encoder.write(out);
            }
            return new Bytes(digest.digest());
        } catch (IOException | NoSuchAlgorithmException impossible) {
            throw new IllegalStateException("Cannot encode receipt identity", impossible);
        }
    }

    @FunctionalInterface
    interface Encoder {
        void write(DataOutputStream out) throws IOException;
    }

    /**
     * The constructor clones its argument and copy() returns a clone, so no caller can change the
     * stored bytes; equals and hashCode use content, so equal digests match as map keys.
     */
    public static final class Bytes {
        private final byte[] value;

        public Bytes(byte[] value) {
            this.value = Objects.requireNonNull(value).clone();
        }

        public int size() {
            return value.length;
        }

        public byte[] copy() {
            return value.clone();
        }

        @Override
        public boolean equals(Object other) {
            return other instanceof Bytes bytes && Arrays.equals(value, bytes.value);
        }

        @Override
        public int hashCode() {
            return Arrays.hashCode(value);
        }
    }
}
