/*
 * A fist weapon item. Its display name shows its tier, and its attack attributes are built from
 * absolute per-second figures. The tier is read from the stack's TOOL_TIER component through
 * Bruecke2.dc_getOrDefault, with 0 as the fallback. On the server, each inventory tick hands a
 * player's stack to TieredToolSystem.normalizeLegacyBrawlingSwing.
 */
package de.ixvenia.dtccore.item;

import de.calsator.neofab.Bruecke2;
import de.ixvenia.dtccore.registry.ModDataComponents;
import de.ixvenia.dtccore.tier.TieredToolSystem;

import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.EquipmentSlotGroup;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.component.ItemAttributeModifiers;

import org.jspecify.annotations.Nullable;

/**
 * Eine Faust-Waffe mit Stufe. Stufe T0 bleibt ohne Namenszusatz, höhere Stufen hängen " (Tn)" an den Namen.
 */
public final class TieredBrawlingItem extends Item {

    public TieredBrawlingItem(net.minecraft.world.item.Item.Properties properties) {
        super(properties);
    }

    @Override
    public void inventoryTick(ItemStack stack, ServerLevel level, Entity holder, @Nullable EquipmentSlot slot) {
        // Runs only for a server player who is in the level being ticked; any other holder entity
        // is skipped.
        if (holder instanceof ServerPlayer player && player.level() == level) {
            TieredToolSystem.normalizeLegacyBrawlingSwing(player, stack);
        }
    }

    @Override
    public Component getName(ItemStack stack) {
        Component base = super.getName(stack);
        int tier = Bruecke2.dc_getOrDefault(stack, ModDataComponents.TOOL_TIER, 0);
        // Tier 0 keeps the plain name, and tier 3 appends " (T3)". copy() gives a mutable
        // component, so the suffix is added to a new component rather than to the one from
        // super.getName.
        return tier == 0 ? base : base.copy().append(" (T" + tier + ")");
    }

    /** Werte relativ zur Spieler-Basis von 1 Schaden und 4 Angriffen pro Sekunde. */
    public static ItemAttributeModifiers createAttributes(double attackDamage, double attacksPerSecond) {
        // Both modifiers add to the player's base and apply only in the main hand. For example,
        // createAttributes(6.0, 1.6) yields +5.0 attack damage and -2.4 attack speed.
        return ItemAttributeModifiers.builder()
                .add(Attributes.ATTACK_DAMAGE,
                        new AttributeModifier(BASE_ATTACK_DAMAGE_ID, attackDamage - 1.0, AttributeModifier.Operation.ADD_VALUE),
                        EquipmentSlotGroup.MAINHAND)
                .add(Attributes.ATTACK_SPEED,
                        new AttributeModifier(BASE_ATTACK_SPEED_ID, attacksPerSecond - 4.0, AttributeModifier.Operation.ADD_VALUE),
                        EquipmentSlotGroup.MAINHAND)
                .build();
    }
}
