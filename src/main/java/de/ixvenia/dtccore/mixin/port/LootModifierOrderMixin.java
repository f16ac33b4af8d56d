/*
 * Rebuilds the registered loot modifier map after LootModifierManager.apply returns. Registered
 * modifiers are kept unless their namespace starts with b7 and their forge:conditions fail. b7
 * entries in the raw JSON that were never registered are checked and decoded here. Everything kept
 * is sorted by its JSON priority, highest first, and stored in an ImmutableMap whose iteration
 * order follows that sort.
 */
package de.ixvenia.dtccore.mixin.port;

import com.google.common.collect.ImmutableMap;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.mojang.logging.LogUtils;
import com.mojang.serialization.JsonOps;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.packs.resources.ResourceManager;
import net.minecraft.util.profiling.ProfilerFiller;
import net.minecraftforge.common.crafting.CraftingHelper;
import net.minecraftforge.common.crafting.conditions.ICondition;
import net.minecraftforge.common.loot.IGlobalLootModifier;
import net.minecraftforge.common.loot.LootModifierManager;

import org.slf4j.Logger;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Sortiert die Loot-Modifier nach dem {@code priority}-Feld ihrer JSONs
 * und wertet für b7-Modifier das {@code forge:conditions}-Gate aus.
 *
 * <p>Läuft am Ende von {@code LootModifierManager.apply()} und baut
 * {@code registeredLootModifiers} neu auf.</p>
 */
@Mixin(LootModifierManager.class)
public abstract class LootModifierOrderMixin {

    @Unique
    private static final Logger DTC_CORE$LOGGER = LogUtils.getLogger();

    @Shadow(remap = false)
    private Map<ResourceLocation, IGlobalLootModifier> registeredLootModifiers;

    @Inject(
            method = "apply(Ljava/util/Map;Lnet/minecraft/server/packs/resources/ResourceManager;Lnet/minecraft/util/profiling/ProfilerFiller;)V",
            at = @At("RETURN"))
    private void dtcCore$block7Modifiers(
            Map<ResourceLocation, JsonElement> objectIn,
            ResourceManager resourceManager,
            ProfilerFiller profiler,
            CallbackInfo ci) {
        // Bereits geladene Modifier übernehmen; b7-Modifier mit nicht
        // erfüllten Conditions fallen heraus.
        List<Map.Entry<ResourceLocation, IGlobalLootModifier>> sorted = new ArrayList<>();
        // Seeded with every registered id, so the second loop skips b7 entries the first loop
        // already kept or filtered.
        Set<ResourceLocation> seen = new HashSet<>(this.registeredLootModifiers.keySet());
        List<ResourceLocation> filtered = new ArrayList<>();
        for (Map.Entry<ResourceLocation, IGlobalLootModifier> modifier : this.registeredLootModifiers.entrySet()) {
            // Only b7 namespaces are gated here; other modifiers stay as registered even if their
            // JSON has forge:conditions. An id with no JSON yields null, which
            // dtcCore$conditionsMet lets pass.
            if (modifier.getKey().m_135827_().startsWith("b7")
                    && !dtcCore$conditionsMet(modifier.getKey(), objectIn.get(modifier.getKey()))) {
                filtered.add(modifier.getKey());
            } else {
                sorted.add(modifier);
            }
        }
        // b7-Modifier, die noch nicht registriert sind, selbst dekodieren.
        for (Map.Entry<ResourceLocation, JsonElement> uncompiled : objectIn.entrySet()) {
            ResourceLocation id = uncompiled.getKey();
            if (!id.m_135827_().startsWith("b7") || seen.contains(id)) {
                continue;
            }
            seen.add(id);
            if (!dtcCore$conditionsMet(id, uncompiled.getValue())) {
                filtered.add(id);
                continue;
            }
            // A decode error only logs a warning and drops the entry; a partial result, if the
            // codec yields one, is still added.
            IGlobalLootModifier.DIRECT_CODEC.parse(JsonOps.INSTANCE, uncompiled.getValue())
                    .resultOrPartial(error -> LootModifierManager.LOGGER.warn(
                            "Could not decode GlobalLootModifier with json id {} - error: {}", id, error))
                    .ifPresent(modifier -> sorted.add(Map.entry(id, modifier)));
        }

        // Höhere Priorität zuerst.
        sorted.sort((entry1, entry2) -> Integer.compare(
                dtcCore$priority(objectIn.get(entry2.getKey())),
                dtcCore$priority(objectIn.get(entry1.getKey()))));

        // List.sort is stable, so equal priorities keep the collection order: registered modifiers
        // first, then newly decoded b7 ones. Example: priorities 500, none and 2000 end up ordered
        // 2000, 1000, 500.
        ImmutableMap.Builder<ResourceLocation, IGlobalLootModifier> builder = ImmutableMap.builder();
        int b7Count = 0;
        for (Map.Entry<ResourceLocation, IGlobalLootModifier> entry : sorted) {
            // The builder keeps insertion order, so the sort survives; duplicate keys would make
            // build() throw, and the seen set keeps ids unique.
            builder.put(entry.getKey(), entry.getValue());
            if (entry.getKey().m_135827_().startsWith("b7")) {
                b7Count++;
            }
        }
        this.registeredLootModifiers = builder.build();

        // Counted after filtering, so skipped modifiers are not included in either number.
        DTC_CORE$LOGGER.info("Loot modifiers active: {} ({} from Block 7)", sorted.size(), b7Count);
        if (!filtered.isEmpty()) {
            DTC_CORE$LOGGER.info("Loot modifiers skipped by forge:conditions: {}", filtered);
        }
        DTC_CORE$LOGGER.info("Loot modifier order (priority): {}",
                sorted.stream()
                        .map(entry -> entry.getKey() + "(" + dtcCore$priority(objectIn.get(entry.getKey())) + ")")
                        .collect(Collectors.joining(", ")));
    }

    /** Wertet das {@code forge:conditions}-Array per Forge-CraftingHelper aus. */
    @Unique
    private static boolean dtcCore$conditionsMet(ResourceLocation id, JsonElement json) {
        // Anything that is not a JSON object, including null, or lacks the key passes.
        if (json instanceof JsonObject object && object.has("forge:conditions")) {
            try {
                return CraftingHelper.processConditions(object, "forge:conditions",
                        ICondition.IContext.EMPTY);
            } catch (RuntimeException e) {
                // Nicht lesbare Conditions: Modifier überspringen.
                LootModifierManager.LOGGER.warn(
                        "Could not read forge:conditions of GlobalLootModifier with json id {} - error: {}",
                        id, e.getMessage());
                // Unreadable conditions count as failed, so the modifier is dropped rather than
                // loaded.
                return false;
            }
        }
        return true;
    }

    @Unique
    private static int dtcCore$priority(JsonElement json) {
        // Missing or non-primitive values get the default; a primitive getAsInt cannot read, such
        // as a non-numeric string, throws and is caught below.
        if (json instanceof JsonObject object
                && object.has("priority")
                && object.get("priority").isJsonPrimitive()) {
            try {
                return object.get("priority").getAsInt();
            } catch (RuntimeException ignored) {
                // Ungültiger Wert: Standardpriorität
            }
        }
        // With default 1000, example priorities 1500 sort before unprioritized modifiers and 200
        // after them.
        return 1000;
    }
}
