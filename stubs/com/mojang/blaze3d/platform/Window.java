// Stand-in for the game's Window: plain, only what b7_core calls.
package com.mojang.blaze3d.platform;

/** The game window; only its GUI scale (window pixels per GUI pixel) matters here. */
public class Window {
    private final double guiScale;

    public Window(double guiScale) {
        if (!(guiScale > 0.0)) {
            throw new IllegalArgumentException("GUI scale must be positive");
        }
        this.guiScale = guiScale;
    }

    public double getGuiScale() {
        return guiScale;
    }
}
