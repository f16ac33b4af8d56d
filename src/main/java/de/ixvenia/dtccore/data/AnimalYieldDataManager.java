/*
 * Holds the server's animal-yield definitions. A reload listener decodes JSON under the
 * b7_core/animal_yields resource path with AnimalYieldDefinition.CODEC, resolves the item and
 * entity-type references and replaces one immutable Snapshot through a volatile field. Separately,
 * registerAdditional adds definitions at runtime into two copy-on-write maps capped at 256
 * entries. find consults the snapshot first and falls back to the additional maps, so a datapack
 * definition for an entity type wins. Readers never lock; only registerAdditional synchronizes,
 * and each reload publishes a whole new snapshot, so a reader sees either the old set or the new
 * one.
 */
package de.ixvenia.dtccore.data;

import com.mojang.logging.LogUtils;

import de.calsator.neofab.Bruecke2;
import net.neoforged.bus.api.SubscribeEvent;
import de.calsator.neofab.fml.common.EventBusSubscriber;
import de.calsator.neofab.neoforge.event.AddServerReloadListenersEvent;
import de.calsator.neofab.neoforge.resource.ListenerKey;
import de.ixvenia.dtccore.DtcCore;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import net.minecraft.core.Holder;
import net.minecraft.core.HolderLookup;
import net.minecraft.core.HolderSet;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.FileToIdConverter;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.packs.resources.ResourceManager;
import net.minecraft.server.packs.resources.SimpleJsonResourceReloadListener;
import net.minecraft.tags.TagKey;
import net.minecraft.util.profiling.ProfilerFiller;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.Items;

import org.slf4j.Logger;

/** Datapack reader plus atomically-replaced server-side animal-yield snapshot. */
@EventBusSubscriber(modid = "b7_core")
public final class AnimalYieldDataManager {
    /**
     * Upper bound on additionalById; once it holds this many entries, registerAdditional returns
     * false for every further call.
     */
    private static final int MAX_ADDITIONAL_DEFINITIONS = 256;

    private static final Logger LOGGER = LogUtils.getLogger();
    /**
     * Maps resources under b7_core/animal_yields ending in .json to definition ids: the path
     * relative to that directory, without the suffix.
     */
    private static final FileToIdConverter RESOURCE_LISTER = FileToIdConverter.json("b7_core/animal_yields");
    private static final ListenerKey<AnimalYieldReloadListener> LISTENER_KEY =
            ListenerKey.create(DtcCore.id("animal_yields"));
    /**
     * Replaced wholesale on each reload and never mutated; it starts empty, so lookups before the
     * first reload find no datapack entries.
     */
    private static volatile Snapshot snapshot = Snapshot.EMPTY;
    /**
     * Both additional maps are immutable and are replaced together under the class lock in
     * registerAdditional; reads go through the volatile fields without locking.
     */
    private static volatile Map<Identifier, ResolvedAnimalYieldDefinition> additionalById = Map.of();
    private static volatile Map<EntityType<?>, ResolvedAnimalYieldDefinition> additionalByType = Map.of();

    private AnimalYieldDataManager() {
    }

    @SubscribeEvent
    public static void onAddServerReloadListeners(AddServerReloadListenersEvent event) {
        event.addRetainedListener(LISTENER_KEY, new AnimalYieldReloadListener());
    }

    /** Datapack definitions retain precedence; additional registrations cannot replace them. */
    public static Optional<ResolvedAnimalYieldDefinition> find(EntityType<?> entityType) {
        // The additional map is consulted only when the snapshot has no entry, so a runtime
        // registration for the same type is shadowed while a datapack entry exists.
        ResolvedAnimalYieldDefinition dataPack = snapshot.byEntityType().get(entityType);
        return Optional.ofNullable(dataPack != null ? dataPack : additionalByType.get(entityType));
    }

    /**
     * Both accessors return the current snapshot's unmodifiable maps; a later reload swaps in new
     * maps rather than changing these.
     */
    public static Map<Identifier, AnimalYieldDefinition> definitions() {
        return snapshot.definitions();
    }

    public static Map<Identifier, ResolvedAnimalYieldDefinition> resolvedDefinitions() {
        return snapshot.resolvedDefinitions();
    }

    /** Registers an additional definition; existing ids or entity types are never replaced. */
    public static synchronized boolean registerAdditional(
            Identifier id,
            EntityType<?> entityType,
            AnimalYieldDefinition definition) {
        // Duplicates are checked only among additional registrations; a type already covered by a
        // datapack is accepted here, but find prefers the datapack entry.
        if (additionalById.size() >= MAX_ADDITIONAL_DEFINITIONS || additionalById.containsKey(id)
                || additionalByType.containsKey(entityType) || definition.validateForRegistration().isError()) {
            return false;
        }
        // Both null and air count as an unresolved item, so an unknown meat id makes the whole
        // registration fail.
        Item meatItem = BuiltInRegistries.ITEM.getValue(definition.meatItem());
        if (meatItem == null || meatItem == Items.AIR) {
            return false;
        }
        List<ResolvedAnimalYieldDefinition.ResolvedSpecialResource> specials = new ArrayList<>();
        // Any unresolved special item returns before anything is published, leaving both maps
        // unchanged.
        for (AnimalYieldDefinition.SpecialResource special : definition.specialResources()) {
            Item item = BuiltInRegistries.ITEM.getValue(special.item());
            if (item == null || item == Items.AIR) {
                return false;
            }
            specials.add(new ResolvedAnimalYieldDefinition.ResolvedSpecialResource(
                    item, special.amount(), special.chance()));
        }
        ResolvedAnimalYieldDefinition resolved = new ResolvedAnimalYieldDefinition(id, definition, meatItem, specials);
        // Copy, add, then republish immutable copies, so readers holding the previous maps never
        // see them change.
        var ids = new java.util.LinkedHashMap<>(additionalById);
        var types = new java.util.LinkedHashMap<>(additionalByType);
        ids.put(id, resolved);
        types.put(entityType, resolved);
        additionalById = Map.copyOf(ids);
        additionalByType = Map.copyOf(types);
        return true;
    }

    public static Map<Identifier, ResolvedAnimalYieldDefinition> additionalDefinitions() {
        return additionalById;
    }

    private static final class AnimalYieldReloadListener
            extends SimpleJsonResourceReloadListener<AnimalYieldDefinition> {
        private AnimalYieldReloadListener() {
            super(AnimalYieldDefinition.CODEC, RESOURCE_LISTER);
        }

        @Override
        protected void apply(
                Map<Identifier, AnimalYieldDefinition> preparations,
                ResourceManager resourceManager,
                ProfilerFiller profiler) {
            // Runs on each reload with the decoded files keyed by definition id; the entries are
            // sorted by id first, so tie-breaks and warnings below repeat the same way on every
            // reload.
            var registries = Bruecke2.registryLookup(this);
            HolderLookup.RegistryLookup<EntityType<?>> entityTypes = registries.lookupOrThrow(Registries.ENTITY_TYPE);
            HolderLookup.RegistryLookup<Item> items = registries.lookupOrThrow(Registries.ITEM);

            List<Map.Entry<Identifier, AnimalYieldDefinition>> ordered = new ArrayList<>(preparations.entrySet());
            ordered.sort(Map.Entry.comparingByKey(Comparator.naturalOrder()));
            Map<Identifier, AnimalYieldDefinition> definitions = new LinkedHashMap<>();
            Map<Identifier, ResolvedAnimalYieldDefinition> resolvedDefinitions = new LinkedHashMap<>();
            // A definition whose meat or special item is missing is left out of both maps after an
            // error is logged.
            for (var entry : ordered) {
                Optional<ResolvedAnimalYieldDefinition> resolved =
                        resolveItems(entry.getKey(), entry.getValue(), items);
                if (resolved.isPresent()) {
                    definitions.put(entry.getKey(), entry.getValue());
                    resolvedDefinitions.put(entry.getKey(), resolved.orElseThrow());
                }
            }

            Map<EntityType<?>, ResolvedAnimalYieldDefinition> byEntityType = new LinkedHashMap<>();
            // Tags are resolved before explicit types because tag entries use putIfAbsent, so the
            // first tag in sorted order keeps a type. Explicit entries then use put, so they
            // replace any tag entry, and between two explicit definitions the later id wins.
            // Example: tag definitions a:x and b:y both cover a type and explicit c:z names it;
            // a:x is kept over b:y, then c:z replaces a:x.
            for (var entry : resolvedDefinitions.entrySet()) {
                if (entry.getValue().definition().targetsTag()) {
                    resolveTag(entry.getKey(), entry.getValue(), entityTypes, byEntityType);
                }
            }
            for (var entry : resolvedDefinitions.entrySet()) {
                if (!entry.getValue().definition().targetsTag()) {
                    resolveExplicitType(entry.getKey(), entry.getValue(), entityTypes, byEntityType);
                }
            }

            // Publishing is one volatile write of a new Snapshot, done only after every map is
            // built.
            snapshot = new Snapshot(definitions, resolvedDefinitions, byEntityType);
            LOGGER.info(
                    "Loaded {} animal-yield definitions resolving {} entity types",
                    resolvedDefinitions.size(),
                    byEntityType.size());
        }

        /**
         * Resolves the meat item and each special item through the reload's item lookup; the first
         * missing reference logs an error and yields empty, so no partially resolved definition is
         * produced.
         */
        private static Optional<ResolvedAnimalYieldDefinition> resolveItems(
                Identifier definitionId,
                AnimalYieldDefinition definition,
                HolderLookup.RegistryLookup<Item> items) {
            Optional<Holder.Reference<Item>> meatHolder =
                    items.get(ResourceKey.create(Registries.ITEM, definition.meatItem()));
            if (meatHolder.isEmpty()) {
                LOGGER.error("Animal-yield definition {} references missing meat item {}",
                        definitionId, definition.meatItem());
                return Optional.empty();
            }
            List<ResolvedAnimalYieldDefinition.ResolvedSpecialResource> specialResources = new ArrayList<>();
            for (AnimalYieldDefinition.SpecialResource special : definition.specialResources()) {
                Optional<Holder.Reference<Item>> itemHolder =
                        items.get(ResourceKey.create(Registries.ITEM, special.item()));
                if (itemHolder.isEmpty()) {
                    LOGGER.error("Animal-yield definition {} references missing special item {}",
                            definitionId, special.item());
                    return Optional.empty();
                }
                specialResources.add(new ResolvedAnimalYieldDefinition.ResolvedSpecialResource(
                        itemHolder.orElseThrow().value(), special.amount(), special.chance()));
            }
            return Optional.of(new ResolvedAnimalYieldDefinition(
                    definitionId,
                    definition,
                    meatHolder.orElseThrow().value(),
                    specialResources));
        }

        private static void resolveTag(
                Identifier definitionId,
                ResolvedAnimalYieldDefinition definition,
                HolderLookup.RegistryLookup<EntityType<?>> entityTypes,
                Map<EntityType<?>, ResolvedAnimalYieldDefinition> destination) {
            // targetId is read as a tag id here; a tag that is absent or not bound to contents is
            // logged and contributes nothing.
            TagKey<EntityType<?>> targetTag = TagKey.create(Registries.ENTITY_TYPE, definition.definition().targetId());
            Optional<HolderSet.Named<EntityType<?>>> holders = entityTypes.get(targetTag);
            if (holders.isEmpty() || !holders.orElseThrow().isBound()) {
                LOGGER.error("Animal-yield definition {} references missing entity-type tag {}",
                        definitionId, targetTag.location());
                return;
            }
            for (Holder<EntityType<?>> holder : holders.orElseThrow()) {
                // putIfAbsent keeps whichever tag definition claimed the type first in sorted
                // order and warns about the later one.
                ResolvedAnimalYieldDefinition previous = destination.putIfAbsent(holder.value(), definition);
                if (previous != null) {
                    LOGGER.warn(
                            "Entity type {} is covered by both tag definitions {} and {}; keeping {}",
                            holder.getRegisteredName(), previous.id(), definitionId, previous.id());
                }
            }
        }

        private static void resolveExplicitType(
                Identifier definitionId,
                ResolvedAnimalYieldDefinition definition,
                HolderLookup.RegistryLookup<EntityType<?>> entityTypes,
                Map<EntityType<?>, ResolvedAnimalYieldDefinition> destination) {
            // targetId names a single entity type here; a missing type is logged and skipped.
            ResourceKey<EntityType<?>> target =
                    ResourceKey.create(Registries.ENTITY_TYPE, definition.definition().targetId());
            Optional<Holder.Reference<EntityType<?>>> holder = entityTypes.get(target);
            if (holder.isEmpty()) {
                LOGGER.error("Animal-yield definition {} references missing entity type {}",
                        definitionId, target.identifier());
                return;
            }
            // put replaces whatever was there, a tag entry or an earlier explicit definition, and
            // the replaced id is logged.
            ResolvedAnimalYieldDefinition previous = destination.put(holder.orElseThrow().value(), definition);
            if (previous != null) {
                LOGGER.warn("Explicit animal-yield definition {} overrides tag definition {} for {}",
                        definitionId, previous.id(), target.identifier());
            }
        }
    }

    private record Snapshot(
            Map<Identifier, AnimalYieldDefinition> definitions,
            Map<Identifier, ResolvedAnimalYieldDefinition> resolvedDefinitions,
            Map<EntityType<?>, ResolvedAnimalYieldDefinition> byEntityType
    ) {
        /**
         * Value of snapshot before the first reload.
         */
        private static final Snapshot EMPTY = new Snapshot(Map.of(), Map.of(), Map.of());

        /**
         * Map.copyOf makes each map unmodifiable and throws on null keys or values; it does not
         * keep the insertion order of the LinkedHashMaps built in apply.
         */
        private Snapshot {
            definitions = Map.copyOf(definitions);
            resolvedDefinitions = Map.copyOf(resolvedDefinitions);
            byEntityType = Map.copyOf(byEntityType);
        }
    }
}
