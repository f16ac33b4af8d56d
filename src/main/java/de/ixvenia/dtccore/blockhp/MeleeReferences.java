/*
 * Maps a held item to a fixed melee reference profile. forSwing first checks the block damage
 * profile. forStack turns an empty hand into FISTS and otherwise passes the registry id, plus any
 * tool family and material class from TieredToolSystem, to forItem. forItem tries the explicit id
 * table first. Failing that, it turns the material into a stage from 0 to 2 and picks the
 * primitive, iron or steel profile of the family, and a null result surfaces as an empty Optional.
 */
package de.ixvenia.dtccore.blockhp;

import de.ixvenia.dtccore.tier.TieredToolSystem;
import de.ixvenia.dtccore.tier.ToolFamily;
import de.ixvenia.dtccore.tier.ToolMaterialClass;

import java.util.Map;
import java.util.Optional;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.world.item.ItemStack;

/**
 * Zentrale Referenzwerte für vorhandene Nahkampfwaffen und Werkzeuge.
 * Items werden explizit über ihre ID oder über Werkzeugfamilie und Materialstufe zugeordnet.
 */
public final class MeleeReferences {

    private MeleeReferences() {
    }

    public static final double ENTITY_SCALE = 0.20;

    /**
     * ref takes its arguments in this order: id, entity, block, powerEntity, powerBlock, apm,
     * stamina, powerStamina, earth, metal, stone, wood and powerApm. For FISTS that gives entity
     * 5.0, block 2.2, powerEntity 10.0 and powerBlock 4.4.
     */
    public static final MeleeReference FISTS = ref("fists", 5.0, 2.2, 10.0, 4.4, 80.0, 10.5, 15.8, 0.50, 0.50, 0.50, 1.00, 80.0);
    public static final MeleeReference KNUCKLE_WRAPS = ref("knuckle_wraps", 7.0, 2.2, 14.0, 4.4, 100.0, 9.1, 15.5, 0.50, 0.50, 0.50, 1.00, 100.0);
    public static final MeleeReference IRON_KNUCKLES = ref("iron_knuckles", 11.5, 3.5, 23.0, 7.0, 100.0, 9.6, 16.3, 0.50, 0.50, 0.50, 1.00, 100.0);
    public static final MeleeReference STEEL_KNUCKLES = ref("steel_knuckles", 19.0, 6.0, 38.0, 12.0, 100.0, 10.2, 17.3, 0.50, 0.50, 0.50, 1.00, 100.0);

    public static final MeleeReference WOODEN_CLUB = ref("wooden_club", 12.0, 11.0, 24.0, 22.0, 55.0, 17.4, 26.1, 0.50, 0.50, 0.50, 1.00, 55.0);
    public static final MeleeReference BASEBALL_BAT = ref("baseball_bat", 20.0, 18.0, 40.0, 36.0, 52.0, 20.9, 35.6, 0.50, 0.50, 0.50, 1.00, 52.0);
    public static final MeleeReference STEEL_CLUB = ref("steel_club", 32.5, 30.0, 65.0, 60.0, 52.0, 23.7, 40.3, 0.50, 0.50, 0.50, 1.00, 52.0);
    public static final MeleeReference PIPE_BATON = ref("pipe_baton", 12.0, 12.0, 24.0, 24.0, 60.0, 14.8, 23.0, 0.50, 0.50, 0.50, 1.00, 60.0);
    public static final MeleeReference STUN_BATON = ref("stun_baton", 20.0, 12.0, 40.0, 24.0, 70.0, 15.5, 26.4, 0.10, 0.10, 0.10, 1.00, 70.0);
    public static final MeleeReference STONE_SLEDGEHAMMER = ref("stone_sledgehammer", 18.0, 28.0, 40.5, 63.0, 50.0, 22.3, 44.7, 1.00, 1.00, 1.00, 1.00, 50.0);
    public static final MeleeReference IRON_SLEDGEHAMMER = ref("iron_sledgehammer", 32.0, 52.0, 72.0, 117.0, 34.0, 36.7, 73.4, 1.00, 1.00, 1.00, 1.00, 34.0);
    public static final MeleeReference STEEL_SLEDGEHAMMER = ref("steel_sledgehammer", 55.0, 85.0, 123.75, 191.25, 34.0, 40.5, 81.0, 1.00, 1.00, 1.00, 1.00, 34.0);

    public static final MeleeReference BONE_KNIFE = ref("bone_knife", 5.0, 4.0, 20.2, 8.0, 120.0, 7.3, 10.9, 0.20, 0.20, 0.20, 1.00, 60.0);
    public static final MeleeReference HUNTING_KNIFE = ref("hunting_knife", 12.0, 6.5, 36.0, 13.0, 120.0, 10.5, 13.5, 0.20, 0.20, 0.20, 1.00, 60.0);
    public static final MeleeReference MACHETE = ref("machete", 25.0, 21.0, 50.0, 42.0, 65.0, 16.0, 32.7, 0.20, 0.20, 0.20, 1.00, 65.0);

    public static final MeleeReference STONE_SPEAR = ref("stone_spear", 12.0, 5.0, 24.0, 10.0, 55.0, 18.5, 26.1, 1.00, 0.10, 0.10, 0.20, 55.0);
    public static final MeleeReference IRON_SPEAR = ref("iron_spear", 20.0, 8.0, 40.0, 16.0, 55.0, 20.3, 35.6, 1.00, 0.10, 0.10, 0.20, 55.0);
    public static final MeleeReference STEEL_SPEAR = ref("steel_spear", 33.0, 15.0, 66.0, 30.0, 55.0, 22.4, 40.3, 1.00, 0.10, 0.10, 0.20, 55.0);

    public static final MeleeReference STONE_AXE = ref("stone_axe", 6.0, 22.0, 13.5, 49.5, 105.0, 8.0, 13.608695652173914, 0.15, 0.50, 0.67, 1.00, 0.0);
    public static final MeleeReference IRON_FIREAXE = ref("iron_fireaxe", 15.0, 47.0, 33.75, 105.75, 65.0, 18.4, 31.3, 0.20, 0.25, 0.25, 1.00, 65.0);
    public static final MeleeReference STEEL_AXE = ref("steel_axe", 29.0, 89.0, 65.25, 200.25, 55.0, 26.4, 52.7, 0.20, 0.25, 0.25, 1.00, 55.0);

    public static final MeleeReference IRON_PICKAXE = ref("iron_pickaxe", 11.2, 42.0, 22.4, 84.0, 65.0, 18.4, 31.3, 0.20, 1.00, 1.00, 0.20, 65.0);
    public static final MeleeReference STEEL_PICKAXE = ref("steel_pickaxe", 23.2, 85.0, 52.2, 191.25, 55.0, 26.4, 52.7, 0.40, 1.00, 1.80, 0.20, 55.0);

    public static final MeleeReference STONE_SHOVEL = ref("stone_shovel", 9.0, 38.0, 20.25, 85.5, 50.0, 16.2, 32.5, 1.00, 0.20, 0.20, 0.30, 50.0);
    public static final MeleeReference IRON_SHOVEL = ref("iron_shovel", 15.0, 62.0, 33.75, 139.5, 50.0, 20.3, 40.6, 1.00, 0.20, 0.20, 0.30, 50.0);
    public static final MeleeReference STEEL_SHOVEL = ref("steel_shovel", 25.0, 100.0, 56.25, 225.0, 50.0, 24.7, 49.3, 1.00, 0.20, 0.20, 0.30, 50.0);

    public static final MeleeReference CLAW_HAMMER = ref("claw_hammer", 12.0, 22.0, 24.0, 44.0, 70.0, 17.1, 25.909090909090914, 0.25, 1.00, 1.00, 0.50, 0.0);
    public static final MeleeReference WRENCH = ref("wrench", 16.5, 39.0, 33.0, 78.0, 50.0, 16.5, 25.0, 0.25, 1.00, 0.50, 0.50, 50.0);
    public static final MeleeReference SALVAGE_WRENCH = ref("salvage_wrench", 16.5, 39.0, 33.0, 78.0, 50.0, 16.5, 25.0, 0.25, 1.00, 0.50, 0.50, 50.0);

    /**
     * Map.ofEntries rejects duplicate keys, so listing an id twice makes class initialisation
     * fail. Many ids share one profile; both kitchen knives, for example, resolve to BONE_KNIFE. A
     * lookup with a null key throws on this immutable map, so callers must pass a real id.
     */
    static final Map<String, MeleeReference> EXPLICIT = Map.ofEntries(
            Map.entry("b7_core:hand_wraps", KNUCKLE_WRAPS),
            Map.entry("b7_core:iron_knuckles", IRON_KNUCKLES),
            Map.entry("b7_core:netherite_knuckles", STEEL_KNUCKLES),
            Map.entry("b7_core:repair_hammer", CLAW_HAMMER),
            Map.entry("survival_instinct:american_fist", IRON_KNUCKLES),
            Map.entry("survival_instinct:electric_fist", STEEL_KNUCKLES),

            Map.entry("b7_gear:plank_club", WOODEN_CLUB),
            Map.entry("b7_gear:nail_plank", WOODEN_CLUB),
            Map.entry("b7_gear:baseball_bat", BASEBALL_BAT),
            Map.entry("b7_gear:nail_bat", BASEBALL_BAT),
            Map.entry("b7_gear:metal_bat", BASEBALL_BAT),
            Map.entry("b7_gear:police_baton", PIPE_BATON),
            Map.entry("b7_gear:crowbar", PIPE_BATON),
            Map.entry("b7_gear:pipe_wrench", PIPE_BATON),
            Map.entry("survival_instinct:wrench_mace", PIPE_BATON),
            Map.entry("b7_gear:stun_baton", STUN_BATON),
            Map.entry("b7_gear:steel_pipe", STEEL_CLUB),
            Map.entry("b7_gear:sledgehammer", IRON_SLEDGEHAMMER),
            Map.entry("minecraft:mace", STEEL_SLEDGEHAMMER),

            Map.entry("b7_gear:kitchen_knife", BONE_KNIFE),
            Map.entry("b7_furniture:kitchen_knife", BONE_KNIFE),
            Map.entry("b7_gear:sickle", BONE_KNIFE),
            Map.entry("b7_gear:hunting_knife", HUNTING_KNIFE),
            Map.entry("b7_gear:combat_knife", HUNTING_KNIFE),
            Map.entry("b7_gear:machete", MACHETE),
            Map.entry("b7_gear:katana", MACHETE),

            Map.entry("b7_gear:pitchfork_spear", STONE_SPEAR),
            Map.entry("b7_gear:screwdriver_spear", STONE_SPEAR),
            Map.entry("b7_gear:bottle_spear", STONE_SPEAR),
            Map.entry("b7_gear:knife_spear", STONE_SPEAR),
            Map.entry("minecraft:trident", STEEL_SPEAR),

            Map.entry("b7_gear:hatchet", STONE_AXE),
            Map.entry("b7_gear:fire_axe", IRON_FIREAXE),
            Map.entry("survival_instinct:saw_axe", IRON_FIREAXE),
            Map.entry("b7_gear:electric_guitar", IRON_FIREAXE),
            Map.entry("b7_gear:stop_sign_axe", IRON_FIREAXE),
            Map.entry("survival_instinct:greataxe_stop_sing_broken", IRON_FIREAXE),

            Map.entry("b7_gear:claw_hammer", CLAW_HAMMER),
            Map.entry("b7_gear:brick_hammer", CLAW_HAMMER),
            Map.entry("survival_instinct:nails_hammer", CLAW_HAMMER),
            Map.entry("mcwroofs:roofing_hammer", CLAW_HAMMER),
            Map.entry("saros_road_blocks_mod:hammer", CLAW_HAMMER),

            Map.entry("b7_survival:salvage_wrench", SALVAGE_WRENCH),
            Map.entry("b7_furniture:wrench", WRENCH));

    /** Resolves the reference for a held stack; an empty stack counts as fists. */
    public static Optional<MeleeReference> forStack(ItemStack stack) {
        if (stack.isEmpty()) {
            return Optional.of(FISTS);
        }
        // The registry key string has the namespace:path form that EXPLICIT uses as its keys.
        String id = BuiltInRegistries.ITEM.getKey(stack.getItem()).toString();
        // An item the tier system cannot resolve gets a null family and material, so only the
        // explicit table can match it.
        TieredToolSystem.ResolvedTool tool = TieredToolSystem.resolve(stack.getItem()).orElse(null);
        // ofNullable is used because forItem returns null when neither the table nor the family
        // fallback matches.
        return Optional.ofNullable(forItem(id, tool == null ? null : tool.family(),
                tool == null ? null : tool.materialClass()));
    }

    /** Swing-specific lookup; an empty hand only counts as fists for the "hand" weapon class. */
    public static Optional<MeleeReference> forSwing(BlockDamageProfile profile, ItemStack stack) {
        // A non-melee profile yields empty before the stack is examined, so even an empty hand
        // gets no fists profile.
        if (!profile.melee()) {
            return Optional.empty();
        }
        if (stack.isEmpty()) {
            // Calling "hand".equals tolerates a null weapon class, which is treated as not "hand".
            return "hand".equals(profile.weaponClass()) ? Optional.of(FISTS) : Optional.empty();
        }
        return forStack(stack);
    }

    /** Pure lookup by item id, falling back to tool family and material stage. */
    static MeleeReference forItem(String itemId, ToolFamily family, ToolMaterialClass material) {
        // The explicit entry, which is null when the id is not listed, is passed with the id
        // through B7Nahkampf.zusatz. Any non-null result takes precedence over the family
        // fallback.
        MeleeReference named = (MeleeReference) B7Nahkampf.zusatz(EXPLICIT.get(itemId), itemId);
        if (named != null) {
            return named;
        }
        // The stage fallback needs both a family and a material class.
        if (family == null || material == null) {
            return null;
        }
        int stage = stage(material);
        // ITEM_SPECIFIC maps to -1, so such tools get no family-based profile.
        if (stage < 0) {
            return null;
        }
        // For example, BLUNT with IRON gives stage 1 and so BASEBALL_BAT. SWORD yields MACHETE at
        // both stage 1 and stage 2. HAMMER and WRENCH ignore the stage, and any other family gets
        // null.
        return switch (family) {
            case AXE -> pick(stage, STONE_AXE, IRON_FIREAXE, STEEL_AXE);
            case PICKAXE -> pick(stage, STONE_AXE, IRON_PICKAXE, STEEL_PICKAXE);
            case SHOVEL -> pick(stage, STONE_SHOVEL, IRON_SHOVEL, STEEL_SHOVEL);
            case SPEAR -> pick(stage, STONE_SPEAR, IRON_SPEAR, STEEL_SPEAR);
            case SWORD -> pick(stage, HUNTING_KNIFE, MACHETE, MACHETE);
            case BLADE -> pick(stage, BONE_KNIFE, HUNTING_KNIFE, MACHETE);
            case BLUNT -> pick(stage, WOODEN_CLUB, BASEBALL_BAT, STEEL_CLUB);
            case SLEDGEHAMMER -> pick(stage, STONE_SLEDGEHAMMER, IRON_SLEDGEHAMMER, STEEL_SLEDGEHAMMER);
            case HAMMER -> CLAW_HAMMER;
            case WRENCH -> WRENCH;
            default -> null;
        };
    }

    static int stage(ToolMaterialClass material) {
        // This switch expression covers every constant without a default, so adding a
        // ToolMaterialClass constant stops compilation until it is mapped here.
        return switch (material) {
            case CLOTH, WOOD, STONE -> 0;
            case COPPER, GOLD, IRON, ALUMINIUM -> 1;
            case STELLIUM, DIAMOND, NETHERITE -> 2;
            case ITEM_SPECIFIC -> -1;
        };
    }

    private static MeleeReference pick(int stage, MeleeReference primitive, MeleeReference iron,
            MeleeReference steel) {
        // Any stage other than 0 or 1 selects steel; forItem only passes 0, 1 or 2.
        return stage == 0 ? primitive : stage == 1 ? iron : steel;
    }

    private static MeleeReference ref(String id, double entity, double block, double powerEntity,
            double powerBlock, double apm, double stamina, double powerStamina,
            double earth, double metal, double stone, double wood, double powerApm) {
        return new MeleeReference(id, entity, block, powerEntity, powerBlock, apm, stamina,
                powerStamina, earth, metal, stone, wood, powerApm);
    }
}
