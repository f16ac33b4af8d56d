// Stand-in for the game's FunctionGameTestInstance: plain, only what b7_core calls.
package net.minecraft.gametest.framework;

import java.util.function.Consumer;

import net.minecraft.core.Holder;

/** A game test whose body is a test function. */
public class FunctionGameTestInstance extends GameTestInstance {
    private final Consumer<GameTestHelper> function;

    public FunctionGameTestInstance(Consumer<GameTestHelper> function,
            TestData<Holder<TestEnvironmentDefinition<?>>> info) {
        super(info);
        this.function = function;
    }

    @Override
    public void run(GameTestHelper helper) {
        // This calls the stored function directly. The game stores a registry key and looks the
        // function up instead.
        function.accept(helper);
    }
}
