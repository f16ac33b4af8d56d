// Stand-in for the game's ItemModelResolver: plain, only what b7_core calls.
package net.minecraft.client.renderer.item;

import net.minecraft.core.component.DataComponents;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ItemDisplayContext;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;

/**
 * Picks the model of an item stack: its item_model component, else the item's registry id. An
 * empty stack leaves the state empty.
 */
public class ItemModelResolver {

    public void updateForNonLiving(ItemStackRenderState state, ItemStack stack, ItemDisplayContext context,
            Entity entity) {
        update(state, stack, context);
    }

    public void updateForLiving(ItemStackRenderState state, ItemStack stack, ItemDisplayContext context,
            LivingEntity entity) {
        update(state, stack, context);
    }

    public void updateForTopItem(ItemStackRenderState state, ItemStack stack, ItemDisplayContext context,
            Level level, LivingEntity entity, int seed) {
        update(state, stack, context);
    }

    /**
     * The entity, level and seed are ignored here; the game's resolver passes them to the item
     * model so its look can vary with them.
     */
    private static void update(ItemStackRenderState state, ItemStack stack, ItemDisplayContext context) {
        state.clear();
        if (stack.isEmpty()) {
            return;
        }
        Identifier model = stack.get(DataComponents.ITEM_MODEL);
        state.set(model != null ? model : BuiltInRegistries.ITEM.getKey(stack.getItem()), context);
    }
}
