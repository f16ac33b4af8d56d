package de.ixvenia.dtccore.client;

import net.minecraft.core.BlockPos;

/**
 * Thread-local origin of the door block currently being rendered, set for the duration of the
 * block-entity render scope.
 */
public final class DoorRenderContext {
    private static final ThreadLocal<BlockPos> CURRENT = new ThreadLocal<>();

    private DoorRenderContext() {}

    /**
     * An immutable copy, so later changes to a caller's mutable position cannot move the stored
     * origin.
     */
    public static void enter(BlockPos origin) { CURRENT.set(origin.immutable()); }

    /**
     * Pairs with enter(); outside a render scope current() returns null.
     */
    public static void exit() { CURRENT.set(null); }

    public static BlockPos current() { return CURRENT.get(); }
}
