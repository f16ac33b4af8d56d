// Stand-in for the loader's EnumProxy: plain, only what b7_core calls.
package de.calsator.neofab.fml.common.asm.enumextension;

import java.util.List;

// Holds the constructor arguments of an enum constant the loader adds; the start reads them when it
// applies a mod's enum extension entries.
// Not bound to Enum: the stand-in's HumanoidModel.ArmPose is an extensible class, not a Java enum.
public class EnumProxy<T> {
    private final Class<T> enumClass;
    private final List<Object> args;

    public EnumProxy(Class<T> enumClass, Object... args) {
        this.enumClass = enumClass;
        this.args = List.of(args);
    }

    public List<Object> getArgs() {
        return args;
    }
}
