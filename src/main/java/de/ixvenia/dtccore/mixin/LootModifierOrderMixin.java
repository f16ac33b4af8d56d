/*
 * Adds loot modifier files from namespaces starting with "b7" to the manager's reload, then
 * re-registers all modifiers sorted by a JSON "priority" value. The prepare hook scans every
 * loot_modifiers JSON file and adds each b7 file that is not already in the returned map; a file
 * that fails to read is logged and skipped. The apply hook rebuilds registeredLootModifiers in
 * descending priority order, reading each priority from the files map it receives. It then logs
 * the counts and the final order.
 */
package de.ixvenia.dtccore.mixin;

import com.google.common.collect.ImmutableMap;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.Reader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.resources.FileToIdConverter;
import net.minecraft.resources.Identifier;
import net.minecraft.server.packs.resources.Resource;
import net.minecraft.server.packs.resources.ResourceManager;
import net.minecraft.util.profiling.ProfilerFiller;
import de.calsator.neofab.neoforge.common.loot.IGlobalLootModifier;
import de.calsator.neofab.neoforge.common.loot.LootModifierManager;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * Laedt zusaetzlich die Loot-Modifier aus b7*-Namespaces und ordnet danach alle
 * registrierten Loot-Modifier nach <b>Prioritaet hoch -> niedrig</b>.
 */
@Mixin(value = LootModifierManager.class, remap = false)
public abstract class LootModifierOrderMixin {

    @Unique
    private static final Logger B7$LOG = LoggerFactory.getLogger("b7_core/loot_modifiers");

    /**
     * The apply hook replaces this field with an immutable map in sorted order, so later reads of
     * the field see that order.
     */
    @Shadow
    private Map<Identifier, IGlobalLootModifier> registeredLootModifiers;

    /** Prioritaet fuer Modifier ohne (gueltige) {@code priority}-Angabe. */
    @Unique
    private static final int B7$STANDARD_PRIORITAET = 1000;

    /**
     * cancellable is required so that setReturnValue may replace the map that prepare returned.
     */
    @Inject(method = "prepare(Lnet/minecraft/server/packs/resources/ResourceManager;Lnet/minecraft/util/profiling/ProfilerFiller;)Ljava/util/Map;", at = @At("RETURN"), cancellable = true)
    private void b7$addBlock7Modifiers(ResourceManager manager, ProfilerFiller profiler, CallbackInfoReturnable<Map<Identifier, JsonElement>> cir) {
        // b7*-Modifier, die noch nicht geladen wurden, selbst einlesen und ergaenzen.
        Map<Identifier, JsonElement> result = new HashMap<>(cir.getReturnValue());
        // fileToId removes the loot_modifiers folder and the .json suffix, so the ids match the
        // keys in result.
        FileToIdConverter conv = FileToIdConverter.json("loot_modifiers");
        for (Map.Entry<Identifier, Resource> entry: conv.listMatchingResources(manager).entrySet()) {
            Identifier id = conv.fileToId(entry.getKey());
            // Entries that are already loaded win, so a b7 id already present is not read again;
            // ids from other namespaces are ignored here.
            if (id.getNamespace().startsWith("b7") && !result.containsKey(id)) {
                // The reader is closed in every case. Any exception, whether I/O or malformed
                // JSON, skips only this file; the remaining files still load.
                try (Reader reader = entry.getValue().openAsReader()) {
                    result.put(id, JsonParser.parseReader(reader));
                } catch (Exception e) {
                    B7$LOG.error("Couldn't read loot modifier {} from {}", id, entry.getValue().sourcePackId(), e);
                }
            }
        }
        // The return value is always replaced, even when nothing was added; result is a HashMap
        // copy, so put works whatever kind of map prepare returned.
        cir.setReturnValue(result);
    }

    @Inject(method = "apply(Ljava/util/Map;Lnet/minecraft/server/packs/resources/ResourceManager;Lnet/minecraft/util/profiling/ProfilerFiller;)V", at = @At("RETURN"))
    private void b7$sortByPriority(Map<Identifier, JsonElement> files, ResourceManager manager, ProfilerFiller profiler, CallbackInfo ci) {
        // Hoehere Prioritaet zuerst, stabile Sortierung laesst Gleiche in Ladereihenfolge.
        List<Map.Entry<Identifier, IGlobalLootModifier>> sorted = new ArrayList<>(registeredLootModifiers.entrySet());
        // Arguments are swapped for descending order. List.sort is stable, so equal priorities
        // keep their earlier order. An id missing from files gets the default of 1000, so
        // priorities 2000, none and 500 end up in that order.
        sorted.sort((first, second) -> Integer.compare(b7$priority(files.get(second.getKey())), b7$priority(files.get(first.getKey()))));
        // ImmutableMap keeps insertion order, so the builder fixes the sorted order. Keys are
        // unique because they come from map entries.
        ImmutableMap.Builder<Identifier, IGlobalLootModifier> builder = ImmutableMap.builder();
        int block7 = 0;
        for (Map.Entry<Identifier, IGlobalLootModifier> entry: sorted) {
            builder.put(entry.getKey(), entry.getValue());
            // The b7 count is used only in the log line.
            if (entry.getKey().getNamespace().startsWith("b7")) {
                block7++;
            }
        }
        registeredLootModifiers = builder.build();
        B7$LOG.info("Loot modifiers active: {} ({} from Block 7), order by priority as in 26.2", sorted.size(), block7);
        // Produces space-separated "id(priority)" entries, for example "b7x:a(2000)
        // minecraft:b(1000)".
        StringBuilder order = new StringBuilder();
        for (Map.Entry<Identifier, IGlobalLootModifier> entry: sorted) {
            if (!order.isEmpty()) {
                order.append(' ');
            }
            order.append(entry.getKey()).append('(').append(b7$priority(files.get(entry.getKey()))).append(')');
        }
        B7$LOG.info("Loot modifier order (applied first to last): {}", order);
    }

    /**
     * A null json, a non-object, a missing key or a non-primitive value falls back to 1000. A
     * primitive is read with getAsInt, so 2.7 becomes 2, the string "12" becomes 12, and "high" or
     * true throw and yield 1000.
     */
    @Unique
    private static int b7$priority(JsonElement json) {
        // Fehlende oder ungueltige "priority" ergibt den Standardwert.
        if (json instanceof JsonObject object && object.has("priority") && object.get("priority").isJsonPrimitive()) {
            try {
                return object.get("priority").getAsInt();
            } catch (RuntimeException e) {
                return B7$STANDARD_PRIORITAET;
            }
        }
        return B7$STANDARD_PRIORITAET;
    }
}
