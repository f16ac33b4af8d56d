// Stand-in for the game's MinecraftServer: plain, only what b7_core calls.
package net.minecraft.server;

import de.calsator.neofab.neoforge.common.NeoForge;
import de.calsator.neofab.neoforge.event.tick.ServerTickEvent;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.players.PlayerList;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.storage.LevelResource;
import net.minecraft.world.phys.Vec3;

/**
 * A plain server: its levels (the overworld is created with it), the online players, the command
 * dispatcher, a server directory with the world below it, and a queue of tasks run on tick.
 * Whoever drives it calls tickServer() once per tick on the server thread and stops when
 * isRunning() turns false.
 */
public class MinecraftServer {
    private static final int TICK_TIME_SAMPLES = 100;

    private final Path serverDirectory;
    private final Path worldPath;
    private final Map<ResourceKey<Level>, ServerLevel> levels = new LinkedHashMap<>();
    private final PlayerList playerList = new PlayerList();
    private final Commands commands = new Commands();
    private final List<TickTask> tasks = new ArrayList<>();
    private final long[] tickTimesNanos = new long[TICK_TIME_SAMPLES];
    private Thread serverThread = Thread.currentThread();
    private int tickCount;
    private volatile boolean running = true;

    /** The world is kept in serverDirectory/world. */
    public MinecraftServer(Path serverDirectory) {
        this.serverDirectory = serverDirectory;
        this.worldPath = serverDirectory.resolve("world");
        levels.put(Level.OVERWORLD, new ServerLevel(this, Level.OVERWORLD));
    }

    public Path getServerDirectory() {
        return serverDirectory;
    }

    public Path getWorldPath(LevelResource resource) {
        return worldPath.resolve(resource.getId()).normalize();
    }

    public ServerLevel overworld() {
        return levels.get(Level.OVERWORLD);
    }

    /** The server's level of that dimension, or null when it has none. */
    public ServerLevel getLevel(ResourceKey<Level> dimension) {
        return levels.get(dimension);
    }

    public PlayerList getPlayerList() {
        return playerList;
    }

    public Commands getCommands() {
        return commands;
    }

    /** The console: operator level 4, no entity, at the overworld's origin, feedback on System.out. */
    public CommandSourceStack createCommandSourceStack() {
        // Placed at the origin, while the game's console source sits at the overworld's spawn
        // position.
        return new CommandSourceStack(this, overworld(), Vec3.ZERO, null, Commands.LEVEL_OWNERS,
                message -> System.out.println(message.getString()));
    }

    public int getTickCount() {
        return tickCount;
    }

    /** True on the thread that created the server or last ran tickServer(). */
    public boolean isSameThread() {
        return Thread.currentThread() == serverThread;
    }

    /** Queues a task; it runs at the end of the first tick whose count has reached the task's tick. */
    public void schedule(TickTask task) {
        synchronized (tasks) {
            tasks.add(task);
        }
    }

    /** No spawn protection is kept by the stand-in. */
    public boolean isUnderSpawnProtection(ServerLevel level, BlockPos pos, Player player) {
        return false;
    }

    /** Durations of the last 100 ticks in nanoseconds (0 for ticks not yet run). */
    public long[] getTickTimesNanos() {
        return tickTimesNanos;
    }

    public long getAverageTickTimeNanos() {
        int samples = Math.min(tickCount, TICK_TIME_SAMPLES);
        if (samples == 0) {
            return 0L;
        }
        long total = 0L;
        for (int i = 0; i < samples; i++) {
            total += tickTimesNanos[i];
        }
        return total / samples;
    }

    /**
     * One server tick: the count goes up, ServerTickEvent.Pre is posted, every level ticks,
     * ServerTickEvent.Post is posted, then the queued tasks that are due run.
     */
    public void tickServer() {
        serverThread = Thread.currentThread();
        long start = System.nanoTime();
        tickCount++;
        NeoForge.EVENT_BUS.post(new ServerTickEvent.Pre(this));
        for (ServerLevel level : new ArrayList<>(levels.values())) {
            level.tick(() -> true);
        }
        NeoForge.EVENT_BUS.post(new ServerTickEvent.Post(this));
        runDueTasks();
        tickTimesNanos[(tickCount - 1) % TICK_TIME_SAMPLES] = System.nanoTime() - start;
    }

    private void runDueTasks() {
        List<TickTask> due = new ArrayList<>();
        synchronized (tasks) {
            tasks.removeIf(task -> {
                if (task.getTick() <= tickCount) {
                    due.add(task);
                    return true;
                }
                return false;
            });
        }
        for (TickTask task : due) {
            task.run();
        }
    }

    public boolean isRunning() {
        return running;
    }

    /** Asks the server to stop; the driver ends its tick loop. */
    public void halt(boolean waitForShutdown) {
        // waitForShutdown is ignored here; in the game, true also makes halt wait for the server
        // thread to end.
        running = false;
    }
}
