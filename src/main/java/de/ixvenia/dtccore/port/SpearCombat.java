/*
 * Finds the entities a spear stab reaches and applies the stab to each one, both for players and
 * for other living entities. getHitEntitiesAlong casts a segment along the head look direction,
 * lengthened by forward movement and cut short at the first block. stabAttack then applies damage,
 * knockback and dismounting, using a player path or a non-player path. startedUsing must run
 * before rememberStabbedEntity and wasRecentlyStabbed, which only act on the per-user map that
 * startedUsing creates and stoppedUsing removes. The network handlers play a throttled hit sound
 * for tracked entities and run the main-hand piercing attack for a server player.
 */
package de.ixvenia.dtccore.port;

import de.ixvenia.dtccore.network.SpearKineticHitPayload;
import de.ixvenia.dtccore.network.SpearStabPayload;
import de.ixvenia.dtccore.port201.IPayloadContext;
import de.ixvenia.dtccore.port201.PacketDistributor;
import de.ixvenia.dtccore.port201.PortStacks;
import de.ixvenia.dtccore.registry.ModDataComponents;

import it.unimi.dsi.fastutil.objects.Object2LongMap;
import it.unimi.dsi.fastutil.objects.Object2LongOpenHashMap;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.WeakHashMap;
import java.util.function.Predicate;

import net.minecraft.core.Holder;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.core.registries.Registries;
import net.minecraft.network.protocol.game.ClientboundSetEntityMotionPacket;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.stats.Stats;
import net.minecraft.util.Mth;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.damagesource.DamageType;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.MobType;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.entity.projectile.Projectile;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.enchantment.EnchantmentHelper;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.gameevent.GameEvent;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.EntityHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.entity.PartEntity;
import net.minecraftforge.event.ForgeEventFactory;
import net.minecraftforge.event.VanillaGameEvent;

public final class SpearCombat {
    // Per user: game time at which each target was last stabbed during the current use.
    private static final Map<LivingEntity, Object2LongMap<Entity>> RECENT_KINETIC_ENEMIES = new WeakHashMap<>();
    // Game time of the last local hit sound per entity, to throttle feedback.
    private static final Map<LivingEntity, Long> LAST_KINETIC_HIT_FEEDBACK = new WeakHashMap<>();

    private SpearCombat() {
    }

    public static void register() {
        // Each call adds one more listener, so this should run once.
        MinecraftForge.EVENT_BUS.addListener(SpearCombat::onVanillaGameEvent);
    }

    // Movement since the previous tick, derived from the old position.
    static Vec3 knownClientMovement(ServerPlayer player) {
        return new Vec3(
                player.m_20185_() - player.f_19854_,
                player.m_20186_() - player.f_19855_,
                player.m_20189_() - player.f_19856_
        );
    }

    /**
     * Resolves recursively. A server player riding a vehicle whose m_6688_ is not that player
     * reports the vehicle's speed; otherwise it reports its own per-tick movement. An entity whose
     * m_6688_ is a Player, and for which m_6084_ holds, reports that player's speed. Anything else
     * reports the value stored by KnownSpeedHolder, or the fixed Vec3 constant when it has none.
     */
    public static Vec3 knownSpeed(Entity entity) {
        if (entity instanceof ServerPlayer player) {
            Entity vehicle = player.m_20202_();
            return vehicle != null && vehicle.m_6688_() != player ? knownSpeed(vehicle) : knownClientMovement(player);
        }
        if (entity.m_6688_() instanceof Player rider && entity.m_6084_()) {
            return knownSpeed(rider);
        }
        return entity instanceof KnownSpeedHolder speedHolder ? speedHolder.b7core$lastKnownSpeed() : Vec3.f_82478_;
    }

    /**
     * Follows the same rider and vehicle rules as knownSpeed, but the last step falls back to the
     * entity's own m_20184_ instead of KnownSpeedHolder.
     */
    public static Vec3 knownMovement(Entity entity) {
        if (entity instanceof ServerPlayer player) {
            Entity vehicle = player.m_20202_();
            return vehicle != null && vehicle.m_6688_() != player ? knownMovement(vehicle) : knownClientMovement(player);
        }
        return entity.m_6688_() instanceof Player rider && entity.m_6084_() ? knownMovement(rider) : entity.m_20184_();
    }

    /**
     * Converts the two angles from degrees to radians and builds a unit vector, since x²+z² equals
     * cos² of the pitch angle and y² equals its sin². Example: both angles 0 give (0, 0, 1), and a
     * first angle of 90 gives (0, -1, 0).
     */
    private static Vec3 headLookAngle(Entity entity) {
        float xRot = entity.m_146909_() * ((float) Math.PI / 180F);
        float yRot = -entity.m_6080_() * ((float) Math.PI / 180F);
        float cosYRot = Mth.m_14089_(yRot);
        float sinYRot = Mth.m_14031_(yRot);
        float cosXRot = Mth.m_14089_(xRot);
        float sinXRot = Mth.m_14031_(xRot);
        return new Vec3(sinYRot * cosXRot, -sinXRot, cosYRot * cosXRot);
    }

    /**
     * The stack's ATTACK_RANGE component wins; without it the entity's default range is used.
     */
    public static AttackRange attackRangeWith(LivingEntity entity, ItemStack stack) {
        AttackRange attackRange = ModDataComponents.ATTACK_RANGE.get(stack);
        return attackRange != null ? attackRange : AttackRange.defaultFor(entity);
    }

    /**
     * The stack's DAMAGE_TYPE key is used only when the level's damage-type registry resolves it.
     * An unset or unknown key falls back to one of two m_269291_ sources, chosen by whether the
     * entity is a Player.
     */
    public static DamageSource damageSource(ItemStack stack, LivingEntity entity) {
        ResourceKey<DamageType> damageTypeKey = ModDataComponents.DAMAGE_TYPE.get(stack);
        if (damageTypeKey != null) {
            Optional<Holder.Reference<DamageType>> holder = entity.m_9236_().m_9598_()
                    .m_175515_(Registries.f_268580_)
                    .m_203636_(damageTypeKey);
            if (holder.isPresent()) {
                return new DamageSource(holder.get(), entity);
            }
        }
        return entity instanceof Player player
                ? entity.m_269291_().m_269075_(player)
                : entity.m_269291_().m_269333_(entity);
    }

    /**
     * Candidates from the box query are tested in order and the first passing test records the
     * hit. The tests are: the box contains the segment start; the segment crosses the box; or the
     * box grown by the margin is crossed and the block check below passes. Results follow the
     * query's order, not distance.
     */
    public static List<EntityHitResult> getHitEntitiesAlong(Entity entity, AttackRange attackRange, Predicate<Entity> hitPredicate) {
        Vec3 lookAngle = headLookAngle(entity);
        Vec3 eyePosition = entity.m_146892_();
        Vec3 from = eyePosition.m_82549_(lookAngle.m_82490_(attackRange.effectiveMinRange(entity)));
        double movementInSightDirection = knownMovement(entity).m_82526_(lookAngle);
        // Only movement along the look direction lengthens the reach. Example: a max range of 4
        // and a dot product of 1.5 put the end 5.5 from the eyes, while a dot product of -1 leaves
        // it at 4.
        Vec3 to = eyePosition.m_82549_(lookAngle.m_82490_(attackRange.effectiveMaxRange(entity) + Math.max(0.0, movementInSightDirection)));
        Level level = entity.m_9236_();
        BlockHitResult blockHitResult = level.m_45547_(new ClipContext(eyePosition, to, ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, entity));
        // A block cuts the segment at its impact point. If that point is nearer the eyes than the
        // segment start, nothing can be reached, so the result is empty. Comparing squared
        // distances keeps the same order as comparing plain distances.
        if (blockHitResult.m_6662_() != HitResult.Type.MISS) {
            to = blockHitResult.m_82450_();
            if (eyePosition.m_82557_(to) < eyePosition.m_82557_(from)) {
                return List.of();
            }
        }
        float hitboxMargin = attackRange.hitboxMargin();
        // The coarse query box is built around the start, stretched along the segment and grown by
        // a further 1.0, so the exact per-entity tests below see every possibly touching entity.
        AABB attackAABB = AABB.m_165882_(from, hitboxMargin, hitboxMargin, hitboxMargin)
                .m_82369_(to.m_82546_(from))
                .m_82400_(1.0D);
        List<EntityHitResult> hits = new ArrayList<>();

        for (Entity hitEntity : level.m_6249_(entity, attackAABB, hitPredicate)) {
            AABB boundingBox = hitEntity.m_20191_();
            // An attacker already overlapping the target from the minimum range still hits, at the
            // start point itself.
            if (boundingBox.m_82390_(from)) {
                hits.add(new EntityHitResult(hitEntity, from));
                continue;
            }

            Optional<Vec3> hit = boundingBox.m_82371_(from, to);
            if (hit.isPresent()) {
                hits.add(new EntityHitResult(hitEntity, hit.get()));
                continue;
            }

            // Without a margin, a missed box is final.
            if (hitboxMargin <= 0.0F) {
                continue;
            }

            Optional<Vec3> hitWithMargin = boundingBox.m_82400_(hitboxMargin).m_82371_(from, to);
            if (hitWithMargin.isEmpty()) {
                continue;
            }

            // A hit only within the margin counts if no block lies between it and the target's center.
            Vec3 hitMargin = hitWithMargin.get();
            Vec3 hitBoundingBox = boundingBox.m_82399_();
            BlockHitResult blockHit = level.m_45547_(new ClipContext(hitMargin, hitBoundingBox, ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, entity));
            if (blockHit.m_6662_() != HitResult.Type.MISS) {
                hitBoundingBox = blockHit.m_82450_();
            }

            // The segment from the margin hit toward the target's center stops at any block. The
            // target is recorded only if that shortened segment still reaches its real box, and
            // the recorded point is where it enters.
            hitEntity.m_20191_().m_82371_(hitMargin, hitBoundingBox).ifPresent(targetHit -> hits.add(new EntityHitResult(hitEntity, targetHit)));
        }

        return hits;
    }

    /**
     * Runs only when m_5776_ is false. Each call installs a fresh map, so stabs from an earlier
     * use are forgotten.
     */
    public static void startedUsing(LivingEntity entity) {
        if (!entity.m_9236_().m_5776_()) {
            RECENT_KINETIC_ENEMIES.put(entity, new Object2LongOpenHashMap<>());
        }
    }

    public static void stoppedUsing(LivingEntity entity) {
        if (!entity.m_9236_().m_5776_()) {
            RECENT_KINETIC_ENEMIES.remove(entity);
        }
    }

    /**
     * Returns false when no use is tracked or the target was never recorded. Example: a stab at
     * game time 100 with maxTicksSinceStab 10 is recent at 109 but not at 110.
     */
    public static boolean wasRecentlyStabbed(LivingEntity entity, Entity targetEntity, int maxTicksSinceStab) {
        Object2LongMap<Entity> stabbedEntities = RECENT_KINETIC_ENEMIES.get(entity);
        return stabbedEntities != null
                && stabbedEntities.containsKey(targetEntity)
                && entity.m_9236_().m_46467_() - stabbedEntities.getLong(targetEntity) < maxTicksSinceStab;
    }

    /**
     * Does nothing before startedUsing or after stoppedUsing. Stabbing the same target again
     * overwrites its time, so the window restarts.
     */
    public static void rememberStabbedEntity(LivingEntity entity, Entity targetEntity) {
        Object2LongMap<Entity> stabbedEntities = RECENT_KINETIC_ENEMIES.get(entity);
        if (stabbedEntities != null) {
            stabbedEntities.put(targetEntity, entity.m_9236_().m_46467_());
        }
    }

    /**
     * Players go through cooldown scaling, projectile deflection and stat handling. Other entities
     * only take the plain path.
     */
    public static boolean stabAttack(
            LivingEntity sourceEntity,
            EquipmentSlot slot,
            Entity targetEntity,
            float efficiency,
            boolean shouldDealDamage,
            boolean shouldKnockback,
            boolean shouldDismountRider
    ) {
        return sourceEntity instanceof Player player
                ? playerStabAttack(player, slot, targetEntity, efficiency, shouldDealDamage, shouldKnockback, shouldDismountRider)
                : livingStabAttack(sourceEntity, slot, targetEntity, efficiency, shouldDealDamage, shouldKnockback, shouldDismountRider);
    }

    /**
     * Only players are affected; other entities are left unchanged.
     */
    public static void onAttack(LivingEntity entity) {
        if (entity instanceof Player player) {
            player.m_36334_();
        }
    }

    /**
     * Returns false when the target fails m_6097_ or m_7313_ rejects the player. It also returns
     * false when no damage landed, no knockback was asked for and no rider was dismounted. A
     * deflected projectile returns true before any damage, stats or hand effects.
     */
    private static boolean playerStabAttack(
            Player player,
            EquipmentSlot slot,
            Entity targetEntity,
            float efficiency,
            boolean shouldDealDamage,
            boolean shouldKnockback,
            boolean shouldDismountRider
    ) {
        if (targetEntity.m_6097_() && !targetEntity.m_7313_(player)) {
            ItemStack itemInHand = player.m_6844_(slot);
            DamageSource damageSource = damageSource(itemInHand, player);
            float enchantmentDamageBonus = enchantmentDamageBonus(itemInHand, targetEntity);
            // Scale by attack cooldown unless the item is currently being used from this slot.
            if (!player.m_6117_() || PortStacks.slotForHand(player.m_7655_()) != slot) {
                enchantmentDamageBonus *= player.m_36403_(0.5F);
                // Example: a charge of 0.5 multiplies efficiency by 0.2 + 0.25 × 0.8 = 0.4. Full
                // charge keeps it unchanged, and zero charge leaves a fifth.
                float chargedRatio = player.m_36403_(0.5F);
                efficiency *= 0.2F + chargedRatio * chargedRatio * 0.8F;
            }

            // Deflection is checked before damage, so a projectile that accepts the deflecting hit
            // takes no further stab effects.
            if (shouldKnockback && deflectProjectile(player, targetEntity)) {
                return true;
            }

            float damage = shouldDealDamage ? efficiency + enchantmentDamageBonus : 0.0F;
            // Health is captured before m_6469_ so damageStatsAndHearts can work out the damage
            // actually dealt. Non-living targets use 0.
            float targetHealthBeforeHurting = targetEntity instanceof LivingEntity livingTarget ? livingTarget.m_21223_() : 0.0F;
            // The pre-hit motion lets causeExtraKnockback restore a player target's server-side
            // motion after the knockback packet is sent.
            Vec3 preAttackMotion = targetEntity.m_20184_();
            boolean didDamage = shouldDealDamage && targetEntity.m_6469_(damageSource, damage);
            if (shouldKnockback) {
                // Two pushes are applied: a fixed 0.4, then the attribute and enchantment total.
                // Each one is skipped when its strength is not positive, but the player-target
                // packet step still runs.
                causeExtraKnockback(player, targetEntity, 0.4F, preAttackMotion);
                causeExtraKnockback(player, targetEntity, knockback(player), preAttackMotion);
            }

            int dismounted = 0;
            if (shouldDismountRider && targetEntity.m_20159_()) {
                dismounted = 1;
                targetEntity.m_8127_();
            }

            // A requested knockback counts as an interaction even when both pushes had zero
            // strength.
            if (!didDamage && !shouldKnockback && dismounted == 0) {
                return false;
            }

            if (enchantmentDamageBonus > 0.0F) {
                player.m_5700_(targetEntity);
            }

            player.m_21335_(targetEntity);
            itemAttackInteraction(player, targetEntity, itemInHand, damageSource, didDamage);
            damageStatsAndHearts(player, targetEntity, targetHealthBeforeHurting);
            player.m_36399_(0.1F);
            return true;
        }

        return false;
    }

    /**
     * Acts only in a ServerLevel. There is no charge scaling and no projectile deflection. m_7579_
     * runs for every living target even when nothing else happened, while postAttackEffects needs
     * damage. Returns true if damage landed, knockback was requested or a rider was dismounted.
     */
    private static boolean livingStabAttack(
            LivingEntity sourceEntity,
            EquipmentSlot slot,
            Entity targetEntity,
            float efficiency,
            boolean shouldDealDamage,
            boolean shouldKnockback,
            boolean shouldDismountRider
    ) {
        if (sourceEntity.m_9236_() instanceof ServerLevel level) {
            ItemStack itemInHand = sourceEntity.m_6844_(slot);
            DamageSource damageSource = damageSource(itemInHand, sourceEntity);
            float effectiveDamage = efficiency + enchantmentDamageBonus(itemInHand, targetEntity);
            Vec3 preAttackMotion = targetEntity.m_20184_();
            boolean didDamage = shouldDealDamage && targetEntity.m_6469_(damageSource, effectiveDamage);
            // Both operands are already computed, so the non-short-circuit or changes nothing.
            boolean didInteract = shouldKnockback | didDamage;
            if (shouldKnockback) {
                causeExtraKnockback(sourceEntity, targetEntity, 0.4F, preAttackMotion);
                causeExtraKnockback(sourceEntity, targetEntity, knockback(sourceEntity), preAttackMotion);
            }

            if (shouldDismountRider && targetEntity.m_20159_()) {
                didInteract = true;
                targetEntity.m_8127_();
            }

            if (targetEntity instanceof LivingEntity livingTarget) {
                itemInHand.m_41720_().m_7579_(itemInHand, livingTarget, sourceEntity);
            }

            if (didDamage) {
                postAttackEffects(sourceEntity, targetEntity);
            }

            if (!didInteract) {
                return false;
            }

            sourceEntity.m_21335_(targetEntity);
            return true;
        }

        return false;
    }

    /**
     * Example: an attribute value of 0.5 plus an enchantment level of 2 gives a strength of 2.5.
     */
    static float knockback(LivingEntity entity) {
        return (float) entity.m_21133_(Attributes.f_22282_) + EnchantmentHelper.m_44894_(entity);
    }

    /**
     * Non-living targets are scored against a fixed MobType constant.
     */
    static float enchantmentDamageBonus(ItemStack stack, Entity targetEntity) {
        return EnchantmentHelper.m_44833_(
                stack,
                targetEntity instanceof LivingEntity livingTarget ? livingTarget.m_6336_() : MobType.f_21640_
        );
    }

    /**
     * Example: a fire aspect level of 2 passes 8 to m_20254_, but only while m_6060_ is false for
     * the target.
     */
    static void postAttackEffects(LivingEntity attacker, Entity targetEntity) {
        if (targetEntity instanceof LivingEntity targetLiving) {
            EnchantmentHelper.m_44823_(targetLiving, attacker);
        }

        EnchantmentHelper.m_44896_(attacker, targetEntity);
        int fireAspect = EnchantmentHelper.m_44914_(attacker);
        if (fireAspect > 0 && !targetEntity.m_6060_()) {
            targetEntity.m_20254_(4 * fireAspect);
        }
    }

    /**
     * Applies only when the target's type equals EntityType.f_20463_ and it is a Projectile. It
     * counts as deflected only if the projectile accepts 1.0 damage from the player's source, and
     * only then is the sound played at the player's position.
     */
    private static boolean deflectProjectile(Player player, Entity targetEntity) {
        if (targetEntity.m_6095_() == EntityType.f_20463_ && targetEntity instanceof Projectile projectile) {
            if (projectile.m_6469_(player.m_269291_().m_269075_(player), 1.0F)) {
                player.m_9236_().m_6263_(
                        null,
                        player.m_20185_(),
                        player.m_20186_(),
                        player.m_20189_(),
                        SoundEvents.f_12315_,
                        player.m_5720_(),
                        1.0F,
                        1.0F
                );
                return true;
            }
        }
        return false;
    }

    /**
     * The push direction comes from the attacker's yaw. Example: yaw 0 gives sin 0 and cos 1, so a
     * non-living target gains (0, 0.1, strength). A player attacker keeps 60 percent of its
     * horizontal motion.
     */
    private static void causeExtraKnockback(LivingEntity attacker, Entity targetEntity, float strength, Vec3 preAttackMotion) {
        if (strength > 0.0F) {
            float yRotation = attacker.m_146908_() * ((float) Math.PI / 180F);
            if (targetEntity instanceof LivingEntity targetLiving) {
                targetLiving.m_147240_(strength, Mth.m_14031_(yRotation), -Mth.m_14089_(yRotation));
            } else {
                targetEntity.m_5997_(-Mth.m_14031_(yRotation) * strength, 0.1, Mth.m_14089_(yRotation) * strength);
            }

            if (attacker instanceof Player) {
                attacker.m_20256_(attacker.m_20184_().m_82542_(0.6, 1.0, 0.6));
                attacker.m_6858_(false);
            }
        }

        // Send the knockback to a hit player right away, then restore the server-side motion.
        if (targetEntity instanceof ServerPlayer targetPlayer && targetEntity.f_19864_) {
            targetPlayer.f_8906_.m_9829_(new ClientboundSetEntityMotionPacket(targetEntity));
            // Clearing the flag after the explicit packet keeps this change from being sent a
            // second time.
            targetEntity.f_19864_ = false;
            targetEntity.m_20256_(preAttackMotion);
        }
    }

    /**
     * Part entities are resolved to their parent for the living checks. m_41640_ works on the real
     * stack, so the copy taken beforehand still describes the item if that call empties it.
     */
    private static void itemAttackInteraction(Player player, Entity targetEntity, ItemStack stack, DamageSource damageSource, boolean damagedTarget) {
        Entity targetEntityPart = targetEntity instanceof PartEntity<?> part ? part.getParent() : targetEntity;
        int consumed = 0;
        ItemStack stackCopy = stack.m_41777_();
        if (player.m_9236_() instanceof ServerLevel level) {
            if (targetEntityPart instanceof LivingEntity targetLiving) {
                stack.m_41640_(targetLiving, player);
                consumed = 1;
            }

            if (damagedTarget) {
                postAttackEffects(player, targetEntity);
            }
        }

        // Fire the destroy event when the hit broke the item.
        if (!player.m_9236_().m_5776_() && !stackCopy.m_41619_() && targetEntityPart instanceof LivingEntity) {
            if (stack.m_41619_()) {
                // The hand is chosen by identity with the main-hand stack; any other stack is
                // treated as the off hand.
                boolean mainHand = stack == player.m_21205_();
                ForgeEventFactory.onPlayerDestroyItem(player, stackCopy, mainHand ? InteractionHand.MAIN_HAND : InteractionHand.OFF_HAND);
                player.m_21008_(mainHand ? InteractionHand.MAIN_HAND : InteractionHand.OFF_HAND, ItemStack.f_41583_);
            }
        }
    }

    /**
     * The stat is recorded in tenths. Example: 3.46 damage adds 35, and 5.0 damage also spawns
     * (int) 2.5 = 2 particles, since particles need more than 2.0 damage.
     */
    private static void damageStatsAndHearts(Player player, Entity targetEntity, float targetHealthBeforeHurting) {
        if (targetEntity instanceof LivingEntity living) {
            float damageDealt = targetHealthBeforeHurting - living.m_21223_();
            player.m_36222_(Stats.f_12928_, Math.round(damageDealt * 10.0F));
            if (player.m_9236_() instanceof ServerLevel level && damageDealt > 2.0F) {
                level.m_8767_(
                        ParticleTypes.f_123798_,
                        targetEntity.m_20185_(),
                        targetEntity.m_20227_(0.5),
                        targetEntity.m_20189_(),
                        (int) (damageDealt * 0.5D),
                        0.1,
                        0.0,
                        0.1,
                        0.2
                );
            }
        }
    }

    /**
     * Only the entity id travels, so receivers must look the entity up in their own level.
     */
    public static void broadcastKineticHit(LivingEntity entity) {
        PacketDistributor.sendToPlayersTrackingEntityAndSelf(entity, new SpearKineticHitPayload(entity.m_19879_()));
    }

    /**
     * Ignores ids that do not resolve to a living entity. Sound plays at most once per 11 ticks
     * per entity: after feedback at tick 100, the next is allowed at 111. The timestamp updates
     * even when the used stack has no KINETIC_WEAPON component.
     */
    public static void handleKineticHit(SpearKineticHitPayload payload, IPayloadContext context) {
        if (context.player().m_9236_().m_6815_(payload.entityId()) instanceof LivingEntity entity) {
            long currentTick = entity.m_9236_().m_46467_();
            Long lastFeedback = LAST_KINETIC_HIT_FEEDBACK.get(entity);
            if (lastFeedback == null || currentTick - lastFeedback > 10L) {
                LAST_KINETIC_HIT_FEEDBACK.put(entity, currentTick);
                KineticWeapon kineticWeapon = ModDataComponents.KINETIC_WEAPON.get(entity.m_21211_());
                if (kineticWeapon != null) {
                    kineticWeapon.makeLocalHitSound(entity);
                }
            }
        }
    }

    /**
     * Acts only for a ServerPlayer. m_9243_ runs before the m_5833_ check. The attack needs the
     * main-hand stack to pass cannotAttackWithItem with 5 and to carry a PIERCING_WEAPON
     * component.
     */
    public static void handleStab(SpearStabPayload payload, IPayloadContext context) {
        if (context.player() instanceof ServerPlayer player) {
            player.m_9243_();
            if (!player.m_5833_()) {
                ItemStack stack = player.m_21120_(InteractionHand.MAIN_HAND);
                if (PortItems.cannotAttackWithItem(player, stack, 5)) {
                    return;
                }

                PiercingWeapon piercingWeapon = ModDataComponents.PIERCING_WEAPON.get(stack);
                if (piercingWeapon != null) {
                    piercingWeapon.attack(player, EquipmentSlot.MAINHAND);
                }
            }
        }
    }

    // Suppresses the two item-interaction vibrations for items whose use effects disable them.
    private static void onVanillaGameEvent(VanillaGameEvent event) {
        // The decision uses the stack from m_21211_. Without a USE_EFFECTS component the event is
        // never canceled.
        if (event.getCause() instanceof LivingEntity livingEntity
                && (event.getVanillaEvent().equals(GameEvent.f_223698_)
                || event.getVanillaEvent().equals(GameEvent.f_223697_))) {
            UseEffects useEffects = ModDataComponents.USE_EFFECTS.get(livingEntity.m_21211_());
            if (useEffects != null && !useEffects.interactVibrations()) {
                event.setCanceled(true);
            }
        }
    }
}
