// Stand-in for the loader's LootModifierManager: plain, only what b7_core calls.
package de.calsator.neofab.neoforge.common.loot;

import com.google.gson.JsonElement;
import com.mojang.serialization.JsonOps;
import com.mojang.serialization.MapCodec;
import de.calsator.neofab.neoforge.registries.NeoForgeRegistries;
import it.unimi.dsi.fastutil.objects.ObjectArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.storage.loot.LootContext;

// The global loot modifiers read from data/<ns>/loot_modifiers/*.json: each file names its codec
// in "type" (an id of the loader's loot modifier serializer registry).
public class LootModifierManager {
    private Map<Identifier, IGlobalLootModifier> registeredLootModifiers = Map.of();

    // Replaces the modifiers with those decoded from the files (id -> JSON); a file that does not
    // decode is skipped with an error on stderr, as the loader logs and skips it.
    public void apply(Map<Identifier, JsonElement> files) {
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

    // Runs every modifier over the loot a table generated, in load order.
    public ObjectArrayList<ItemStack> modifyLoot(ObjectArrayList<ItemStack> generatedLoot, LootContext context) {
        for (IGlobalLootModifier modifier : registeredLootModifiers.values()) {
            generatedLoot = modifier.apply(generatedLoot, context);
        }
        return generatedLoot;
    }
}
