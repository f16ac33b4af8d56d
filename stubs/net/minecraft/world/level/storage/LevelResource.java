// Stand-in for the game's LevelResource: plain, only what b7_core calls.
package net.minecraft.world.level.storage;

/** A place inside a world's save directory, as a path relative to it. */
public class LevelResource {
    public static final LevelResource ROOT = new LevelResource(".");

    private final String id;

    private LevelResource(String id) {
        this.id = id;
    }

    public String getId() {
        return id;
    }
}
