/*
 * Turns a dead animal into a stationary, harvestable body that holds resource pools, decay timing
 * and harvest progress. initializeFrom copies the animal's position, look and rolled yields, and
 * tick lets the body fall until it lands, then freezes it in place. Harvesting runs nextAction,
 * then tryLock, then completeAction with the same player and session; completion drains pools into
 * item stacks, releases the lock and marks the carcass claimed once everything is empty, after
 * which the next server tick discards it. Decay age is the time since death plus an added offset,
 * compared against four thresholds. Look-related fields are mirrored into synced entity data for
 * clients, and save and load write every field and lift saves carrying older StateVersion numbers.
 */
package de.ixvenia.dtccore.entity;

import de.ixvenia.dtccore.config.ServerConfig;
import de.ixvenia.dtccore.data.AnimalYieldDefinition;
import de.ixvenia.dtccore.data.ResolvedAnimalYieldDefinition;
import de.ixvenia.dtccore.data.ToolQuality;
import de.ixvenia.dtccore.survival.carcass.CarcassState;
import de.ixvenia.dtccore.survival.carcass.CarcassVisualFamily;
import de.ixvenia.dtccore.survival.carcass.SkinningStage;
import de.ixvenia.dtccore.survival.harvesting.ButcheringTools;
import de.ixvenia.dtccore.survival.harvesting.CleanDressingYield;
import de.ixvenia.dtccore.survival.harvesting.HarvestAction;
import de.ixvenia.dtccore.survival.harvesting.HarvestOutputs;
import de.ixvenia.dtccore.survival.harvesting.HarvestSoundPlan;
import de.ixvenia.dtccore.survival.harvesting.QuarterData;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.AgeableMob;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.MoverType;
import net.minecraft.world.entity.animal.chicken.Chicken;
import net.minecraft.world.entity.animal.cow.Cow;
import net.minecraft.world.entity.animal.cow.MushroomCow;
import net.minecraft.world.entity.animal.equine.Horse;
import net.minecraft.world.entity.animal.equine.Llama;
import net.minecraft.world.entity.animal.fish.Pufferfish;
import net.minecraft.world.entity.animal.fish.Salmon;
import net.minecraft.world.entity.animal.fish.TropicalFish;
import net.minecraft.world.entity.animal.pig.Pig;
import net.minecraft.world.entity.animal.rabbit.Rabbit;
import net.minecraft.world.entity.animal.sheep.Sheep;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.storage.ValueInput;
import net.minecraft.world.level.storage.ValueOutput;
import net.minecraft.world.phys.Vec3;

import org.jspecify.annotations.Nullable;

/** Source-neutral corpse state machine; never persists or syncs entity-specific Goals, Brains or AI. */
public final class CarcassEntity extends Entity {
    /**
     * Fallbacks for a save that lacks these keys; DEFAULT_VARIANT is also what extractVariant
     * returns when a cow, pig or chicken variant has no registry key.
     */
    private static final String DEFAULT_ENTITY_TYPE = "minecraft:cow";
    private static final String DEFAULT_VARIANT = "minecraft:temperate";
    /**
     * Registry key string of the dead animal's type, e.g. "minecraft:cow"; visualFamily and the
     * quarter items read it back.
     */
    private static final EntityDataAccessor<String> DATA_ORIGINAL_ENTITY_TYPE =
            SynchedEntityData.defineId(CarcassEntity.class, EntityDataSerializers.STRING);
    private static final EntityDataAccessor<String> DATA_VARIANT =
            SynchedEntityData.defineId(CarcassEntity.class, EntityDataSerializers.STRING);
    private static final EntityDataAccessor<Boolean> DATA_BABY =
            SynchedEntityData.defineId(CarcassEntity.class, EntityDataSerializers.BOOLEAN);
    /**
     * Yaw copied from the animal at death, so clients can draw the body facing the way it fell.
     */
    private static final EntityDataAccessor<Float> DATA_BODY_ROTATION =
            SynchedEntityData.defineId(CarcassEntity.class, EntityDataSerializers.FLOAT);
    /**
     * Ordinal of CarcassState; after initialization only refreshDerivedState writes it, so it can
     * lag behind stateAt until a refresh runs.
     */
    private static final EntityDataAccessor<Integer> DATA_CARCASS_STATE =
            SynchedEntityData.defineId(CarcassEntity.class, EntityDataSerializers.INT);
    private static final EntityDataAccessor<Boolean> DATA_SKINNED =
            SynchedEntityData.defineId(CarcassEntity.class, EntityDataSerializers.BOOLEAN);
    /**
     * Stored as an ordinal, here and in saves, so reordering the SkinningStage constants would
     * change the meaning of existing values.
     */
    private static final EntityDataAccessor<Integer> DATA_SKINNING_STAGE =
            SynchedEntityData.defineId(CarcassEntity.class, EntityDataSerializers.INT);
    private static final EntityDataAccessor<Boolean> DATA_GUTTED =
            SynchedEntityData.defineId(CarcassEntity.class, EntityDataSerializers.BOOLEAN);
    /**
     * True exactly while a harvest lock is held: tryLock sets it and clearActionLock clears it.
     */
    private static final EntityDataAccessor<Boolean> DATA_LOCKED =
            SynchedEntityData.defineId(CarcassEntity.class, EntityDataSerializers.BOOLEAN);
    /**
     * Written as StateVersion; a load whose version is below 1 or above this value empties and
     * claims the carcass.
     */
    public static final int CURRENT_STATE_VERSION = 3;
    /**
     * 24,000 ticks is one Minecraft day, so the defaults mark full yield for one day, STALE from
     * day two, SPOILED from day four and SKELETONIZED from day seven.
     */
    private static final long DEFAULT_FRESH_TICKS = 24_000L;
    private static final long DEFAULT_STALE_TICKS = 48_000L;
    private static final long DEFAULT_SPOILED_TICKS = 96_000L;
    private static final long DEFAULT_SKELETON_TICKS = 168_000L;

    /**
     * Starts as the entity UUID; a load restores the saved id and falls back to the current UUID
     * when it is missing or malformed.
     */
    private UUID carcassId;
    private String deathDimension = "minecraft:overworld";
    private double deathX;
    private double deathY;
    private double deathZ;
    /**
     * Start of the decay clock; effectiveAge measures from here.
     */
    private long deathGameTime;
    /**
     * Extra age added on top of real age; gutting and accelerateDecay raise it with saturation,
     * and a load clamps it to zero or more.
     */
    private long decayOffsetTicks;
    /**
     * Per-animal thresholds; a load forces freshTicks positive and each later threshold strictly
     * above the one before.
     */
    private long freshTicks = DEFAULT_FRESH_TICKS;
    private long staleTicks = DEFAULT_STALE_TICKS;
    private long spoiledTicks = DEFAULT_SPOILED_TICKS;
    private long skeletonizedTicks = DEFAULT_SKELETON_TICKS;
    /**
     * Registry key of the meat item, kept as a string so it survives saving; resolveMeatItem turns
     * it back into an item.
     */
    private String meatItemId = "minecraft:beef";
    /**
     * Counts not yet harvested: hide becomes leather, offal becomes randomly chosen organs, bones
     * become bones.
     */
    private int remainingMeat;
    private int remainingHide;
    private int remainingOffal;
    private int remainingFat;
    private int remainingBones;
    /**
     * Extra drops stored as stacks no larger than the item's default max size; skinning releases
     * all of them at once.
     */
    private final List<ItemStack> specialResources = new ArrayList<>();
    private boolean quarterAllowed;
    /**
     * 120 is the reference length: fullActionDurationTicks scales nominal stage ticks by
     * baseDurationTicks / 120.
     */
    private int baseDurationTicks = 120;
    private float scentMultiplier = 1.0F;
    /**
     * Checkpoints can carry skinningStage at most to REMOVED_75; only completeAction with SKIN
     * sets REMOVED_100 and skinned.
     */
    private boolean skinned;
    private SkinningStage skinningStage = SkinningStage.INTACT;
    private boolean gutted;
    /**
     * Butchered and quartered exclude each other, since each completeAction branch refuses if
     * either is already set.
     */
    private boolean butchered;
    private boolean quartered;
    private boolean claimed;
    /**
     * Set once the body lands; tick then stops all movement, and the flag is saved so a reload
     * does not drop it again.
     */
    private boolean settled;
    /**
     * These four fields describe the current lock and are reset together by clearActionLock.
     */
    private HarvestAction activeAction = HarvestAction.NONE;
    private @Nullable UUID activeWorker;
    private long actionStartGameTime;
    private int actionDurationTicks;
    private long lastSavedGameTime;
    /**
     * A lock belongs to a player and a session id together; a different session of the same player
     * does not own it.
     */
    private @Nullable UUID lockOwner;
    private long lockSessionId;
    /** Newly spawned or explicitly migrated entities use this version; legacy data is lifted during reading. */
    private int stateVersion = CURRENT_STATE_VERSION;

    /**
     * Gravity stays on so a new carcass falls until tick settles it.
     */
    public CarcassEntity(EntityType<? extends CarcassEntity> type, Level level) {
        super(type, level);
        this.carcassId = getUUID();
        setNoGravity(false);
    }

    @Override
    protected void defineSynchedData(SynchedEntityData.Builder builder) {
        builder.define(DATA_ORIGINAL_ENTITY_TYPE, DEFAULT_ENTITY_TYPE);
        builder.define(DATA_VARIANT, DEFAULT_VARIANT);
        builder.define(DATA_BABY, false);
        builder.define(DATA_BODY_ROTATION, 0.0F);
        builder.define(DATA_CARCASS_STATE, CarcassState.FRESH.ordinal());
        builder.define(DATA_SKINNED, false);
        builder.define(DATA_SKINNING_STAGE, SkinningStage.INTACT.ordinal());
        builder.define(DATA_GUTTED, false);
        builder.define(DATA_LOCKED, false);
    }

    /**
     * Resets every harvest flag and pool, so calling it on a reused entity starts the harvest
     * over. Freshness thresholds are taken from the definition as given; only the load path
     * repairs their order.
     */
    public void initializeFrom(LivingEntity animal, ResolvedAnimalYieldDefinition resolved,
            ResolvedAnimalYieldDefinition.YieldRoll roll, long gameTime) {
        AnimalYieldDefinition definition = resolved.definition();
        carcassId = getUUID();
        deathGameTime = gameTime;
        deathX = animal.getX();
        deathY = animal.getY();
        deathZ = animal.getZ();
        deathDimension = animal.level().dimension().identifier().toString();
        entityData.set(DATA_ORIGINAL_ENTITY_TYPE, BuiltInRegistries.ENTITY_TYPE.getKey(animal.getType()).toString());
        entityData.set(DATA_VARIANT, extractVariant(animal));
        // Only an AgeableMob can count as a baby; any other LivingEntity is stored as adult.
        entityData.set(DATA_BABY, animal instanceof AgeableMob ageable && ageable.isBaby());
        entityData.set(DATA_BODY_ROTATION, animal.getYRot());
        entityData.set(DATA_CARCASS_STATE, CarcassState.FRESH.ordinal());
        entityData.set(DATA_SKINNED, false);
        entityData.set(DATA_SKINNING_STAGE, SkinningStage.INTACT.ordinal());
        entityData.set(DATA_GUTTED, false);
        skinned = false;
        skinningStage = SkinningStage.INTACT;
        gutted = false;
        butchered = false;
        quartered = false;
        claimed = false;
        meatItemId = BuiltInRegistries.ITEM.getKey(roll.meatItem()).toString();
        remainingMeat = roll.meat();
        remainingHide = roll.hide();
        remainingOffal = roll.offal();
        remainingFat = roll.fat();
        remainingBones = roll.bones();
        specialResources.clear();
        // addSpecial splits each rolled amount into stacks.
        roll.specialResources().forEach(this::addSpecial);
        quarterAllowed = definition.quarterAllowed();
        baseDurationTicks = definition.baseDurationTicks();
        freshTicks = definition.freshness().freshTicks();
        staleTicks = definition.freshness().staleTicks();
        spoiledTicks = definition.freshness().spoiledTicks();
        skeletonizedTicks = definition.freshness().skeletonizedTicks();
        scentMultiplier = definition.scentMultiplier();
        // Name, facing and current motion carry over, so the body keeps moving the way the animal
        // was moving.
        setCustomName(animal.getCustomName());
        setYRot(animal.getYRot());
        setDeltaMovement(animal.getDeltaMovement());
        // Clearing settled lets tick run its falling steps again.
        settled = false;
        setNoGravity(false);
    }

    /**
     * Splits an amount into full stacks plus a remainder: for an item of max size 64, 150 gives
     * 64, 64 and 22. Zero or negative amounts add nothing.
     */
    private void addSpecial(Item item, int amount) {
        int remaining = Math.max(0, amount);
        while (remaining > 0) {
            int stackSize = Math.min(remaining, item.getDefaultMaxStackSize());
            specialResources.add(new ItemStack(item, stackSize));
            remaining -= stackSize;
        }
    }

    @Override
    public void tick() {
        super.tick();
        // Removal happens only on the server; clients drop the entity when that removal is synced.
        if (claimed && !level().isClientSide()) {
            discard();
            return;
        }
        // Falling is handled here while settled is false: gravity, a move, then 2% drag per tick,
        // so a horizontal speed of 0.5 becomes 0.49. Once on the ground the body is pinned with no
        // gravity and zero velocity.
        if (!settled) {
            applyGravity();
            move(MoverType.SELF, getDeltaMovement());
            setDeltaMovement(getDeltaMovement().scale(0.98D));
            if (onGround()) {
                settled = true;
                setNoGravity(true);
                setDeltaMovement(Vec3.ZERO);
            }
        }
    }

    @Override
    public boolean isPickable() {
        // A claimed or removed carcass cannot be targeted.
        return !claimed && !isRemoved();
    }

    @Override
    public boolean hurtServer(ServerLevel level, DamageSource source, float amount) {
        // Damage is always refused, so the carcass cannot be destroyed by hits.
        return false;
    }

    @Override
    protected double getDefaultGravity() {
        // Gravity per tick used by applyGravity while unsettled.
        return 0.08D;
    }

    @Override
    public InteractionResult interact(Player player, InteractionHand hand, Vec3 location) {
        // Right-click does nothing here; harvesting goes through nextAction, tryLock and
        // completeAction.
        return InteractionResult.PASS;
    }

    /**
     * Fixes the harvest order: skin until the stage is complete, then one butcher or quarter while
     * meat, or offal or fat in an ungutted body, remain, then debone, then nothing. GUT and WASH
     * are never returned. Quarter is picked only when preferred, allowed and meat is left; with no
     * meat but offal left it falls back to BUTCHER.
     */
    public HarvestAction nextAction(boolean preferQuarter) {
        if (claimed || isRemoved()) {
            return HarvestAction.NONE;
        }
        if (!skinningStage.complete()) {
            return HarvestAction.SKIN;
        }
        boolean hasMainMeat = remainingMeat > 0;
        boolean hasFleshRemains = !gutted && (remainingOffal > 0 || remainingFat > 0);
        if (!butchered && !quartered && (hasMainMeat || hasFleshRemains)) {
            return preferQuarter && quarterAllowed && remainingMeat > 0
                    ? HarvestAction.QUARTER : HarvestAction.BUTCHER;
        }
        if (remainingBones > 0) {
            return HarvestAction.DEBONE;
        }
        return HarvestAction.NONE;
    }

    public boolean tryLock(UUID playerId, long sessionId, HarvestAction action, long startGameTime, int durationTicks) {
        // A held lock expires once the new start time is at least max(config timeout, previous
        // duration + 40) past the old start; with a 200-tick config and a 300-tick action that is
        // 340 ticks.
        if (lockOwner != null) {
            long timeoutTicks = Math.max(
                    ServerConfig.interactionLockTimeoutTicks(), (long) actionDurationTicks + 40L);
            if (startGameTime - actionStartGameTime >= timeoutTicks) {
                clearActionLock();
            }
        }
        // The request must match what nextAction would pick, with quarter preference taken from
        // the requested action itself; since nextAction never returns GUT or WASH, those can never
        // be locked.
        if (claimed || lockOwner != null || action == HarvestAction.NONE || action != nextAction(action == HarvestAction.QUARTER)) {
            return false;
        }
        lockOwner = playerId;
        lockSessionId = sessionId;
        activeAction = action;
        activeWorker = playerId;
        actionStartGameTime = startGameTime;
        // Durations are floored at 1 tick.
        actionDurationTicks = Math.max(1, durationTicks);
        lastSavedGameTime = startGameTime;
        entityData.set(DATA_LOCKED, true);
        return true;
    }

    public boolean ownsLock(UUID playerId, long sessionId) {
        // Requires both the player and the session id; a claimed carcass is owned by nobody.
        return !claimed && playerId.equals(lockOwner) && lockSessionId == sessionId;
    }

    public void unlock(UUID playerId, long sessionId) {
        // Calls with the wrong player or session are ignored, so they cannot release someone
        // else's lock.
        if (playerId.equals(lockOwner) && lockSessionId == sessionId) clearActionLock();
    }

    /**
     * Also run on every load, so no lock survives a reload.
     */
    private void clearActionLock() {
        lockOwner = null;
        lockSessionId = 0L;
        activeAction = HarvestAction.NONE;
        activeWorker = null;
        actionStartGameTime = 0L;
        actionDurationTicks = 0;
        entityData.set(DATA_LOCKED, false);
    }

    /**
     * Treats the tool as a knife of the given quality.
     */
    public List<ItemStack> completeAction(UUID playerId, long sessionId, HarvestAction action, ToolQuality quality, long gameTime) {
        return completeAction(playerId, sessionId, action, new ButcheringTools.Profile(ButcheringTools.Category.KNIFE, quality), gameTime);
    }

    public List<ItemStack> completeAction(UUID playerId, long sessionId, HarvestAction action, ButcheringTools.Profile tool, long gameTime) {
        // Uses confirmed rank 0.
        return completeAction(playerId, sessionId, action, tool, gameTime, 0);
    }

    /**
     * Completes the locked action and returns the harvested stacks. The confirmed rank is validated
     * by {@link CleanDressingYield} and applied to every yield.
     */
    public List<ItemStack> completeAction(UUID playerId, long sessionId, HarvestAction action,
            ButcheringTools.Profile tool, long gameTime, int confirmedRank) {
        // The rank is checked before the lock, so an invalid rank is handled by CleanDressingYield
        // even for a request that would be refused.
        CleanDressingYield.requireRank(confirmedRank);
        // A refusal returns an empty list and leaves the lock in place, so it stays held until
        // unlock or timeout.
        if (!tool.suitable() || !ownsLock(playerId, sessionId) || activeAction != action) return List.of();
        List<ItemStack> loot = new ArrayList<>();
        // State is taken once, before any gutting below adds its decay penalty.
        CarcassState state = stateAt(gameTime);
        switch (action) {
            // Completes skinning outright from any checkpoint, turns the whole hide pool into
            // leather and adjusts each special stack's count on its own.
            case SKIN -> {
                if (skinningStage.complete()) return List.of();
                skinned = true;
                skinningStage = SkinningStage.REMOVED_100;
                entityData.set(DATA_SKINNED, true);
                entityData.set(DATA_SKINNING_STAGE, skinningStage.ordinal());
                append(loot, Items.LEATHER, CleanDressingYield.adjust(tool, remainingHide, 1, confirmedRank));
                remainingHide = 0;
                for (ItemStack stack : specialResources) {
                    append(loot, stack.getItem(), CleanDressingYield.adjust(tool, stack.getCount(), 1, confirmedRank));
                }
                specialResources.clear();
            }
            case GUT -> {
                if (gutted) return List.of();
                appendOrgansAndFat(loot, tool, confirmedRank);
            }
            case BUTCHER -> {
                // Butchering also guts an ungutted body, so freshnessYieldMultiplier below already
                // sees the gut penalty while state does not.
                if (butchered || quartered) return List.of();
                butchered = true;
                appendOrgansAndFat(loot, tool, confirmedRank);
                int meat = CleanDressingYield.adjust(tool, remainingMeat, freshnessYieldMultiplier(gameTime), confirmedRank);
                // Real meat only while FRESH or STALE; SPOILED gives rotten flesh and SKELETONIZED
                // gives nothing, yet the meat pool is emptied in every case.
                Item resultMeat = state == CarcassState.FRESH || state == CarcassState.STALE ? resolveMeatItem() : Items.ROTTEN_FLESH;
                append(loot, resultMeat, state == CarcassState.SKELETONIZED ? 0 : meat);
                remainingMeat = 0;
            }
            case QUARTER -> {
                if (butchered || quartered || !quarterAllowed || remainingMeat <= 0) return List.of();
                quartered = true;
                appendOrgansAndFat(loot, tool, confirmedRank);
                int totalMeat = CleanDressingYield.adjust(tool, remainingMeat, freshnessYieldMultiplier(gameTime), confirmedRank);
                // Splits meat into at most four quarters as remaining / quarters left: 10 gives 2,
                // 2, 3, 3; 3 gives three quarters of 1; 0 gives none.
                int quarters = Math.min(4, totalMeat);
                int remainingAllocation = totalMeat;
                for (int i = 0; i < quarters; i++) {
                    int amount = remainingAllocation / (quarters - i);
                    remainingAllocation -= amount;
                    // Each quarter carries a decay start moved back by the offset plus the
                    // thresholds, so the meat keeps ageing from the body's current age; SPOILED or
                    // SKELETONIZED bodies yield rotten-flesh quarters.
                    QuarterData data = new QuarterData(originalEntityType(),
                            state == CarcassState.SPOILED || state == CarcassState.SKELETONIZED
                                    ? BuiltInRegistries.ITEM.getKey(Items.ROTTEN_FLESH).toString() : meatItemId,
                            amount, deathGameTime - decayOffsetTicks, staleTicks, spoiledTicks, skeletonizedTicks);
                    loot.add(data.toStack());
                }
                remainingMeat = 0;
            }
            case DEBONE -> {
                if (remainingBones <= 0) return List.of();
                append(loot, Items.BONE, CleanDressingYield.adjust(tool, remainingBones, 1, confirmedRank));
                remainingBones = 0;
            }
            // These actions yield nothing and keep the lock.
            case NONE, WASH -> {
                return List.of();
            }
        }
        // Only a successful action reaches here: it releases the lock, re-checks claiming and
        // returns an unmodifiable copy.
        lastSavedGameTime = gameTime;
        clearActionLock();
        markClaimedIfEmpty();
        return List.copyOf(loot);
    }

    /**
     * Same splitting as addSpecial, but into the given output list.
     */
    private static void append(List<ItemStack> output, Item item, int amount) {
        int remaining = Math.max(0, amount);
        while (remaining > 0) {
            int size = Math.min(remaining, item.getDefaultMaxStackSize());
            output.add(new ItemStack(item, size));
            remaining -= size;
        }
    }

    /**
     * Runs at most once per carcass because of the gutted flag. Each offal point picks a random
     * organ and counts merge in first-picked order: with organs [a, b], picks a, b, a give a:2
     * then b:1. Offal is lost when no organs are listed, and fat is dropped only when a fat item
     * exists, but both pools are zeroed regardless.
     */
    private void appendOrgansAndFat(List<ItemStack> loot, ButcheringTools.Profile tool, int confirmedRank) {
        if (gutted) return;
        gutted = true;
        entityData.set(DATA_GUTTED, true);
        List<Item> organs = HarvestOutputs.organs();
        int offal = CleanDressingYield.adjust(tool, remainingOffal, 1, confirmedRank);
        if (!organs.isEmpty() && offal > 0) {
            Map<Item, Integer> selected = new LinkedHashMap<>();
            for (int i = 0; i < offal; i++) {
                selected.merge(organs.get(random.nextInt(organs.size())), 1, Integer::sum);
            }
            selected.forEach((item, amount) -> append(loot, item, amount));
        }
        HarvestOutputs.fat().ifPresent(item -> append(loot, item, CleanDressingYield.adjust(tool, remainingFat, 1, confirmedRank)));
        remainingOffal = 0;
        remainingFat = 0;
        // Opening the carcass introduces a predictable, deliberate freshness cost, never a random one.
        long gutPenalty = Math.max(1L, freshTicks / 4L);
        decayOffsetTicks = saturatingAdd(decayOffsetTicks, gutPenalty);
    }

    /**
     * An unparsable key, an unknown id that maps to air, or null all fall back to rotten flesh.
     */
    private Item resolveMeatItem() {
        Identifier id = Identifier.tryParse(meatItemId);
        if (id == null) return Items.ROTTEN_FLESH;
        Item item = BuiltInRegistries.ITEM.getValue(id);
        return item == null || item == Items.AIR ? Items.ROTTEN_FLESH : item;
    }

    /**
     * With defaults: age up to 24,000 gives 1.0; age 36,000 is halfway to stale, giving 1 - 0.5 *
     * 0.20 = 0.9; from 48,000 it is 0.80 while STALE and 0.55 once SPOILED or later.
     */
    private float freshnessYieldMultiplier(long gameTime) {
        long age = effectiveAge(gameTime);
        if (age <= freshTicks) return 1.0F;
        if (age >= staleTicks) return stateAt(gameTime) == CarcassState.STALE ? 0.80F : 0.55F;
        double progress = (double) (age - freshTicks) / Math.max(1L, staleTicks - freshTicks);
        return (float) (1.0D - progress * 0.20D);
    }

    /**
     * Called after each completed action and each meat consumption; an unskinned carcass never
     * counts as claimed, however empty its pools.
     */
    private void markClaimedIfEmpty() {
        // A carcass counts as claimed only when skinning is done and every pool, including offal
        // and fat, is empty. The flag is reassigned on each call, not accumulated.
        claimed = skinned
                && (butchered || quartered || remainingMeat <= 0)
                && remainingHide <= 0
                && remainingOffal <= 0
                && remainingFat <= 0
                && remainingBones <= 0
                && specialResources.isEmpty();
    }

    /** Removes up to the requested amount of meat unless the carcass is claimed or skeletonized. */
    public int consumeMeat(int requested, long gameTime) {
        // Takes at most what is left: requesting 5 with 3 remaining returns 3 and leaves 0. It
        // does not mark the body butchered.
        if (requested <= 0 || claimed || stateAt(gameTime) == CarcassState.SKELETONIZED) return 0;
        int consumed = Math.min(requested, remainingMeat);
        remainingMeat -= consumed;
        markClaimedIfEmpty();
        return consumed;
    }

    /** Advances the carcass decay by the given number of ticks. */
    public void accelerateDecay(long additionalTicks) {
        // Zero or negative ticks are ignored; otherwise the synced state is refreshed at once with
        // the level's time.
        if (additionalTicks > 0L) {
            decayOffsetTicks = saturatingAdd(decayOffsetTicks, additionalTicks);
            refreshDerivedState(level().getGameTime());
        }
    }

    /**
     * Caps only positive overflow: (Long.MAX_VALUE - 5) + 10 gives Long.MAX_VALUE. A negative
     * right side is added normally.
     */
    private static long saturatingAdd(long left, long right) {
        return right > 0L && left > Long.MAX_VALUE - right ? Long.MAX_VALUE : left + right;
    }

    /**
     * Checks run from the latest state down and a threshold is inclusive, so with defaults age
     * 48,000 is already STALE. FRESH lasts until staleTicks; freshTicks only affects yield and the
     * gut penalty.
     */
    public CarcassState stateAt(long gameTime) {
        long age = effectiveAge(gameTime);
        if (age >= skeletonizedTicks) return CarcassState.SKELETONIZED;
        if (age >= spoiledTicks) return CarcassState.SPOILED;
        if (age >= staleTicks) return CarcassState.STALE;
        return CarcassState.FRESH;
    }

    public void refreshDerivedState(long gameTime) {
        // Pushes the current state to clients; syncedState returns whatever was last pushed here.
        entityData.set(DATA_CARCASS_STATE, stateAt(gameTime).ordinal());
    }

    private long effectiveAge(long gameTime) {
        long realAge = Math.max(0L, gameTime - deathGameTime);
        // A future deathGameTime or a saturated offset must not wrap into a negative decay age.
        return saturatingAdd(realAge, decayOffsetTicks);
    }

    /**
     * Stale bodies smell strongest. Remaining meat scales scent between 0.10 and 1.0, reaching 1.0
     * at 8 meat: multiplier 1.0, STALE and 4 meat give 1.0 * 1.25 * 0.5 = 0.625.
     */
    public float scentStrength(long gameTime) {
        CarcassState state = stateAt(gameTime);
        float multiplier = switch (state) {
            case FRESH -> 1.00F;
            case STALE -> 1.25F;
            case SPOILED -> 0.75F;
            case SKELETONIZED -> 0.05F;
        };
        float remainingMeatFactor = Math.max(0.10F, Math.min(1.00F, remainingMeat / 8.0F));
        return Math.max(0.0F, scentMultiplier * multiplier * remainingMeatFactor);
    }

    public long scentLifetimeTicks(long gameTime) {
        // Ticks left until skeletonized, floored at 20: age 100,000 against 168,000 leaves 68,000;
        // any age past the threshold gives 20.
        return Math.max(20L, skeletonizedTicks - Math.min(skeletonizedTicks, effectiveAge(gameTime)));
    }

    public int actionDurationTicks(HarvestAction action, ToolQuality quality) {
        if (action == HarvestAction.NONE || action == HarvestAction.WASH) return 0;
        int fullDuration = fullActionDurationTicks(action, quality);
        // Skinning resumes from its saved checkpoint, so only the remaining fraction is timed.
        if (action != HarvestAction.SKIN) return fullDuration;
        // A 200-tick skin at a stage whose fraction is 0.25 takes ceil(200 * 0.75) = 150 ticks,
        // never less than 1.
        return Math.max(1, (int) Math.ceil(fullDuration * (1.0D - skinningStage.fraction())));
    }

    /** Full stage duration, scaled from the nominal stage length and adjusted for tool quality. */
    public int fullActionDurationTicks(HarvestAction action, ToolQuality quality) {
        if (action == HarvestAction.NONE || action == HarvestAction.WASH) return 0;
        int nominalTicks = HarvestSoundPlan.nominalStageTicks(action);
        // Without a nominal stage length the base duration is used directly.
        if (nominalTicks <= 0) return quality.adjustDurationTicks(baseDurationTicks);
        // Nominal 80 ticks with base 180 gives round(80 * 1.5) = 120; results are floored at 40
        // before tool quality adjusts them.
        int scaledStage = (int) Math.round(nominalTicks * (baseDurationTicks / 120.0D));
        return quality.adjustDurationTicks(Math.max(40, scaledStage));
    }

    /** Records the furthest skinning checkpoint reached by the given progress. */
    public boolean updateSkinningCheckpoint(double totalProgress) {
        // Returns true only when the stored stage moves forward; comparison is by enum order.
        if (skinningStage.complete()) return false;
        SkinningStage checkpoint = SkinningStage.completedCheckpoint(totalProgress);
        if (checkpoint.ordinal() <= skinningStage.ordinal()) return false;
        // It may never complete skinning by itself; 100% is reserved for the explicit yield action.
        skinningStage = checkpoint == SkinningStage.REMOVED_100 ? SkinningStage.REMOVED_75 : checkpoint;
        entityData.set(DATA_SKINNING_STAGE, skinningStage.ordinal());
        return true;
    }

    /**
     * These getters read synced data, so they give the same answers on clients as on the server.
     */
    public String originalEntityType() {
        return entityData.get(DATA_ORIGINAL_ENTITY_TYPE);
    }

    public String variantData() {
        return entityData.get(DATA_VARIANT);
    }

    public String cowVariantKey() {
        return variantData();
    }

    public boolean wasBaby() {
        return entityData.get(DATA_BABY);
    }

    public float bodyRotation() {
        return entityData.get(DATA_BODY_ROTATION);
    }

    public CarcassState syncedState() {
        return CarcassState.byOrdinal(entityData.get(DATA_CARCASS_STATE));
    }

    public UUID carcassId() {
        return carcassId;
    }

    /**
     * Built only from synced flags: before skinning completes it shows SKIN, then DEBONE once
     * gutted, otherwise BUTCHER; QUARTER and GUT are never shown.
     */
    public HarvestAction clientStageHint() {
        if (!skinningStage().complete()) return HarvestAction.SKIN;
        return entityData.get(DATA_GUTTED) ? HarvestAction.DEBONE : HarvestAction.BUTCHER;
    }

    public boolean isClaimed() {
        return claimed;
    }

    public boolean isSkinned() {
        // Reads the stage field, whereas skinningStage() reads the synced value.
        return skinningStage.complete();
    }

    public SkinningStage skinningStage() {
        return SkinningStage.byOrdinal(entityData.get(DATA_SKINNING_STAGE));
    }

    public CarcassVisualFamily visualFamily() {
        return CarcassVisualFamily.forEntityType(originalEntityType());
    }

    public boolean isGutted() {
        return gutted;
    }

    public boolean isButchered() {
        return butchered;
    }

    public boolean isQuartered() {
        return quartered;
    }

    public boolean isQuarterAllowed() {
        return quarterAllowed;
    }

    public int remainingMeat() {
        return remainingMeat;
    }

    public int remainingHide() {
        return remainingHide;
    }

    public int remainingOffal() {
        return remainingOffal;
    }

    public int remainingFat() {
        return remainingFat;
    }

    public int remainingBones() {
        return remainingBones;
    }

    public HarvestAction activeAction() {
        return activeAction;
    }

    /**
     * Counts each non-empty pool as one stack and each special stack as one, so 130 meat still
     * counts as 1.
     */
    public int pendingLootStacks() {
        int stacks = specialResources.size();
        stacks += remainingMeat > 0 ? 1 : 0;
        stacks += remainingHide > 0 ? 1 : 0;
        stacks += remainingOffal > 0 ? 1 : 0;
        stacks += remainingFat > 0 ? 1 : 0;
        stacks += remainingBones > 0 ? 1 : 0;
        return stacks;
    }

    @Override
    protected void addAdditionalSaveData(ValueOutput output) {
        // The current game time is saved as lastSavedGameTime, and scent strength is written as a
        // value computed at save time.
        lastSavedGameTime = level().getGameTime();
        output.putString("CarcassId", carcassId.toString());
        output.putString("OriginalEntityType", originalEntityType());
        output.putString("VariantData", variantData());
        // Legacy key for older cow carcasses; VariantData is the current key.
        output.putString("CowVariant", variantData());
        output.putBoolean("WasBaby", wasBaby());
        output.putFloat("BodyRotation", bodyRotation());
        output.putLong("DeathGameTime", deathGameTime);
        // Death time is also written under CreatedGameTime, which the load path reads when
        // DeathGameTime is missing.
        output.putLong("CreatedGameTime", deathGameTime);
        output.putDouble("DeathX", deathX);
        output.putDouble("DeathY", deathY);
        output.putDouble("DeathZ", deathZ);
        output.putString("DeathDimension", deathDimension);
        output.putLong("DecayOffsetTicks", decayOffsetTicks);
        output.putLong("FreshTicks", freshTicks);
        output.putLong("StaleTicks", staleTicks);
        output.putLong("SpoiledTicks", spoiledTicks);
        output.putLong("SkeletonizedTicks", skeletonizedTicks);
        output.putString("MeatItem", meatItemId);
        output.putInt("RemainingMeat", remainingMeat);
        output.putInt("RemainingHide", remainingHide);
        output.putInt("RemainingOffal", remainingOffal);
        output.putInt("RemainingFat", remainingFat);
        output.putInt("RemainingBones", remainingBones);
        output.store("SpecialResources", ItemStack.CODEC.listOf(), List.copyOf(specialResources));
        output.putBoolean("QuarterAllowed", quarterAllowed);
        output.putInt("BaseDurationTicks", baseDurationTicks);
        output.putFloat("ScentMultiplier", scentMultiplier);
        output.putBoolean("Skinned", skinned);
        output.putInt("SkinningStage", skinningStage.ordinal());
        output.putBoolean("Gutted", gutted);
        output.putBoolean("Butchered", butchered);
        output.putBoolean("Quartered", quartered);
        output.putString("CurrentAction", activeAction.serializedName());
        // An absent worker or lock owner is written as an empty string.
        output.putString("CurrentWorker", activeWorker == null ? "" : activeWorker.toString());
        output.putLong("ActionStartGameTime", actionStartGameTime);
        output.putInt("ActionDurationTicks", actionDurationTicks);
        output.putLong("LastSavedGameTime", lastSavedGameTime);
        output.putString("InteractionLockOwner", lockOwner == null ? "" : lockOwner.toString());
        output.putLong("InteractionLockSession", lockSessionId);
        output.putBoolean("Claimed", claimed);
        output.putBoolean("Settled", settled);
        output.putFloat("ScentStrength", scentStrength(level().getGameTime()));
        output.putInt("StateVersion", stateVersion);
    }

    @Override
    protected void readAdditionalSaveData(ValueInput input) {
        // A save without StateVersion is treated as version 1.
        int loadedVersion = input.getIntOr("StateVersion", 1);
        stateVersion = loadedVersion;
        carcassId = parseUuid(input.getStringOr("CarcassId", getUUID().toString()), getUUID());
        entityData.set(DATA_ORIGINAL_ENTITY_TYPE, input.getStringOr("OriginalEntityType", DEFAULT_ENTITY_TYPE));
        // Legacy cow carcasses keep their exact key; the new neutral key wins once present.
        entityData.set(DATA_VARIANT, input.getStringOr("VariantData", input.getStringOr("CowVariant", DEFAULT_VARIANT)));
        entityData.set(DATA_BABY, input.getBooleanOr("WasBaby", false));
        // Missing rotation falls back to the entity's current yaw.
        entityData.set(DATA_BODY_ROTATION, input.getFloatOr("BodyRotation", getYRot()));
        // Without either time key, death is set to now, so decay restarts from age zero.
        deathGameTime = input.getLongOr("DeathGameTime", input.getLongOr("CreatedGameTime", level().getGameTime()));
        deathX = input.getDoubleOr("DeathX", getX());
        deathY = input.getDoubleOr("DeathY", getY());
        deathZ = input.getDoubleOr("DeathZ", getZ());
        deathDimension = input.getStringOr("DeathDimension", level().dimension().identifier().toString());
        decayOffsetTicks = Math.max(0L, input.getLongOr("DecayOffsetTicks", 0L));
        // Thresholds are repaired into a strictly rising chain: fresh 0 becomes 24,000, and stale
        // 20,000 after fresh 24,000 becomes 24,001.
        freshTicks = positive(input.getLongOr("FreshTicks", DEFAULT_FRESH_TICKS), DEFAULT_FRESH_TICKS);
        staleTicks = greaterThan(input.getLongOr("StaleTicks", DEFAULT_STALE_TICKS), freshTicks);
        spoiledTicks = greaterThan(input.getLongOr("SpoiledTicks", DEFAULT_SPOILED_TICKS), staleTicks);
        skeletonizedTicks = greaterThan(input.getLongOr("SkeletonizedTicks", DEFAULT_SKELETON_TICKS), spoiledTicks);
        meatItemId = input.getStringOr("MeatItem", "minecraft:beef");
        remainingMeat = nonNegative(input.getIntOr("RemainingMeat", 0));
        remainingHide = nonNegative(input.getIntOr("RemainingHide", 0));
        remainingOffal = nonNegative(input.getIntOr("RemainingOffal", 0));
        remainingFat = nonNegative(input.getIntOr("RemainingFat", 0));
        remainingBones = nonNegative(input.getIntOr("RemainingBones", 0));
        specialResources.clear();
        input.read("SpecialResources", ItemStack.CODEC.listOf()).ifPresent(specialResources::addAll);
        quarterAllowed = input.getBooleanOr("QuarterAllowed", false);
        baseDurationTicks = Math.max(1, input.getIntOr("BaseDurationTicks", 120));
        scentMultiplier = Math.max(0.0F, input.getFloatOr("ScentMultiplier", 1.0F));
        skinned = input.getBooleanOr("Skinned", false);
        // A missing stage follows the skinned flag: fully removed if skinned, otherwise intact.
        skinningStage = SkinningStage.byOrdinal(input.getIntOr(
                "SkinningStage",
                skinned ? SkinningStage.REMOVED_100.ordinal() : SkinningStage.INTACT.ordinal()));
        gutted = input.getBooleanOr("Gutted", false);
        butchered = input.getBooleanOr("Butchered", false);
        quartered = input.getBooleanOr("Quartered", false);
        claimed = input.getBooleanOr("Claimed", false);
        settled = input.getBooleanOr("Settled", false);

        // Versioned lifecycle upgrades.
        if (loadedVersion == 1) migrateLegacyLoot(input);
        // V1/V2 never persisted a stage; whole-stage leather saves are therefore completed saves.
        if (loadedVersion <= 2) skinningStage = skinned ? SkinningStage.REMOVED_100 : SkinningStage.INTACT;
        // Skinned is recomputed from the stage so the two cannot disagree after loading.
        skinned = skinningStage.complete();
        stateVersion = CURRENT_STATE_VERSION;

        entityData.set(DATA_SKINNED, skinned);
        entityData.set(DATA_SKINNING_STAGE, skinningStage.ordinal());
        entityData.set(DATA_GUTTED, gutted);
        // Settled carcasses stay gravity-free after loading.
        setNoGravity(settled);
        // Refreshes the synced state right away, since decay may have advanced while unloaded.
        refreshDerivedState(level().getGameTime());
        clearActionLock();
        // A claimed save, or one whose version lies outside 1 to CURRENT_STATE_VERSION, is emptied
        // and claimed, so the next server tick discards it.
        if (claimed || loadedVersion <= 0 || loadedVersion > CURRENT_STATE_VERSION) {
            clearResources();
            claimed = true;
        }
    }

    /**
     * Moves PendingLoot into the pools: beef counts as meat, leather as hide, and any other
     * non-empty stack is copied into special resources. Quartering is enabled for these carcasses.
     * It runs after Claimed has been read, so the claimed check below sees the saved flag.
     */
    private void migrateLegacyLoot(ValueInput input) {
        List<ItemStack> legacyLoot = new ArrayList<>();
        input.read("PendingLoot", ItemStack.CODEC.listOf()).ifPresent(legacyLoot::addAll);
        for (ItemStack stack : legacyLoot) {
            if (stack.is(Items.BEEF)) {
                remainingMeat += stack.getCount();
            } else if (stack.is(Items.LEATHER)) {
                remainingHide += stack.getCount();
            } else if (!stack.isEmpty()) {
                specialResources.add(stack.copy());
            }
        }
        // Unclaimed legacy carcasses keep at least one meat.
        if (remainingMeat == 0 && !claimed) remainingMeat = 1;
        quarterAllowed = true;
    }

    /**
     * Empties every pool; flags are left as they are.
     */
    private void clearResources() {
        remainingMeat = 0;
        remainingHide = 0;
        remainingOffal = 0;
        remainingFat = 0;
        remainingBones = 0;
        specialResources.clear();
    }

    private static int nonNegative(int value) {
        return Math.max(0, value);
    }

    /**
     * Zero and negatives give the fallback.
     */
    private static long positive(long value, long fallback) {
        return value > 0L ? value : fallback;
    }

    /**
     * Anything not strictly above the bound becomes bound + 1.
     */
    private static long greaterThan(long value, long lowerBound) {
        return value > lowerBound ? value : lowerBound + 1L;
    }

    /**
     * A malformed or empty string gives the fallback.
     */
    private static UUID parseUuid(String value, UUID fallback) {
        try {
            return UUID.fromString(value);
        } catch (IllegalArgumentException ignored) {
            return fallback;
        }
    }

    /**
     * Builds a per-species look key, for example "white:sheared" for a sheared white sheep or
     * "puff_state:2" for a pufferfish; species not listed get an empty string.
     */
    private static String extractVariant(LivingEntity animal) {
        if (animal instanceof Cow cow) {
            return cow.getVariant().unwrapKey().map(key -> key.identifier().toString()).orElse(DEFAULT_VARIANT);
        }
        if (animal instanceof Pig pig) {
            return pig.getVariant().unwrapKey().map(key -> key.identifier().toString()).orElse(DEFAULT_VARIANT);
        }
        if (animal instanceof Chicken chicken) {
            return chicken.getVariant().unwrapKey().map(key -> key.identifier().toString()).orElse(DEFAULT_VARIANT);
        }
        if (animal instanceof Sheep sheep) {
            return sheep.getColor().getName() + (sheep.isSheared() ? ":sheared" : ":wool");
        }
        if (animal instanceof Rabbit rabbit) {
            return rabbit.getVariant().name().toLowerCase(Locale.ROOT);
        }
        if (animal instanceof MushroomCow mushroom) {
            return mushroom.getVariant().getSerializedName();
        }
        if (animal instanceof Horse horse) {
            return horse.getVariant().getSerializedName() + ":"
                    + horse.getMarkings().name().toLowerCase(Locale.ROOT);
        }
        if (animal instanceof Llama llama) {
            return llama.getVariant().getSerializedName();
        }
        if (animal instanceof Salmon salmon) {
            return salmon.getVariant().getSerializedName();
        }
        if (animal instanceof Pufferfish pufferfish) {
            return "puff_state:" + pufferfish.getPuffState();
        }
        if (animal instanceof TropicalFish fish) {
            return fish.getPattern().getSerializedName() + ":" + fish.getBaseColor().getName()
                    + ":" + fish.getPatternColor().getName();
        }
        return "";
    }
}
