/*
 * Builds a balance report of every tiered tool at every tool tier and writes it as JSON, CSV and
 * Markdown files into one directory. write reads each tool's base attack damage and speed from its
 * default attribute modifiers and sorts the tools by registry id. For each tool and tier, row
 * builds a fresh stack with that tier set, resolves its block damage profile, and simulates hits
 * against the fixed TARGETS list. The three writers each recompute these rows and only format them
 * differently. The returned Summary holds the base item count, the item × tier combination count
 * and the number of "brawling" tools.
 */
package de.ixvenia.dtccore.blockhp;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import de.ixvenia.dtccore.tier.TieredToolSystem;
import de.ixvenia.dtccore.tier.ToolTier;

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
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.item.DyeColor;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.component.ItemAttributeModifiers;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;

public final class TierRegistryAudit {
    /**
     * Pretty printing makes the JSON report readable and diffable; it has no effect on the values.
     */
    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().create();
    /**
     * Each target pairs a material and block state for the damage profile with a hit-point pool
     * and an armor fraction. The order matters: the CSV header lists the damage/hits column pairs
     * in this exact order, and writeMarkdown reads targets by index.
     */
    private static final List<Target> TARGETS = List.of(
        new Target("earth", BlockMaterial.EARTH, Blocks.DIRT.defaultBlockState(), 200, 0.0),
        new Target("wood", BlockMaterial.WOOD, Blocks.OAK_PLANKS.defaultBlockState(), 300, 0.05),
        new Target("stone", BlockMaterial.STONE, Blocks.STONE.defaultBlockState(), 500, 0.0),
        new Target("concrete", BlockMaterial.CONCRETE, Blocks.CONCRETE.pick(DyeColor.WHITE).defaultBlockState(), 5_000, 0.25),
        new Target("metal", BlockMaterial.METAL, Blocks.IRON_BLOCK.defaultBlockState(), 10_000, 0.30),
        new Target("wood_door", BlockMaterial.DOOR_WOOD, Blocks.OAK_DOOR.defaultBlockState(), 500, 0.08),
        new Target("garage_door", BlockMaterial.GARAGE_DOOR, Blocks.IRON_BLOCK.defaultBlockState(), 10_000, 0.35)
    );

    private TierRegistryAudit() {}

    /**
     * Summary.stackCombinations is the base item count times the number of tiers; for example, 12
     * items and 4 tiers give 48. These are the same stacks that each writer produces rows for.
     */
    public static Summary write(Path directory) throws IOException {
        List<Base> items = new ArrayList<>();
        for (var entry : TieredToolSystem.resolvedTools().entrySet()) {
            Item item = entry.getKey();
            // If an item has no attribute modifier component, EMPTY is used, so the compute calls
            // below just return their starting values.
            var modifiers = item.getDefaultInstance().getOrDefault(DataComponents.ATTRIBUTE_MODIFIERS, ItemAttributeModifiers.EMPTY);
            // Damage starts from 1.0 and speed from 4.0, and the item's main-hand modifiers are
            // applied on top of those values.
            double baseDamage = modifiers.compute(Attributes.ATTACK_DAMAGE, 1.0D, EquipmentSlot.MAINHAND);
            double baseSpeed = modifiers.compute(Attributes.ATTACK_SPEED, 4.0D, EquipmentSlot.MAINHAND);
            items.add(new Base(
                item,
                BuiltInRegistries.ITEM.getKey(item).toString(),
                entry.getValue().family().serializedName(),
                entry.getValue().materialClass().serializedName(),
                baseDamage,
                baseSpeed
            ));
        }
        // Sorting by id makes the row order of all three files depend only on item ids and not on
        // the iteration order of resolvedTools().
        items.sort(Comparator.comparing(Base::itemId));
        // The directory must exist before the three Files.writeString calls, which do not create
        // parent directories.
        Files.createDirectories(directory);
        writeJson(directory.resolve("tier-system-matrix.json"), items);
        writeCsv(directory.resolve("tier-system-matrix.csv"), items);
        writeMarkdown(directory.resolve("tier-system-matrix.md"), items);
        return new Summary(items.size(), items.size() * ToolTier.values().length, items.stream().filter(item -> "brawling".equals(item.family())).count());
    }

    private static void writeJson(Path path, List<Base> items) throws IOException {
        JsonObject root = new JsonObject();
        root.addProperty("schema", 1);
        root.addProperty("model", "one registered base item + persistent synchronized b7_core:tool_tier");
        root.addProperty("baseItems", items.size());
        root.addProperty("registeredTierVariants", 0);
        JsonArray array = new JsonArray();
        for (Base base : items) {
            JsonObject object = new JsonObject();
            object.addProperty("itemId", base.itemId());
            object.addProperty("family", base.family());
            object.addProperty("materialClass", base.materialClass());
            JsonArray tiers = new JsonArray();
            // Each item gets one node per ToolTier value, in enum order.
            for (ToolTier tier : ToolTier.values()) {
                Row row = row(base, tier);
                JsonObject node = new JsonObject();
                node.addProperty("tier", tier.number());
                node.addProperty("entityDamage", row.entityDamage());
                node.addProperty("attacksPerSecond", row.attackSpeed());
                node.addProperty("sustainedEntityDps", row.entityDps());
                node.addProperty("durability", row.durability());
                node.addProperty("exhaustionMultiplier", tier.exhaustionMultiplier());
                node.addProperty("repairMultiplier", tier.repairCostMultiplier());
                node.addProperty("entityTierMultiplier", tier.entityDamageMultiplier());
                node.addProperty("suitableBlockTierMultiplier", tier.suitableBlockMultiplier());
                node.addProperty("unsuitableBlockTierMultiplier", tier.unsuitableBlockMultiplier());
                JsonObject targets = new JsonObject();
                for (TargetResult result : row.targets()) {
                    JsonObject target = new JsonObject();
                    target.addProperty("damagePerHit", result.damage());
                    target.addProperty("hits", result.hits());
                    target.addProperty("seconds", result.seconds());
                    // Results are keyed by target name, so the names in TARGETS must be distinct
                    // or later results would overwrite earlier ones.
                    targets.add(result.name(), target);
                }
                node.add("blockTargets", targets);
                tiers.add(node);
            }
            object.add("tiers", tiers);
            array.add(object);
        }
        root.add("items", array);
        Files.writeString(path, GSON.toJson(root) + System.lineSeparator(), StandardCharsets.UTF_8);
    }

    private static void writeCsv(Path path, List<Base> items) throws IOException {
        // The damage_/hits_ column pairs must stay aligned with the order of TARGETS, because the
        // loop below appends results in list order.
        StringBuilder out = new StringBuilder("item_id,family,tier,entity_damage,attacks_per_second,entity_dps,durability,damage_earth,hits_earth,damage_wood,hits_wood,damage_stone,hits_stone,damage_concrete,hits_concrete,damage_metal,hits_metal,damage_wood_door,hits_wood_door,damage_garage_door,hits_garage_door\n");
        for (Base base : items) {
            for (ToolTier tier : ToolTier.values()) {
                Row row = row(base, tier);
                // Only the item id is quoted. Family and all numbers are written raw, and numbers
                // use the locale-independent format so that no decimal comma creates extra
                // columns.
                out.append(quote(base.itemId())).append(',').append(base.family()).append(',').append(tier.number()).append(',')
                    .append(format(row.entityDamage())).append(',').append(format(row.attackSpeed())).append(',').append(format(row.entityDps())).append(',').append(row.durability());
                for (TargetResult result : row.targets()) {
                    out.append(',').append(format(result.damage())).append(',').append(result.hits());
                }
                out.append('\n');
            }
        }
        Files.writeString(path, out, StandardCharsets.UTF_8);
    }

    private static void writeMarkdown(Path path, List<Base> items) throws IOException {
        StringBuilder out = new StringBuilder("# DTC Tier-System – vollständige Laufzeitmatrix\n\n")
            .append("Grunditems: ").append(items.size()).append("  \n")
            .append("Registrierte Tier-Varianten: 0  \n")
            .append("Geprüfte Stack-Kombinationen: ").append(items.size() * ToolTier.values().length).append("\n\n")
            .append("| Item | Familie | Tier | Entity-Schaden | Angriffe/s | DPS | Haltbarkeit | Erde Treffer | Holz Treffer | Beton Treffer | Metall Treffer |\n")
            .append("|---|---|---:|---:|---:|---:|---:|---:|---:|---:|---:|\n");
        for (Base base : items) {
            for (ToolTier tier : ToolTier.values()) {
                Row row = row(base, tier);
                // Target indices 0, 1, 3 and 4 are earth, wood, concrete and metal in TARGETS, so
                // stone and both door targets are left out of the Markdown table.
                out.append('|').append(base.itemId()).append('|').append(base.family()).append('|').append(tier.number())
                    .append('|').append(format(row.entityDamage())).append('|').append(format(row.attackSpeed())).append('|').append(format(row.entityDps()))
                    .append('|').append(row.durability()).append('|').append(row.targets().get(0).hits()).append('|')
                    .append(row.targets().get(1).hits()).append('|').append(row.targets().get(3).hits()).append('|').append(row.targets().get(4).hits()).append("|\n");
            }
        }
        Files.writeString(path, out, StandardCharsets.UTF_8);
    }

    /**
     * The stack is created and its tier is set before the profile is resolved, so the profile and
     * getMaxDamage both see the tier. Entity values come from the Base values scaled by the tier
     * multipliers.
     */
    private static Row row(Base base, ToolTier tier) {
        ItemStack stack = new ItemStack(base.item());
        TieredToolSystem.setTier(stack, tier.number());
        BlockDamageProfile profile = BlockDamageProfiles.resolve(stack);
        double entityDamage = base.entityDamage() * tier.entityDamageMultiplier();
        double attackSpeed = base.attackSpeed() * tier.cadenceMultiplier();
        // Attack speed is capped at 2 per second for DPS. For example, 6 damage at 3.0 attacks/s
        // gives 6 × 2 = 12, not 18.
        double entityDps = entityDamage * Math.min(2.0D, attackSpeed);
        List<TargetResult> targets = new ArrayList<>(TARGETS.size());
        for (Target target : TARGETS) {
            double gameplayDamage = profile.damage(target.material(), target.state(), stack, 0.0D, false);
            // Armor is reduced by the profile's penetration. For example, metal armor 0.30 with
            // penetration 0.5 gives 1 − 0.30 × 0.5 = 0.85 of the gameplay damage.
            double hitPower = gameplayDamage * (1.0D - target.armor() * (1.0D - profile.armorPenetration()));
            // Damage is rounded up to three decimals, with a floor of 0.001, so the hits division
            // below never divides by zero. For example, 12.3401 becomes 12.341.
            double damage = Math.max(0.001D, Math.ceil(hitPower * 1_000.0D) / 1_000.0D);
            // Hits are rounded up. For example, 500 hp at 12.5 damage is exactly 40 hits, while
            // 500 hp at 12.341 damage gives 40.5… and rounds to 41.
            int hits = (int) Math.ceil(target.hp() / damage);
            double attacksPerMinute = TieredToolSystem.attacksPerMinute(profile, stack, false);
            // The first hit lands after the impact time and each later hit adds one attack
            // interval. At 60 attacks per minute, 41 hits take impactTime + 40 seconds.
            double seconds = profile.impactTimeSeconds() + Math.max(0, hits - 1) * 60.0D / attacksPerMinute;
            targets.add(new TargetResult(target.name(), damage, hits, seconds));
        }
        return new Row(entityDamage, attackSpeed, entityDps, stack.getMaxDamage(), targets);
    }

    /**
     * Wraps the value in double quotes and doubles any inner quotes, as CSV expects. For example,
     * a"b becomes "a""b".
     */
    private static String quote(String value) { return '"' + value.replace("\"", "\"\"") + '"'; }
    /**
     * Locale.ROOT always uses a '.' decimal separator and three decimals, for example 1.5 →
     * "1.500".
     */
    private static String format(double value) { return String.format(Locale.ROOT, "%.3f", value); }

    public record Summary(int baseItems, int stackCombinations, long brawlingBaseItems) {}
    private record Base(Item item, String itemId, String family, String materialClass, double entityDamage, double attackSpeed) {}
    private record Row(double entityDamage, double attackSpeed, double entityDps, int durability, List<TargetResult> targets) {}
    private record TargetResult(String name, double damage, int hits, double seconds) {}
    private record Target(String name, BlockMaterial material, BlockState state, int hp, double armor) {}
}
