// Stand-in for the game's BlastFurnaceMenu: plain, only what b7_core calls.
package net.minecraft.world.inventory;

import net.minecraft.world.entity.player.Inventory;

public class BlastFurnaceMenu extends AbstractFurnaceMenu {
    public BlastFurnaceMenu(int containerId, Inventory inventory) {
        super(containerId, inventory);
    }
}
