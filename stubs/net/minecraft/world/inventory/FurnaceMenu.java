// Stand-in for the game's FurnaceMenu: plain, only what b7_core calls.
package net.minecraft.world.inventory;

import net.minecraft.world.entity.player.Inventory;

public class FurnaceMenu extends AbstractFurnaceMenu {
    public FurnaceMenu(int containerId, Inventory inventory) {
        super(containerId, inventory);
    }
}
