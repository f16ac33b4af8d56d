/*
 * Spear item whose hold-to-use behaviour depends on a KINETIC_WEAPON data component on the stack.
 * m_7203_ starts use only when the component is present. m_8105_ reports 72000 in that case, and
 * m_5929_ forwards each use tick to the component's damageEntities. SpearCombat is told when use
 * starts and again in onStopUsing. Attribute modifiers, the repair material and the enchantment
 * value are all fixed at construction.
 */
package de.ixvenia.dtccore.item;

import com.google.common.collect.Multimap;

import de.ixvenia.dtccore.port.KineticWeapon;
import de.ixvenia.dtccore.port.PortItems;
import de.ixvenia.dtccore.port.SpearCombat;
import de.ixvenia.dtccore.port201.AttributeIds;
import de.ixvenia.dtccore.port201.EquipmentSlotGroup;
import de.ixvenia.dtccore.port201.ItemAttributeModifiers;
import de.ixvenia.dtccore.port201.PortStacks;
import de.ixvenia.dtccore.registry.ModDataComponents;

import java.util.function.Supplier;

import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResultHolder;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.UseAnim;
import net.minecraft.world.item.crafting.Ingredient;
import net.minecraft.world.level.Level;

public final class StelliumSpearItem extends Item {
    /**
     * Resolved through get() on every repair check rather than once at construction.
     */
    private final Supplier<Ingredient> repairMaterial;
    private final int enchantmentValue;
    private final ItemAttributeModifiers attributes;

    public StelliumSpearItem(Item.Properties properties, Supplier<Ingredient> repairMaterial, int enchantmentValue,
                             ItemAttributeModifiers attributes) {
        super(properties);
        this.repairMaterial = repairMaterial;
        this.enchantmentValue = enchantmentValue;
        this.attributes = attributes;
    }

    @Override
    public Multimap<Attribute, AttributeModifier> m_7167_(EquipmentSlot equipmentSlot) {
        // Modifiers come from the prebuilt set, filtered to the asked-for slot.
        return this.attributes.forSlot(equipmentSlot);
    }

    /**
     * Both modifiers apply to the main hand only. Damage is the bonus added to 0. Speed is stored
     * as 1/attackSpeed − 4, so attackSpeed 0.5 gives 2 − 4 = −2.0.
     */
    public static ItemAttributeModifiers createAttributes(float attackDamageBonus, float attackSpeed) {
        return ItemAttributeModifiers.builder()
                .add(Attributes.f_22281_,
                        AttributeIds.modifier(AttributeIds.BASE_ATTACK_DAMAGE_ID, 0.0F + attackDamageBonus,
                                AttributeModifier.Operation.ADDITION), EquipmentSlotGroup.MAINHAND)
                .add(Attributes.f_22283_,
                        AttributeIds.modifier(AttributeIds.BASE_ATTACK_SPEED_ID, (1.0F / attackSpeed) - 4.0D,
                                AttributeModifier.Operation.ADDITION), EquipmentSlotGroup.MAINHAND)
                .build();
    }

    @Override
    public InteractionResultHolder<ItemStack> m_7203_(Level level, Player player, InteractionHand usedHand) {
        ItemStack stack = player.m_21120_(usedHand);
        KineticWeapon kineticWeapon = ModDataComponents.KINETIC_WEAPON.get(stack);
        // Without the component no use begins, SpearCombat is not notified and the stack goes back
        // through m_19098_.
        if (kineticWeapon != null) {
            player.m_6672_(usedHand);
            // SpearCombat is notified only if m_6117_ is true after m_6672_ was called for the
            // hand.
            if (player.m_6117_()) {
                SpearCombat.startedUsing(player);
            }

            kineticWeapon.makeSound(player);
            return InteractionResultHolder.m_19096_(stack);
        } else {
            return InteractionResultHolder.m_19098_(stack);
        }
    }

    @Override
    public int m_8105_(ItemStack stack) {
        // 72000 with the component, otherwise 0, matching the check in m_7203_.
        return ModDataComponents.KINETIC_WEAPON.has(stack) ? 72000 : 0;
    }

    @Override
    public UseAnim m_6164_(ItemStack stack) {
        return UseAnim.NONE;
    }

    @Override
    public void m_5929_(Level level, LivingEntity livingEntity, ItemStack stack, int remainingUseDuration) {
        KineticWeapon kineticWeapon = ModDataComponents.KINETIC_WEAPON.get(stack);
        // Damage runs only when the component exists and level.m_5776_() is false. Every other
        // case falls back to the superclass tick.
        if (kineticWeapon != null && !level.m_5776_()) {
            // The equipment slot is derived from the entity's m_7655_ through
            // PortStacks.slotForHand.
            kineticWeapon.damageEntities(stack, remainingUseDuration, livingEntity,
                    PortStacks.slotForHand(livingEntity.m_7655_()));
        } else {
            super.m_5929_(level, livingEntity, stack, remainingUseDuration);
        }
    }

    @Override
    public void onStopUsing(ItemStack stack, LivingEntity livingEntity, int count) {
        // Called whether or not the stack has the component.
        SpearCombat.stoppedUsing(livingEntity);
    }

    @Override
    public boolean m_6832_(ItemStack repairCandidate, ItemStack repairMaterial) {
        // Only the offered material is tested; the candidate stack is ignored.
        return this.repairMaterial.get().test(repairMaterial);
    }

    @Override
    public int m_6473_() {
        return this.enchantmentValue;
    }

    @Override
    public boolean m_7579_(ItemStack stack, LivingEntity target, LivingEntity attacker) {
        // Wear is applied on every hit, and the method always reports true.
        PortItems.applyWeaponWear(stack, attacker);
        return true;
    }
}
