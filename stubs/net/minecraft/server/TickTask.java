// Stand-in for the game's TickTask: plain, only what b7_core calls.
package net.minecraft.server;

/** A task for the server queue that runs once the server's tick count reaches its tick. */
public class TickTask implements Runnable {
    private final int tick;
    private final Runnable runnable;

    public TickTask(int tick, Runnable runnable) {
        this.tick = tick;
        this.runnable = runnable;
    }

    public int getTick() {
        return tick;
    }

    @Override
    public void run() {
        runnable.run();
    }
}
