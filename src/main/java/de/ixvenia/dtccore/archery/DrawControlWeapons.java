/*
 * Classifies a stack as bow, crossbow or neither. Vanilla bow and crossbow match first; other
 * items count only when registered under the b7_gear namespace with a known path.
 */
package de.ixvenia.dtccore.archery;

import de.ixvenia.dtccore.tier.ToolFamily;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;
import net.minecraft.world.item.BowItem;
import net.minecraft.world.item.CrossbowItem;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;

import org.jspecify.annotations.Nullable;

/** Item families recognized without importing any optional content module. */
final class DrawControlWeapons {

    private DrawControlWeapons() {}

    static @Nullable ToolFamily family(ItemStack stack) {
        if (stack.is(Items.BOW)) {
            return ToolFamily.BOW;
        }
        if (stack.is(Items.CROSSBOW)) {
            return ToolFamily.CROSSBOW;
        }
        Item item = stack.getItem();
        Identifier key = BuiltInRegistries.ITEM.getKey(item);
        // Items from any other namespace are not treated as draw weapons, even if they extend
        // BowItem or CrossbowItem.
        if (!key.getNamespace().equals("b7_gear")) {
            return null;
        }
        // A known path still needs the matching item class, so a b7_gear item with a bow path but
        // no BowItem type yields null.
        return switch (key.getPath()) {
            case "primitive_bow", "wooden_bow", "compound_bow" ->
                    item instanceof BowItem ? ToolFamily.BOW : null;
            case "iron_crossbow", "compound_crossbow" ->
                    item instanceof CrossbowItem ? ToolFamily.CROSSBOW : null;
            default -> null;
        };
    }
}
