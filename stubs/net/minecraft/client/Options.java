// Stand-in for the game's Options: plain, only what b7_core calls.
package net.minecraft.client;

import com.mojang.blaze3d.platform.InputConstants;

import net.minecraft.resources.Identifier;

import org.lwjgl.glfw.GLFW;

/** The client's key bindings, at their default keys. */
public class Options {
    public final KeyMapping keyAttack = new KeyMapping("key.attack", InputConstants.Type.MOUSE,
            GLFW.GLFW_MOUSE_BUTTON_LEFT, new KeyMapping.Category(Identifier.withDefaultNamespace("gameplay")));
    public final KeyMapping keyInventory = new KeyMapping("key.inventory", InputConstants.Type.KEYBOARD,
            GLFW.GLFW_KEY_E, new KeyMapping.Category(Identifier.withDefaultNamespace("inventory")));
}
