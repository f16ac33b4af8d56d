// Stand-in for the game's DeltaTracker: plain, only what b7_core calls.
package net.minecraft.client;

/** The fraction of a tick that has passed when a frame is drawn. */
public class DeltaTracker {
    private final float partialTick;

    public DeltaTracker(float partialTick) {
        this.partialTick = partialTick;
    }

    /**
     * The argument is ignored and the fraction given at construction is always returned, whereas
     * the game's timer advances this value every frame.
     */
    public float getGameTimeDeltaPartialTick(boolean runsNormally) {
        return partialTick;
    }
}
