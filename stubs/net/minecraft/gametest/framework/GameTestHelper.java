// Stand-in for the game's GameTestHelper: plain, only what b7_core calls.
package net.minecraft.gametest.framework;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

/**
 * One running game test on a ServerLevel. Positions given to it are relative to the test's origin;
 * the test's area is the cube of the given size from the origin. Tasks registered with
 * runAfterDelay/onEachTick run when a runner calls tick() once per server tick; the test ends
 * with succeed() or with the first failure (a thrown assertion).
 */
public class GameTestHelper {
    private final ServerLevel level;
    private final BlockPos origin;
    private final AABB bounds;
    private final List<Runnable> eachTick = new ArrayList<>();
    private final List<Delayed> delayed = new ArrayList<>();
    private long tick;
    private boolean succeeded;
    private Throwable failure;

    private record Delayed(long tick, Runnable task) {
    }

    public GameTestHelper(ServerLevel level, BlockPos origin, int size) {
        this.level = level;
        this.origin = origin;
        this.bounds = new AABB(origin.getX(), origin.getY(), origin.getZ(),
                origin.getX() + size, origin.getY() + size, origin.getZ() + size);
    }

    public ServerLevel getLevel() {
        return level;
    }

    public BlockPos absolutePos(BlockPos relative) {
        return relative.offset(origin.getX(), origin.getY(), origin.getZ());
    }

    public Vec3 absoluteVec(Vec3 relative) {
        return relative.add(origin.getX(), origin.getY(), origin.getZ());
    }

    public void setBlock(BlockPos relative, BlockState state) {
        level.setBlock(absolutePos(relative), state, 3);
    }

    public void setBlock(BlockPos relative, Block block) {
        setBlock(relative, block.defaultBlockState());
    }

    public void setBlock(int x, int y, int z, Block block) {
        setBlock(new BlockPos(x, y, z), block);
    }

    public <T extends Entity> T spawn(EntityType<T> type, Vec3 relative) {
        return spawn(type, relative, EntitySpawnReason.SPAWNER);
    }

    public <T extends Entity> T spawn(EntityType<T> type, Vec3 relative, EntitySpawnReason reason) {
        T entity = type.create(level, reason);
        if (entity == null) {
            throw new GameTestAssertException("Failed to create entity " + EntityType.getKey(type));
        }
        entity.setPos(absoluteVec(relative));
        level.addFreshEntity(entity);
        return entity;
    }

    /** The live entities of the type inside the test's area. */
    public <T extends Entity> List<T> getEntities(EntityType<T> type) {
        List<T> result = new ArrayList<>();
        for (Entity entity : level.getEntitiesOfClass(Entity.class, bounds, candidate -> candidate.getType() == type)) {
            @SuppressWarnings("unchecked")
            T typed = (T) entity;
            result.add(typed);
        }
        return result;
    }

    /** A player at the test's origin, in the level but not on the server's player list. */
    public Player makeMockPlayer(GameType gameType) {
        ServerPlayer player = createPlayer();
        player.setGameMode(gameType);
        level.addFreshEntity(player);
        return player;
    }

    /** A creative server player at the test's origin, added to the level and the player list. */
    public ServerPlayer makeMockServerPlayerInLevel() {
        ServerPlayer player = createPlayer();
        player.setGameMode(GameType.CREATIVE);
        level.getServer().getPlayerList().placeNewPlayer(player);
        level.addFreshEntity(player);
        return player;
    }

    private ServerPlayer createPlayer() {
        ServerPlayer player = new ServerPlayer(level.getServer(), level);
        player.setPos(absoluteVec(Vec3.ZERO));
        return player;
    }

    public void assertTrue(boolean condition, String message) {
        if (!condition) {
            throw new GameTestAssertException(message);
        }
    }

    public void assertFalse(boolean condition, String message) {
        if (condition) {
            throw new GameTestAssertException(message);
        }
    }

    public <N> void assertValueEqual(N actual, N expected, String message) {
        if (!Objects.equals(actual, expected)) {
            throw new GameTestAssertException(message + ": expected " + expected + ", got " + actual);
        }
    }

    public void fail(String message) {
        throw new GameTestAssertException(message);
    }

    public void succeed() {
        if (failure == null) {
            succeeded = true;
        }
    }

    /** Runs the task once, delay ticks from now. */
    public void runAfterDelay(long delay, Runnable task) {
        delayed.add(new Delayed(tick + delay, task));
    }

    public void onEachTick(Runnable task) {
        eachTick.add(task);
    }

    // ---- for the runner ----

    /** Ticks ran so far. */
    public long getTick() {
        return tick;
    }

    public boolean isDone() {
        return succeeded || failure != null;
    }

    public boolean hasSucceeded() {
        return succeeded;
    }

    /** The first failure, null while none. */
    public Throwable getFailure() {
        return failure;
    }

    /** Records a failure that happened outside tick(), e.g. thrown by the test body. */
    public void recordFailure(Throwable error) {
        if (!isDone()) {
            failure = error;
        }
    }

    /** One tick of the test: each-tick tasks, then the delayed tasks that are due, in order. */
    public void tick() {
        if (isDone()) return;
        tick++;
        try {
            for (Runnable task : new ArrayList<>(eachTick)) {
                task.run();
                if (isDone()) return;
            }
            List<Delayed> due = new ArrayList<>();
            for (Delayed entry : delayed) {
                if (entry.tick() <= tick) due.add(entry);
            }
            delayed.removeAll(due);
            for (Delayed entry : due) {
                entry.task().run();
                if (isDone()) return;
            }
        } catch (Throwable error) {
            recordFailure(error);
        }
    }
}
