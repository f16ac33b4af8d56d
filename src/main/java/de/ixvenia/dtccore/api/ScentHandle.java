/*
 * Wraps a scent source id; zero and negative ids are rejected.
 */
package de.ixvenia.dtccore.api;

public record ScentHandle(long id) {
    public ScentHandle {
        if (id <= 0) throw new IllegalArgumentException(
            "Scent handle id must be positive"
        );
    }
}
