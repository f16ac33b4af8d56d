// Stand-in for the loader's ModConfig: plain, only what b7_core calls.
package de.calsator.neofab.fml.config;

import de.calsator.neofab.neoforge.common.ModConfigSpec;

// A config registered by a mod: its type and spec.
public class ModConfig {
    private final Type type;
    private final ModConfigSpec spec;
    private final String modId;

    public ModConfig(Type type, ModConfigSpec spec, String modId) {
        this.type = type;
        this.spec = spec;
        this.modId = modId;
    }

    public Type getType() {
        return type;
    }

    public ModConfigSpec getSpec() {
        return spec;
    }

    public String getModId() {
        return modId;
    }

    public enum Type {
        CLIENT,
        SYNCED
    }
}
