/*
 * Works out what a player must pay to repair a block. forBlock chooses the accepted item tag, the
 * block's own item as a fallback, a display item and the HP restored per unit, which is a
 * percentage of max HP rounded up. find then searches the inventory's non-equipment items for that
 * requirement.
 */
package de.ixvenia.dtccore.blockhp;

import java.util.Locale;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.tags.TagKey;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.item.DyeColor;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.state.BlockState;

import org.jspecify.annotations.Nullable;

public final class RepairMaterials {
    private RepairMaterials() {}

    public record Requirement(TagKey<Item> tag, @Nullable Item exactBlockItem, Item displayItem, int repairHp) {
        /**
         * A tag match anywhere in the inventory wins over an exact item that comes earlier; the
         * exact item is searched only when nothing matches the tag.
         */
        public @Nullable ItemStack find(Inventory inventory) {
            for (var stack : inventory.getNonEquipmentItems()) {
                if (!stack.isEmpty() && stack.is(tag)) return stack;
            }
            if (exactBlockItem != null) {
                for (var stack : inventory.getNonEquipmentItems()) {
                    if (!stack.isEmpty() && stack.is(exactBlockItem)) return stack;
                }
            }
            return null;
        }
    }

    public static Requirement forBlock(BlockState state, BlockHpProfile profile, int percent) {
        var exact = state.getBlock().asItem();
        // Any block whose registry path contains "copper" uses the copper ingot tag and display.
        boolean copper = isCopper(state);
        var display = copper ? Items.COPPER_INGOT : representative(profile.material(), exact);
        // Rounds up and never goes below 1, e.g. maxHp 250 at 15 percent gives (3750 + 99) / 100 =
        // 38. A percent of 0 or less counts as 1.
        int hp = Math.max(1, (profile.maxHp() * Math.max(1, percent) + 99) / 100);
        // A block without an item, which shows as air, gets no exact-item fallback.
        return new Requirement(copper ? BlockHpTags.COPPER_INGOTS : BlockHpTags.repairMaterial(profile.material()), exact == Items.AIR ? null : exact, display, hp);
    }

    private static boolean isCopper(BlockState state) {
        return BuiltInRegistries.BLOCK.getKey(state.getBlock()).getPath().toLowerCase(Locale.ROOT).contains("copper");
    }

    private static Item representative(BlockMaterial material, Item exact) {
        return switch (material) {
            case SOFT -> Items.WOOL.pick(DyeColor.WHITE);
            case THIN_DECOR -> Items.STICK;
            case GLASS -> Items.GLASS;
            case EARTH -> Items.DIRT;
            case ORGANIC -> Items.VINE;
            case WOOD, REINFORCED_WOOD, DOOR_WOOD -> Items.OAK_PLANKS;
            case STONE -> Items.COBBLESTONE;
            case BRICK, MASONRY -> Items.BRICK;
            case CONCRETE, REINFORCED_CONCRETE -> Items.CONCRETE.pick(DyeColor.GRAY);
            case METAL, STEEL, REINFORCED_METAL, MACHINE, LOOT_CONTAINER,
                    DOOR_METAL, VAULT_DOOR, GARAGE_DOOR -> Items.IRON_INGOT;
            // Unknown materials show the block's own item, or cobblestone when the block has none.
            case UNKNOWN -> exact == Items.AIR ? Items.COBBLESTONE : exact;
        };
    }
}
