/*
 * Defines the repair hammer item and its main-hand attribute modifiers. The attack speed is
 * derived from the claw hammer's attacks per minute, so both tools swing at the same rate.
 */
package de.ixvenia.dtccore.item;

import de.ixvenia.dtccore.blockhp.MeleeReferences;

import net.minecraft.world.entity.EquipmentSlotGroup;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.component.ItemAttributeModifiers;

/**
 * Der Reparaturhammer: ein Rechtsklick auf einen beschaedigten Block startet die Reparatur
 * (server/BlockRepairService).
 */
public final class RepairHammerItem extends Item {
    /** Angriffsschaden relativ zur Spieler-Basis von 1. */
    private static final double ATTACK_DAMAGE = 4.0D;

    public RepairHammerItem(Item.Properties properties) {
        super(properties);
    }

    /** Schlagtempo wie der Klauenhammer, auf den der Reparaturhammer im Nahkampf abgebildet wird. */
    public static ItemAttributeModifiers createAttributes() {
        // Converts attacks per minute to attacks per second; for example, 90 per minute gives 1.5.
        double attacksPerSecond = MeleeReferences.CLAW_HAMMER.attacksPerMinute() / 60.0D;
        // Both modifiers add to the player's base values of 1 damage and 4 attack speed, so
        // subtracting those bases makes the totals land on the targets. Damage becomes 1 + 3 = 4.
        // At 1.5 attacks per second the speed modifier is −2.5, which leaves 4 − 2.5 = 1.5. Both
        // modifiers apply only while the item is in the main hand.
        return ItemAttributeModifiers.builder()
                .add(Attributes.ATTACK_DAMAGE,
                        new AttributeModifier(BASE_ATTACK_DAMAGE_ID, ATTACK_DAMAGE - 1.0, AttributeModifier.Operation.ADD_VALUE),
                        EquipmentSlotGroup.MAINHAND)
                .add(Attributes.ATTACK_SPEED,
                        new AttributeModifier(BASE_ATTACK_SPEED_ID, attacksPerSecond - 4.0, AttributeModifier.Operation.ADD_VALUE),
                        EquipmentSlotGroup.MAINHAND)
                .build();
    }
}
