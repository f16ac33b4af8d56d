package de.ixvenia.dtccore.port201;

import net.minecraft.resources.ResourceLocation;

/** {@link ResourceLocation} construction helpers. */
public final class ResourceLocations {
    private ResourceLocations() {
    }

    /** Constructs a location, throwing on invalid namespace/path. */
    public static ResourceLocation fromNamespaceAndPath(String namespace, String path) {
        // This throws on invalid input; use tryBuild where bad input must not abort the caller.
        return new ResourceLocation(namespace, path);
    }

    /** Parses a full {@code namespace:path} string, throwing on invalid input. */
    public static ResourceLocation parse(String id) {
        return new ResourceLocation(id);
    }

    /** Builds a location in the default {@code minecraft} namespace. */
    public static ResourceLocation withDefaultNamespace(String path) {
        // The namespace is fixed to minecraft, so ids in any other namespace need
        // fromNamespaceAndPath.
        return new ResourceLocation("minecraft", path);
    }

    /** Parses, or returns {@code null} on invalid input instead of throwing. */
    public static ResourceLocation tryParse(String id) {
        // This never throws for bad input; a null result is the only failure signal.
        return ResourceLocation.m_135820_(id);
    }

    /** Builds, or returns {@code null} on invalid input instead of throwing. */
    public static ResourceLocation tryBuild(String namespace, String path) {
        return ResourceLocation.m_214293_(namespace, path);
    }
}
