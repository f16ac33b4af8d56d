package de.ixvenia.dtccore.inventory;

import java.util.function.UnaryOperator;

import net.minecraft.world.Container;
import net.minecraft.world.item.ItemStack;

public final class HopperStackTransfer {
    private HopperStackTransfer() {}

    /** Offers as much of the source as the item, the container and the slot's
     *  remaining room allow, then shrinks the source by the count observed in
     *  the slot after the native insertion.
     */
    public static ItemStack insert(Container destination, ItemStack source, int slot,
            UnaryOperator<ItemStack> nativeInsertion) {
        if (source.isEmpty()) return source;
        final ItemStack before = destination.getItem(slot);
        // If the slot holds the source object itself, the before and after counts would measure
        // the source. A slot holding a different item or components also stops here.
        if (before == source
                || (!before.isEmpty() && !ItemStack.isSameItemSameComponents(before, source))) {
            return source;
        }

        final int beforeCount = before.getCount();
        // Example: 300 carried, item max 300, container max 99 and 40 present gives 59 offered.
        final int offered = OriginalStackLimits.offeredToSlot(
                source.getCount(), source.getMaxStackSize(),
                destination.getMaxStackSize(source), beforeCount);
        if (offered == 0) return source;

        // Only a copy is handed over and its result is ignored. The moved amount is read back from
        // the slot.
        nativeInsertion.apply(source.copyWithCount(offered));
        final ItemStack after = destination.getItem(slot);
        if (!after.isEmpty() && !ItemStack.isSameItemSameComponents(after, source)) {
            throw new IllegalStateException("Hopper destination changed the offered resource");
        }
        final int inserted = OriginalStackLimits.observedInsertion(
                beforeCount, after.getCount(), offered);
        source.shrink(inserted);
        return source;
    }
}
