// Stand-in for the game's Pack: plain, only what b7_core calls.
package net.minecraft.server.packs.repository;

import net.minecraft.server.packs.PackLocationInfo;
import net.minecraft.server.packs.PackSelectionConfig;
import net.minecraft.server.packs.PackType;

/** A resource or data pack found by a repository source. */
public class Pack {
    private final PackLocationInfo location;
    private final ResourcesSupplier resources;
    private final PackType type;
    private final PackSelectionConfig selectionConfig;

    private Pack(PackLocationInfo location, ResourcesSupplier resources, PackType type, PackSelectionConfig selectionConfig) {
        this.location = location;
        this.resources = resources;
        this.type = type;
        this.selectionConfig = selectionConfig;
    }

    /** There is no pack metadata to read here, so this always gives a pack. */
    public static Pack readMetaAndCreate(PackLocationInfo location, ResourcesSupplier resources, PackType type,
            PackSelectionConfig selectionConfig) {
        return new Pack(location, resources, type, selectionConfig);
    }


    public enum Position {
        TOP
    }

    /** Opens the contents of a pack (the loader's jar contents supplier is one). */
    public interface ResourcesSupplier {
    }
}
