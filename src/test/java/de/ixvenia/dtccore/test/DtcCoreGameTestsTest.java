/*
 * Checks that DtcCoreGameTests registers game tests only when the game-test switch is on. It also
 * pins down their count, namespace, shared and separate environments, tick limits and padding.
 */
package de.ixvenia.dtccore.test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotSame;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import de.calsator.neofab.Start;
import de.calsator.neofab.neoforge.event.RegisterGameTestsEvent;
import de.calsator.neofab.neoforge.gametest.GameTestHooks;
import java.nio.file.Path;
import java.util.Map;
import net.minecraft.gametest.framework.GameTestInstance;
import net.minecraft.resources.Identifier;
import net.neoforged.bus.api.BusBuilder;
import net.neoforged.bus.api.IEventBus;
import org.junit.jupiter.api.Test;

class DtcCoreGameTestsTest {
    private static final Start START = Start.boot(Path.of("target", "test-server"), false);

    /** The loader's game-test registration on a mod bus DtcCore joined with the switch as given. */
    private static Map<Identifier, GameTestInstance> registered(boolean enabled) {
        // The switch is global, so its prior value is saved and put back in finally, leaving other
        // tests unaffected.
        boolean before = GameTestHooks.isGametestEnabled();
        GameTestHooks.setGametestEnabled(enabled);
        try {
            // A fresh bus means only what register adds here ends up in the event, not what the
            // started mod registered.
            IEventBus modBus = BusBuilder.builder().build();
            DtcCoreGameTests.register(modBus);
            return modBus.post(new RegisterGameTestsEvent()).getTests();
        } finally {
            GameTestHooks.setGametestEnabled(before);
        }
    }

    @Test
    void gameTestsAreRegisteredInTheirEnvironmentsOnlyWithTheSwitchOn() {
        // This JVM started without -Dneoforge.enableGameTest: the started mod registers none.
        assertEquals(Boolean.getBoolean("neoforge.enableGameTest"),
                !START.modBus.post(new RegisterGameTestsEvent()).getTests().isEmpty());
        // With the switch off, register contributes no tests at all.
        assertTrue(registered(false).isEmpty());

        Map<Identifier, GameTestInstance> tests = registered(true);
        // Exactly 70 tests are registered, every one in the b7_core namespace.
        assertEquals(70, tests.size());
        assertTrue(tests.keySet().stream().allMatch(id -> id.getNamespace().equals("b7_core")));
        var shared = tests.get(Identifier.parse("b7_core:cow_creates_exactly_one_carcass")).info();
        // The carcass and knuckles tests get the very same environment object, while each scent
        // test gets its own, distinct even from the other scent test.
        assertSame(shared.environment(), tests.get(Identifier.parse("b7_core:dual_knuckles_have_bounded_damage_bonus")).info().environment());
        var scent = tests.get(Identifier.parse("b7_core:zombie_investigates_reachable_scent")).info();
        assertNotSame(shared.environment(), scent.environment());
        assertNotSame(scent.environment(), tests.get(Identifier.parse("b7_core:zombie_ignores_scent_outside_source_range")).info().environment());
        // Tick limits and padding come from each test's info: 120 ticks for the shared-environment
        // test, 64 padding for the scent test, and 180 ticks for the stress test.
        assertEquals(120, shared.maxTicks());
        assertEquals(64, scent.padding());
        assertEquals(180, tests.get(Identifier.parse("b7_core:combined_500_carcass_500_zombie_500_source_stress")).info().maxTicks());
    }
}
