/*
 * Holds one client-side binding of a screen opener and a screen matcher, set once through
 * register. open and isSkillsScreen call the bound functions and return false while nothing is
 * bound.
 */
package de.ixvenia.dtccore.api;

import java.util.Objects;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.BooleanSupplier;
import java.util.function.Predicate;

public final class CharacterSkillsClientApi {
    private record Binding(BooleanSupplier opener, Predicate<Object> screenMatcher) {}
    private static final AtomicReference<Binding> BINDING = new AtomicReference<>();

    private CharacterSkillsClientApi() {}

    public static boolean register(BooleanSupplier opener, Predicate<Object> screenMatcher) {
        // compareAndSet from null makes the first registration win; later calls return false and
        // leave the binding unchanged. Null arguments throw NullPointerException before the swap
        // is attempted.
        return BINDING.compareAndSet(
                null, new Binding(Objects.requireNonNull(opener), Objects.requireNonNull(screenMatcher)));
    }

    public static boolean open() {
        Binding binding = BINDING.get();
        return binding != null && binding.opener().getAsBoolean();
    }

    public static boolean isSkillsScreen(Object screen) {
        Binding binding = BINDING.get();
        return binding != null && binding.screenMatcher().test(screen);
    }
}
