package de.ixvenia.dtccore.mixin;

import de.ixvenia.dtccore.tier.TieredToolSystem;

import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.inventory.AnvilMenu;
import net.minecraft.world.inventory.ContainerLevelAccess;
import net.minecraft.world.inventory.DataSlot;
import net.minecraft.world.inventory.ItemCombinerMenu;
import net.minecraft.world.inventory.MenuType;
import net.minecraft.world.item.ItemStack;

import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Passt das Amboss-Ergebnis für Tier-Tools an.
 *
 * <p>Nach der Vanilla-Berechnung des Ergebnisses rechnet
 * {@link TieredToolSystem} die Kosten neu. Ein negativer Wert verwirft
 * das Ergebnis, sonst werden die Kosten übernommen.</p>
 */
@Mixin(AnvilMenu.class)
public abstract class AnvilMenuTierRepairMixin extends ItemCombinerMenu {

    /**
     * Shadowed so the hook can pass the current value to adjustAnvilResult and write the adjusted
     * cost back into it.
     */
    @Shadow
    public int repairItemCountCost;

    /**
     * Written only when the result is discarded; a kept result leaves it unchanged.
     */
    @Shadow
    @Final
    private DataSlot cost;

    private AnvilMenuTierRepairMixin(
            MenuType<?> type, int containerId, Inventory inventory,
            ContainerLevelAccess access) {
        super(type, containerId, inventory, access);
    }

    /**
     * Injected at RETURN so the vanilla result is already in slot 0 of resultSlots and gets adjusted
     * afterwards, not overwritten by later vanilla code.
     */
    @Inject(method = "createResult()V", at = @At("RETURN"))
    private void dtcCore$tierRepair(CallbackInfo info) {
        ItemStack result = this.resultSlots.getItem(0);
        if (result.isEmpty()) {
            return;
        }
        // Inputs are slots 0 and 1 of inputSlots. A negative return rejects the combination; any
        // other value becomes repairItemCountCost.
        int cost = TieredToolSystem.adjustAnvilResult(
                this.inputSlots.getItem(0), this.inputSlots.getItem(1), result, this.repairItemCountCost);
        if (cost < 0) {
            // Ergebnis verwerfen und Kosten zurücksetzen.
            this.resultSlots.setItem(0, ItemStack.EMPTY);
            this.cost.set(0);
            this.repairItemCountCost = 0;
        } else {
            this.repairItemCountCost = cost;
        }
    }
}
