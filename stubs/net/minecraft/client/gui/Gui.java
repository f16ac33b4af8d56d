// Stand-in for the game's Gui: plain, only what b7_core calls.
package net.minecraft.client.gui;

import net.minecraft.client.gui.screens.Screen;

import org.jspecify.annotations.Nullable;

/** The in-game GUI: the HUD and the screen that is open, if any. */
public class Gui {
    public final Hud hud = new Hud();
    private @Nullable Screen screen;

    public @Nullable Screen screen() {
        return screen;
    }

    /** Opens a screen, or closes the open one with null. */
    public void setScreen(@Nullable Screen screen) {
        this.screen = screen;
    }

    /** The HUD, which the player can hide (F1). */
    public static class Hud {
        private boolean hidden;

        public boolean isHidden() {
            return hidden;
        }

        public void setHidden(boolean hidden) {
            this.hidden = hidden;
        }
    }
}
