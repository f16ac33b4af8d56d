/*
 * Pure predicate for stonecutter result clicks: exact class, server player, own result slot, slot
 * 1, button 0 or 1, and exactly one of pickup or quick move. matchesMove accepts only the reversed
 * range 2 to 38.
 */
package de.ixvenia.dtccore.crafting;

/** Exact vanilla stonecutter route check for one server-received result click. */
public final class VanillaStonecutterReceiptRoute
{
    private VanillaStonecutterReceiptRoute() {}

    public static boolean accepts(Class<?> menuClass, Class<?> stonecutterClass, int slot,
                                  int button, boolean pickup, boolean quickMove,
                                  boolean serverPlayer, boolean ownResultSlot)
    {
        return menuClass != null && menuClass == stonecutterClass && serverPlayer && ownResultSlot
            && slot == 1 && button >= 0 && button <= 1 && (pickup != quickMove);
    }

    public static boolean matchesMove(int start, int end, boolean reverse)
    {
        return start == 2 && end == 38 && reverse;
    }
}
