/*
 * Assigns a block-damage profile to each item in two layers: data-driven definitions loaded from
 * JSON and resolved against the item registry, and a built-in fallback chosen from item tags and
 * the tokens of the item's registry path. The reload listener only stores raw definitions; they
 * are turned into per-item profiles by rebuild, which runs on the server tag-update event because
 * tag targets need bound tag membership. resolve checks the resolved data map first, then a lazily
 * filled fallback cache that each rebuild clears. Both maps are replaced as a whole through
 * volatile fields, so readers see either the previous map or the new one, never a partly built
 * one.
 */
package de.ixvenia.dtccore.blockhp;

import com.mojang.logging.LogUtils;

import de.ixvenia.dtccore.DtcCore;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.FileToIdConverter;
import net.minecraft.resources.Identifier;
import net.minecraft.server.packs.resources.ResourceManager;
import net.minecraft.server.packs.resources.SimpleJsonResourceReloadListener;
import net.minecraft.tags.ItemTags;
import net.minecraft.tags.TagKey;
import net.minecraft.util.profiling.ProfilerFiller;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.neoforged.bus.api.SubscribeEvent;
import de.calsator.neofab.fml.common.EventBusSubscriber;
import de.calsator.neofab.neoforge.event.AddServerReloadListenersEvent;
import de.calsator.neofab.neoforge.event.TagsUpdatedEvent;
import de.calsator.neofab.neoforge.resource.ListenerKey;

import org.slf4j.Logger;

/**
 * Reload-able weapon/tool mitigation profiles keyed by real registered items.
 *
 * <p>Data files live in {@code data/<namespace>/b7_core/block_damage_profiles/*.json}. Tags are
 * resolved through TagsUpdatedEvent and logged when a tag name is invalid or has no current
 * entries. Items without a data profile fall back to a built-in profile chosen by tag or name.</p>
 */
@EventBusSubscriber(modid = "b7_core")
public final class BlockDamageProfiles {
    private static final Logger LOGGER = LogUtils.getLogger();
    /**
     * Lists JSON files under b7_core/block_damage_profiles in every namespace; each file id
     * without its extension becomes the definition key, and its path feeds profilePriority.
     */
    private static final FileToIdConverter RESOURCE_LISTER = FileToIdConverter.json("b7_core/block_damage_profiles");
    private static final ListenerKey<ReloadListener> LISTENER_KEY = ListenerKey.create(DtcCore.id("block_damage_profiles"));
    /**
     * Swapped as a whole by rebuild for an immutable copy; volatile so resolve can read it without
     * locking. It stays empty until the first tag update, so until then every non-empty stack goes
     * through fallback.
     */
    private static volatile Map<Item, BlockDamageProfile> dataProfiles = Map.of();
    /**
     * Raw definitions from the last resource reload, keyed by file id; written by the listener's
     * apply and read by rebuild.
     */
    private static volatile Map<Identifier, BlockDamageProfileDefinition> definitions = Map.of();
    /**
     * Identity-keyed because items are registry singletons; it is not thread-safe by itself, so
     * every access synchronizes on the map. It only holds items without a data profile.
     */
    private static final Map<Item, BlockDamageProfile> FALLBACK_CACHE = new IdentityHashMap<>();

    /**
     * Arguments map positionally onto the parameters of the profile helper at the end of the
     * class, so a new field must be added at the same position in every call. HAND is also what
     * resolve returns for an empty stack.
     */
    public static final BlockDamageProfile HAND = profile("builtin/hand", "hand", 0.35, 60, 0.30, 0.40, 60, 0.30, 0.40, 0.10, 1.0, 1.00, 1.00, 2.00, 0.35, 0.70, 0.25, 0.20, 0.08, 0.05, 0.01, 0.00, 0.00, 2.5, 0.00, 1.0, 1.0, 0, "none", "none", 0.35);
    public static final BlockDamageProfile REPAIR_HAMMER = profile("builtin/repair_hammer", "repair_hammer", 12.5, 70, 0.12, 0.30, 70, 0.12, 0.30, 0.85, 1.35, 0.70, 1.00, 1.20, 0.25, 0.40, 0.35, 0.30, 0.18, 0.30, 0.12, 0.05, 0.00, 3.5, 0.00, 1.0, 1.15, 1, "none", "none", 12.5);
    public static final BlockDamageProfile NORMAL_HAMMER = profile("builtin/normal_hammer", "normal_hammer", 13.5, 70, 0.12, 0.30, 55, 0.20, 0.35, 0.95, 1.45, 0.75, 1.00, 1.30, 0.20, 0.45, 0.40, 0.35, 0.20, 0.35, 0.15, 0.06, 0.00, 3.5, 0.00, 1.0, 1.20, 1, "none", "none", 14.0);
    public static final BlockDamageProfile AXE = profile("builtin/axe", "axe", 22, 65, 0.40, 0.50, 45, 0.40, 0.55, 1.15, 1.55, 0.90, 1.00, 1.10, 0.20, 0.80, 0.22, 0.15, 0.08, 0.10, 0.04, 0.05, 0.00, 4.5, 0.00, 1.0, 1.35, 1, "none", "none", 42.0);
    public static final BlockDamageProfile PICKAXE = profile("builtin/pickaxe", "pickaxe", 20, 65, 0.25, 0.35, 45, 0.30, 0.40, 1.15, 1.55, 0.10, 0.22, 1.30, 0.45, 0.10, 1.00, 1.00, 0.85, 0.75, 0.55, 0.16, 0.00, 4.5, 0.00, 1.0, 1.35, 1, "none", "none", 42.0);
    public static final BlockDamageProfile SHOVEL = profile("builtin/shovel", "shovel", 18, 65, 0.25, 0.35, 45, 0.30, 0.40, 1.05, 1.50, 0.80, 0.25, 1.10, 1.00, 0.35, 0.15, 0.12, 0.04, 0.04, 0.01, 0.02, 0.00, 4.5, 0.00, 1.0, 1.35, 1, "none", "none", 32.0);
    public static final BlockDamageProfile SLEDGEHAMMER = profile("builtin/sledgehammer", "sledgehammer", 60, 34, 0.515, 0.52, 24, 0.515, 0.60, 3.65, 2.00, 1.00, 1.00, 1.50, 0.60, 1.00, 1.00, 1.00, 0.95, 0.90, 0.65, 0.30, 0.00, 4.0, 0.00, 1.0, 1.50, 2, "none", "none", 75.0);
    public static final BlockDamageProfile CROWBAR = profile("builtin/crowbar", "crowbar", 18, 55, 0.30, 0.40, 40, 0.35, 0.45, 1.20, 1.55, 0.55, 0.55, 1.40, 0.15, 0.25, 0.35, 0.45, 0.18, 1.00, 0.65, 0.25, 0.00, 4.0, 0.00, 1.0, 1.30, 1, "none", "none", 28.0);
    public static final BlockDamageProfile WRENCH = profile("builtin/wrench", "wrench", 16, 60, 0.25, 0.35, 45, 0.30, 0.40, 1.05, 1.50, 0.30, 0.30, 0.80, 0.12, 0.20, 0.30, 0.35, 0.20, 1.00, 0.70, 0.22, 0.00, 4.0, 0.00, 1.0, 1.25, 1, "none", "none", 26.0);
    public static final BlockDamageProfile SAW = profile("builtin/saw", "saw", 28, 90, 0.15, 0.25, 70, 0.20, 0.30, 1.10, 1.45, 1.00, 1.25, 1.00, 0.25, 0.80, 0.15, 0.12, 0.05, 0.35, 0.15, 0.10, 0.00, 4.0, 0.00, 1.0, 1.20, 1, "none", "none", 46.0);
    public static final BlockDamageProfile BLADE = profile("builtin/blade", "blade", 5, 120, 0.25, 0.35, 60, 0.20, 0.30, 0.70, 1.30, 1.00, 0.25, 0.80, 0.20, 1.00, 0.08, 0.05, 0.03, 0.04, 0.01, 0.02, 0.00, 3.5, 0.00, 1.0, 1.25, 1, "none", "none", 8.0);
    public static final BlockDamageProfile BLUNT = profile("builtin/blunt", "blunt", 14, 55, 0.25, 0.32, 40, 0.30, 0.40, 1.25, 1.55, 0.75, 0.75, 1.25, 0.25, 0.65, 0.28, 0.24, 0.12, 0.18, 0.05, 0.06, 0.00, 3.7, 0.00, 1.0, 1.30, 1, "none", "none", 18.0);
    public static final BlockDamageProfile GENERIC_TOOL = profile("builtin/generic_tool", "tool", 6, 60, 0.30, 0.40, 45, 0.35, 0.45, 0.85, 1.40, 0.50, 0.35, 1.00, 0.35, 0.35, 0.35, 0.25, 0.12, 0.18, 0.06, 0.03, 0.00, 4.0, 0.00, 1.0, 1.20, 1, "none", "none", 10.0);
    public static final BlockDamageProfile UTILITY_TOOL = profile("builtin/utility_tool", "utility_tool", 8, 60, 0.25, 0.35, 45, 0.30, 0.40, 0.90, 1.40, 0.65, 0.45, 0.80, 0.60, 0.50, 0.18, 0.15, 0.06, 0.08, 0.02, 0.02, 0.00, 4.0, 0.00, 1.0, 1.15, 1, "none", "none", 10.0);
    /**
     * These profiles set an ammo kind other than "none", and EXPLOSIVE also sets an explosion
     * kind, so resolveManagedMelee replaces them with HAND.
     */
    public static final BlockDamageProfile AMMUNITION = profile("builtin/ammunition", "ammunition", 0, 60, 0.05, 0.10, 60, 0.05, 0.10, 0.00, 1.00, 0.00, 0.00, 0.00, 0.00, 0.00, 0.00, 0.00, 0.00, 0.00, 0.00, 0.00, 0.00, 0.0, 0.00, 1.0, 1.0, 0, "ammo", "none", 0.0);
    public static final BlockDamageProfile BOW = profile("builtin/bow", "bow", 4, 48, 0.25, 0.35, 48, 0.25, 0.35, 0.30, 1.00, 0.25, 0.25, 1.50, 0.10, 0.50, 0.08, 0.06, 0.02, 0.02, 0.00, 0.02, 0.10, 24.0, 0.025, 1.0, 1.35, 0, "arrow", "none", 7.0);
    public static final BlockDamageProfile CROSSBOW = profile("builtin/crossbow", "crossbow", 7, 33, 0.25, 0.35, 33, 0.25, 0.35, 0.25, 1.00, 0.40, 0.40, 1.80, 0.10, 0.55, 0.15, 0.10, 0.04, 0.05, 0.01, 0.08, 0.20, 32.0, 0.018, 1.0, 1.25, 0, "bolt", "none", 11.0);
    public static final BlockDamageProfile FIREARM = profile("builtin/firearm", "firearm", 13, 180, 0.05, 0.10, 180, 0.05, 0.10, 0.00, 1.00, 0.65, 0.65, 2.00, 0.25, 0.70, 0.30, 0.22, 0.12, 0.20, 0.08, 0.22, 0.35, 40.0, 0.012, 1.0, 1.00, 0, "bullet", "none", 18.0);
    public static final BlockDamageProfile SHOTGUN = profile("builtin/shotgun", "shotgun", 5, 60, 0.05, 0.10, 60, 0.05, 0.10, 0.00, 1.00, 0.80, 0.80, 2.00, 0.20, 0.70, 0.12, 0.08, 0.03, 0.04, 0.01, 0.08, 0.05, 12.0, 0.065, 1.0, 1.00, 0, "shotgun", "none", 34.0);
    public static final BlockDamageProfile EXPLOSIVE = profile("builtin/explosive", "explosive", 120, 24, 0.05, 0.10, 24, 0.05, 0.10, 0.00, 1.00, 1.20, 1.20, 2.00, 1.30, 1.20, 1.20, 1.30, 1.40, 1.25, 1.00, 0.65, 0.75, 12.0, 0.020, 1.0, 1.00, 0, "explosive", "high_explosive", 500.0);

    private BlockDamageProfiles() {}

    /**
     * A retained listener is kept under LISTENER_KEY; it caches definitions but does not resolve
     * them to items.
     */
    @SubscribeEvent
    public static void onAddServerReloadListeners(AddServerReloadListenersEvent event) {
        event.addRetainedListener(LISTENER_KEY, new ReloadListener());
    }

    /**
     * Tags are bound at this point, so tag targets can be matched; warnings are enabled because
     * the tag data is now current.
     */
    @SubscribeEvent
    public static void onTagsUpdated(TagsUpdatedEvent.ServerDataLoad event) {
        rebuild(true);
    }

    /**
     * Lookup order is empty stack, then data profile, then fallback. computeIfAbsent inside the
     * lock runs fallback at most once per item until the next rebuild clears the cache; for
     * example an uncovered item with path "iron_sledge" gets SLEDGEHAMMER through its "sledge"
     * token and keeps it.
     */
    public static BlockDamageProfile resolve(ItemStack stack) {
        if (stack.isEmpty()) return HAND;
        BlockDamageProfile data = dataProfiles.get(stack.getItem());
        if (data != null) return data;
        synchronized (FALLBACK_CACHE) {
            return FALLBACK_CACHE.computeIfAbsent(stack.getItem(), BlockDamageProfiles::fallback);
        }
    }

    /**
     * Returns the resolved profile only when it uses neither ammunition nor explosions; any
     * ammo- or explosion-based profile is treated as the bare hand for managed melee.
     */
    public static BlockDamageProfile resolveManagedMelee(ItemStack stack) {
        BlockDamageProfile profile = resolve(stack);
        // Both kinds must be exactly "none"; a bow, for example, resolves to BOW with ammo kind
        // "arrow" and so yields HAND here.
        return "none".equals(profile.ammoProfile()) && "none".equals(profile.explosionProfile())
                ? profile : HAND;
    }

    /**
     * Returns the current immutable map itself; a later rebuild replaces the field rather than
     * changing this map, so callers hold a stable snapshot.
     */
    public static Map<Item, BlockDamageProfile> resolvedDataProfiles() {
        return dataProfiles;
    }

    /**
     * Builds the item-to-profile map from the cached definitions, publishes it, then drops the
     * fallback cache. The flag only gates the missing-target warnings; invalid tag names are
     * logged regardless.
     */
    private static void rebuild(boolean warnForEmptyTags) {
        Map<Item, BlockDamageProfile> resolved = new IdentityHashMap<>();
        ArrayList<Map.Entry<Identifier, BlockDamageProfileDefinition>> ordered = new ArrayList<>(definitions.entrySet());
        // Sorted by ascending priority and then by id, and later entries overwrite earlier ones
        // through put, so the higher-priority file wins for a shared item. For example, an item
        // targeted by both "axes" (40) and "tier_axes" (95) ends up with the tier_axes profile.
        // Priority reads only the path, so files with the same name in different namespaces tie
        // and are ordered by their full id.
        ordered.sort(Comparator.comparingInt((Map.Entry<Identifier, BlockDamageProfileDefinition> e) -> profilePriority(e.getKey().getPath()))
                .thenComparing(Map.Entry.comparingByKey(Comparator.naturalOrder())));
        for (var entry : ordered) {
            // Each definition is resolved once, with its file id as the profile id, and that one
            // profile object is shared by every item it matches.
            BlockDamageProfile profile = entry.getValue().resolve(entry.getKey().toString());
            String target = entry.getValue().target();
            // A leading "#" marks a tag target; the rest must parse as an identifier.
            if (target.startsWith("#")) {
                Identifier id = Identifier.tryParse(target.substring(1));
                if (id == null) {
                    LOGGER.error("Invalid block-damage item tag {} in {}", target, entry.getKey());
                    continue;
                }
                TagKey<Item> tag = TagKey.create(Registries.ITEM, id);
                int matches = 0;
                // Every registered item is checked against the tag, so each tag definition costs
                // one full pass over the item registry.
                for (Item item : BuiltInRegistries.ITEM) {
                    if (item.builtInRegistryHolder().is(tag)) {
                        resolved.put(item, profile);
                        ++matches;
                    }
                }
                if (matches == 0 && warnForEmptyTags) LOGGER.warn("Block-damage profile {} targets missing/empty tag {}", entry.getKey(), target);
            } else {
                Identifier id = Identifier.tryParse(target);
                // A malformed id gives a null item and falls through to the missing-item warning.
                Item item = id == null ? null : BuiltInRegistries.ITEM.getValue(id);
                // Unknown ids resolve to air, which only counts when air was asked for explicitly.
                if (item != null && (!BuiltInRegistries.ITEM.getKey(item).getNamespace().equals("minecraft") || !BuiltInRegistries.ITEM.getKey(item).getPath().equals("air") || "minecraft:air".equals(target))) {
                    resolved.put(item, profile);
                } else if (warnForEmptyTags) {
                    LOGGER.warn("Block-damage profile {} targets missing item {}", entry.getKey(), target);
                }
            }
        }
        // Published only after every definition is processed, so resolve never sees a half-filled
        // map.
        dataProfiles = Map.copyOf(resolved);
        // Fallback choices depend on tag membership, which may have changed, so cached fallbacks
        // are discarded and recomputed on demand.
        synchronized (FALLBACK_CACHE) {
            FALLBACK_CACHE.clear();
        }
        LOGGER.info("Resolved {} block-damage definitions to {} registered items", definitions.size(), resolved.size());
    }

    /**
     * The first matching rule wins, so order matters. Rules combine tag checks with the registry
     * path, lowercased and split on underscores into tokens. Token checks need an exact token:
     * "diamond_pickaxe" gives [diamond, pickaxe], which fails the "axe" test and lands on PICKAXE.
     * Substring checks such as "great_hammer" and the "_shovel" or "_hoe" suffixes match anywhere
     * in or at the end of the path.
     */
    private static BlockDamageProfile fallback(Item item) {
        ItemStack stack = item.getDefaultInstance();
        String path = BuiltInRegistries.ITEM.getKey(item).getPath().toLowerCase(Locale.ROOT);
        List<String> tokens = List.of(path.split("_"));
        if (stack.is(BlockHpTags.REPAIR_TOOLS)) return REPAIR_HAMMER;
        // Sledgehammers are checked before normal hammers, so an item tagged as both is treated as
        // a sledgehammer.
        if (stack.is(BlockHpTags.SLEDGEHAMMERS) || tokens.contains("sledge") || path.contains("great_hammer")) return SLEDGEHAMMER;
        if (stack.is(BlockHpTags.NORMAL_HAMMERS)) return NORMAL_HAMMER;
        if (stack.is(BlockHpTags.AXES) || tokens.contains("axe") || tokens.contains("greataxe")) return AXE;
        if (stack.is(BlockHpTags.PICKAXES) || tokens.contains("pickaxe") || tokens.contains("drill")) return PICKAXE;
        if (stack.is(BlockHpTags.SHOVELS) || path.endsWith("_shovel") || tokens.contains("spade")) return SHOVEL;
        if (stack.is(BlockHpTags.CROWBARS) || tokens.contains("crowbar") || tokens.contains("prybar")) return CROWBAR;
        if (stack.is(BlockHpTags.WRENCHES) || tokens.contains("wrench")) return WRENCH;
        if (stack.is(BlockHpTags.SAWS) || tokens.contains("saw") || tokens.contains("chainsaw")) return SAW;
        if (stack.is(BlockHpTags.BLUNT_WEAPONS)) return BLUNT;
        // The ammunition tag is checked only after the melee and tool rules, so an item that also
        // matches an earlier rule gets that melee or tool profile instead.
        if (stack.is(BlockHpTags.AMMUNITION)) return AMMUNITION;
        if (stack.is(BlockHpTags.UTILITY_TOOLS) || path.endsWith("_hoe") || path.equals("shears")) return UTILITY_TOOL;
        if (stack.is(BlockHpTags.SHOTGUNS) || tokens.contains("shotgun")) return SHOTGUN;
        if (stack.is(BlockHpTags.FIREARMS) || tokens.contains("pistol") || tokens.contains("rifle") || tokens.contains("smg") || tokens.contains("gun") || tokens.contains("nailgun")) return FIREARM;
        if (stack.is(ItemTags.BOW_ENCHANTABLE) || path.equals("bow")) return BOW;
        if (stack.is(ItemTags.CROSSBOW_ENCHANTABLE) || tokens.contains("crossbow")) return CROSSBOW;
        // Tokens such as "mine" match only as whole tokens: "land_mine" is explosive, "mine_cart"
        // would be too, but "miner" is not.
        if (stack.is(BlockHpTags.EXPLOSIVES) || tokens.contains("grenade") || tokens.contains("rocket") || tokens.contains("bomb") || tokens.contains("mine") || tokens.contains("molotov")) return EXPLOSIVE;
        if (stack.is(BlockHpTags.BLADES) || tokens.contains("knife") || tokens.contains("sword") || tokens.contains("machete")
                || tokens.contains("spear") || tokens.contains("lance") || tokens.contains("rapier")
                || tokens.contains("katana") || tokens.contains("glaive") || tokens.contains("sickle")
                || tokens.contains("scythe") || tokens.contains("trident")) return BLADE;
        // The bare "hammer" token is checked last, after blade and explosive names, so
        // "war_hammer" without tags becomes NORMAL_HAMMER while "hammer_sword" becomes BLADE.
        if (tokens.contains("hammer")) return NORMAL_HAMMER;
        return GENERIC_TOOL;
    }

    /**
     * Ranks definition files by the path of their id; any unlisted file name gets 0 and so loses
     * to every listed file that targets the same item.
     */
    private static int profilePriority(String path) {
        return switch (path) {
            case "ammunition", "firearms", "shotguns", "explosives" -> 100;
            case "tier_swords", "tier_spears", "tier_axes", "tier_brawling", "tier_pickaxes", "tier_shovels", "tier_hoes" -> 95;
            case "repair_hammer" -> 90;
            case "sledgehammers" -> 80;
            case "blunt_weapons" -> 75;
            case "saws" -> 70;
            case "crowbars", "wrenches" -> 60;
            case "normal_hammer" -> 50;
            case "axes" -> 40;
            case "blades" -> 30;
            case "pickaxes" -> 20;
            case "shovels" -> 15;
            case "utility_tools" -> 10;
            default -> 0;
        };
    }

    /**
     * Positional wrapper that passes its arguments to the record constructor in the same order;
     * its parameter names document the column meanings of the built-in profiles above.
     */
    private static BlockDamageProfile profile(String id, String kind, double base, double lightRpm, double lightStart, double lightEnd, double powerRpm, double powerStart, double powerEnd, double exhaustionCost, double powerExhaustionMultiplier, double soft, double wood, double glass, double earth, double organic, double stone, double masonry, double concrete, double metal, double reinforcedMetal, double armorPen, double projectilePen, double range, double falloff, double quality, double power, int durability, String ammo, String explosion, double cap) {
        return new BlockDamageProfile(id, kind, base, lightRpm, lightStart, lightEnd, powerRpm, powerStart, powerEnd, exhaustionCost, powerExhaustionMultiplier, soft, wood, glass, earth, organic, stone, masonry, concrete, metal, reinforcedMetal, armorPen, projectilePen, range, falloff, quality, power, durability, ammo, explosion, cap);
    }

    /**
     * Decodes each listed JSON file with the definition codec. apply only stores the definitions,
     * so new data takes effect on items at the next rebuild.
     */
    private static final class ReloadListener extends SimpleJsonResourceReloadListener<BlockDamageProfileDefinition> {
        private ReloadListener() { super(BlockDamageProfileDefinition.CODEC, RESOURCE_LISTER); }

        @Override
        protected void apply(Map<Identifier, BlockDamageProfileDefinition> preparations, ResourceManager resourceManager, ProfilerFiller profiler) {
            // Stored as an immutable copy so rebuild can iterate it while a later reload swaps in
            // a new map.
            definitions = Map.copyOf(preparations);
            LOGGER.info("Loaded {} block-damage profile definitions", preparations.size());
        }
    }
}
