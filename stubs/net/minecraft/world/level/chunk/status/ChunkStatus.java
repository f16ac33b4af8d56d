// Stand-in for the game's ChunkStatus: plain, only what b7_core calls.
package net.minecraft.world.level.chunk.status;

/** Generation steps in order. */
public class ChunkStatus {
    /**
     * Three of the game's steps, kept in its order.
     */
    public static final ChunkStatus EMPTY = new ChunkStatus(0);
    public static final ChunkStatus FEATURES = new ChunkStatus(1);
    public static final ChunkStatus FULL = new ChunkStatus(2);

    private final int index;

    private ChunkStatus(int index) {
        this.index = index;
    }

    public boolean isOrAfter(ChunkStatus other) {
        return index >= other.index;
    }
}
