// Stand-in for the loader's LootModifierManager: plain, only what b7_core calls.
package de.calsator.neofab.neoforge.common.loot;

import com.google.gson.JsonElement;
import com.google.gson.JsonParser;
import com.mojang.serialization.JsonOps;
import com.mojang.serialization.MapCodec;
import de.calsator.neofab.neoforge.registries.NeoForgeRegistries;
import it.unimi.dsi.fastutil.objects.ObjectArrayList;
import java.io.IOException;
import java.io.Reader;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.FileToIdConverter;
import net.minecraft.resources.Identifier;
import net.minecraft.server.packs.resources.Resource;
import net.minecraft.server.packs.resources.ResourceManager;
import net.minecraft.util.profiling.ProfilerFiller;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.storage.loot.LootContext;

// The global loot modifiers read from data/<ns>/loot_modifiers/*.json: each file names its codec
// in "type" (an id of the loader's loot modifier serializer registry).
public class LootModifierManager {
    private Map<Identifier, IGlobalLootModifier> registeredLootModifiers = Map.of();

    // The data reload's first step: every loot_modifiers/*.json file of the data on the class path,
    // by id; a file that cannot be read is skipped with an error on stderr.
    protected Map<Identifier, JsonElement> prepare(ResourceManager manager, ProfilerFiller profiler) {
        Map<Identifier, JsonElement> files = new LinkedHashMap<>();
        // Every JSON file under loot_modifiers loads here, whereas the loader loads only the
        // modifiers named in the entries list of its global_loot_modifiers.json index.
        FileToIdConverter lister = FileToIdConverter.json("loot_modifiers");
        for (Map.Entry<Identifier, Resource> file : lister.listMatchingResources(manager).entrySet()) {
            try (Reader reader = file.getValue().openAsReader()) {
                files.put(lister.fileToId(file.getKey()), JsonParser.parseReader(reader));
            } catch (IOException | RuntimeException e) {
                System.err.println("Could not read loot modifier " + file.getKey() + ": " + e.getMessage());
            }
        }
        return files;
    }

    // Replaces the modifiers with those decoded from the files (id -> JSON); a file that does not
    // decode is skipped with an error on stderr, as the loader logs and skips it.
    protected void apply(Map<Identifier, JsonElement> files, ResourceManager manager, ProfilerFiller profiler) {
        Map<Identifier, IGlobalLootModifier> loaded = new LinkedHashMap<>();
        for (Map.Entry<Identifier, JsonElement> file : files.entrySet()) {
            try {
                Identifier type = Identifier.parse(file.getValue().getAsJsonObject().get("type").getAsString());
                MapCodec<? extends IGlobalLootModifier> codec = BuiltInRegistries
                        .registry(NeoForgeRegistries.Keys.GLOBAL_LOOT_MODIFIER_SERIALIZERS).getOptional(type)
                        .orElseThrow(() -> new IllegalArgumentException("Unknown loot modifier type " + type));
                loaded.put(file.getKey(), codec.codec().parse(JsonOps.INSTANCE, file.getValue()).getOrThrow());
            } catch (RuntimeException e) {
                System.err.println("Could not load loot modifier " + file.getKey() + ": " + e.getMessage());
            }
        }
        registeredLootModifiers = Collections.unmodifiableMap(loaded);
    }

    // The host's data reload: prepare, then apply.
    public void reload(ResourceManager manager) {
        ProfilerFiller profiler = new ProfilerFiller() {
        };
        apply(prepare(manager, profiler), manager, profiler);
    }

    // Runs every modifier over the loot a table generated, in load order.
    public ObjectArrayList<ItemStack> modifyLoot(ObjectArrayList<ItemStack> generatedLoot, LootContext context) {
        for (IGlobalLootModifier modifier : registeredLootModifiers.values()) {
            generatedLoot = modifier.apply(generatedLoot, context);
        }
        return generatedLoot;
    }
}
