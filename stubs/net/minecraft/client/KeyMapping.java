// Stand-in for the game's KeyMapping: plain, only what b7_core calls.
package net.minecraft.client;

import com.mojang.blaze3d.platform.InputConstants;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import net.minecraft.client.input.KeyEvent;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;

/**
 * A named binding to one key or mouse button. It keeps whether the key is down and how many
 * presses have not been consumed yet; a press (up to down) counts one click.
 */
public class KeyMapping {
    /** Every mapping made, so set(key, down) can reach the ones bound to that key. */
    private static final List<KeyMapping> ALL = new CopyOnWriteArrayList<>();

    private final String name;
    private final Category category;
    private final InputConstants.Key key;
    private boolean down;
    private int clickCount;

    public KeyMapping(String name, InputConstants.Type type, int keyCode, Category category) {
        this.name = name;
        this.category = category;
        this.key = type.getOrCreate(keyCode);
        ALL.add(this);
    }

    /** Sets the down state of every mapping bound to the key. */
    public static void set(InputConstants.Key key, boolean down) {
        for (KeyMapping mapping : ALL) {
            if (mapping.key.equals(key)) {
                mapping.setDown(down);
            }
        }
    }

    public InputConstants.Key getKey() {
        return key;
    }

    /**
     * Only the event's key code is compared; the game also matches a mapping bound by scancode
     * against the event's scancode.
     */
    public boolean matches(KeyEvent event) {
        return key.getType() == InputConstants.Type.KEYBOARD && key.getValue() == event.key();
    }

    public Component getTranslatedKeyMessage() {
        return Component.translatable(key.toString());
    }

    /** Takes one pending click; false when none is left. */
    public boolean consumeClick() {
        if (clickCount == 0) {
            return false;
        }
        clickCount--;
        return true;
    }

    /**
     * Each up-to-down change counts a click here, whereas in the game setDown only stores the
     * state and presses are counted separately by KeyMapping.click.
     */
    public void setDown(boolean down) {
        if (down && !this.down) {
            clickCount++;
        }
        this.down = down;
    }

    public boolean isDown() {
        return down;
    }

    @Override
    public String toString() {
        return name + " (" + category.id() + ", " + key + ")";
    }

    /** The group a mapping is listed under in the controls screen. */
    public record Category(Identifier id) {
    }
}
