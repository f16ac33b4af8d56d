/*
 * Turns server-side projectile block impacts and a few direct calls into block HP damage.
 * onProjectileImpact lets each projectile damage each assembly master at most once, using a weak
 * map. It then takes its profile either from a draw-control shot or from the weapon it can find,
 * and works out a distance and an attack key. All paths meet in damageWithProfile. That method
 * computes base damage from the profile and the master's material, applies the skill quote and the
 * Book and held-tool factors to owned melee, and limits damage per attack key and assembly through
 * ATTACK_TOTALS. It then hands the final amount to BlockHpService.damage.
 */
package de.ixvenia.dtccore.blockhp;

import de.calsator.neofab.Bruecke;
import de.calsator.neofab.neoforge.common.NeoForge;
import de.calsator.neofab.neoforge.event.entity.ProjectileImpactEvent;
import de.ixvenia.dtccore.api.BlockDamageBookApi;
import de.ixvenia.dtccore.api.BlockHpApi;
import de.ixvenia.dtccore.api.DamageAssemblyDefinition;
import de.ixvenia.dtccore.api.HeldToolBlockDamageApi;
import de.ixvenia.dtccore.api.SnapshotRangedProjectile;
import de.ixvenia.dtccore.archery.DrawControlShot;
import de.ixvenia.dtccore.archery.DrawControlShots;

import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.WeakHashMap;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.projectile.ItemSupplier;
import net.minecraft.world.entity.projectile.Projectile;
import net.minecraft.world.entity.projectile.arrow.AbstractArrow;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;

import org.jspecify.annotations.Nullable;

/** Routes server-side projectile impacts into projectile block HP damage. */
public final class ProjectileBlockDamageService {
    /**
     * Weak keys drop a projectile's entry once the projectile is garbage-collected. Values are
     * assembly master positions packed with asLong, and every access locks on the map.
     */
    private static final Map<Projectile, Set<Long>> PROJECTILE_HITS = new WeakHashMap<>();
    /**
     * Running raw damage per attack id and assembly master, each stored with the last tick it was
     * touched so prune can expire it.
     */
    private static final Map<AttackKey, Aggregate> ATTACK_TOTALS = new HashMap<>();
    /**
     * Starts below any game time, so the first prune call always runs.
     */
    private static long lastPruneTick = Long.MIN_VALUE;

    private ProjectileBlockDamageService() {
    }

    public static void register() {
        Bruecke.addListener(NeoForge.EVENT_BUS, ProjectileBlockDamageService::onProjectileImpact, ProjectileImpactEvent.class);
    }

    public static BlockHpApi.DamageResult damageWithItem(
            ServerLevel level,
            BlockPos pos,
            ItemStack stack,
            double distance,
            boolean progressiveContact,
            BlockHpApi.DamageKind kind,
            @Nullable ServerPlayer source,
            @Nullable UUID attackKey
    ) {
        // Rejects non-finite or negative distances, null stack or kind, and unloaded positions
        // before any profile is resolved.
        if (!Double.isFinite(distance) || distance < 0 || stack == null || kind == null || !level.isLoaded(pos)) {
            return BlockHpApi.DamageResult.rejected();
        }
        return damageWithProfile(level, pos, stack, BlockDamageProfiles.resolve(stack), distance,
                progressiveContact, kind, source, attackKey);
    }

    /** Damages the assembly at pos once per projectile, using the projectile's ranged snapshot profile. */
    public static BlockHpApi.DamageResult damageProjectileSnapshot(
            ServerLevel level,
            BlockPos pos,
            Projectile projectile,
            BlockDamageProfile profile,
            UUID attackKey,
            @Nullable ServerPlayer source) {
        // Accepts only a live projectile in this level that carries a ranged snapshot, on the
        // server thread, at a loaded position.
        if (level == null || pos == null || projectile == null || profile == null || attackKey == null
                || !level.getServer().isSameThread() || projectile.level() != level || projectile.isRemoved()
                || !(projectile instanceof SnapshotRangedProjectile snapshot)
                || !snapshot.dtc$hasRangedSnapshot() || !level.isLoaded(pos)
                || !"none".equals(profile.explosionProfile())
                || source != null && (projectile.getOwner() != source || source.isRemoved()
                || level.getServer().getPlayerList().getPlayer(source.getUUID()) != source)) {
            return BlockHpApi.DamageResult.rejected();
        }
        var assembly = DamageAssemblies.resolve(level, pos, level.getBlockState(pos));
        if (!level.isLoaded(assembly.master())) return BlockHpApi.DamageResult.rejected();
        synchronized (PROJECTILE_HITS) {
            // add returns false when this projectile already hit that master, e.g. an arrow
            // touching both halves of one door damages it once.
            if (!PROJECTILE_HITS.computeIfAbsent(projectile, ignored -> new HashSet<>())
                    .add(assembly.master().asLong())) {
                return BlockHpApi.DamageResult.rejected();
            }
        }
        // Distance 0 with kind PROJECTILE keeps the melee flag in damageWithProfile at 0, so no
        // skill quote or bonus applies.
        return damageWithProfile(level, pos, ItemStack.EMPTY, profile, 0,
                false, BlockHpApi.DamageKind.PROJECTILE, source, attackKey);
    }

    private static BlockHpApi.DamageResult damageWithProfile(
            ServerLevel level,
            BlockPos pos,
            ItemStack stack,
            BlockDamageProfile profile,
            double distance,
            boolean progressiveContact,
            BlockHpApi.DamageKind kind,
            @Nullable ServerPlayer source,
            @Nullable UUID attackKey
    ) {
        return damageWithProfile(level, pos, stack, profile, distance, progressiveContact, kind, source, attackKey, false);
    }

    private static void onProjectileImpact(ProjectileImpactEvent event) {
        // Only block hits in a server level are handled.
        if (!(event.getProjectile().level() instanceof ServerLevel level)
                || event.getRayTraceResult().getType() != HitResult.Type.BLOCK
                || !(event.getRayTraceResult() instanceof BlockHitResult blockHit)) {
            return;
        }
        var projectile = event.getProjectile();
        // Projectiles with a ranged snapshot are handled only through damageProjectileSnapshot.
        if (projectile instanceof SnapshotRangedProjectile snapshot && snapshot.dtc$hasRangedSnapshot()) return;
        var released = DrawControlShots.marked(projectile);
        // Cancellation stops only marked draw-control shots; unmarked projectiles go on even when
        // the event is cancelled.
        if (released && event.isCanceled()) return;
        var assembly = DamageAssemblies.resolve(level, blockHit.getBlockPos(), level.getBlockState(blockHit.getBlockPos()));
        // The master is recorded before the draw-control checks below, so a shot that then fails
        // them has still used up that master.
        synchronized (PROJECTILE_HITS) {
            if (!PROJECTILE_HITS.computeIfAbsent(projectile, ignored -> new HashSet<>())
                    .add(assembly.master().asLong())) return;
        }
        if (released) {
            DrawControlShot shot = DrawControlShots.shot(projectile).orElse(null);
            if (shot == null || !(projectile.getOwner() instanceof ServerPlayer source)
                    || source.level() != level || source.isRemoved() || !level.getServer().isSameThread()
                    || level.getServer().getPlayerList().getPlayer(source.getUUID()) != source) return;
            // Distance runs from the shot's recorded origin to the exact hit point.
            double distance = shot.origin().distanceTo(blockHit.getLocation());
            if (!Double.isFinite(distance) || !level.isLoaded(blockHit.getBlockPos())) return;
            // The projectile's UUID is the attack key, so the assembly cap applies per projectile.
            damageWithProfile(level, blockHit.getBlockPos(), ItemStack.EMPTY, shot.blockProfile(), distance,
                    false, BlockHpApi.DamageKind.PROJECTILE, source, projectile.getUUID());
            return;
        }
        ItemStack stack = weaponFor(projectile);
        BlockDamageProfile profile = BlockDamageProfiles.resolve(stack);
        if (!"none".equals(profile.explosionProfile())) return;
        Entity owner = projectile.getOwner();
        ServerPlayer source = owner instanceof ServerPlayer serverSource ? serverSource : null;
        // With an owner this is the straight distance from owner to hit point. Without one it is
        // estimated as ticks alive times current speed, e.g. 10 ticks at 2.5 blocks per tick gives
        // 25.
        double distance = owner == null
                ? Math.max(0, projectile.tickCount * projectile.getDeltaMovement().length())
                : Math.sqrt(owner.distanceToSqr(blockHit.getLocation()));
        // Shotgun pellets share one volley key, so the profile's maxAssemblyDamage caps the whole
        // volley on each assembly.
        UUID key = profile.shotgun() ? volleyId(projectile, stack) : projectile.getUUID();
        damageWithItem(level, blockHit.getBlockPos(), stack, distance, false, BlockHpApi.DamageKind.PROJECTILE, source, key);
    }

    private static ItemStack weaponFor(Projectile projectile) {
        // The search order is the arrow's weapon item, then the owner's main hand, then the off
        // hand, then the projectile's own item, and finally an empty stack.
        if (projectile instanceof AbstractArrow arrow) {
            ItemStack stack = arrow.getWeaponItem();
            if (stack != null && !stack.isEmpty()) {
                return stack;
            }
        }
        if (projectile.getOwner() instanceof LivingEntity living) {
            ItemStack main = living.getMainHandItem();
            if (!main.isEmpty()) {
                return main;
            }
            ItemStack off = living.getOffhandItem();
            if (!off.isEmpty()) {
                return off;
            }
        }
        if (projectile instanceof ItemSupplier supplier) {
            ItemStack item = supplier.getItem();
            if (!item.isEmpty()) {
                return item;
            }
        }
        return ItemStack.EMPTY;
    }

    private static UUID volleyId(Projectile projectile, ItemStack weapon) {
        Entity owner = projectile.getOwner();
        UUID ownerId = owner == null ? projectile.getUUID() : owner.getUUID();
        // Subtracting the age recovers the launch tick, e.g. game time 1000 and tickCount 3 give
        // 997, which every pellet of that shot shares.
        long launchTick = projectile.level().getGameTime() - projectile.tickCount;
        Identifier weaponId = weapon.isEmpty()
                ? Identifier.fromNamespaceAndPath("minecraft", "air")
                : BuiltInRegistries.ITEM.getKey(weapon.getItem());
        String identity = ownerId + ":" + launchTick + ":" + weaponId;
        // A name-based UUID, so the same owner, launch tick and weapon id always give the same
        // key.
        return UUID.nameUUIDFromBytes(identity.getBytes(StandardCharsets.UTF_8));
    }

    private static synchronized void prune(long gameTime) {
        // Prunes at most once per game tick.
        if (gameTime == lastPruneTick) return;
        lastPruneTick = gameTime;
        // Drops aggregates last touched more than 20 ticks ago. At tick 125, an entry from tick
        // 104 goes and one from tick 105 stays.
        ATTACK_TOTALS.entrySet().removeIf(entry -> gameTime - entry.getValue().tick() > 20);
    }

    private record AttackKey(UUID attackId, long master) {}

    private record Aggregate(long tick, double rawDamage) {}

    /** Applies one weak fist contact as mining damage with the hand profile. */
    static BlockHpApi.DamageResult damageWeakHeavyContact(
            ServerLevel level,
            BlockPos pos,
            ItemStack fallbackStack,
            ServerPlayer source,
            UUID attackKey) {
        // Weak fist contacts use the hand profile at distance 0 with progressive contact and the
        // weakFists flag, so base damage comes from the fists reference instead.
        return damageWithProfile(
                level,
                pos,
                fallbackStack,
                BlockDamageProfiles.HAND,
                0,
                true,
                BlockHpApi.DamageKind.MINING,
                source,
                attackKey,
                true);
    }

    private static BlockHpApi.DamageResult damageWithProfile(
            ServerLevel level,
            BlockPos pos,
            ItemStack stack,
            BlockDamageProfile profile,
            double distance,
            boolean progressiveContact,
            BlockHpApi.DamageKind kind,
            @Nullable ServerPlayer source,
            @Nullable UUID attackKey,
            boolean weakFists) {
        DamageAssemblyDefinition assembly = DamageAssemblies.resolve(level, pos, level.getBlockState(pos));
        // Damage is computed against the master's state and HP profile, not the block that was
        // hit.
        if (!level.isLoaded(assembly.master())) return BlockHpApi.DamageResult.rejected();
        var state = level.getBlockState(assembly.master());
        var hpProfile = BlockHpProfiles.resolve(state, level, assembly.master());
        if (hpProfile == null) return BlockHpApi.DamageResult.rejected();
        double base = weakFists
                ? MeleeReferences.FISTS.blockDamage(hpProfile.material(), 1.0, true)
                : profile.damage(hpProfile.material(), state, stack, distance, progressiveContact);
        // The negated comparison rejects zero, negative and NaN damage.
        if (!(base > 0)) return BlockHpApi.DamageResult.rejected();
        // Only mining at distance 0 counts as melee; every projectile path passes a positive
        // distance or the PROJECTILE kind.
        int melee = kind == BlockHpApi.DamageKind.MINING && distance == 0 ? 1 : 0;
        // Owned melee also needs progressive contact and a profile that reports melee.
        var ownSkill = melee != 0 && progressiveContact && profile.melee() ? 1 : 0;
        // Blocks that are a doomsday curtain never get the skill quote or the multipliers.
        var reservedCurtain = BlockHpProfiles.isDoomsdayCurtain(BuiltInRegistries.BLOCK.getKey(state.getBlock()));
        var skill = melee != 0 && !reservedCurtain && !weakFists
                ? HeldBlockSkill.quote(level, source, stack, profile,
                        hpProfile.material(), progressiveContact, base)
                : null;
        // When a skill quote exists, its damage replaces the base value.
        double damage = skill == null ? base : skill.damage();
        if (ownSkill != 0 && !reservedCurtain && !weakFists) {
            // Weak fist contacts get no Book or held-tool bonuses.
            damage *= BlockDamageBookApi.factor(source, stack, state)
                    * HeldToolBlockDamageApi.factor(source, stack, state, hpProfile.material());
            if (!(damage > 0)) return BlockHpApi.DamageResult.rejected();
        }
        if (attackKey != null) {
            prune(level.getGameTime());
            var key = new AttackKey(attackKey, assembly.master().asLong());
            var previous = ATTACK_TOTALS.get(key);
            double total = previous == null ? 0 : previous.rawDamage();
            // An owned melee hit counts once per key and assembly, whatever its size; a second one
            // is rejected even if the first was small.
            if (ownSkill != 0) {
                // Owned melee deals damage only once per attack key and assembly.
                if (previous != null) return BlockHpApi.DamageResult.rejected();
            } else {
                // Other hits are cut to the remaining budget, e.g. max 10 with 7 already dealt
                // limits a 5-point hit to 3. Once the budget is used up, later hits are rejected.
                double remaining = profile.maxAssemblyDamage() - total;
                damage = Math.min(damage, Math.max(0, remaining));
                if (!(damage > 0)) return BlockHpApi.DamageResult.rejected();
            }
            // Saving with the current tick also restarts the entry's 20-tick lifetime.
            ATTACK_TOTALS.put(key, new Aggregate(level.getGameTime(), total + damage));
        }
        return BlockHpService.damage(
                level,
                pos,
                damage,
                Math.max(profile.armorPenetration(), profile.projectilePenetration()),
                profile.shotgun() ? BlockHpApi.DamageKind.SHOTGUN : kind,
                source,
                skill);
    }
}
