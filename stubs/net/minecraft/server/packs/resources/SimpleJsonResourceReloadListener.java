// Stand-in for the game's SimpleJsonResourceReloadListener: plain, only what b7_core calls.
package net.minecraft.server.packs.resources;

import com.google.gson.JsonElement;
import com.google.gson.JsonParser;
import com.mojang.logging.LogUtils;
import com.mojang.serialization.Codec;
import com.mojang.serialization.DataResult;
import com.mojang.serialization.JsonOps;
import net.minecraft.resources.FileToIdConverter;
import net.minecraft.resources.Identifier;
import net.minecraft.util.profiling.ProfilerFiller;
import org.slf4j.Logger;

import java.io.IOException;
import java.io.Reader;
import java.util.LinkedHashMap;
import java.util.Map;

/** Decodes every JSON file of one folder with a codec, then hands the map id -> value to apply. */
public abstract class SimpleJsonResourceReloadListener<T> {
    private static final Logger LOGGER = LogUtils.getLogger();

    private final Codec<T> codec;
    private final FileToIdConverter lister;

    protected SimpleJsonResourceReloadListener(Codec<T> codec, FileToIdConverter lister) {
        this.codec = codec;
        this.lister = lister;
    }

    /** Runs prepare and apply, as a data reload does. */
    public void reload(ResourceManager manager) {
        ProfilerFiller profiler = new ProfilerFiller() {
        };
        // Both steps run at once on the calling thread with a profiler that records nothing; the
        // game runs prepare in the background and apply after the preparation barrier.
        apply(prepare(manager, profiler), manager, profiler);
    }

    /** Files that cannot be read or decoded are logged and left out. */
    protected Map<Identifier, T> prepare(ResourceManager manager, ProfilerFiller profiler) {
        Map<Identifier, T> values = new LinkedHashMap<>();
        for (Map.Entry<Identifier, Resource> entry : lister.listMatchingResources(manager).entrySet()) {
            Identifier id = lister.fileToId(entry.getKey());
            try (Reader reader = entry.getValue().openAsReader()) {
                JsonElement json = JsonParser.parseReader(reader);
                DataResult<T> result = codec.parse(JsonOps.INSTANCE, json);
                if (result.isError()) {
                    LOGGER.error("Couldn't parse data file '{}' from '{}': {}", id, entry.getKey(),
                            result.error().orElseThrow().message());
                } else {
                    values.put(id, result.getOrThrow());
                }
            } catch (IOException | RuntimeException e) {
                LOGGER.error("Couldn't parse data file '{}' from '{}'", id, entry.getKey(), e);
            }
        }
        return values;
    }

    protected abstract void apply(Map<Identifier, T> values, ResourceManager manager, ProfilerFiller profiler);
}
