/*
 * Maps a menu class to one fixed shift-move source range by exact class identity, so subclasses
 * get NONE, and checks that a move uses exactly that range in reverse.
 */
package de.ixvenia.dtccore.crafting;

/** Exact measured source-slot route for one vanilla crafting menu slot range. */
public enum VanillaCraftReceiptRoute
{
    NONE(-1, -1),
    THREE_BY_THREE(10, 46),
    TWO_BY_TWO(9, 45);

    private final int start;
    private final int end;

    VanillaCraftReceiptRoute(int start, int end)
    {
        this.start = start;
        this.end = end;
    }

    /** Resolves the exact vanilla class; subclasses stay unmeasured. */
    public static VanillaCraftReceiptRoute forExactClass(Class<?> menuClass,
                                                         Class<?> craftingClass,
                                                         Class<?> inventoryClass)
    {
        if (menuClass == null) return NONE;
        if (menuClass == craftingClass) return THREE_BY_THREE;
        if (menuClass == inventoryClass) return TWO_BY_TWO;
        return NONE;
    }

    public boolean matchesMove(int sourceStart, int sourceEnd, boolean reverse)
    {
        // Example: THREE_BY_THREE matches only (10, 46, true); NONE never matches, so its -1
        // bounds are never compared.
        return this != NONE && this.start == sourceStart && this.end == sourceEnd && reverse;
    }
}
