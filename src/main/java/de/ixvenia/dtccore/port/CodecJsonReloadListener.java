/*
 * Base for datapack loaders that turn each JSON file found by a FileToIdConverter into a T through
 * a Codec. The prepare step m_5944_ decodes every listed resource with RegistryOps over the stored
 * registry access, skips objects whose forge: or neoforge: conditions fail, and logs parse errors.
 * It collects the results keyed by the converted id, and subclasses receive that map in their
 * apply step. withContext must run before a reload so that registries and conditions come from the
 * AddReloadListenerEvent rather than the defaults.
 */
package de.ixvenia.dtccore.port;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.JsonParser;
import com.mojang.logging.LogUtils;
import com.mojang.serialization.Codec;
import com.mojang.serialization.DataResult;
import com.mojang.serialization.JsonOps;

import java.io.IOException;
import java.io.Reader;
import java.util.HashMap;
import java.util.Map;
import java.util.Optional;

import net.minecraft.core.HolderLookup;
import net.minecraft.core.RegistryAccess;
import net.minecraft.resources.FileToIdConverter;
import net.minecraft.resources.RegistryOps;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.packs.resources.Resource;
import net.minecraft.server.packs.resources.ResourceManager;
import net.minecraft.server.packs.resources.SimplePreparableReloadListener;
import net.minecraft.util.profiling.ProfilerFiller;
import net.minecraftforge.common.crafting.CraftingHelper;
import net.minecraftforge.common.crafting.conditions.ICondition;
import net.minecraftforge.event.AddReloadListenerEvent;

import org.slf4j.Logger;

public abstract class CodecJsonReloadListener<T> extends SimplePreparableReloadListener<Map<ResourceLocation, T>> {

    private static final Logger LOGGER = LogUtils.getLogger();

    private final Codec<T> codec;
    private final FileToIdConverter lister;
    private RegistryAccess registryAccess = RegistryAccess.f_243945_;
    private ICondition.IContext conditionContext = ICondition.IContext.EMPTY;

    protected CodecJsonReloadListener(Codec<T> codec, FileToIdConverter lister) {
        this.codec = codec;
        this.lister = lister;
    }

    /**
     * Captures the registry access and condition context from the reload-listener event so
     * decoding uses the current datapack registries and may skip records filtered by data conditions.
     */
    public CodecJsonReloadListener<T> withContext(AddReloadListenerEvent event) {
        this.registryAccess = event.getRegistryAccess();
        this.conditionContext = event.getConditionContext();
        return this;
    }

    /**
     * Exposes the same registry access that decoding uses, so subclasses resolve holders against
     * the registries captured by withContext.
     */
    protected HolderLookup.Provider lookup() {
        return this.registryAccess;
    }

    @Override
    protected Map<ResourceLocation, T> m_5944_(ResourceManager resourceManager, ProfilerFiller profilerFiller) {
        HashMap<ResourceLocation, T> map = new HashMap<>();
        RegistryOps<JsonElement> registryOps = RegistryOps.m_255058_(JsonOps.INSTANCE, this.registryAccess);

        for (Map.Entry<ResourceLocation, Resource> entry : this.lister.m_247457_(resourceManager).entrySet()) {
            ResourceLocation resourceLocation = entry.getKey();
            // resourceLocation is the file path and resourceLocation2 is the id the lister derives
            // from it; the id keys the map, and both appear in log messages.
            ResourceLocation resourceLocation2 = this.lister.m_245273_(resourceLocation);

            try {
                Reader reader = entry.getValue().m_215508_();

                try {
                    JsonElement jsonElement = JsonParser.parseReader(reader);

                    // Honour data conditions ("forge:conditions" / "neoforge:conditions").
                    if (jsonElement instanceof JsonObject object && !this.conditionsMet(object)) {
                        continue;
                    }

                     DataResult<T> dataResult = this.codec.parse(registryOps, jsonElement);

                    // A failed parse is logged with the codec's message, and only a successful
                    // result() is stored.
                    Optional<DataResult.PartialResult<T>> optional = dataResult.error();
                    if (optional.isPresent()) {
                        LOGGER.error("Couldn't parse data file '{}' from '{}': {}", resourceLocation2, resourceLocation, optional.get().message());
                    }

                    dataResult.result().ifPresent(object -> {
                        // putIfAbsent keeps the first value for an id. A second file with the same
                        // id throws IllegalStateException, which is not among the caught types, so
                        // it escapes m_5944_ instead of being logged here.
                        if (map.putIfAbsent(resourceLocation2, (T)object) != null) {
                            throw new IllegalStateException("Duplicate data file ignored with ID " + resourceLocation2);
                        }
                    });
                } finally {
                    if (reader != null) {
                        reader.close();
                    }
                }
            } catch (IllegalArgumentException | IOException | JsonParseException exception) {
                LOGGER.error("Couldn't parse data file '{}' from '{}'", resourceLocation2, resourceLocation, exception);
            }
        }

        return map;
    }

    /**
     * Evaluates the data conditions attached to a record; returns {@code false}
     * when the record should be skipped. Accepts both the {@code forge:} and the
     * {@code neoforge:} condition-list keys.
     */
    private boolean conditionsMet(JsonObject object) {
        // The keys are checked in turn: when both are present both lists must pass, and a record
        // with neither key is kept.
        for (String key : new String[]{"forge:conditions", "neoforge:conditions"}) {
            if (object.has(key) && !CraftingHelper.processConditions(object, key, this.conditionContext)) {
                return false;
            }
        }
        return true;
    }
}
