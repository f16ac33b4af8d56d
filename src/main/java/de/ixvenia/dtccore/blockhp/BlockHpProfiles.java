/*
 * Assigns each breakable block a hit-point profile made of an id, a material, an HP value and an
 * armor fraction. resolve rejects states that fail isEligible or have a negative destroy speed at
 * the given position. It then checks a per-Block cache and, on a miss, runs classify and stores
 * the result. classify tries its sources in a fixed order: construction upgrade, immersive-loot
 * tags, a known barricade id, curtain, terrain tags, door heuristics, material tags and path
 * keywords, and finally a hardness-based fallback. The first match wins. The cache is keyed by
 * Block rather than BlockState, so the first state classified decides the profile for every state
 * of that block.
 */
package de.ixvenia.dtccore.blockhp;

import de.calsator.neofab.neoforge.common.Tags;
import de.ixvenia.dtccore.compat.DoomsdayPresentationCompatibility;
import de.ixvenia.dtccore.server.ConstructionUpgrade;

import java.util.IdentityHashMap;
import java.util.Locale;
import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;
import net.minecraft.tags.BlockTags;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.DoorBlock;
import net.minecraft.world.level.block.LiquidBlock;
import net.minecraft.world.level.block.SoundType;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;

public final class BlockHpProfiles {
    static final int WOOD_DOOR_HP = 500;
    static final int BOARDED_WOOD_DOOR_HP = 900;
    static final int METAL_DOOR_HP = 3000;
    static final int PRISON_DOOR_HP = 7000;
    static final int GARAGE_DOOR_HP = 10000;
    static final int BUNKER_DOOR_HP = 15000;
    static final int CONCRETE_BLOCK_HP = 5000;
    static final int METAL_BLOCK_HP = 10000;
    static final int DOOMSDAY_CURTAIN_HP = 25;
    static final int TERRAIN_STONE_HP = 500;
    static final int TERRAIN_ORE_HP = 600;
    static final int TERRAIN_DIRT_HP = 200;
    static final int TERRAIN_FOREST_GROUND_HP = 250;
    static final int TERRAIN_SAND_HP = 100;
    static final int TERRAIN_GRAVEL_HP = 200;
    static final int TERRAIN_SNOW_HP = 160;
    static final int IMMERSIVE_LOOT_VENDING_MACHINE_HP = 1_000;
    static final int IMMERSIVE_LOOT_SAFE_HP = 5_000;
    private static final double MACHINE_ARMOR = 0.22;
    private static final double METAL_ARMOR = 0.30;
    /**
     * Keyed by Block identity and holding only non-null profiles, because classify always returns
     * one. The map is only touched inside the synchronized clearCache and resolve, which guard it
     * with the class monitor.
     */
    private static final Map<Block, BlockHpProfile> CACHE = new IdentityHashMap<>();

    private BlockHpProfiles() {
    }

    /**
     * Cached profiles reflect tag membership at the moment of classification, so call this
     * whenever that may have changed; the next resolve then reclassifies.
     */
    public static synchronized void clearCache() {
        CACHE.clear();
    }

    /**
     * Returns null only for ineligible or unbreakable states; otherwise the cached or freshly
     * classified profile.
     */
    public static synchronized BlockHpProfile resolve(final BlockState state, final Level level, final BlockPos pos) {
        if (!isEligible(state)) {
            return null;
        }

        // Runs before the cache lookup and is evaluated per position, so a block that is
        // unbreakable at this spot gets null even when a profile is already cached for it.
        if (state.getDestroySpeed(level, pos) < 0.0F) {
            return null;
        }

        final Block block = state.getBlock();
        final BlockHpProfile cached = CACHE.get(block);
        if (cached != null) {
            return cached;
        }

        // classify sees this call's state, level and position; the fallback branch reads hardness
        // from them, and that result is then reused for the block everywhere.
        final BlockHpProfile profile = classify(state, level, pos);
        CACHE.put(block, profile);
        return profile;
    }

    /**
     * Not cached and not synchronized. IMMUNE is tested first, so it overrides ENABLED. Blocks
     * with a default destroy time of zero are excluded unless they are opted in by ENABLED, a loot
     * tag, or the curtain check.
     */
    public static boolean isEligible(final BlockState state) {
        if (state.isAir() || state.getBlock() instanceof LiquidBlock || state.is(BlockHpTags.IMMUNE)) {
            return false;
        }

        final Block block = state.getBlock();
        if (block == Blocks.BEDROCK
            || block == Blocks.BARRIER
            || block == Blocks.END_PORTAL
            || block == Blocks.END_GATEWAY
            || block == Blocks.NETHER_PORTAL
            || block == Blocks.END_PORTAL_FRAME
            || block == Blocks.COMMAND_BLOCK
            || block == Blocks.CHAIN_COMMAND_BLOCK
            || block == Blocks.REPEATING_COMMAND_BLOCK
            || block == Blocks.STRUCTURE_BLOCK
            || block == Blocks.STRUCTURE_VOID
            || block == Blocks.JIGSAW
            || block == Blocks.LIGHT) {
            return false;
        }

        final Identifier blockId = BuiltInRegistries.BLOCK.getKey(block);
        return block.defaultDestroyTime() != 0.0F
            || state.is(BlockHpTags.ENABLED)
            || state.is(BlockHpTags.IMMERSIVE_LOOT_VENDING_MACHINES)
            || state.is(BlockHpTags.IMMERSIVE_LOOT_SAFES)
            || isDoomsdayCurtain(blockId);
    }

    /**
     * First matching rule wins, so the order of the checks below sets precedence; for example, a
     * block that is both door-like and tagged glass becomes a glass_door, not plain glass.
     */
    private static BlockHpProfile classify(final BlockState state, final Level level, final BlockPos pos) {
        final BlockHpProfile constructionProfile = ConstructionUpgrade.profile(state);
        if (constructionProfile != null) {
            return constructionProfile;
        }

        // When both loot tags match, the safe profile is chosen, because immersiveLootProfile
        // tests safe first.
        final BlockHpProfile explicitLootProfile = immersiveLootProfile(
            state.is(BlockHpTags.IMMERSIVE_LOOT_VENDING_MACHINES),
            state.is(BlockHpTags.IMMERSIVE_LOOT_SAFES)
        );
        if (explicitLootProfile != null) {
            return explicitLootProfile;
        }

        final Identifier blockId = BuiltInRegistries.BLOCK.getKey(state.getBlock());
        final BlockHpProfile barricadeProfile = knownBarricadeProfile(blockId);
        if (barricadeProfile != null) {
            return barricadeProfile;
        }

        // Lowercased once here so that every substring test below is case-insensitive.
        final String path = blockId.getPath().toLowerCase(Locale.ROOT);
        if (isDoomsdayCurtain(blockId)) {
            return profile("doomsday_curtain", BlockMaterial.SOFT, DOOMSDAY_CURTAIN_HP, 0.0);
        }
        // Terrain comes before the material heuristics, so vanilla stone gets terrain_stone at 500
        // HP instead of the generic stone profile at 450.
        final BlockHpProfile terrainProfile = terrainProfile(blockId, TerrainTags.of(state));
        if (terrainProfile != null) {
            return terrainProfile;
        }

        final SoundType sound = state.getSoundType();

        // Needs both an OPEN property and a keyword. For example, oak_fence_gate has OPEN and
        // contains "gate", so it is treated as a door and ends as wood_door with 500 HP.
        final boolean namedOpenable = state.hasProperty(BlockStateProperties.OPEN)
            && (path.contains("gate")
                || path.contains("shutter")
                || path.contains("portcullis")
                || path.contains("hatch"));

        // A plain substring match, so trapdoors count too: iron_trapdoor contains "door" and later
        // "iron", giving metal_door with 3000 HP and armor 0.30.
        final boolean door = state.getBlock() instanceof DoorBlock
            || path.contains("door")
            || namedOpenable;
        if (door) {
            // Checked before the bunker and prison keywords, so a path containing both "garage"
            // and "vault" yields garage_door.
            if (path.contains("garage")) {
                return profile("garage_door", BlockMaterial.GARAGE_DOOR, GARAGE_DOOR_HP, 0.35);
            }

            // specialDoorHp returns the HP constant itself as a marker, or 0, and the value is
            // compared against those constants.
            final int specialDoorHp = specialDoorHp(path);
            if (specialDoorHp == BUNKER_DOOR_HP) {
                return profile("bunker_door", BlockMaterial.VAULT_DOOR, BUNKER_DOOR_HP, 0.55);
            }
            if (specialDoorHp == PRISON_DOOR_HP) {
                return profile("prison_door", BlockMaterial.VAULT_DOOR, PRISON_DOOR_HP, 0.45);
            }

            // Tested before the steel check, so steel_reinforced_door gets armor 0.38, not the
            // 0.45 of steel_door.
            if (path.contains("metal_reinforced")
                || path.contains("reinforced_metal")
                || path.contains("iron_reinforced")
                || path.contains("steel_reinforced")) {
                return profile("metal_reinforced_door", BlockMaterial.DOOR_METAL, METAL_DOOR_HP, 0.38);
            }
            if (state.is(BlockHpTags.MATERIAL_STEEL) || path.contains("steel")) {
                return profile("steel_door", BlockMaterial.DOOR_METAL, METAL_DOOR_HP, 0.45);
            }
            // Glass wins over the generic metal keywords below, so a path containing both "glass"
            // and "iron" gives glass_door with 350 HP.
            if (state.is(BlockHpTags.MATERIAL_GLASS) || sound == SoundType.GLASS || path.contains("glass")) {
                return profile("glass_door", BlockMaterial.GLASS, 350, 0.02);
            }
            if (state.is(BlockHpTags.MATERIAL_METAL)
                || path.contains("iron")
                || path.contains("metal")
                || path.contains("copper")
                || path.contains("shop_door")
                || path.contains("security")
                || sound == SoundType.METAL
                || sound == SoundType.CHAIN) {
                return profile("metal_door", BlockMaterial.DOOR_METAL, METAL_DOOR_HP, 0.30);
            }
            if (state.is(BlockHpTags.MATERIAL_STONE)
                || sound == SoundType.STONE
                || path.contains("stone")
                || path.contains("concrete")) {
                return profile("stone_door", BlockMaterial.STONE, 900, 0.25);
            }
            // Only reached when no metal, glass or stone signal matched.
            if (path.contains("boarded")
                || path.contains("barricaded")
                || path.contains("nailed")
                || path.contains("plank_reinforced")) {
                return profile("boarded_wood_door", BlockMaterial.REINFORCED_WOOD, BOARDED_WOOD_DOOR_HP, 0.15);
            }
            return profile("wood_door", BlockMaterial.DOOR_WOOD, WOOD_DOOR_HP, 0.08);
        }

        // From here on the block is not door-like.
        if (state.is(BlockHpTags.MATERIAL_GLASS) || state.is(BlockTags.IMPERMEABLE) || path.contains("glass") || path.contains("window")) {
            return profile("glass", BlockMaterial.GLASS, 100, 0.0);
        }
        // Checked before steel and plain metal, so "reinforced_metal" paths are not swallowed by
        // the broader "metal" keyword.
        if (state.is(BlockHpTags.MATERIAL_REINFORCED_METAL) || path.contains("reinforced_metal") || path.contains("armored_metal")) {
            return profile("reinforced_metal", BlockMaterial.REINFORCED_METAL, METAL_BLOCK_HP, 0.50);
        }
        if (state.is(BlockHpTags.MATERIAL_STEEL) || path.contains("steel")) {
            return profile("steel", BlockMaterial.STEEL, METAL_BLOCK_HP, 0.45);
        }
        // Shovel-mineable blocks land here before any concrete check, so a concrete powder path
        // containing "concrete" still becomes earth with 250 HP.
        if (state.is(BlockTags.MINEABLE_WITH_SHOVEL)) {
            return profile("earth", BlockMaterial.EARTH, 250, 0.03);
        }
        // A concrete-tagged block is only treated as reinforced if its path also contains
        // "reinforced"; an untagged block reaches this branch only through "reinforced_concrete",
        // which always takes the reinforced profile.
        if (state.is(BlockHpTags.MATERIAL_CONCRETE) || path.contains("reinforced_concrete")) {
            return path.contains("reinforced")
                ? profile("reinforced_concrete", BlockMaterial.REINFORCED_CONCRETE, CONCRETE_BLOCK_HP, 0.40)
                : profile("concrete", BlockMaterial.CONCRETE, CONCRETE_BLOCK_HP, 0.25);
        }
        if (path.contains("concrete") || path.contains("cement")) {
            return profile("concrete", BlockMaterial.CONCRETE, CONCRETE_BLOCK_HP, 0.25);
        }
        // Paths containing "anvil" are grouped with metal even though they lack a metal keyword.
        if (state.is(BlockHpTags.MATERIAL_METAL)
            || path.contains("metal")
            || path.contains("iron")
            || path.contains("copper")
            || path.contains("anvil")) {
            return profile("metal", BlockMaterial.METAL, METAL_BLOCK_HP, METAL_ARMOR);
        }
        // Furnace and generator paths take the machine profile with 700 HP and armor 0.22.
        if (state.is(BlockHpTags.MATERIAL_MACHINE)
            || path.contains("machine")
            || path.contains("engine")
            || path.contains("generator")
            || path.contains("furnace")) {
            return profile("machine", BlockMaterial.MACHINE, 700, MACHINE_ARMOR);
        }
        if (state.is(BlockHpTags.MATERIAL_EARTH)
            || state.is(BlockTags.DIRT)
            || path.contains("dirt")
            || path.contains("sand")
            || path.contains("gravel")
            || path.contains("clay")
            || path.contains("mud")) {
            return profile("earth", BlockMaterial.EARTH, 250, 0.03);
        }
        // Tagged or named wood splits on "reinforced": reinforced gives 750 HP and armor 0.15,
        // otherwise 300 HP and armor 0.05.
        if (state.is(BlockHpTags.MATERIAL_WOOD)
            || state.is(BlockTags.PLANKS)
            || state.is(BlockTags.LOGS)
            || path.contains("wood")
            || path.contains("plank")) {
            return path.contains("reinforced")
                ? profile("reinforced_wood", BlockMaterial.REINFORCED_WOOD, 750, 0.15)
                : profile("wood", BlockMaterial.WOOD, 300, 0.05);
        }
        // Catches "brick" before the stone branch, so stone_bricks ends as masonry with 700 HP.
        if (state.is(BlockHpTags.MATERIAL_MASONRY) || path.contains("brick") || path.contains("masonry")) {
            return profile("masonry", BlockMaterial.MASONRY, 700, 0.20);
        }
        if (state.is(BlockHpTags.MATERIAL_STONE)
            || state.is(BlockTags.BASE_STONE_OVERWORLD)
            || path.contains("stone")
            || path.contains("brick")
            || path.contains("deepslate")) {
            return profile("stone", BlockMaterial.STONE, 450, 0.15);
        }
        if (state.is(BlockHpTags.MATERIAL_ORGANIC)
            || state.is(BlockTags.LEAVES)
            || path.contains("flesh")
            || path.contains("organic")
            || path.contains("plant")
            || path.contains("crop")) {
            return profile("organic", BlockMaterial.ORGANIC, 80, 0.0);
        }
        // Reached only after the organic branch, which already takes anything tagged as leaves.
        if (state.is(BlockHpTags.MATERIAL_SOFT) || path.contains("wool") || path.contains("cloth") || path.contains("leaves") || path.contains("hay")) {
            return profile("soft", BlockMaterial.SOFT, 60, 0.0);
        }

        final float hardness = state.getDestroySpeed(level, pos);
        // HP is 100 + hardness × 140, rounded and clamped to 80–1200; a negative hardness gives 1.
        // For example, hardness 2.0 gives 380 HP, 0 gives 100, and 10 gives 1500, clamped to 1200.
        final int hp = hardness < 0.0F ? 1 : Math.max(80, Math.min(1_200, Math.round(100.0F + hardness * 140.0F)));
        // Armor is hardness × 0.025, clamped to 0–0.35: hardness 2.0 gives 0.05, and the cap is
        // reached at hardness 14.
        return profile("fallback", BlockMaterial.UNKNOWN, hp, Math.min(0.35, Math.max(0.0, hardness * 0.025)));
    }

    /**
     * Snapshot of tag membership, so terrainProfile can be driven by plain booleans without a
     * BlockState.
     */
    record TerrainTags(
        boolean ore,
        boolean metalOre,
        boolean baseStone,
        boolean sand,
        boolean grass,
        boolean substrate,
        boolean snow
    ) {
        static TerrainTags of(final BlockState state) {
            return new TerrainTags(
                state.is(Tags.Blocks.ORES),
                state.is(BlockTags.IRON_ORES) || state.is(BlockTags.COPPER_ORES) || state.is(BlockTags.GOLD_ORES),
                state.is(BlockTags.BASE_STONE_OVERWORLD),
                state.is(BlockTags.SAND),
                state.is(BlockTags.GRASS_BLOCKS),
                state.is(BlockTags.SUBSTRATE_OVERWORLD),
                state.is(BlockTags.SNOW)
            );
        }
    }

    /**
     * Returns a zero-armor terrain profile or null. Vanilla sandstone is tested first and gets
     * sand HP with STONE material. Tag checks run in order: ore, base stone, sand, grass,
     * substrate, snow. The name-based gravel and dirt matches apply only in the minecraft
     * namespace.
     */
    static BlockHpProfile terrainProfile(final Identifier blockId, final TerrainTags tags) {
        final boolean vanilla = blockId.getNamespace().equals("minecraft");
        final String path = blockId.getPath();
        if (vanilla && (path.equals("sandstone") || path.equals("red_sandstone"))) {
            return profile("terrain_sandstone", BlockMaterial.STONE, TERRAIN_SAND_HP, 0.0);
        }
        // Vanilla ancient_debris skips the ore branch and falls through to the later checks; metal
        // ores (iron, copper, gold tags) get METAL material, and other ores get STONE, both at 600
        // HP.
        if (tags.ore() && (!vanilla || !path.equals("ancient_debris"))) {
            return tags.metalOre()
                ? profile("terrain_metal_ore", BlockMaterial.METAL, TERRAIN_ORE_HP, 0.0)
                : profile("terrain_ore", BlockMaterial.STONE, TERRAIN_ORE_HP, 0.0);
        }
        if (tags.baseStone()) {
            return profile("terrain_stone", BlockMaterial.STONE, TERRAIN_STONE_HP, 0.0);
        }
        if (tags.sand()) {
            return profile("terrain_sand", BlockMaterial.EARTH, TERRAIN_SAND_HP, 0.0);
        }
        if (tags.grass()) {
            return profile("terrain_forest_ground", BlockMaterial.EARTH, TERRAIN_FOREST_GROUND_HP, 0.0);
        }
        if (tags.substrate()) {
            return profile("terrain_dirt", BlockMaterial.EARTH, TERRAIN_DIRT_HP, 0.0);
        }
        if (tags.snow()) {
            return profile("terrain_snow", BlockMaterial.EARTH, TERRAIN_SNOW_HP, 0.0);
        }
        // Non-vanilla blocks without a matching terrain tag return null here, leaving
        // classification to the door and material rules.
        if (!vanilla) {
            return null;
        }
        if (path.equals("gravel") || path.equals("suspicious_gravel")) {
            return profile("terrain_gravel", BlockMaterial.EARTH, TERRAIN_GRAVEL_HP, 0.0);
        }
        if (path.equals("clay") || path.equals("farmland") || path.equals("dirt_path")) {
            return profile("terrain_dirt", BlockMaterial.EARTH, TERRAIN_DIRT_HP, 0.0);
        }
        return null;
    }

    /**
     * Gives this one id the same values as the generic wood profile, before any terrain or keyword
     * rule can match it.
     */
    static BlockHpProfile knownBarricadeProfile(final Identifier blockId) {
        return blockId.getNamespace().equals("b7_zombies") && blockId.getPath().equals("window_board")
            ? profile("wood", BlockMaterial.WOOD, 300, 0.05)
            : null;
    }

    /**
     * safe takes precedence; null when neither flag is set.
     */
    static BlockHpProfile immersiveLootProfile(final boolean vendingMachine, final boolean safe) {
        if (safe) {
            return profile("immersive_loot_safe", BlockMaterial.METAL, IMMERSIVE_LOOT_SAFE_HP, METAL_ARMOR);
        }
        return vendingMachine
            ? profile("immersive_loot_vending_machine", BlockMaterial.MACHINE, IMMERSIVE_LOOT_VENDING_MACHINE_HP, MACHINE_ARMOR)
            : null;
    }

    /**
     * Example: "vault_door" gives 15000 and "jail_cell_door" gives 7000; a path with both "bunker"
     * and "prison" gives 15000 because the bunker test runs first.
     */
    static int specialDoorHp(final String path) {
        final String normalized = path.toLowerCase(Locale.ROOT);
        if (normalized.contains("bunker") || normalized.contains("vault")) {
            return BUNKER_DOOR_HP;
        }
        if (normalized.contains("prison") || normalized.contains("jail") || normalized.contains("cell_door")) {
            return PRISON_DOOR_HP;
        }
        return 0;
    }

    /**
     * Used both by isEligible, to admit zero-hardness curtains, and by classify, to give them 25
     * HP with no armor.
     */
    public static boolean isDoomsdayCurtain(final Identifier blockId) {
        return DoomsdayPresentationCompatibility.isCurtainBlock(blockId);
    }

    private static BlockHpProfile profile(final String id, final BlockMaterial material, final int hp, final double armor) {
        return new BlockHpProfile(id, material, hp, armor);
    }
}
