/*
 * Marks a right-click-block event as keyboard-only for the length of a callback on the current
 * thread, so code reached inside can ask isKeyboardBlockOnly about that exact event object.
 * IdentityScope keeps a thread-local stack of events and answers only for the top one.
 * RestoringPairScope empties two slots for one owner and puts the original references back
 * afterwards. callKeyboardBlockOnlyWithEmptyHands nests the slot scope inside the event scope, so
 * the hands stay empty while the marker is set and are restored before it is popped.
 */
package de.ixvenia.dtccore.api;

import de.calsator.neofab.neoforge.event.entity.player.PlayerInteractEvent;

import java.util.ArrayDeque;
import java.util.IdentityHashMap;
import java.util.Objects;
import java.util.function.Supplier;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.Prediction;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;

/**
 * Narrow local intent context for companion mods.
 *
 * <p>The marker is scoped to one event on the current thread and lets keyboard-only block actions
 * be told apart from ordinary right-click interactions.
 */
public final class InteractionIntentContext {
    private static final IdentityScope<PlayerInteractEvent.RightClickBlock> KEYBOARD_BLOCK_ONLY = new IdentityScope<>();
    private static final RestoringPairScope<Player, ItemStack> EMPTY_PLAYER_HANDS = new RestoringPairScope<>();

    private InteractionIntentContext() {
    }

    /**
     * True only while this exact event object is the innermost marked event on this thread; an
     * equal but distinct object does not match.
     */
    public static boolean isKeyboardBlockOnly(PlayerInteractEvent.RightClickBlock event) {
        return KEYBOARD_BLOCK_ONLY.isCurrent(event);
    }

    public static void runKeyboardBlockOnly(PlayerInteractEvent.RightClickBlock event, Runnable action) {
        KEYBOARD_BLOCK_ONLY.run(event, action);
    }

    public static <T> T callKeyboardBlockOnly(PlayerInteractEvent.RightClickBlock event, Supplier<T> action) {
        return KEYBOARD_BLOCK_ONLY.call(event, action);
    }

    /**
     * Runs the action as keyboard-only with the selected and offhand slots emptied. The original
     * stacks are restored afterwards and stray stacks left in those slots are put back into the inventory.
     */
    public static <T> T callKeyboardBlockOnlyWithEmptyHands(PlayerInteractEvent.RightClickBlock event, Supplier<T> action) {
        Objects.requireNonNull(event, "event");
        Objects.requireNonNull(action, "action");
        Player player = event.getEntity();
        Inventory inventory = player.getInventory();
        // Captured once so the same hotbar slot is restored even if the selection changes during
        // the action.
        final int selectedSlot = inventory.getSelectedSlot();
        RestoringPairScope.Access<ItemStack> handsAccess = new RestoringPairScope.Access<>() {
            @Override
            public ItemStack first() {
                return inventory.getItem(selectedSlot);
            }

            @Override
            public ItemStack second() {
                return inventory.getItem(Inventory.SLOT_OFFHAND);
            }

            @Override
            public void setFirst(ItemStack stack) {
                inventory.setItem(selectedSlot, stack);
            }

            @Override
            public void setSecond(ItemStack stack) {
                inventory.setItem(Inventory.SLOT_OFFHAND, stack);
            }

            @Override
            public boolean isEmpty(ItemStack stack) {
                return stack.isEmpty();
            }

            @Override
            public void preserve(ItemStack stack) {
                // A stack found in a hand slot after the action that is not one of the originals
                // goes back into the inventory instead of being overwritten by the restore.
                inventory.placeItemBackInInventory(stack, true, Prediction.SERVER_ONLY);
            }

            @Override
            public void afterRestore() {
                // Resends both slots so the client matches the restored server state; skipped for
                // players other than server players and when there is no connection.
                if (player instanceof ServerPlayer serverPlayer && serverPlayer.connection != null) {
                    serverPlayer.connection.send(inventory.createInventoryUpdatePacket(selectedSlot));
                    serverPlayer.connection.send(inventory.createInventoryUpdatePacket(Inventory.SLOT_OFFHAND));
                }
            }
        };
        // The event scope is outermost, so the marker is still set while the inner scope restores
        // the hands in its finally.
        return KEYBOARD_BLOCK_ONLY.call(event, () ->
                EMPTY_PLAYER_HANDS.call(player, ItemStack.EMPTY, handsAccess, action));
    }

    static final class IdentityScope<E> {
        private final ThreadLocal<ArrayDeque<E>> stack = ThreadLocal.withInitial(ArrayDeque::new);

        /**
         * Removes the thread-local once the stack is empty so a query does not leave an empty
         * deque attached to the thread.
         */
        boolean isCurrent(E event) {
            if (event == null) {
                return false;
            }
            ArrayDeque<E> events = stack.get();
            // peek gives the most recently pushed event, so with nested scopes only the innermost
            // event is current.
            boolean current = !events.isEmpty() && events.peek() == event;
            if (events.isEmpty()) {
                stack.remove();
            }
            return current;
        }

        void run(E event, Runnable action) {
            Objects.requireNonNull(action, "action");
            call(event, () -> {
                action.run();
                return null;
            });
        }

        <T> T call(E event, Supplier<T> action) {
            Objects.requireNonNull(event, "event");
            Objects.requireNonNull(action, "action");
            ArrayDeque<E> events = stack.get();
            events.push(event);
            try {
                return action.get();
            } finally {
                // Each call must pop its own event; if the stack is unbalanced it is dropped
                // entirely and the exception replaces the action's result or exception.
                if (events.pop() != event) {
                    events.clear();
                    stack.remove();
                    throw new IllegalStateException("Interaction intent scope stack corruption");
                }
                if (events.isEmpty()) {
                    stack.remove();
                }
            }
        }
    }

    /** Owner-confined two-slot protection with exact-reference restoration. */
    static final class RestoringPairScope<K, V> {
        /**
         * Identity map so re-entry is detected per owner object rather than by equals.
         */
        private final ThreadLocal<IdentityHashMap<K, Boolean>> activeOwners =
                ThreadLocal.withInitial(IdentityHashMap::new);

        <T> T call(K owner, V empty, Access<V> access, Supplier<T> action) {
            Objects.requireNonNull(owner, "owner");
            Objects.requireNonNull(empty, "empty");
            Objects.requireNonNull(access, "access");
            Objects.requireNonNull(action, "action");
            IdentityHashMap<K, Boolean> owners = activeOwners.get();
            // A nested call for the same owner only runs the action; the outermost call alone
            // empties and restores the slots.
            if (owners.containsKey(owner)) {
                return action.get();
            }
            // Originals are read before the owner is registered, so a null slot throws here with
            // nothing changed.
            V originalFirst = Objects.requireNonNull(access.first(), "first slot");
            V originalSecond = Objects.requireNonNull(access.second(), "second slot");
            owners.put(owner, Boolean.TRUE);
            // Record which slots were really emptied, so if setFirst or setSecond throws, only
            // slots already changed are read back and restored.
            boolean firstMutated = false;
            boolean secondMutated = false;
            try {
                access.setFirst(empty);
                firstMutated = true;
                access.setSecond(empty);
                secondMutated = true;
                return action.get();
            } finally {
                try {
                    // The inner finally removes the owner even if reconciliation throws, and drops
                    // the map once no owner is active.
                    reconcile(access, empty, originalFirst, originalSecond, firstMutated, secondMutated);
                } finally {
                    owners.remove(owner);
                    if (owners.isEmpty()) {
                        activeOwners.remove();
                    }
                }
            }
        }

        /** Reads both slots, restores the originals and hands back any unexpected stack left in a slot. */
        private static <V> void reconcile(Access<V> access,
                                          V empty,
                                          V originalFirst,
                                          V originalSecond,
                                          boolean firstMutated,
                                          boolean secondMutated) {
            // Slots left unchanged keep the empty value, which isExternalConflict never treats as
            // a conflict.
            V firstCurrent = empty;
            V secondCurrent = empty;
            try {
                if (firstMutated) {
                    firstCurrent = access.first();
                }
                if (secondMutated) {
                    secondCurrent = access.second();
                }
            } finally {
                // Each restore sits in its own finally, so a failing read or setter does not skip
                // the other restore or the preservation step.
                try {
                    if (firstMutated) {
                        access.setFirst(originalFirst);
                    }
                } finally {
                    try {
                        if (secondMutated) {
                            access.setSecond(originalSecond);
                        }
                    } finally {
                        boolean firstExternal = isExternalConflict(firstCurrent, originalFirst, originalSecond, access);
                        // If one stack object ended up in both slots it is preserved only once.
                        boolean secondExternal = secondCurrent != firstCurrent
                                && isExternalConflict(secondCurrent, originalFirst, originalSecond, access);
                        if (firstExternal) {
                            access.preserve(firstCurrent);
                        }
                        if (secondExternal) {
                            access.preserve(secondCurrent);
                        }
                        // Runs after restoration and preservation, so it sees the final slot
                        // contents.
                        access.afterRestore();
                    }
                }
            }
        }

        private static <V> boolean isExternalConflict(V current, V originalFirst, V originalSecond, Access<V> access) {
            // A stack is external when it is neither original reference and not empty; if the
            // action put a new stack into the emptied main hand, that stack goes to the inventory
            // and the original returns to the slot.
            return current != originalFirst && current != originalSecond && !access.isEmpty(current);
        }

        interface Access<V> {
            V first();

            V second();

            void setFirst(V value);

            void setSecond(V value);

            boolean isEmpty(V value);

            void preserve(V value);

            void afterRestore();
        }
    }
}
