/*
 * Validates and normalises the strings, lists and enum sets that the connector records accept, and
 * builds SHA-256 fingerprints from them. Each check trims its input, throws
 * IllegalArgumentException on bad input and returns the cleaned value, so record constructors
 * assign the result back to their fields. The list helpers return sorted immutable copies, which
 * keeps binary search and fingerprint byte order independent of the order callers supply.
 */
package de.ixvenia.dtccore.api;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.EnumSet;
import java.util.HexFormat;
import java.util.List;
import java.util.Locale;
import java.util.Objects;
import java.util.Set;
import java.util.function.Function;
import java.util.regex.Pattern;

/** Shared validation and deterministic fingerprint helpers. */
final class DtcStructureConnectorContracts {
    /**
     * An exact namespaced id: a lowercase namespace, a colon, and a path that may also contain
     * slashes.
     */
    private static final Pattern IDENTIFIER =
            Pattern.compile("[a-z0-9_.-]+:[a-z0-9/._-]+");
    /**
     * Same shape as IDENTIFIER, but the glob characters * and ? are also allowed on both sides of
     * the colon.
     */
    private static final Pattern IDENTIFIER_PATTERN =
            Pattern.compile("[a-z0-9*?_.-]+:[a-z0-9/*?._-]+");
    private static final Pattern MOD_ID = Pattern.compile("[a-z][a-z0-9_]{0,63}");
    private static final Pattern SHA_256 = Pattern.compile("[0-9a-f]{64}");

    private DtcStructureConnectorContracts() {
    }

    /**
     * Returns the trimmed value, so ids with surrounding spaces are accepted and stored without
     * them.
     */
    static String identifier(String value, String field) {
        String checked = nonBlank(value, field);
        if (!IDENTIFIER.matcher(checked).matches()) {
            throw new IllegalArgumentException(
                    field + " must be a lowercase namespaced id: " + checked);
        }
        return checked;
    }

    static String identifierPattern(String value, String field) {
        String checked = nonBlank(value, field);
        if (!IDENTIFIER_PATTERN.matcher(checked).matches()) {
            throw new IllegalArgumentException(
                    field + " must be a lowercase namespaced id pattern: " + checked);
        }
        return checked;
    }

    static String modId(String value) {
        String checked = nonBlank(value, "modId");
        if (!MOD_ID.matcher(checked).matches()) {
            throw new IllegalArgumentException("invalid modId: " + checked);
        }
        return checked;
    }

    /**
     * Null throws NullPointerException carrying the field name, and all-whitespace input throws
     * IllegalArgumentException.
     */
    static String nonBlank(String value, String field) {
        Objects.requireNonNull(value, field);
        String checked = value.trim();
        if (checked.isEmpty()) {
            throw new IllegalArgumentException(field + " must not be blank");
        }
        return checked;
    }

    static String sha256(String value, String field) {
        // The value is lowercased before matching, so an uppercase digest is accepted and stored
        // in lowercase.
        String checked = nonBlank(value, field).toLowerCase(Locale.ROOT);
        if (!SHA_256.matcher(checked).matches()) {
            throw new IllegalArgumentException(field + " must be a SHA-256 hex digest");
        }
        return checked;
    }

    /**
     * Copies the input, rejects null elements and sorts by key, then finds duplicates as equal
     * neighbours in the sorted order, so a single pass is enough. The key function must not return
     * null, because Comparator.comparing would fail on it.
     */
    static <T> List<T> sortedUnique(
            Collection<T> values, Function<T, String> key, String field) {
        Objects.requireNonNull(values, field);
        ArrayList<T> result = new ArrayList<>(values.size());
        for (T value : values) {
            result.add(Objects.requireNonNull(value, field + " element"));
        }
        result.sort(Comparator.comparing(key));
        String previous = null;
        for (T value : result) {
            String current = key.apply(value);
            if (current.equals(previous)) {
                throw new IllegalArgumentException("duplicate " + field + " id: " + current);
            }
            previous = current;
        }
        return List.copyOf(result);
    }

    /**
     * Duplicates are detected after trimming, so "a:b" and " a:b " collide. An empty collection is
     * allowed and yields an empty list.
     */
    static List<String> sortedUniqueIdentifiers(
            Collection<String> values, String field, boolean patterns) {
        Objects.requireNonNull(values, field);
        ArrayList<String> checked = new ArrayList<>(values.size());
        for (String value : values) {
            checked.add(patterns
                    ? identifierPattern(value, field)
                    : identifier(value, field));
        }
        checked.sort(String::compareTo);
        for (int index = 1; index < checked.size(); index++) {
            if (checked.get(index - 1).equals(checked.get(index))) {
                throw new IllegalArgumentException(
                        "duplicate " + field + ": " + checked.get(index));
            }
        }
        return List.copyOf(checked);
    }

    /**
     * A repeated constant is an error rather than being silently collapsed. The returned view
     * iterates in enum declaration order.
     */
    static <E extends Enum<E>> Set<E> immutableEnumSet(
            Collection<E> values, Class<E> type, String field) {
        Objects.requireNonNull(values, field);
        EnumSet<E> result = EnumSet.noneOf(type);
        for (E value : values) {
            if (!result.add(Objects.requireNonNull(value, field + " element"))) {
                throw new IllegalArgumentException("duplicate " + field + ": " + value);
            }
        }
        return Collections.unmodifiableSet(result);
    }

    /**
     * Matches the whole value against a glob in which ? is any one character and * is any run,
     * including an empty one. On a mismatch after a star, it backtracks to the most recent star
     * and lets that star absorb one more character. Example: "a*c" against "abc": a matches; the *
     * is remembered with value index 1; c fails against b; the retry moves the value index to 2; c
     * matches; the pattern is exhausted, so the result is true.
     */
    static boolean globMatches(String pattern, String value) {
        int patternIndex = 0;
        int valueIndex = 0;
        int starIndex = -1;
        int retryValueIndex = -1;
        while (valueIndex < value.length()) {
            if (patternIndex < pattern.length()
                    && (pattern.charAt(patternIndex) == '?'
                    || pattern.charAt(patternIndex) == value.charAt(valueIndex))) {
                patternIndex++;
                valueIndex++;
            } else if (patternIndex < pattern.length()
                    && pattern.charAt(patternIndex) == '*') {
                starIndex = patternIndex++;
                retryValueIndex = valueIndex;
            } else if (starIndex >= 0) {
                patternIndex = starIndex + 1;
                valueIndex = ++retryValueIndex;
            } else {
                return false;
            }
        }
        // Trailing stars can match the empty rest of the value, so "ab*" matches "ab".
        while (patternIndex < pattern.length()
                && pattern.charAt(patternIndex) == '*') {
            patternIndex++;
        }
        return patternIndex == pattern.length();
    }

    static Digest digest() {
        return new Digest();
    }

    /**
     * Accumulates typed values into one SHA-256 hash. Callers must add fields in a fixed order,
     * because the hash depends on that order.
     */
    static final class Digest {
        private final MessageDigest delegate;

        private Digest() {
            try {
                this.delegate = MessageDigest.getInstance("SHA-256");
            } catch (NoSuchAlgorithmException exception) {
                throw new IllegalStateException("SHA-256 is unavailable", exception);
            }
        }

        /**
         * Each string is prefixed with its UTF-8 byte length, so "ab" followed by "c" hashes
         * differently from "a" followed by "bc".
         */
        Digest add(String value) {
            byte[] bytes = Objects.requireNonNull(value, "digest value")
                    .getBytes(StandardCharsets.UTF_8);
            add(bytes.length);
            delegate.update(bytes);
            return this;
        }

        /**
         * Writes four bytes, most significant first.
         */
        Digest add(int value) {
            delegate.update((byte) (value >>> 24));
            delegate.update((byte) (value >>> 16));
            delegate.update((byte) (value >>> 8));
            delegate.update((byte) value);
            return this;
        }

        Digest add(boolean value) {
            delegate.update(value ? (byte) 1 : (byte) 0);
            return this;
        }

        /**
         * Enums are hashed by constant name, so reordering constants leaves fingerprints unchanged
         * but renaming a constant changes them.
         */
        Digest add(Enum<?> value) {
            return add(Objects.requireNonNull(value, "digest enum").name());
        }

        /**
         * Returns 64 lowercase hex characters. MessageDigest.digest also resets the underlying
         * state.
         */
        String finish() {
            return HexFormat.of().formatHex(delegate.digest());
        }
    }
}
