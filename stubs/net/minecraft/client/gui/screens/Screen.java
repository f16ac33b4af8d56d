// Stand-in for the game's Screen: plain, only what b7_core calls.
package net.minecraft.client.gui.screens;

/** A screen sized in GUI pixels; init lays it out for a size. */
public class Screen {
    protected int width;
    protected int height;

    public void init(int width, int height) {
        this.width = width;
        this.height = height;
        init();
    }

    protected void init() {
    }
}
