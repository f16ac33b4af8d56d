package de.ixvenia.dtccore.port201;

/**
 * Decodes a value of type {@code T} from an input stream {@code I}.
 *
 * @param <I> the input stream type
 * @param <T> the decoded value type
 */
@FunctionalInterface
public interface StreamDecoder<I, T> {
    /**
     * Reads a value from the input and returns it.
     *
     * @param input the source to read from
     * @return the decoded value
     */
    T decode(I input);
}
