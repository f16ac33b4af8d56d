// Stand-in for the game's LivingEntity: plain, only what b7_core calls.
package net.minecraft.world.entity;

import de.calsator.neofab.neoforge.common.CommonHooks;
import de.calsator.neofab.neoforge.common.NeoForge;
import de.calsator.neofab.neoforge.common.damagesource.DamageContainer;
import de.calsator.neofab.neoforge.event.entity.living.LivingDamageEvent;
import de.calsator.neofab.neoforge.event.entity.living.LivingDeathEvent;
import de.calsator.neofab.neoforge.event.entity.living.LivingDropsEvent;
import java.util.ArrayList;
import java.util.Collection;
import java.util.EnumMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import net.minecraft.core.Holder;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.component.SwingAnimation;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

public class LivingEntity extends Entity {
    private final Map<Holder<Attribute>, AttributeInstance> attributes = new LinkedHashMap<>();
    private final Map<Holder<MobEffect>, MobEffectInstance> effects = new LinkedHashMap<>();
    private final Map<EquipmentSlot, ItemStack> equipment = new EnumMap<>(EquipmentSlot.class);
    private float health;
    private boolean dead;
    private InteractionHand usedItemHand = InteractionHand.MAIN_HAND;
    private ItemStack useItem = ItemStack.EMPTY;
    // The tick count at which the current use started.
    private int useStartTick;
    public float yBodyRot;
    public float yHeadRot;

    public LivingEntity(EntityType<? extends LivingEntity> type, Level level) {
        super(type, level);
        this.health = getMaxHealth();
    }

    // ---- attributes ----

    // Instances are made on first use, starting at the attribute's default value.
    public AttributeInstance getAttribute(Holder<Attribute> attribute) {
        return attributes.computeIfAbsent(attribute, AttributeInstance::new);
    }

    public double getAttributeValue(Holder<Attribute> attribute) {
        return getAttribute(attribute).getValue();
    }

    // ---- health and damage ----

    public float getHealth() {
        return health;
    }

    public void setHealth(float health) {
        this.health = Math.max(0.0F, Math.min(health, getMaxHealth()));
    }

    public float getMaxHealth() {
        return (float) getAttributeValue(Attributes.MAX_HEALTH);
    }

    public boolean isDeadOrDying() {
        return health <= 0.0F;
    }

    @Override
    public boolean isPickable() {
        return !isRemoved();
    }

    @Override
    public boolean isAlive() {
        return !isRemoved() && !isDeadOrDying();
    }

    // Damage as the loader-patched game does it: the incoming-damage event may cancel the hit or
    // change the amount, health drops, the damage-post event follows, and at zero health the
    // entity dies.
    @Override
    public boolean hurtServer(ServerLevel level, DamageSource source, float amount) {
        // Armor, effects and the hurt cooldown never reduce damage here; in the game a second hit
        // during the cooldown deals only what exceeds the first.
        if (isInvulnerableTo(source) || isDeadOrDying()) return false;
        DamageContainer container = new DamageContainer(source, amount);
        if (CommonHooks.onEntityIncomingDamage(this, container)) return false;
        float damage = container.getNewDamage();
        if (damage <= 0.0F) return false;
        float before = health;
        setHealth(health - damage);
        NeoForge.EVENT_BUS.post(new LivingDamageEvent.Post(this, source, damage, before - health));
        if (isDeadOrDying()) die(source);
        return true;
    }

    // Death: the death event may keep the entity alive; otherwise the drops event decides whether
    // the collected drops reach the level, and the entity leaves the level.
    public void die(DamageSource source) {
        if (dead) return;
        if (NeoForge.EVENT_BUS.post(new LivingDeathEvent(this, source)).isCanceled()) {
            if (health <= 0.0F) health = 1.0F;
            return;
        }
        dead = true;
        List<ItemEntity> drops = new ArrayList<>();
        for (ItemStack stack : deathDrops()) {
            if (!stack.isEmpty()) drops.add(new ItemEntity(level(), getX(), getY(), getZ(), stack));
        }
        LivingDropsEvent dropsEvent = NeoForge.EVENT_BUS.post(new LivingDropsEvent(this, source, drops, true));
        if (!dropsEvent.isCanceled()) {
            for (ItemEntity drop : dropsEvent.getDrops()) level().addFreshEntity(drop);
        }
        // Removal is immediate here; the game keeps the dying body for a short death animation
        // before removing it.
        remove(RemovalReason.KILLED);
    }

    // What the entity drops on death: its equipment. Loot tables are not part of the stand-in.
    protected List<ItemStack> deathDrops() {
        List<ItemStack> stacks = new ArrayList<>();
        for (EquipmentSlot slot : EquipmentSlot.values()) {
            ItemStack stack = getItemBySlot(slot);
            if (!stack.isEmpty()) stacks.add(stack.copy());
        }
        return stacks;
    }

    @Override
    public void kill(ServerLevel level) {
        hurtServer(level, level.damageSources().generic(), Float.MAX_VALUE);
    }

    @Override
    protected double getDefaultGravity() {
        return 0.08D;
    }

    // ---- effects ----

    public boolean addEffect(MobEffectInstance effect) {
        // There is no check that the entity can be affected and no attribute change from the
        // effect, unlike the game.
        MobEffectInstance old = effects.get(effect.getEffect());
        if (old != null && !old.update(effect)) return false;
        if (old == null) effects.put(effect.getEffect(), effect);
        return true;
    }

    public MobEffectInstance getEffect(Holder<MobEffect> effect) {
        return effects.get(effect);
    }

    public boolean hasEffect(Holder<MobEffect> effect) {
        return effects.containsKey(effect);
    }

    public boolean removeEffect(Holder<MobEffect> effect) {
        return effects.remove(effect) != null;
    }

    public Collection<MobEffectInstance> getActiveEffects() {
        return effects.values();
    }

    protected void tickEffects() {
        if (!(level() instanceof ServerLevel serverLevel)) return;
        effects.values().removeIf(instance -> !instance.tick(serverLevel, this));
    }

    // ---- equipment and hands ----

    public ItemStack getItemBySlot(EquipmentSlot slot) {
        return equipment.getOrDefault(slot, ItemStack.EMPTY);
    }

    public void setItemSlot(EquipmentSlot slot, ItemStack stack) {
        equipment.put(slot, stack);
    }

    public ItemStack getItemInHand(InteractionHand hand) {
        return getItemBySlot(hand == InteractionHand.MAIN_HAND ? EquipmentSlot.MAINHAND : EquipmentSlot.OFFHAND);
    }

    public void setItemInHand(InteractionHand hand, ItemStack stack) {
        setItemSlot(hand == InteractionHand.MAIN_HAND ? EquipmentSlot.MAINHAND : EquipmentSlot.OFFHAND, stack);
    }

    public ItemStack getMainHandItem() {
        return getItemInHand(InteractionHand.MAIN_HAND);
    }

    public ItemStack getOffhandItem() {
        return getItemInHand(InteractionHand.OFF_HAND);
    }

    public HumanoidArm getMainArm() {
        // Always RIGHT here; in the game players choose their main arm and mobs can be
        // left-handed.
        return HumanoidArm.RIGHT;
    }

    public void startUsingItem(InteractionHand hand) {
        ItemStack stack = getItemInHand(hand);
        if (stack.isEmpty() || isUsingItem()) return;
        // Use never ends on its own here; the game counts down the item's use duration and
        // finishes the use when it runs out.
        this.useItem = stack;
        this.usedItemHand = hand;
        this.useStartTick = tickCount;
    }

    public void stopUsingItem() {
        this.useItem = ItemStack.EMPTY;
    }

    public boolean isUsingItem() {
        return !useItem.isEmpty();
    }

    public ItemStack getUseItem() {
        return useItem;
    }

    public InteractionHand getUsedItemHand() {
        return usedItemHand;
    }

    /** Ticks since the current use started; 0 when nothing is used. */
    public int getTicksUsingItem() {
        return isUsingItem() ? tickCount - useStartTick : 0;
    }

    // Arm swing animation: nothing is shown, only the swinging arm is kept (as the game keeps it).
    public boolean swinging;
    public InteractionHand swingingArm;

    public void swing(InteractionHand hand, SwingAnimation animation, boolean sendToSelf) {
        swinging = true;
        swingingArm = hand;
    }

    // Ticks one swing lasts: the main-hand item's attack animation (no effect changes it here).
    public int getModifiedSwingDuration() {
        return getMainHandItem().getAttackAnimation().duration();
    }

    // ---- body ----

    public boolean isBaby() {
        return false;
    }

    public float getScale() {
        return isBaby() ? 0.5F : 1.0F;
    }

    @Override
    public EntityDimensions getDimensions(Pose pose) {
        return getDefaultDimensions(pose).scale(getScale());
    }

    public boolean onClimbable() {
        // Always false; the game checks the block at the entity's feet, such as ladders and vines.
        return false;
    }

    public boolean isAutoSpinAttack() {
        // Always false; the game reads this from the riptide spin state.
        return false;
    }

    // Clear sight when no block lies between the two eye positions.
    public boolean hasLineOfSight(Entity other) {
        if (other.level() != level()) return false;
        Vec3 from = getEyePosition();
        Vec3 to = other.getEyePosition();
        if (to.distanceToSqr(from) > 128.0D * 128.0D) return false;
        return level().clip(new ClipContext(from, to, ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, this))
                .getType() == HitResult.Type.MISS;
    }

    @Override
    public void tick() {
        super.tick();
        if (isRemoved()) return;
        tickEffects();
        aiStep();
    }

    // Plain motion: gravity, one move, air drag.
    public void aiStep() {
        applyGravity();
        move(MoverType.SELF, getDeltaMovement());
        // One drag factor applies to all three axes; the game multiplies horizontal speed by block
        // friction times 0.91 on ground or 0.91 in air, and vertical speed by 0.98.
        setDeltaMovement(getDeltaMovement().scale(onGround() ? 0.6D : 0.98D));
    }
}
