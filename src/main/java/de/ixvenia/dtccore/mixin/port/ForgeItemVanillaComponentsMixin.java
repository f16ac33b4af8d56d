package de.ixvenia.dtccore.mixin.port;

import de.ixvenia.dtccore.port.VanillaComponents;

import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.common.extensions.IForgeItem;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Overwrite;

/**
 * Überschreibt die Forge-Defaults für Stackgröße und Max-Damage mit den
 * Werten aus {@link VanillaComponents#MAX_STACK_SIZE} / {@code MAX_DAMAGE},
 * sofern der Stack welche trägt; sonst gelten die Item-Werte.
 */
@Mixin(value = IForgeItem.class, remap = false)
public interface ForgeItemVanillaComponentsMixin {

    /**
     * Replaces the Forge default body, so only items that do not override this method are
     * affected. remap=false because the target is Forge's own name.
     */
    @Overwrite(remap = false)
    default int getMaxStackSize(ItemStack stack) {
        Integer value = VanillaComponents.MAX_STACK_SIZE.get(stack);
        // A null value means the stack has no such component, so the item's own value applies.
        return value != null ? value : ((Item) this).m_41459_();
    }

    @Overwrite(remap = false)
    default int getMaxDamage(ItemStack stack) {
        Integer value = VanillaComponents.MAX_DAMAGE.get(stack);
        return value != null ? value : ((Item) this).m_41462_();
    }
}
