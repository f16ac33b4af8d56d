// Stand-in for the game's Entity: plain, only what b7_core calls.
package net.minecraft.world.entity;

import de.calsator.neofab.neoforge.attachment.AttachmentType;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Supplier;
import net.minecraft.commands.arguments.EntityAnchorArgument;
import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.RandomSource;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.storage.ValueInput;
import net.minecraft.world.level.storage.ValueOutput;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

public class Entity {
    private static final AtomicInteger NEXT_ID = new AtomicInteger(1);

    private final EntityType<?> type;
    private Level level;
    private int id = NEXT_ID.getAndIncrement();
    private UUID uuid = UUID.randomUUID();
    public int tickCount;
    protected final RandomSource random = RandomSource.create();
    protected final SynchedEntityData entityData;
    private double x;
    private double y;
    private double z;
    public double xo;
    public double yo;
    public double zo;
    private float yRot;
    private float xRot;
    public float yRotO;
    public float xRotO;
    private Vec3 deltaMovement = Vec3.ZERO;
    private AABB bb;
    private boolean onGround;
    private boolean noGravity;
    private boolean removed;
    private boolean invulnerable;
    private boolean shiftKeyDown;
    private boolean sprinting;
    private boolean swimming;
    private boolean invisible;
    private Pose pose = Pose.STANDING;
    private Component customName;
    private EntitySpawnReason spawnReason;
    private boolean addedToLevel;
    private CompoundTag persistentData;
    private final Set<String> tags = new HashSet<>();
    // Loader attachments of this entity: type -> value.
    private final Map<AttachmentType<?>, Object> attachments = new HashMap<>();

    public Entity(EntityType<?> type, Level level) {
        this.type = type;
        this.level = level;
        SynchedEntityData.Builder builder = new SynchedEntityData.Builder(this);
        defineSynchedData(builder);
        this.entityData = builder.build();
        setPos(0.0D, 0.0D, 0.0D);
    }

    protected void defineSynchedData(SynchedEntityData.Builder builder) {
    }

    // ---- identity ----

    public int getId() {
        return id;
    }

    /** A client's copy of an entity takes the id the server gave it. */
    public void setId(int id) {
        this.id = id;
    }

    public UUID getUUID() {
        return uuid;
    }

    public void setUUID(UUID uuid) {
        this.uuid = uuid;
    }

    public EntityType<?> getType() {
        return type;
    }

    public Level level() {
        return level;
    }

    public void setLevel(Level level) {
        this.level = level;
    }

    public RandomSource getRandom() {
        return random;
    }

    public Set<String> entityTags() {
        return tags;
    }

    public CompoundTag getPersistentData() {
        if (persistentData == null) persistentData = new CompoundTag();
        return persistentData;
    }

    public Component getCustomName() {
        return customName;
    }

    public boolean hasCustomName() {
        return customName != null;
    }

    public void setCustomName(Component name) {
        this.customName = name;
    }

    public EntitySpawnReason getSpawnType() {
        return spawnReason;
    }

    public void setSpawnType(EntitySpawnReason reason) {
        this.spawnReason = reason;
    }

    public boolean isAddedToLevel() {
        return addedToLevel;
    }

    // Called by the level when the entity joins or leaves it.
    public void setAddedToLevel(boolean added) {
        this.addedToLevel = added;
    }

    // ---- position, rotation, motion ----

    public double getX() {
        return x;
    }

    public double getY() {
        return y;
    }

    public double getZ() {
        return z;
    }

    // The height at the given fraction of the entity's height (0 feet, 1 top).
    public double getY(double fraction) {
        return y + getBbHeight() * fraction;
    }

    public int getBlockX() {
        return (int) Math.floor(x);
    }

    public int getBlockZ() {
        return (int) Math.floor(z);
    }

    public Vec3 position() {
        return new Vec3(x, y, z);
    }

    public BlockPos blockPosition() {
        return BlockPos.containing(x, y, z);
    }

    public ChunkPos chunkPosition() {
        return ChunkPos.containing(blockPosition());
    }

    public void setPos(double x, double y, double z) {
        this.x = x;
        this.y = y;
        this.z = z;
        this.bb = null;
    }

    public void setPos(Vec3 pos) {
        setPos(pos.x, pos.y, pos.z);
    }

    public void snapTo(double x, double y, double z, float yRot, float xRot) {
        setPos(x, y, z);
        this.xo = x;
        this.yo = y;
        this.zo = z;
        setYRot(yRot);
        setXRot(xRot);
        this.yRotO = yRot;
        this.xRotO = xRot;
    }

    // Turns the entity so that its eyes (or feet) face the target point.
    public void lookAt(EntityAnchorArgument.Anchor anchor, Vec3 target) {
        // Unlike the game, the angles are not wrapped into -180..180 and no head rotation is set.
        Vec3 from = anchor == EntityAnchorArgument.Anchor.EYES ? getEyePosition() : position();
        double dx = target.x - from.x;
        double dy = target.y - from.y;
        double dz = target.z - from.z;
        double horizontal = Math.sqrt(dx * dx + dz * dz);
        setXRot((float) -Math.toDegrees(Math.atan2(dy, horizontal)));
        setYRot((float) Math.toDegrees(Math.atan2(dz, dx)) - 90.0F);
        this.xRotO = getXRot();
        this.yRotO = getYRot();
    }

    public float getYRot() {
        return yRot;
    }

    public void setYRot(float yRot) {
        this.yRot = yRot;
    }

    public float getXRot() {
        return xRot;
    }

    public void setXRot(float xRot) {
        this.xRot = xRot;
    }

    public Vec3 getDeltaMovement() {
        return deltaMovement;
    }

    public void setDeltaMovement(Vec3 motion) {
        this.deltaMovement = motion;
    }

    public void setDeltaMovement(double x, double y, double z) {
        setDeltaMovement(new Vec3(x, y, z));
    }

    public boolean onGround() {
        return onGround;
    }

    public boolean isNoGravity() {
        return noGravity;
    }

    public void setNoGravity(boolean noGravity) {
        this.noGravity = noGravity;
    }

    protected double getDefaultGravity() {
        return 0.0D;
    }

    public double getGravity() {
        return noGravity ? 0.0D : getDefaultGravity();
    }

    protected void applyGravity() {
        double gravity = getGravity();
        if (gravity != 0.0D) {
            setDeltaMovement(deltaMovement.add(0.0D, -gravity, 0.0D));
        }
    }

    // Plain movement: horizontal moves are free; a downward move stops on top of the first block
    // below that has a collision shape, and sets onGround.
    public void move(MoverType type, Vec3 motion) {
        // The MoverType is ignored and only the single block column under the new x and z is
        // tested, while the game collides the whole box with walls, ceilings and entities.
        double nx = x + motion.x;
        double ny = y + motion.y;
        double nz = z + motion.z;
        boolean grounded = false;
        if (motion.y <= 0.0D && level != null) {
            int fromY = (int) Math.floor(y - 1.0E-7D);
            int toY = (int) Math.floor(ny - 1.0E-7D);
            for (int by = fromY; by >= toY; by--) {
                BlockPos below = BlockPos.containing(nx, by, nz);
                if (!level.getBlockState(below).getCollisionShape(level, below).isEmpty()) {
                    double top = by + 1.0D;
                    if (ny <= top) {
                        ny = Math.max(ny, top);
                        grounded = true;
                    }
                    break;
                }
            }
        }
        setPos(nx, ny, nz);
        this.onGround = grounded;
        if (grounded && deltaMovement.y < 0.0D) {
            setDeltaMovement(deltaMovement.x, 0.0D, deltaMovement.z);
        }
    }

    // ---- size and bounding box ----

    public EntityDimensions getDefaultDimensions(Pose pose) {
        // The fallback to 0.6 by 1.8 for a null type exists only in this stub.
        return type == null ? EntityDimensions.scalable(0.6F, 1.8F) : type.getDimensions();
    }

    public EntityDimensions getDimensions(Pose pose) {
        return getDefaultDimensions(pose);
    }

    public float getBbWidth() {
        return getDimensions(pose).width();
    }

    public float getBbHeight() {
        return getDimensions(pose).height();
    }

    protected AABB makeBoundingBox() {
        EntityDimensions size = getDimensions(pose);
        double half = size.width() / 2.0D;
        return new AABB(x - half, y, z - half, x + half, y + size.height(), z + half);
    }

    public AABB getBoundingBox() {
        // Made from position and size on demand; moving or changing pose clears it.
        if (bb == null) bb = makeBoundingBox();
        return bb;
    }

    public float getEyeHeight() {
        return getDimensions(pose).eyeHeight();
    }

    public double getEyeY() {
        return y + getEyeHeight();
    }

    public Vec3 getEyePosition() {
        return new Vec3(x, getEyeY(), z);
    }

    public Vec3 getEyePosition(float partialTick) {
        // The partialTick is ignored, while the game interpolates between the previous and current
        // position; this always returns the current eyes.
        return getEyePosition();
    }

    public Vec3 getViewVector(float partialTick) {
        // The partialTick is ignored here, while the game interpolates the rotation from xRotO and
        // yRotO when it is below 1.
        return calculateViewVector(getXRot(), getYRot());
    }

    public Vec3 getLookAngle() {
        return getViewVector(1.0F);
    }

    private Vec3 calculateViewVector(float xRot, float yRot) {
        double pitch = Math.toRadians(xRot);
        double yaw = Math.toRadians(-yRot);
        double horizontal = Math.cos(pitch);
        return new Vec3(Math.sin(yaw) * horizontal, -Math.sin(pitch), Math.cos(yaw) * horizontal);
    }

    public double distanceToSqr(double px, double py, double pz) {
        double dx = x - px;
        double dy = y - py;
        double dz = z - pz;
        return dx * dx + dy * dy + dz * dz;
    }

    public double distanceToSqr(Vec3 pos) {
        return distanceToSqr(pos.x, pos.y, pos.z);
    }

    public double distanceToSqr(Entity other) {
        return distanceToSqr(other.getX(), other.getY(), other.getZ());
    }

    // Ray from the eyes along the view vector against the level's blocks.
    public HitResult pick(double distance, float partialTick, boolean hitFluids) {
        Vec3 eye = getEyePosition(partialTick);
        Vec3 end = eye.add(getViewVector(partialTick).scale(distance));
        return level.clip(new ClipContext(eye, end, ClipContext.Block.OUTLINE,
                hitFluids ? ClipContext.Fluid.ANY : ClipContext.Fluid.NONE, this));
    }

    // ---- state flags ----

    public Pose getPose() {
        return pose;
    }

    public void setPose(Pose pose) {
        this.pose = pose;
        this.bb = null;
    }

    public boolean isShiftKeyDown() {
        return shiftKeyDown;
    }

    public void setShiftKeyDown(boolean down) {
        this.shiftKeyDown = down;
    }

    public boolean isSprinting() {
        return sprinting;
    }

    public void setSprinting(boolean sprinting) {
        this.sprinting = sprinting;
    }

    public boolean isSwimming() {
        return swimming;
    }

    public void setSwimming(boolean swimming) {
        this.swimming = swimming;
    }

    public boolean isInvisible() {
        return invisible;
    }

    public void setInvisible(boolean invisible) {
        this.invisible = invisible;
    }

    public boolean isVisuallyCrawling() {
        return pose == Pose.SWIMMING && !isSwimming();
    }

    public boolean isPassenger() {
        // This is always false, since nothing in this stub rides, unlike the game, which checks
        // for a vehicle.
        return false;
    }

    public boolean isSpectator() {
        return false;
    }

    public boolean isAttackable() {
        return true;
    }

    public boolean isPickable() {
        return false;
    }

    public boolean isAlive() {
        return !removed;
    }

    public boolean isRemoved() {
        return removed;
    }

    public boolean isAlliedTo(Entity other) {
        // The game compares scoreboard teams; here no entity is ever allied.
        return false;
    }

    public void discard() {
        remove(RemovalReason.DISCARDED);
    }

    public void remove(RemovalReason reason) {
        // The reason is dropped and only the flag is set, while the game stores the reason and
        // reports the removal to the level.
        this.removed = true;
    }

    public void kill(ServerLevel level) {
        remove(RemovalReason.KILLED);
    }

    // ---- behaviour ----

    public void tick() {
        baseTick();
    }

    public void baseTick() {
        // Only the previous position, the rotation and the tick counter are kept up here; the
        // game's fire, fluid and portal handling is absent.
        this.xo = x;
        this.yo = y;
        this.zo = z;
        this.yRotO = yRot;
        this.xRotO = xRot;
        this.tickCount++;
    }

    public boolean hurtServer(ServerLevel level, DamageSource source, float amount) {
        return false;
    }

    /** Damage on the server; a client only predicts it, which changes nothing here. */
    public final boolean hurtOrSimulate(DamageSource source, float amount) {
        return level() instanceof ServerLevel server && hurtServer(server, source, amount);
    }

    public void setPermanentlyInvulnerable(boolean invulnerable) {
        this.invulnerable = invulnerable;
    }

    protected boolean isInvulnerableTo(DamageSource source) {
        // The source is ignored, while the game lets damage that bypasses invulnerability, and
        // creative players, through.
        return invulnerable || isRemoved();
    }

    // The weapon this entity was fired or swung with; null when it has none.
    public ItemStack getWeaponItem() {
        return null;
    }

    public InteractionResult interact(Player player, InteractionHand hand, Vec3 location) {
        return InteractionResult.PASS;
    }

    protected void addAdditionalSaveData(ValueOutput output) {
    }

    protected void readAdditionalSaveData(ValueInput input) {
    }

    // The game's save of the entity (its chunk is saved): its own fields, then the subclass's data.
    public void saveWithoutId(ValueOutput output) {
        // The keys and layout differ from the game, which writes Pos, Motion and Rotation lists
        // and many more fields; pitch and motion are not saved here.
        output.putString("UUID", uuid.toString());
        output.putDouble("X", x);
        output.putDouble("Y", y);
        output.putDouble("Z", z);
        output.putFloat("YRot", yRot);
        output.putBoolean("NoGravity", noGravity);
        addAdditionalSaveData(output);
    }

    // The game's load of a saved entity into a new instance of its type.
    public void load(ValueInput input) {
        setUUID(UUID.fromString(input.getStringOr("UUID", uuid.toString())));
        setPos(input.getDoubleOr("X", x), input.getDoubleOr("Y", y), input.getDoubleOr("Z", z));
        setYRot(input.getFloatOr("YRot", yRot));
        setNoGravity(input.getBooleanOr("NoGravity", noGravity));
        readAdditionalSaveData(input);
    }

    // ---- loader attachments (Bruecke2 / Zusatz delegate here) ----

    @SuppressWarnings("unchecked")
    public <T> T getData(AttachmentType<T> type) {
        return (T) attachments.computeIfAbsent(type, t -> type.createDefault());
    }

    public <T> T getData(Supplier<AttachmentType<T>> type) {
        return getData(type.get());
    }

    @SuppressWarnings("unchecked")
    public <T> T setData(AttachmentType<T> type, T value) {
        return (T) attachments.put(type, value);
    }

    public <T> T setData(Supplier<AttachmentType<T>> type, T value) {
        return setData(type.get(), value);
    }

    @SuppressWarnings("unchecked")
    public <T> T removeData(AttachmentType<T> type) {
        return (T) attachments.remove(type);
    }

    public <T> T removeData(Supplier<AttachmentType<T>> type) {
        return removeData(type.get());
    }

    @SuppressWarnings("unchecked")
    public <T> T getExistingDataOrNull(AttachmentType<T> type) {
        return (T) attachments.get(type);
    }

    public <T> T getExistingDataOrNull(Supplier<AttachmentType<T>> type) {
        return getExistingDataOrNull(type.get());
    }

    // Sending attachment values to clients: nothing to send in the stand-in.
    public void syncData(AttachmentType<?> type) {
    }

    public <T> void syncData(Supplier<AttachmentType<T>> type) {
        syncData(type.get());
    }

    public enum RemovalReason {
        KILLED,
        DISCARDED
    }
}
