/*
 * Remembers which living entity is using a given crossbow stack. register stores the entity behind
 * a WeakReference, keyed by the stack in a synchronized WeakHashMap, so neither side is kept alive
 * by the map. user reads it back and checks that the entity is still using that same stack.
 */
package de.ixvenia.dtccore.archery;

import java.lang.ref.WeakReference;
import java.util.Collections;
import java.util.Map;
import java.util.WeakHashMap;

import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;

import org.jspecify.annotations.Nullable;

public final class DrawControlUsers {
    /**
     * The stack is held weakly as the key, so an entry disappears once nothing else references the
     * stack.
     */
    private static final Map<ItemStack, WeakReference<LivingEntity>> USERS =
            Collections.synchronizedMap(new WeakHashMap<>());

    private DrawControlUsers() {
    }

    public static void register(LivingEntity entity, ItemStack stack) {
        // Empty stacks and non-crossbow stacks are never recorded, so user returns null for them.
        if (!stack.isEmpty() && stack.is(Items.CROSSBOW)) {
            USERS.put(stack, new WeakReference<>(entity));
        }
    }

    public static @Nullable LivingEntity user(ItemStack stack) {
        WeakReference<LivingEntity> reference = USERS.get(stack);
        LivingEntity entity = reference == null ? null : reference.get();
        // Null once the entity is collected, or once getUseItem no longer returns this exact stack
        // instance (identity, not equality).
        return entity != null && entity.getUseItem() == stack ? entity : null;
    }
}
