// Stand-in for the game's InputConstants: plain, only what b7_core calls.
package com.mojang.blaze3d.platform;

import net.minecraft.client.input.KeyEvent;

import org.lwjgl.glfw.GLFW;

public class InputConstants {
    public static final int RELEASE = GLFW.GLFW_RELEASE;
    public static final int PRESS = GLFW.GLFW_PRESS;

    private InputConstants() {
    }

    /** The keyboard key of a key event. */
    public static Key getKey(KeyEvent event) {
        return Type.KEYBOARD.getOrCreate(event.key());
    }

    public enum Type {
        KEYBOARD,
        MOUSE;

        public Key getOrCreate(int value) {
            // Builds a new Key on every call. The game's InputConstants keeps one Key per type and
            // code, so repeated calls there return the same instance.
            return new Key(this, value);
        }
    }

    /** A physical key or mouse button: its type and code. */
    public static final class Key {
        private final Type type;
        private final int value;

        Key(Type type, int value) {
            this.type = type;
            this.value = value;
        }

        public Type getType() {
            return type;
        }

        public int getValue() {
            return value;
        }

        @Override
        public boolean equals(Object other) {
            return other instanceof Key key && key.type == type && key.value == value;
        }

        @Override
        public int hashCode() {
            return type.hashCode() * 31 + value;
        }

        @Override
        public String toString() {
            return "key." + type.name().toLowerCase(java.util.Locale.ROOT) + "." + value;
        }
    }
}
