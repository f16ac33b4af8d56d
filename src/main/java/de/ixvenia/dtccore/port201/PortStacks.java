package de.ixvenia.dtccore.port201;

import java.util.Optional;

import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.Tag;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ItemStack;

/**
 * ItemStack codec helpers. The {@link HolderLookup.Provider} parameters are accepted for call-site
 * compatibility; the classic NBT save/load path is used.
 */
public final class PortStacks {
    private PortStacks() {
    }

    /**
     * Encodes a non-empty stack; callers must check for empty first.
     *
     * @throws IllegalStateException if {@code stack} is empty
     */
    public static Tag save(ItemStack stack, HolderLookup.Provider registries) {
        // Empty stacks are rejected rather than written, so a tag from save always describes a
        // non-empty stack.
        if (stack.m_41619_()) {
            throw new IllegalStateException("Cannot encode empty ItemStack");
        }
        return stack.m_41739_(new CompoundTag());
    }

    /** Encodes a stack, writing an empty tag for empty stacks. */
    public static Tag saveOptional(ItemStack stack, HolderLookup.Provider registries) {
        // An empty stack becomes an empty compound, which parse and parseOptional both read back
        // as no stack.
        return stack.m_41619_() ? new CompoundTag() : stack.m_41739_(new CompoundTag());
    }

    /** Parses a stack tag. Returns empty for a non-compound or empty tag, or an empty stack. */
    public static Optional<ItemStack> parse(HolderLookup.Provider registries, Tag tag) {
        // Non-compound and empty tags are treated as absent and are never passed to the loader.
        if (!(tag instanceof CompoundTag compound) || compound.m_128456_()) {
            return Optional.empty();
        }
        ItemStack stack = ItemStack.m_41712_(compound);
        // A compound that loads to an empty stack also gives empty, so a present result is never
        // an empty stack.
        return stack.m_41619_() ? Optional.empty() : Optional.of(stack);
    }

    /** Parses a stack tag, returning the empty stack for empty/absent tags. */
    public static ItemStack parseOptional(HolderLookup.Provider registries, CompoundTag tag) {
        if (tag == null || tag.m_128456_()) {
            // Null and empty tags map to the shared empty stack. Unlike parse, other tags are
            // returned even if they load as empty.
            return ItemStack.f_41583_;
        }
        return ItemStack.m_41712_(tag);
    }

    /** Same item and equal tags. */
    public static boolean isSameItemSameComponents(ItemStack stack, ItemStack other) {
        return ItemStack.m_150942_(stack, other);
    }

    /** Damages the stack by {@code amount}, breaking the item against the given slot when exhausted. */
    public static void hurtAndBreak(ItemStack stack, int amount, LivingEntity entity, EquipmentSlot slot) {
        // The callback receives the entity whose stack broke. The slot is captured from this call,
        // not derived from the stack.
        stack.m_41622_(amount, entity, (LivingEntity broken) -> broken.m_21166_(slot));
    }

    /** Equipment slot for an interaction hand. */
    public static EquipmentSlot slotForHand(InteractionHand hand) {
        return hand == InteractionHand.MAIN_HAND ? EquipmentSlot.MAINHAND : EquipmentSlot.OFFHAND;
    }
}
