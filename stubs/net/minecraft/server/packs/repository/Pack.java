// Stand-in for the game's Pack: plain, only what b7_core calls.
package net.minecraft.server.packs.repository;

import com.google.gson.JsonElement;
import com.google.gson.JsonParser;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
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

    /**
     * Reads the pack's pack.mcmeta: a pack needs a "pack" object with a "description". Missing or
     * unreadable metadata gives null.
     */
    public static Pack readMetaAndCreate(PackLocationInfo location, ResourcesSupplier resources, PackType type,
            PackSelectionConfig selectionConfig) {
        try (InputStream in = resources.openRoot("pack.mcmeta")) {
            if (in == null) return null;
            JsonElement meta = JsonParser.parseReader(new InputStreamReader(in, StandardCharsets.UTF_8));
            // Only the description is required here; the game also decodes the pack section's
            // format fields and rejects a pack without them.
            if (!meta.isJsonObject() || !meta.getAsJsonObject().has("pack")
                    || !meta.getAsJsonObject().getAsJsonObject("pack").has("description")) return null;
        } catch (IOException | RuntimeException unreadable) {
            return null;
        }
        return new Pack(location, resources, type, selectionConfig);
    }

    public String getId() {
        return location.id();
    }


    public enum Position {
        /**
         * Only TOP is declared; the game's enum also has BOTTOM.
         */
        TOP
    }

    /** Opens the contents of a pack (the loader's jar contents supplier is one). */
    public interface ResourcesSupplier {
        /** A file at the pack's root, or null when there is none. */
        InputStream openRoot(String file) throws IOException;
    }
}
