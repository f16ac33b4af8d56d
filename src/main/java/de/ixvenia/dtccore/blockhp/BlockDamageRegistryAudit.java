/*
 * Produces a weapon-versus-block damage report from the live item registry, writing a JSON matrix,
 * a CSV matrix and a Markdown balance sheet into one directory. write walks every registered
 * item's default stack, resolves its block damage profile and reads the main-hand attack damage
 * and speed from the stack's attribute modifiers. candidate filters out the items that are not
 * plausibly weapons or tools, and the survivors become Row records sorted by item id. The three
 * writers render the same rows, re-resolving swing timings per row, and the Markdown writer also
 * simulates every row against a fixed list of door and block targets.
 */
package de.ixvenia.dtccore.blockhp;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;

import net.minecraft.core.component.DataComponents;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.DyeColor;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.component.ItemAttributeModifiers;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import de.calsator.neofab.fml.ModContainer;
import de.calsator.neofab.fml.ModList;

/** Builds the weapon/block damage matrix without touching persistent item data. */
public final class BlockDamageRegistryAudit {
    /**
     * Pretty printing makes the JSON matrix one property per line, so successive runs can be
     * compared line by line.
     */
    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().create();
    /**
     * Matched only against whole underscore-separated tokens of the item path, so iron_pickaxe
     * matches through its pickaxe token but a path token such as swords does not match sword.
     */
    private static final List<String> WEAPON_TERMS = List.of(
            "sword", "knife", "dagger", "machete", "katana", "glaive", "lance", "spear", "axe",
            "pickaxe", "hammer", "sledge", "saw", "chainsaw", "crowbar", "prybar", "wrench",
            "drill", "bow", "crossbow", "gun", "rifle", "pistol", "shotgun", "smg", "launcher",
            "grenade", "bomb", "mine", "molotov", "nail", "mace", "club", "sickle", "scythe",
            "weapon", "arrow", "bolt", "bullet", "ammo", "shell", "cartridge");

    private BlockDamageRegistryAudit() {
    }

    /**
     * Builds and writes all three reports, creating the directory first, and returns the row
     * count, the number of rows needing review and the number of rows from one fixed mod
     * namespace.
     */
    public static Summary write(Path outputDirectory) throws IOException {
        List<Row> rows = new ArrayList<>();
        for (Item item : BuiltInRegistries.ITEM) {
            // The default instance is used so the audit reads registry defaults only and never a
            // player's stack.
            ItemStack stack = item.getDefaultInstance();
            Identifier id = BuiltInRegistries.ITEM.getKey(item);
            BlockDamageProfile profile = BlockDamageProfiles.resolve(stack);
            String implementation = item.getClass().getName();
            ItemAttributeModifiers modifiers = stack.getOrDefault(
                    DataComponents.ATTRIBUTE_MODIFIERS,
                    ItemAttributeModifiers.EMPTY);
            // The base of 1.0 is the plain attack damage; an item with no damage modifiers
            // computes exactly 1.0, which candidate treats as harmless because it is at most 2.0.
            double attackDamage = modifiers.compute(
                    Attributes.ATTACK_DAMAGE,
                    1.0,
                    EquipmentSlot.MAINHAND);
            // The base of 4.0 is the plain attack speed, so an item without speed modifiers
            // reports 4.0.
            double attackSpeed = modifiers.compute(
                    Attributes.ATTACK_SPEED,
                    4.0,
                    EquipmentSlot.MAINHAND);
            boolean registryTool = stack.get(DataComponents.TOOL) != null;
            // Any one of the three weapon components is enough to mark the item as a registry
            // weapon.
            boolean registryWeapon = stack.get(DataComponents.WEAPON) != null
                    || stack.get(DataComponents.KINETIC_WEAPON) != null
                    || stack.get(DataComponents.PIERCING_WEAPON) != null;
            if (!candidate(id.getPath(), implementation, profile, item instanceof BlockItem,
                    registryTool, registryWeapon, attackDamage,
                    BlockDamageProfiles.resolvedDataProfiles().containsKey(item))) {
                continue;
            }
            // Profiles that resolve to the generic tool class are flagged for manual review
            // instead of being reported as mapped.
            boolean review = "tool".equals(profile.weaponClass());
            rows.add(new Row(id.toString(), id.getNamespace(), modVersion(id.getNamespace()),
                    implementation, attackDamage, attackSpeed, stack.getMaxDamage(), profile,
                    integration(profile), review ? "REVIEW_REQUIRED" : "MAPPED"));
        }
        // Sorting by the full id string makes every output file independent of registry iteration
        // order.
        rows.sort(Comparator.comparing(Row::itemId));
        Files.createDirectories(outputDirectory);
        writeJson(outputDirectory.resolve("weapon-block-damage-matrix.json"), rows);
        writeCsv(outputDirectory.resolve("weapon-block-damage-matrix.csv"), rows);
        writeBalance(outputDirectory.resolve("block-damage-balance.md"), rows);
        // Both counts are taken from the final sorted rows, so they match exactly what the files
        // contain.
        long review = rows.stream().filter(row -> "REVIEW_REQUIRED".equals(row.status())).count();
        long instinct = rows.stream().filter(row -> "survival_instinct".equals(row.modId())).count();
        return new Summary(rows.size(), (int) review, (int) instinct);
    }

    /**
     * Decides whether an item belongs in the matrix at all. Block items are dropped unless they
     * carry a data profile, a tool or weapon component, or more than 2.0 entity damage. Any
     * profile resolved to a class other than tool or hand is kept unconditionally. Tool and hand
     * profiles must pass the name and stats check below.
     */
    private static boolean candidate(
            String path,
            String implementation,
            BlockDamageProfile profile,
            boolean blockItem,
            boolean registryTool,
            boolean registryWeapon,
            double entityDamage,
            boolean hasDataProfile) {
        if (blockItem && !hasDataProfile && !registryTool && !registryWeapon && entityDamage <= 2.0) {
            return false;
        }
        if (!"tool".equals(profile.weaponClass()) && !"hand".equals(profile.weaponClass())) {
            return true;
        }
        // The path is lowercased and split on underscores, so a path without underscores yields a
        // single token.
        List<String> tokens = List.of(path.toLowerCase(Locale.ROOT).split("_"));
        // These three paths are excluded by exact name because their tokens bolt or shell would
        // otherwise match the weapon terms.
        return !path.equals("bolt_armor_trim_smithing_template")
                && !path.equals("nautilus_shell")
                && !path.equals("shulker_shell")
                && (registryWeapon || registryTool || entityDamage > 2.0
                || WEAPON_TERMS.stream().anyMatch(tokens::contains));
    }

    /**
     * Picks the integration label by precedence: an explosion profile wins over shotgun handling,
     * which wins over an ammo profile, and everything else falls back to the melee label.
     */
    private static String integration(BlockDamageProfile profile) {
        if (!"none".equals(profile.explosionProfile())) {
            return "ExplosionEvent/assembly-grouped";
        }
        if (profile.shotgun()) {
            return "damageWithItem/pellet-assembly-cap";
        }
        if (!"none".equals(profile.ammoProfile())) {
            return "ProjectileImpactEvent+damageWithItem";
        }
        return "server-mining-intent+damageWithItem";
    }

    /**
     * The base game namespace gets a fixed version string; any other namespace is looked up in the
     * mod list, and UNKNOWN is written when no loaded mod has that id.
     */
    private static String modVersion(String namespace) {
        if ("minecraft".equals(namespace)) {
            return "26.1.2";
        }
        return ModList.get().getModContainerById(namespace)
                .map(ModContainer::getModInfo)
                .map(info -> info.getVersion().toString())
                .orElse("UNKNOWN");
    }

    private static void writeJson(Path path, List<Row> rows) throws IOException {
        JsonObject root = new JsonObject();
        // The header properties describe the data source and timing model for whoever reads the
        // file; only the items array holds per-item data.
        root.addProperty("schema", 2);
        root.addProperty("source", "BuiltInRegistries.ITEM after datapack reload");
        root.addProperty("timingModel", "APM cycle with absolute impact seconds; fixed-point tick distribution");
        JsonArray array = new JsonArray();
        for (Row row : rows) {
            JsonObject entry = new JsonObject();
            entry.addProperty("itemId", row.itemId());
            entry.addProperty("modId", row.modId());
            entry.addProperty("modVersion", row.modVersion());
            entry.addProperty("implementationClass", row.implementationClass());
            entry.addProperty("entityDamage", row.entityDamage());
            entry.addProperty("entityAttackSpeed", row.entityAttackSpeed());
            entry.addProperty("durability", row.durability());
            // Swing timings are not stored on the row, so they are resolved again here from the
            // profile; the CSV writer does the same.
            BlockAttackTimings.SwingProfile normal = BlockAttackTimings.resolve(row.profile());
            entry.addProperty("weaponClass", row.profile().weaponClass());
            entry.addProperty("baseBlockDamage", row.profile().baseBlockDamage());
            entry.addProperty("attacksPerMinute", row.profile().attacksPerMinute());
            entry.addProperty("impactTimeSeconds", row.profile().impactTimeSeconds());
            entry.addProperty("hitWindowEndSeconds", row.profile().hitWindowEndSeconds());
            entry.addProperty("animationTicks", normal.animationTicks());
            // The full cycle length is written only to the JSON file; the CSV has animation and
            // recovery ticks but no cycle column.
            entry.addProperty("cycleTicksSequence1", normal.totalTicks());
            entry.addProperty("recoveryTicksSequence1", normal.recoveryTicks());
            entry.addProperty("powerAttacksPerMinute", row.profile().powerAttacksPerMinute());
            entry.addProperty("powerImpactTimeSeconds", row.profile().powerImpactTimeSeconds());
            entry.addProperty("powerHitWindowEndSeconds", row.profile().powerHitWindowEndSeconds());
            entry.addProperty("exhaustionCost", row.profile().exhaustionCost());
            entry.addProperty("powerExhaustionMultiplier", row.profile().powerExhaustionMultiplier());
            entry.addProperty("softMultiplier", row.profile().softMultiplier());
            entry.addProperty("woodMultiplier", row.profile().woodMultiplier());
            entry.addProperty("glassMultiplier", row.profile().glassMultiplier());
            entry.addProperty("earthMultiplier", row.profile().earthMultiplier());
            entry.addProperty("organicMultiplier", row.profile().organicMultiplier());
            entry.addProperty("stoneMultiplier", row.profile().stoneMultiplier());
            entry.addProperty("masonryMultiplier", row.profile().masonryMultiplier());
            entry.addProperty("concreteMultiplier", row.profile().concreteMultiplier());
            entry.addProperty("metalMultiplier", row.profile().metalMultiplier());
            entry.addProperty("reinforcedMetalMultiplier", row.profile().reinforcedMetalMultiplier());
            entry.addProperty("armorPenetration", row.profile().armorPenetration());
            entry.addProperty("projectilePenetration", row.profile().projectilePenetration());
            entry.addProperty("effectiveRange", row.profile().effectiveRange());
            entry.addProperty("falloffPerBlock", row.profile().falloffPerBlock());
            // Written under a different key than the accessor name; the CSV uses the matching
            // profile_material_factor column.
            entry.addProperty("profileMaterialFactor", row.profile().qualityMultiplier());
            entry.addProperty("powerAttackMultiplier", row.profile().powerAttackMultiplier());
            entry.addProperty("durabilityCost", row.profile().durabilityCost());
            entry.addProperty("ammoProfile", row.profile().ammoProfile());
            entry.addProperty("explosionProfile", row.profile().explosionProfile());
            entry.addProperty("maxAssemblyDamage", row.profile().maxAssemblyDamage());
            entry.addProperty("integration", row.integration());
            entry.addProperty("status", row.status());
            array.add(entry);
        }
        root.add("items", array);
        Files.writeString(path, GSON.toJson(root) + System.lineSeparator(), StandardCharsets.UTF_8);
    }

    private static void writeCsv(Path path, List<Row> rows) throws IOException {
        // The header's column order must stay exactly in step with the append chain below, or
        // values land under the wrong columns.
        StringBuilder out = new StringBuilder(
                "item_id,mod_id,mod_version,implementation_class,entity_damage,entity_attack_speed,"
                        + "durability,weapon_class,base_block_damage,apm,impact_seconds,hit_window_end_seconds,"
                        + "animation_ticks,recovery_ticks,power_apm,power_impact_seconds,"
                        + "power_window_end_seconds,exhaustion,power_exhaustion_multiplier,soft,wood,glass,earth,organic,stone,"
                        + "masonry,concrete,metal,reinforced_metal,"
                        + "armor_penetration,projectile_penetration,range,falloff,profile_material_factor,"
                        + "power_attack,durability_cost,ammo,explosion,assembly_cap,integration,status\n");
        for (Row row : rows) {
            BlockDamageProfile p = row.profile();
            BlockAttackTimings.SwingProfile normal = BlockAttackTimings.resolve(p);
            // String fields go through csv so they are quoted, while numbers and the status, which
            // contains no commas, are written bare.
            out.append(csv(row.itemId())).append(',').append(csv(row.modId())).append(',')
                    .append(csv(row.modVersion())).append(',').append(csv(row.implementationClass()))
                    .append(',').append(row.entityDamage()).append(',').append(row.entityAttackSpeed())
                    .append(',').append(row.durability()).append(',').append(csv(p.weaponClass()))
                    .append(',').append(p.baseBlockDamage()).append(',').append(p.attacksPerMinute())
                    .append(',').append(p.impactTimeSeconds()).append(',').append(p.hitWindowEndSeconds())
                    .append(',').append(normal.animationTicks()).append(',')
                    .append(normal.recoveryTicks()).append(',')
                    .append(p.powerAttacksPerMinute()).append(',').append(p.powerImpactTimeSeconds())
                    .append(',').append(p.powerHitWindowEndSeconds()).append(',')
                    .append(p.exhaustionCost()).append(',').append(p.powerExhaustionMultiplier())
                    .append(',').append(p.softMultiplier()).append(',').append(p.woodMultiplier())
                    .append(',').append(p.glassMultiplier()).append(',').append(p.earthMultiplier()).append(',')
                    .append(p.organicMultiplier()).append(',').append(p.stoneMultiplier()).append(',')
                    .append(p.masonryMultiplier()).append(',').append(p.concreteMultiplier()).append(',')
                    .append(p.metalMultiplier()).append(',')
                    .append(p.reinforcedMetalMultiplier()).append(',').append(p.armorPenetration()).append(',')
                    .append(p.projectilePenetration()).append(',').append(p.effectiveRange()).append(',')
                    .append(p.falloffPerBlock()).append(',').append(p.qualityMultiplier()).append(',')
                    .append(p.powerAttackMultiplier()).append(',').append(p.durabilityCost()).append(',')
                    .append(csv(p.ammoProfile())).append(',').append(csv(p.explosionProfile())).append(',')
                    .append(p.maxAssemblyDamage()).append(',').append(csv(row.integration())).append(',')
                    .append(row.status()).append('\n');
        }
        Files.writeString(path, out, StandardCharsets.UTF_8);
    }

    /**
     * Writes a Markdown report with two tables: a per-item summary and a simulation of each item
     * against every balance target.
     */
    private static void writeBalance(Path path, List<Row> rows) throws IOException {
        StringBuilder out = new StringBuilder("# Block damage balance\n\n")
                .append("A wooden single door has 500 HP; a reciprocal double door has 1,000 shared HP; ")
                .append("a complete garage-door assembly has 10,000 shared HP. Entity damage is listed ")
                .append("for audit only and is never reused as block damage.\n\n")
                .append("| Item | Class | Entity damage | Block base | Wood | Metal | Cap | Status |\n")
                .append("|---|---:|---:|---:|---:|---:|---:|---|\n");
        for (Row row : rows) {
            BlockDamageProfile p = row.profile();
            out.append('|').append(row.itemId()).append('|').append(p.weaponClass()).append('|')
                    .append(String.format(Locale.ROOT, "%.2f", row.entityDamage())).append('|')
                    .append(String.format(Locale.ROOT, "%.2f", p.baseBlockDamage())).append('|')
                    .append(String.format(Locale.ROOT, "%.2f", p.woodMultiplier())).append('|')
                    .append(String.format(Locale.ROOT, "%.2f", p.metalMultiplier())).append('|')
                    .append(String.format(Locale.ROOT, "%.2f", p.maxAssemblyDamage())).append('|')
                    .append(row.status()).append("|\n");
        }
        // The second table has one line per item and target pair, so six lines per row.
        out.append("\n## Standardized target results\n\n")
                .append("The base-material factor combines the registered item's effective destroy speed ")
                .append("with the data profile material factor. It is independent from the persistent T1-T6 stack Tier. ")
                .append("Times use the profile's server-authoritative damage frequency.\n\n")
                .append("| Item | Base-material factor | Target | HP | Effective damage/hit | APM | Hits | Time (s) | Ammo | Durability |\n")
                .append("|---|---:|---|---:|---:|---:|---:|---:|---:|---:|\n");
        for (Row row : rows) {
            // The stack is fetched again by parsing the stored id, because a Row keeps only the id
            // and not the stack.
            ItemStack stack = BuiltInRegistries.ITEM.getValue(Identifier.parse(row.itemId())).getDefaultInstance();
            for (BalanceTarget target : balanceTargets()) {
                TargetResult r = targetResult(row.profile(), stack, target);
                out.append('|').append(row.itemId()).append('|')
                        .append(String.format(Locale.ROOT, "%.2f", r.materialFactor())).append("×|")
                        .append(target.name()).append('|').append(target.hp()).append('|')
                        .append(String.format(Locale.ROOT, "%.3f", r.damage())).append('|')
                        .append(String.format(Locale.ROOT, "%.2f", row.profile().attacksPerMinute()))
                        .append('|')
                        .append(r.hits() == Integer.MAX_VALUE ? "∞" : r.hits()).append('|')
                        .append(r.hits() == Integer.MAX_VALUE ? "∞"
                                : String.format(Locale.ROOT, "%.2f", r.seconds())).append('|')
                        .append(r.ammo()).append('|').append(r.durability()).append("|\n");
            }
        }
        Files.writeString(path, out, StandardCharsets.UTF_8);
    }

    /**
     * Fixed targets, each with a material category, a representative block state, hit points and
     * an armor fraction; several heavy doors share the iron door state and differ only in HP and
     * armor.
     */
    private static List<BalanceTarget> balanceTargets() {
        return List.of(
                new BalanceTarget("wooden door", BlockMaterial.DOOR_WOOD,
                        Blocks.OAK_DOOR.defaultBlockState(), 500, 0.08D),
                new BalanceTarget("metal door", BlockMaterial.DOOR_METAL,
                        Blocks.IRON_DOOR.defaultBlockState(), 3_000, 0.30D),
                new BalanceTarget("prison door", BlockMaterial.VAULT_DOOR,
                        Blocks.IRON_DOOR.defaultBlockState(), 7_000, 0.45D),
                new BalanceTarget("bunker door", BlockMaterial.VAULT_DOOR,
                        Blocks.IRON_DOOR.defaultBlockState(), 15_000, 0.55D),
                new BalanceTarget("concrete block", BlockMaterial.CONCRETE,
                        Blocks.CONCRETE.pick(DyeColor.WHITE).defaultBlockState(), 5_000, 0.25D),
                new BalanceTarget("metal block", BlockMaterial.METAL,
                        Blocks.IRON_BLOCK.defaultBlockState(), 10_000, 0.30D));
    }

    /**
     * Simulates one item against one target with zero distance and no power attack.
     */
    private static TargetResult targetResult(BlockDamageProfile p, ItemStack stack, BalanceTarget target) {
        double raw = p.damage(target.material(), target.state(), stack, 0.0D, false);
        // Armor removes its fraction of damage scaled by what penetration leaves: raw 10, armor
        // 0.30 and penetration 0.5 give 10 × (1 − 0.15) = 8.5.
        double effective = raw * (1.0D - target.armor() * (1.0D - p.armorPenetration()));
        // Rounding up to three decimals keeps tiny positive damage from collapsing to zero and
        // matches the three-decimal column.
        effective = Math.ceil(effective * 1_000.0D) / 1_000.0D;
        // With 8.5 damage against a 3,000 HP door, 3000 / 8.5 = 352.94 rounds up to 353 hits; zero
        // or negative damage means the target can never break.
        int hits = effective <= 0.0D ? Integer.MAX_VALUE
                : (int) Math.ceil(target.hp() / effective);
        double seconds = hits == Integer.MAX_VALUE ? Double.POSITIVE_INFINITY
                : p.impactTimeSeconds() + Math.max(0, hits - 1) * 60.0D / p.attacksPerMinute();
        // The square root of the destroy speed, floored at 1.0, is scaled by 0.25 and added to
        // 0.75, then clamped to at most 1.65 and multiplied by the profile factor. Speed 4 gives
        // 0.75 + 2 × 0.25 = 1.25, and an empty stack is treated as speed 1, giving 1.0.
        double materialFactor = Math.max(0.75D, Math.min(1.65D, 0.75D
                + Math.sqrt(stack.isEmpty() ? 1.0D
                : Math.max(1.0D, stack.getDestroySpeed(target.state()))) * 0.25D)) * p.qualityMultiplier();
        // Ammo profiles are counted as one round per hit; items without ammo and unbreakable
        // targets show a dash.
        String ammo = "none".equals(p.ammoProfile()) || hits == Integer.MAX_VALUE ? "—" : Integer.toString(hits);
        // Total wear is hits times the per-hit cost, shown only for positive costs and finite hit
        // counts.
        String durability = p.durabilityCost() <= 0 || hits == Integer.MAX_VALUE
                ? "—" : Integer.toString(hits * p.durabilityCost());
        return new TargetResult(materialFactor, effective, hits, seconds, ammo, durability);
    }

    /**
     * Wraps the value in double quotes and doubles any embedded quote, so a"b becomes "a""b" and
     * commas inside the value stay in one field.
     */
    private static String csv(String value) {
        return "\"" + value.replace("\"", "\"\"") + "\"";
    }

    public record Summary(int items, int reviewRequired, int survivalInstinctItems) {
    }

    /**
     * The armor value is a fraction that targetResult reduces by the item's armor penetration
     * before applying it to damage.
     */
    private record BalanceTarget(
            String name,
            BlockMaterial material,
            BlockState state,
            int hp,
            double armor) {
    }

    /**
     * The ammo and durability totals are preformatted strings so they can hold a dash instead of a
     * number.
     */
    private record TargetResult(
            double materialFactor,
            double damage,
            int hits,
            double seconds,
            String ammo,
            String durability) {
    }

    /**
     * One matrix line: item identity, its entity combat stats, the resolved profile, the
     * integration label and the review status.
     */
    private record Row(
            String itemId,
            String modId,
            String modVersion,
            String implementationClass,
            double entityDamage,
            double entityAttackSpeed,
            int durability,
            BlockDamageProfile profile,
            String integration,
            String status) {
    }
}
