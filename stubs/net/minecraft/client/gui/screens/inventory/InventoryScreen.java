// Stand-in for the game's InventoryScreen: plain, only what b7_core calls.
package net.minecraft.client.gui.screens.inventory;

import net.minecraft.client.gui.screens.Screen;
import net.minecraft.world.entity.player.Player;

/** The player inventory: a 176 x 166 image centred on the screen. */
public class InventoryScreen extends Screen {
    private final Player player;
    protected int imageWidth = 176;
    protected int imageHeight = 166;
    protected int leftPos;
    protected int topPos;

    public InventoryScreen(Player player) {
        this.player = player;
    }

    @Override
    protected void init() {
        leftPos = (width - imageWidth) / 2;
        topPos = (height - imageHeight) / 2;
    }

    public int getLeftPos() {
        return leftPos;
    }

    public int getTopPos() {
        return topPos;
    }

    public int getImageHeight() {
        return imageHeight;
    }
}
