// Stand-in for the loader's FMLPaths: plain, only what b7_core calls.
package de.calsator.neofab.fml.loading;

import java.nio.file.Path;

public enum FMLPaths {
    CONFIGDIR("config");

    private final String relative;

    FMLPaths(String relative) {
        this.relative = relative;
    }

    // Relative to the working directory of the stand-in game.
    public Path get() {
        return Path.of(relative);
    }
}
