// Stand-in for the game's GameTestInstance: plain, only what b7_core calls.
package net.minecraft.gametest.framework;

import net.minecraft.core.Holder;

/** A registered game test: its data and the body run against a GameTestHelper. */
public abstract class GameTestInstance {
    private final TestData<Holder<TestEnvironmentDefinition<?>>> info;

    protected GameTestInstance(TestData<Holder<TestEnvironmentDefinition<?>>> info) {
        this.info = info;
    }

    public TestData<Holder<TestEnvironmentDefinition<?>>> info() {
        return info;
    }

    public abstract void run(GameTestHelper helper);
}
