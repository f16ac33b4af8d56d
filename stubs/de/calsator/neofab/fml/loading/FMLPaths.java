// Stand-in for the loader's FMLPaths: plain, only what b7_core calls.
package de.calsator.neofab.fml.loading;

import java.nio.file.Path;

public enum FMLPaths {
    /**
     * Only the config directory exists here, unlike the loader's FMLPaths, which also gives the
     * game and mods directories.
     */
    CONFIGDIR("config");

    private static Path gameDir = Path.of(".");
    private final String relative;

    FMLPaths(String relative) {
        this.relative = relative;
    }

    // The start sets the directory the game runs in.
    public static void setGameDir(Path dir) {
        gameDir = dir;
    }

    public Path get() {
        return gameDir.resolve(relative);
    }
}
