// Stand-in for the game's TestEnvironmentDefinition: plain, only what b7_core calls.
package net.minecraft.gametest.framework;

/** The setup a test runs in; the mod only uses empty AllOf environments, which set up nothing. */
public interface TestEnvironmentDefinition<T> {
    final class AllOf implements TestEnvironmentDefinition<Object> {
        /**
         * The game's AllOf takes a list of environments to apply, while this one holds none.
         */
        public AllOf() {
        }
    }
}
