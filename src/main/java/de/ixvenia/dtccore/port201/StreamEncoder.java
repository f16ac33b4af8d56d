package de.ixvenia.dtccore.port201;

/**
 * Serializes a value of type {@code T} into an output stream {@code O}.
 *
 * @param <O> the output stream type
 * @param <T> the encoded value type
 */
@FunctionalInterface
public interface StreamEncoder<O, T> {
    /**
     * Writes the given value into the output.
     *
     * @param output the sink to write to
     * @param value  the value to encode
     */
    void encode(O output, T value);
}
