// Stand-in for the loader's ModContainer: plain, only what b7_core calls.
package de.calsator.neofab.fml;

import de.calsator.neofab.fml.config.ModConfig;
import de.calsator.neofab.neoforge.common.ModConfigSpec;
import de.calsator.neofab.neoforgespi.language.IModFileInfo;
import de.calsator.neofab.neoforgespi.language.IModInfo;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

// One loaded mod: its id, version, files and the configs it registered.
public class ModContainer {
    private final String modId;
    private final IModInfo modInfo;
    private final List<ModConfig> configs = new ArrayList<>();

    public ModContainer(String modId, String version, Path contents) {
        this.modId = modId;
        IModFileInfo fileInfo = () -> () -> contents;
        this.modInfo = new IModInfo() {
            @Override
            public String getVersion() {
                return version;
            }

            @Override
            public IModFileInfo getOwningFile() {
                return fileInfo;
            }
        };
    }

    public String getModId() {
        return modId;
    }

    public IModInfo getModInfo() {
        return modInfo;
    }

    /**
     * Only records the config in this list; nothing here reads or writes a config file, while the
     * loader loads a file for each registered config.
     */
    public void registerConfig(ModConfig.Type type, ModConfigSpec spec) {
        configs.add(new ModConfig(type, spec, modId));
    }

    public List<ModConfig> getConfigs() {
        return Collections.unmodifiableList(configs);
    }
}
