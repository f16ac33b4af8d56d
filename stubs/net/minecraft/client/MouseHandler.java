// Stand-in for the game's MouseHandler: plain, only what b7_core calls.
package net.minecraft.client;

import com.mojang.blaze3d.platform.Window;

/** The cursor position in window pixels. */
public class MouseHandler {
    private double xpos;
    private double ypos;

    public void setPos(double x, double y) {
        this.xpos = x;
        this.ypos = y;
    }

    public double getScaledXPos(Window window) {
        return xpos / window.getGuiScale();
    }

    public double getScaledYPos(Window window) {
        return ypos / window.getGuiScale();
    }
}
