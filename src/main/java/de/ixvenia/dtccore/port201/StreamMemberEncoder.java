package de.ixvenia.dtccore.port201;

/**
 * Serializes a value {@code T} into an output {@code S}, taking the value first.
 *
 * @param <S> the output stream type
 * @param <T> the member type being encoded
 */
@FunctionalInterface
public interface StreamMemberEncoder<S, T> {
    /**
     * Encodes the given member into the output.
     *
     * @param value  the member value to encode
     * @param output the output to write to
     */
    void encode(T value, S output);
}
