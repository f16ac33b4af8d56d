// Stand-in for the game's FormattedCharSequence: plain, only what b7_core calls.
package net.minecraft.util;

/**
 * Declares nothing here, unlike the game's interface, which has accept and EMPTY.
 */
public interface FormattedCharSequence {
}
