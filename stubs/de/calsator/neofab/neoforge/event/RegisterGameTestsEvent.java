// Stand-in for the loader's RegisterGameTestsEvent: plain, only what b7_core calls.
package de.calsator.neofab.neoforge.event;

import de.calsator.neofab.fml.event.IModBusEvent;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;
import net.minecraft.core.Holder;
import net.minecraft.gametest.framework.GameTestInstance;
import net.minecraft.gametest.framework.TestEnvironmentDefinition;
import net.minecraft.resources.Identifier;
import net.neoforged.bus.api.Event;

// Posted on the mod bus: the mod registers its test environments and tests, kept by id in order.
public class RegisterGameTestsEvent extends Event implements IModBusEvent {
    private final Map<Identifier, Holder<TestEnvironmentDefinition<?>>> environments = new LinkedHashMap<>();
    private final Map<Identifier, GameTestInstance> tests = new LinkedHashMap<>();

    public RegisterGameTestsEvent() {
    }

    public Holder<TestEnvironmentDefinition<?>> registerEnvironment(Identifier id, TestEnvironmentDefinition<?> definition) {
        if (environments.containsKey(id)) throw new IllegalArgumentException("Duplicate test environment " + id);
        Holder<TestEnvironmentDefinition<?>> holder = Holder.direct(definition);
        environments.put(id, holder);
        return holder;
    }

    public void registerTest(Identifier id, GameTestInstance test) {
        if (tests.containsKey(id)) throw new IllegalArgumentException("Duplicate game test " + id);
        tests.put(id, test);
    }

    // Read by the start and tests: the registered tests by id.
    public Map<Identifier, GameTestInstance> getTests() {
        return Collections.unmodifiableMap(tests);
    }
}
