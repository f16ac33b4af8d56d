// Stand-in for the game's KeyboardHandler: plain, only what b7_core calls.
package net.minecraft.client;

import com.mojang.blaze3d.platform.InputConstants;

import de.calsator.neofab.neoforge.client.event.InputEvent;
import de.calsator.neofab.neoforge.common.NeoForge;

import net.minecraft.client.input.KeyEvent;

/** Receives the window's key events: tells the loader's listeners, then dispatches the key to its mappings. */
public class KeyboardHandler {
    // Action 0 is a release; a press or repeat sets the mappings of the key down.
    public void keyPress(long window, int action, KeyEvent event) {
        // The game first routes keys to an open screen and handles debug combinations; here every
        // event goes straight to the bus and then to the mappings.
        NeoForge.EVENT_BUS.post(new InputEvent.Key(event, action));
        KeyMapping.set(InputConstants.getKey(event), action != InputConstants.RELEASE);
    }
}
