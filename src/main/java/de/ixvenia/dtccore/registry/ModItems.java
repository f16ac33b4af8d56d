/*
 * Declares the mod's items: each field below is queued on ITEMS as the class initialises, except
 * the skinning knife, which only refers to an item chosen by whether two other mods are loaded.
 * Shared constants (a tool material, an attack range and a swing animation) are built first and
 * reused by the spear and the three brawling items. The static block adds id aliases before any
 * item field is set. It depends on KNIFE_REPLACEMENT_ID being initialised above it, because static
 * fields and blocks run in textual order.
 */
package de.ixvenia.dtccore.registry;

import de.ixvenia.dtccore.DtcCore;
import de.ixvenia.dtccore.core.LegacyKnifeReplacement;
import de.ixvenia.dtccore.item.CarcassQuarterItem;
import de.ixvenia.dtccore.item.RepairHammerItem;
import de.ixvenia.dtccore.item.TieredBrawlingItem;

import net.minecraft.core.component.DataComponents;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.tags.BlockTags;
import net.minecraft.tags.ItemTags;
import net.minecraft.tags.TagKey;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.SwingAnimationType;
import net.minecraft.world.item.ToolMaterial;
import net.minecraft.world.item.component.AttackRange;
import net.minecraft.world.item.component.SwingAnimation;
import net.minecraft.world.item.component.Weapon;
import de.calsator.neofab.fml.ModList;
import de.calsator.neofab.neoforge.registries.DeferredItem;
import de.calsator.neofab.neoforge.registries.DeferredRegister;

public final class ModItems {
    public static final DeferredRegister.Items ITEMS = DeferredRegister.createItems("b7_core");
    /**
     * Items in this tag repair stellium gear; the tag id comes from DtcCore.id, not from the
     * "b7_core" string passed to the register.
     */
    private static final TagKey<Item> STELLIUM_REPAIR_MATERIALS = TagKey.create(Registries.ITEM, DtcCore.id("stellium_tool_materials"));
    /**
     * In ToolMaterial's argument order: blocks iron tools cannot harvest, 821 durability, mining
     * speed 7.0, attack damage bonus 2.5, enchantability 12, then the repair tag.
     */
    private static final ToolMaterial STELLIUM = new ToolMaterial(BlockTags.INCORRECT_FOR_IRON_TOOL, 821, 7.0F, 2.5F, 12, STELLIUM_REPAIR_MATERIALS);
    private static final TagKey<Item> HAND_WRAP_REPAIR_MATERIALS = TagKey.create(Registries.ITEM, DtcCore.id("hand_wrap_repair_materials"));
    /**
     * One range object is shared by all three brawling items, so changing it changes every tier at
     * once.
     */
    private static final AttackRange BRAWLING_RANGE = new AttackRange(0.0F, 1.9F, 0.0F, 1.9F, 0.15F, 1.0F);
    private static final SwingAnimation BRAWLING_SWING = new SwingAnimation(SwingAnimationType.NONE, 12);
    /**
     * Computed from whether the butchery and refurbished_furniture mods are loaded; SKINNING_KNIFE
     * repeats the same two-flag call, so the two must stay in step.
     */
    private static final Identifier KNIFE_REPLACEMENT_ID = Identifier.parse(LegacyKnifeReplacement.target(
            ModList.get().isLoaded("butchery"),
            ModList.get().isLoaded("refurbished_furniture")));
    static {
        // Both the external id and this mod's old skinning_knife id are mapped onto the computed
        // knife id, so either one leads to the same item.
        ITEMS.addAlias(Identifier.parse("animated_field_dressing:skinning_knife"), KNIFE_REPLACEMENT_ID);
        ITEMS.addAlias(DtcCore.id("skinning_knife"), KNIFE_REPLACEMENT_ID);
        ITEMS.addAlias(DtcCore.id("cleaning_cloth"), DtcCore.id("cloth_scraps"));
        // The old hide id points at vanilla leather rather than at an item of this mod.
        ITEMS.addAlias(DtcCore.id("hide"), Identifier.fromNamespaceAndPath("minecraft", "leather"));
    }

    /**
     * Not registered through ITEMS: it only refers to the item at the computed id, so some loaded
     * mod has to provide that item.
     */
    public static final DeferredItem<Item> SKINNING_KNIFE = DeferredItem.createItem(
            Identifier.parse(LegacyKnifeReplacement.target(
                    ModList.get().isLoaded("butchery"),
                    ModList.get().isLoaded("refurbished_furniture"))));
    /**
     * Does not stack, has 512 durability, and takes its attribute modifiers from RepairHammerItem.
     */
    public static final DeferredItem<RepairHammerItem> REPAIR_HAMMER = ITEMS.registerItem("repair_hammer", RepairHammerItem::new,
            p -> p.stacksTo(1).durability(512).attributes(RepairHammerItem.createAttributes()));
    public static final DeferredItem<Item> STELLIUM_SPEAR = ITEMS.registerItem("stellium_spear", Item::new,
        p -> p.spear(STELLIUM, 1.0F, 1.01F, 0.55F, 2.5F, 11.5F, 7.5F, 5.1F, 10.625F, 4.6F));
    /**
     * The three brawling tiers share the weapon, range, minimum-charge and animation components.
     * They differ in durability, repair source and the two attribute values: 96 with 2.9/2.35, 360
     * with 4.8/2.1, and 1850 with 6.7/1.95. Across the tiers the first value rises and the second
     * falls; Weapon(1) costs one durability point per attack.
     */
    public static final DeferredItem<TieredBrawlingItem> HAND_WRAPS = ITEMS.registerItem("hand_wraps", TieredBrawlingItem::new,
        p -> p.stacksTo(1).durability(96).repairable(HAND_WRAP_REPAIR_MATERIALS)
            .attributes(TieredBrawlingItem.createAttributes(2.9D, 2.35D))
            .component(DataComponents.WEAPON, new Weapon(1))
            .component(DataComponents.ATTACK_RANGE, BRAWLING_RANGE)
            .component(DataComponents.MINIMUM_ATTACK_CHARGE, 0.9F)
            .component(DataComponents.ATTACK_ANIMATION, BRAWLING_SWING));
    public static final DeferredItem<TieredBrawlingItem> IRON_KNUCKLES = ITEMS.registerItem("iron_knuckles", TieredBrawlingItem::new,
        p -> p.stacksTo(1).durability(360).repairable(ItemTags.IRON_TOOL_MATERIALS)
            .attributes(TieredBrawlingItem.createAttributes(4.8D, 2.1D))
            .component(DataComponents.WEAPON, new Weapon(1))
            .component(DataComponents.ATTACK_RANGE, BRAWLING_RANGE)
            .component(DataComponents.MINIMUM_ATTACK_CHARGE, 0.9F)
            .component(DataComponents.ATTACK_ANIMATION, BRAWLING_SWING));
    /**
     * The only brawling tier that is fire resistant.
     */
    public static final DeferredItem<TieredBrawlingItem> NETHERITE_KNUCKLES = ITEMS.registerItem("netherite_knuckles", TieredBrawlingItem::new,
        p -> p.stacksTo(1).durability(1_850).fireResistant().repairable(ItemTags.NETHERITE_TOOL_MATERIALS)
            .attributes(TieredBrawlingItem.createAttributes(6.7D, 1.95D))
            .component(DataComponents.WEAPON, new Weapon(1))
            .component(DataComponents.ATTACK_RANGE, BRAWLING_RANGE)
            .component(DataComponents.MINIMUM_ATTACK_CHARGE, 0.9F)
            .component(DataComponents.ATTACK_ANIMATION, BRAWLING_SWING));
    /**
     * Simple items are registered with default properties.
     */
    public static final DeferredItem<Item> OFFAL = ITEMS.registerSimpleItem("offal");
    public static final DeferredItem<Item> ANIMAL_FAT = ITEMS.registerSimpleItem("animal_fat");
    public static final DeferredItem<Item> BONE_FRAGMENT = ITEMS.registerSimpleItem("bone_fragment");
    public static final DeferredItem<Item> SPOILED_MEAT = ITEMS.registerSimpleItem("spoiled_meat");
    public static final DeferredItem<Item> CLOTH_SCRAPS = ITEMS.registerItem("cloth_scraps", Item::new, p -> p.stacksTo(64));
    public static final DeferredItem<Item> METAL_SCRAP = ITEMS.registerItem("metal_scrap", Item::new, p -> p.stacksTo(64));
    public static final DeferredItem<Item> DUCT_TAPE = ITEMS.registerItem("duct_tape", Item::new, p -> p.stacksTo(64));
    public static final DeferredItem<Item> BLOODY_RAG = ITEMS.registerItem("bloody_rag", Item::new, p -> p.stacksTo(64));
    /**
     * Carcass quarters never stack.
     */
    public static final DeferredItem<CarcassQuarterItem> CARCASS_QUARTER = ITEMS.registerItem("carcass_quarter", CarcassQuarterItem::new, p -> p.stacksTo(1));
    /**
     * Built from the ModBlocks holder rather than from a string name.
     */
    public static final DeferredItem<BlockItem> BUTCHERING_TABLE = ITEMS.registerSimpleBlockItem(ModBlocks.BUTCHERING_TABLE);

    private ModItems() {
    }
}
