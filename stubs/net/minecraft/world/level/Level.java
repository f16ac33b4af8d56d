// Stand-in for the game's Level: plain, only what b7_core calls.
package net.minecraft.world.level;

import de.calsator.neofab.neoforge.common.NeoForge;
import de.calsator.neofab.neoforge.event.entity.EntityJoinLevelEvent;
import de.calsator.neofab.neoforge.event.entity.EntityLeaveLevelEvent;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.function.Predicate;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.RegistryAccess;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.RandomSource;
import net.minecraft.world.damagesource.DamageSources;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.phys.shapes.VoxelShape;

/**
 * A world: block states in a map keyed by BlockPos.asLong() (absent = air), entities by id and UUID,
 * game and day time, weather and a random source.
 */
public abstract class Level implements BlockGetter {
    public static final ResourceKey<Level> OVERWORLD = ResourceKey.create(
            ResourceKey.createRegistryKey(Identifier.withDefaultNamespace("dimension")), Identifier.withDefaultNamespace("overworld"));

    /**
     * Fixed for every dimension here; the game takes the build height from the level's dimension
     * type, so the Nether, for one, has other bounds.
     */
    private static final int MIN_Y = -64;
    private static final int MAX_Y = 319;

    private final ResourceKey<Level> dimension;
    private final boolean clientSide;
    private final Map<Long, BlockState> blocks = new HashMap<>();
    private final Map<Integer, Entity> entitiesById = new LinkedHashMap<>();
    private final Map<UUID, Entity> entitiesByUuid = new HashMap<>();
    private final RandomSource random = RandomSource.create();
    private final RegistryAccess registryAccess = new RegistryAccess();
    private DamageSources damageSources;
    protected long gameTime;
    protected long dayTime;
    protected boolean raining;

    protected Level(ResourceKey<Level> dimension, boolean clientSide) {
        this.dimension = dimension;
        this.clientSide = clientSide;
    }

    public boolean isClientSide() {
        return clientSide;
    }

    public ResourceKey<Level> dimension() {
        return dimension;
    }

    /** The server running this level; null on the client. */
    public MinecraftServer getServer() {
        return null;
    }

    public RegistryAccess registryAccess() {
        return registryAccess;
    }

    public DamageSources damageSources() {
        if (damageSources == null) damageSources = new DamageSources();
        return damageSources;
    }

    public RandomSource getRandom() {
        return random;
    }

    public long getGameTime() {
        return gameTime;
    }

    public long getDayTime() {
        return dayTime;
    }

    /**
     * Where the sun stands, as a fraction of the day (0 = noon, 0.5 = midnight) read from the day
     * time; the sky and the day cycle follow it.
     */
    public float getTimeOfDay(float partialTick) {
        return Math.floorMod(getDayTime() - 6000L, 24000L) / 24000.0F;
    }

    public boolean isRaining() {
        return raining;
    }

    public boolean isRainingAt(BlockPos pos) {
        // Only rain and open sky count here; the game also checks the motion-blocking heightmap
        // and that the biome's precipitation at pos is rain, not snow.
        return raining && canSeeSky(pos);
    }

    public int getMinY() {
        return MIN_Y;
    }

    public int getMaxY() {
        return MAX_Y;
    }

    // ---- blocks ----

    @Override
    public BlockState getBlockState(BlockPos pos) {
        BlockState state = blocks.get(pos.asLong());
        return state != null ? state : Blocks.AIR.defaultBlockState();
    }

    /** Writes the state into the map (air removes the entry); false when nothing changed or y is out of range. */
    public boolean setBlock(BlockPos pos, BlockState state, int flags) {
        if (pos.getY() < MIN_Y || pos.getY() > MAX_Y) return false;
        // The flags are ignored: no neighbour or shape updates run and no client is told, all of
        // which flag 3 asks of the game.
        BlockState old = state.isAir() ? blocks.remove(pos.asLong()) : blocks.put(pos.asLong(), state);
        if (old == null) old = Blocks.AIR.defaultBlockState();
        if (old == state) return false;
        onBlockChanged(pos);
        return true;
    }

    /** Hook for subclasses that track where blocks were written. */
    protected void onBlockChanged(BlockPos pos) {
    }

    public boolean setBlockAndUpdate(BlockPos pos, BlockState state) {
        return setBlock(pos, state, 3);
    }

    public boolean removeBlock(BlockPos pos, boolean isMoving) {
        // Always writes air and ignores isMoving; the game writes the block's fluid instead, so a
        // waterlogged block would become water there.
        return setBlock(pos, Blocks.AIR.defaultBlockState(), 3);
    }

    /** Removes the block; the stand-in has no loot tables, so nothing is dropped. */
    public boolean destroyBlock(BlockPos pos, boolean dropBlock) {
        if (getBlockState(pos).isAir()) return false;
        return removeBlock(pos, false);
    }

    public boolean destroyBlock(BlockPos pos, boolean dropBlock, Entity breaker) {
        return destroyBlock(pos, dropBlock);
    }

    /** The stand-in's blocks carry no block entities. */
    public BlockEntity getBlockEntity(BlockPos pos) {
        return null;
    }

    public boolean isLoaded(BlockPos pos) {
        return pos.getY() >= MIN_Y && pos.getY() <= MAX_Y && hasChunk(pos.getX() >> 4, pos.getZ() >> 4);
    }

    public boolean hasChunk(int chunkX, int chunkZ) {
        // Every chunk counts as loaded, unlike the game, which answers from the chunks it
        // currently holds.
        return true;
    }

    /** True when no block with a collision shape stands above pos. */
    public boolean canSeeSky(BlockPos pos) {
        for (int y = Math.max(pos.getY() + 1, MIN_Y); y <= MAX_Y; y++) {
            BlockPos above = new BlockPos(pos.getX(), y, pos.getZ());
            BlockState state = blocks.get(above.asLong());
            // Any collision shape blocks the sky here; the game asks whether full sky light
            // reaches pos, which a clear block such as glass lets through.
            if (state != null && !state.getCollisionShape(this, above).isEmpty()) return false;
        }
        return true;
    }

    /** Walks the blocks along the segment (voxel traversal) and returns the first shape it enters. */
    public BlockHitResult clip(ClipContext context) {
        Vec3 from = context.from;
        Vec3 to = context.to;
        int x = (int) Math.floor(from.x), y = (int) Math.floor(from.y), z = (int) Math.floor(from.z);
        int endX = (int) Math.floor(to.x), endY = (int) Math.floor(to.y), endZ = (int) Math.floor(to.z);
        double dx = to.x - from.x, dy = to.y - from.y, dz = to.z - from.z;
        int stepX = (int) Math.signum(dx), stepY = (int) Math.signum(dy), stepZ = (int) Math.signum(dz);
        double tDeltaX = stepX == 0 ? Double.MAX_VALUE : Math.abs(1.0 / dx);
        double tDeltaY = stepY == 0 ? Double.MAX_VALUE : Math.abs(1.0 / dy);
        double tDeltaZ = stepZ == 0 ? Double.MAX_VALUE : Math.abs(1.0 / dz);
        double tMaxX = stepX == 0 ? Double.MAX_VALUE : tDeltaX * (stepX > 0 ? x + 1 - from.x : from.x - x);
        double tMaxY = stepY == 0 ? Double.MAX_VALUE : tDeltaY * (stepY > 0 ? y + 1 - from.y : from.y - y);
        double tMaxZ = stepZ == 0 ? Double.MAX_VALUE : tDeltaZ * (stepZ > 0 ? z + 1 - from.z : from.z - z);
        for (int steps = 0; steps < 4096; steps++) {
            BlockPos pos = new BlockPos(x, y, z);
            BlockHitResult hit = clipBlock(context, pos);
            if (hit != null) return hit;
            if (x == endX && y == endY && z == endZ) break;
            if (tMaxX <= tMaxY && tMaxX <= tMaxZ) {
                if (tMaxX > 1.0) break;
                x += stepX;
                tMaxX += tDeltaX;
            } else if (tMaxY <= tMaxZ) {
                if (tMaxY > 1.0) break;
                y += stepY;
                tMaxY += tDeltaY;
            } else {
                if (tMaxZ > 1.0) break;
                z += stepZ;
                tMaxZ += tDeltaZ;
            }
        }
        Vec3 back = from.subtract(to);
        Direction facing = Math.abs(back.x) >= Math.abs(back.y) && Math.abs(back.x) >= Math.abs(back.z)
                ? (back.x < 0 ? Direction.WEST : Direction.EAST)
                : Math.abs(back.y) >= Math.abs(back.z)
                ? (back.y < 0 ? Direction.DOWN : Direction.UP)
                : (back.z < 0 ? Direction.NORTH : Direction.SOUTH);
        return BlockHitResult.miss(to, facing, BlockPos.containing(to.x, to.y, to.z));
    }

    private BlockHitResult clipBlock(ClipContext context, BlockPos pos) {
        BlockState state = getBlockState(pos);
        if (state.isAir()) return null;
        VoxelShape shape = context.block == ClipContext.Block.COLLIDER
                ? state.getCollisionShape(this, pos)
                : state.getShape(this, pos);
        BlockHitResult hit = shape.clip(context.from, context.to, pos);
        if (hit == null && context.fluid == ClipContext.Fluid.ANY && !state.getFluidState().isEmpty()) {
            // Any fluid counts as a full cube here, whatever its height; the game clips against
            // the fluid state's own shape.
            hit = net.minecraft.world.phys.shapes.Shapes.block().clip(context.from, context.to, pos);
        }
        return hit;
    }

    // ---- sounds: nothing is heard on the stand-in ----

    public void playSound(Entity source, BlockPos pos, SoundEvent sound, SoundSource category, float volume, float pitch) {
    }

    public void playSound(Entity source, double x, double y, double z, SoundEvent sound, SoundSource category,
            float volume, float pitch) {
    }

    // ---- entities ----

    /** Adds the entity to this level's maps; false when it is already there or removed. */
    public boolean addFreshEntity(Entity entity) {
        if (entity.isRemoved() || entitiesByUuid.containsKey(entity.getUUID())) return false;
        // The loader's join event may keep the entity out.
        if (NeoForge.EVENT_BUS.post(new EntityJoinLevelEvent(entity, this)).isCanceled()) return false;
        entity.setLevel(this);
        entitiesById.put(entity.getId(), entity);
        entitiesByUuid.put(entity.getUUID(), entity);
        entity.setAddedToLevel(true);
        return true;
    }

    public Entity getEntity(int id) {
        Entity entity = entitiesById.get(id);
        return entity == null || entity.isRemoved() ? null : entity;
    }

    public Entity getEntity(UUID uuid) {
        Entity entity = entitiesByUuid.get(uuid);
        return entity == null || entity.isRemoved() ? null : entity;
    }

    /** Live entities of this level, in the order they were added. */
    protected List<Entity> liveEntities() {
        List<Entity> live = new ArrayList<>();
        for (Entity entity : entitiesById.values()) {
            if (!entity.isRemoved()) live.add(entity);
        }
        return live;
    }

    /** Drops removed entities from the maps. */
    protected void forgetRemovedEntities() {
        entitiesById.values().removeIf(entity -> {
            if (!entity.isRemoved()) return false;
            entitiesByUuid.remove(entity.getUUID());
            NeoForge.EVENT_BUS.post(new EntityLeaveLevelEvent(entity, this));
            entity.setAddedToLevel(false);
            return true;
        });
    }

    public <T extends Entity> List<T> getEntitiesOfClass(Class<T> type, AABB box, Predicate<? super T> filter) {
        List<T> result = new ArrayList<>();
        for (Entity entity : liveEntities()) {
            if (type.isInstance(entity) && entity.getBoundingBox().intersects(box)) {
                T typed = type.cast(entity);
                if (filter.test(typed)) result.add(typed);
            }
        }
        return result;
    }

    public <T extends Entity> List<T> getEntitiesOfClass(Class<T> type, AABB box) {
        return getEntitiesOfClass(type, box, entity -> true);
    }
}
