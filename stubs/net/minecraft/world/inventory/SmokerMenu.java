// Stand-in for the game's SmokerMenu: plain, only what b7_core calls.
package net.minecraft.world.inventory;

import net.minecraft.world.entity.player.Inventory;

public class SmokerMenu extends AbstractFurnaceMenu {
    public SmokerMenu(int containerId, Inventory inventory) {
        super(containerId, inventory);
    }
}
