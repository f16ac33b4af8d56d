// Stand-in for the game's MetadataSectionType: plain, only what b7_core calls.
package net.minecraft.server.packs.metadata;

/** A named section of a resource's .mcmeta file. */
public class MetadataSectionType<T> {
    public record WithValue<T>(MetadataSectionType<T> type, T value) {
    }
}
