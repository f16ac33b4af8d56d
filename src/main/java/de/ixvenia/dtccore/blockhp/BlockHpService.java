/*
 * Server-side block hit points: damage is stored per assembly master as thousandths of an HP in
 * chunk attachments, combat and explosions reduce it, and changes are pushed to watching clients.
 * Managed melee takes two calls. handleMiningStart validates the swing and records a PendingSwing.
 * handleMiningIntent consumes that swing, computes the damage and passes it to apply. apply merges
 * the hit into the stored record and then writes it, removes it or destroys the block through an
 * adapter or the game's own break. Adapter maps are guarded by the class lock. The per-player maps
 * are only touched on the server thread. register must run before any event-driven cleanup or
 * explosion handling happens.
 */
package de.ixvenia.dtccore.blockhp;

import de.ixvenia.dtccore.B7CoreRegeln;
import de.ixvenia.dtccore.api.AreaProtectionApi;
import de.ixvenia.dtccore.api.BlockDamageBookApi;
import de.ixvenia.dtccore.api.BlockHitApi;
import de.ixvenia.dtccore.api.BlockHpApi;
import de.ixvenia.dtccore.api.DamageAssembly;
import de.ixvenia.dtccore.api.DamageAssemblyDefinition;
import de.ixvenia.dtccore.api.HeldToolBlockDamageApi;
import de.ixvenia.dtccore.api.SnapshotExplosiveProjectile;
import de.ixvenia.dtccore.combat.ZombieMeleeTargeting;
import de.ixvenia.dtccore.harvest.NaturalHarvestScope;
import de.ixvenia.dtccore.network.BlockHpDeltaPayload;
import de.ixvenia.dtccore.network.ChunkBlockHpPayload;
import de.ixvenia.dtccore.network.ManagedSwingAnimationPayload;
import de.ixvenia.dtccore.protection.AreaProtectionEvents;
import de.ixvenia.dtccore.registry.ModAttachments;
import de.ixvenia.dtccore.tier.TieredToolSystem;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.Vec3i;
import net.minecraft.core.particles.BlockParticleOption;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.projectile.ProjectileUtil;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.Explosion;
import net.minecraft.world.level.block.DoorBlock;
import net.minecraft.world.level.block.SoundType;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.EntityHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.phys.shapes.VoxelShape;
import net.neoforged.bus.api.EventPriority;
import de.calsator.neofab.fml.ModList;
import de.calsator.neofab.neoforge.common.CommonHooks;
import de.calsator.neofab.neoforge.common.NeoForge;
import de.calsator.neofab.neoforge.event.TagsUpdatedEvent;
import de.calsator.neofab.neoforge.event.entity.player.PlayerEvent;
import de.calsator.neofab.neoforge.event.level.BlockEvent;
import de.calsator.neofab.neoforge.event.level.ChunkWatchEvent;
import de.calsator.neofab.neoforge.event.level.ExplosionEvent;
import de.calsator.neofab.neoforge.event.level.block.BreakBlockEvent;
import de.calsator.neofab.neoforge.network.PacketDistributor;
import de.calsator.neofab.neoforge.network.registration.NetworkRegistry;

import org.jspecify.annotations.Nullable;

/** Server-authoritative storage, combat, protection, persistence handlers, and sync. */
public final class BlockHpService {
    /**
     * HP is stored and compared in thousandths; 2.5 HP is 2500 milli-HP, and every conversion back
     * to whole HP rounds up with (milli + 999) / 1000.
     */
    private static final int MILLI = 1000;
    /** Tolerance in ticks for network jitter. */
    private static final int NETWORK_JITTER_TICKS = 4;
    /**
     * Compared against distanceToSqr to the block centre, so the 7-block cap needs no square root.
     */
    private static final double MAX_INTERACTION_DISTANCE_SQUARED = 7.0 * 7.0;
    /**
     * Adapter maps are keyed by block registry id and hold at most one adapter per id. The
     * register methods write them while holding the class lock, and every read happens inside
     * synchronized(BlockHpService.class).
     */
    private static final Map<Identifier, BlockHpApi.VisualStateAdapter> VISUAL_STATE_ADAPTERS = new HashMap<>();
    private static final Map<Identifier, BlockHpApi.DamageFlagsAdapter> DAMAGE_FLAGS_ADAPTERS = new HashMap<>();
    private static final Map<Identifier, BlockHpApi.RepairStateAdapter> REPAIR_STATE_ADAPTERS = new HashMap<>();
    private static final Map<Identifier, BlockHpApi.DestructionOutcomeAdapter> DESTRUCTION_ADAPTERS = new HashMap<>();
    /**
     * Holds the caller's original boolean adapter, so registering the same instance again can be
     * recognised. DESTRUCTION_ADAPTERS holds only the wrapper built around it.
     */
    private static final Map<Identifier, BlockHpApi.MultiblockDestructionAdapter> LEGACY_DESTRUCTION_ADAPTERS = new HashMap<>();
    /**
     * Per-player cooldown from the last paid or accepted hit; nextAllowedTick is the swing's start
     * tick plus its total length, and the entry is dropped on logout.
     */
    private static final Map<UUID, MiningCooldown> LAST_MINING_ATTACK = new HashMap<>();
    /** At most one pending swing per player. */
    private static final Map<UUID, PendingSwing> PENDING_SWINGS = new HashMap<>();
    /**
     * Last start sequence accepted per player; a start whose sequence is not newer than this is
     * ignored entirely.
     */
    private static final Map<UUID, Integer> LAST_SWING_SEQUENCE = new HashMap<>();
    /**
     * Marks the dry-run break event fired by mayDamage, so onBroken and isProtectionProbe can tell
     * it apart from a real break.
     */
    private static final ProtectionProbeContext<ServerLevel, ServerPlayer, BlockState> PROTECTION_PROBE =
        new ProtectionProbeContext<>();
    /**
     * True only while destroyBlock runs its own break call; onBroken reads it to let that break
     * through instead of cancelling it.
     */
    private static final ThreadLocal<Boolean> DTC_DESTRUCTION = ThreadLocal.withInitial(() -> false);
    /**
     * Tracks a running mining phase per player and whether it was paid; both mining handlers
     * return early while one is active, which prevents nested hits.
     */
    private static final NormalMiningPhase<ServerLevel, ServerPlayer> NORMAL_MINING = new NormalMiningPhase<>();
    /**
     * Bound at most once by the register methods below; readers copy the volatile field into a
     * local before calling it, so one call sees one adapter.
     */
    private static volatile BlockHpApi.NormalMiningDebit normalMiningDebit;
    private static volatile BlockHpApi.NormalMiningTeamReader normalMiningTeamReader;

    private BlockHpService() {}

    /**
     * Unlike the per-block adapters, a second binding throws even when it is the same instance.
     */
    public static synchronized void registerNormalMiningDebit(BlockHpApi.NormalMiningDebit adapter) {
        Objects.requireNonNull(adapter, "normal mining debit");
        if (normalMiningDebit != null) {
            throw new IllegalStateException("Normal mining debit already bound");
        }
        normalMiningDebit = adapter;
    }

    public static synchronized void registerNormalMiningTeamReader(BlockHpApi.NormalMiningTeamReader reader) {
        Objects.requireNonNull(reader, "normal mining team reader");
        if (normalMiningTeamReader != null) {
            throw new IllegalStateException("Normal mining team reader already bound");
        }
        normalMiningTeamReader = reader;
    }

    /**
     * Answers true only on the server thread, for the player's current instance, when the broken
     * position matches a phase that NORMAL_MINING has marked paid.
     */
    public static boolean isPaidNormalMiningBreak(BreakBlockEvent event) {
        if (event == null || !(event.getLevel() instanceof ServerLevel level)
            || !(event.getPlayer() instanceof ServerPlayer player)) {
            return false;
        }
        return currentMiningPlayer(player, level)
            && NORMAL_MINING.matchesPaid(level, player, event.getPos().asLong());
    }

    /**
     * Rejects stale player objects: removed entities, players now in another level, or an instance
     * the player list has replaced. The server-thread check matters because the per-player maps
     * are plain HashMaps.
     */
    private static boolean currentMiningPlayer(ServerPlayer player, ServerLevel level) {
        MinecraftServer server = level.getServer();
        return server.isSameThread()
            && !player.isRemoved()
            && player.level() == level
            && server.getPlayerList().getPlayer(player.getUUID()) == player;
    }

    /**
     * Explosion, place and break listeners run at LOWEST priority, so they see the affected-block
     * list and cancellations left by other listeners.
     */
    public static void register() {
        NeoForge.EVENT_BUS.addListener(BlockHpService::onChunkSent);
        NeoForge.EVENT_BUS.addListener(EventPriority.LOWEST, BlockHpService::onExplosion);
        NeoForge.EVENT_BUS.addListener(EventPriority.LOWEST, BlockHpService::onPlaced);
        NeoForge.EVENT_BUS.addListener(EventPriority.LOWEST, BlockHpService::onBroken);
        NeoForge.EVENT_BUS.addListener(BlockHpService::onLogout);
        NeoForge.EVENT_BUS.addListener(BlockHpService::onTagsUpdated);
    }

    /** Compatibility adapter for callers that only know the master of their multiblock. */
    public static synchronized void registerMasterResolver(Identifier blockId, BlockHpApi.MultiblockMasterResolver resolver) {
        if (blockId == null || resolver == null) throw new IllegalArgumentException("resolver");
        // Wraps the master-only resolver as a one-part CUSTOM assembly whose single part is the
        // master itself. A non-server level or a null master yields no assembly.
        DamageAssemblies.registerResolver(blockId, (level, partPosition, partState) -> {
            if (!(level instanceof ServerLevel serverLevel)) return null;
            BlockPos master = resolver.resolve(serverLevel, partPosition, partState);
            if (master == null) return null;
            return new DamageAssemblyDefinition(
                master,
                java.util.List.of(master),
                DamageAssemblyDefinition.Kind.CUSTOM,
                net.minecraft.core.Direction.NORTH,
                1,
                1,
                1,
                0,
                DamageAssemblies.NONE_HOLE,
                DamageAssemblies.SOLID_PROFILE,
                1);
        });
    }

    public static synchronized void registerVisualStateAdapter(Identifier blockId, BlockHpApi.VisualStateAdapter adapter) {
        if (blockId == null || adapter == null) throw new IllegalArgumentException("adapter");
        // putIfAbsent plus an identity check makes re-registering the same instance harmless,
        // while a different adapter for the same id throws.
        BlockHpApi.VisualStateAdapter previous = VISUAL_STATE_ADAPTERS.putIfAbsent(blockId, adapter);
        if (previous != null && previous != adapter) {
            throw new IllegalStateException("A block HP visual-state adapter is already registered for " + blockId);
        }
    }

    public static synchronized void registerDestructionAdapter(Identifier blockId, BlockHpApi.MultiblockDestructionAdapter adapter) {
        if (blockId == null || adapter == null) throw new IllegalArgumentException("adapter");
        // A legacy adapter and an outcome adapter share one id space: either kind already present
        // for this id makes a different registration throw.
        BlockHpApi.MultiblockDestructionAdapter legacy = LEGACY_DESTRUCTION_ADAPTERS.get(blockId);
        if (legacy == adapter) return;
        if (legacy != null || DESTRUCTION_ADAPTERS.containsKey(blockId)) {
            throw new IllegalStateException("A block HP destruction adapter is already registered for " + blockId);
        }
        // Maps the boolean result onto outcomes: true destroys the block, and false keeps the
        // assembly alive at one HP.
        BlockHpApi.DestructionOutcomeAdapter wrapper = (level, master, state, player) ->
            adapter.destroy(level, master, state, player)
                ? BlockHpApi.DestructionOutcome.DESTROYED
                : BlockHpApi.DestructionOutcome.RETAIN_AT_ONE_HP;
        LEGACY_DESTRUCTION_ADAPTERS.put(blockId, adapter);
        DESTRUCTION_ADAPTERS.put(blockId, wrapper);
    }

    public static synchronized void registerDestructionOutcomeAdapter(
        Identifier blockId,
        BlockHpApi.DestructionOutcomeAdapter adapter) {
        if (blockId == null || adapter == null) throw new IllegalArgumentException("adapter");
        // After registerDestructionAdapter, this map holds a wrapper that never equals the
        // caller's adapter, so an outcome adapter for the same id always throws.
        BlockHpApi.DestructionOutcomeAdapter previous = DESTRUCTION_ADAPTERS.putIfAbsent(blockId, adapter);
        if (previous != null && previous != adapter) {
            throw new IllegalStateException("A block HP destruction adapter is already registered for " + blockId);
        }
    }

    public static synchronized void registerDamageFlagsAdapter(Identifier blockId, BlockHpApi.DamageFlagsAdapter adapter) {
        if (blockId == null || adapter == null) throw new IllegalArgumentException("adapter");
        BlockHpApi.DamageFlagsAdapter previous = DAMAGE_FLAGS_ADAPTERS.putIfAbsent(blockId, adapter);
        if (previous != null && previous != adapter) {
            throw new IllegalStateException("A block HP damage-flags adapter is already registered for " + blockId);
        }
    }

    public static synchronized void registerRepairStateAdapter(Identifier blockId, BlockHpApi.RepairStateAdapter adapter) {
        if (blockId == null || adapter == null) throw new IllegalArgumentException("adapter");
        BlockHpApi.RepairStateAdapter previous = REPAIR_STATE_ADAPTERS.putIfAbsent(blockId, adapter);
        if (previous != null && previous != adapter) {
            throw new IllegalStateException("A block HP repair-state adapter is already registered for " + blockId);
        }
    }

    /** Records the started swing; damage is applied only by the matching intent. */
    public static void handleMiningStart(
        ServerPlayer player,
        BlockPos requestedPos,
        Direction face,
        int sequence) {
        // Checks the sequence first, then the swing itself. Only a fully valid swing is stored for
        // handleMiningIntent to consume.
        ServerLevel level = player.level();
        if (!currentMiningPlayer(player, level) || NORMAL_MINING.isActive(player)) {
            return;
        }
        // Items that are exempt from managed mining never start a managed swing.
        if (BlockHpApi.managedMiningExempt(player.getMainHandItem())) {
            return;
        }
        UUID playerId = player.getUUID();
        Integer previousSequence = LAST_SWING_SEQUENCE.get(playerId);
        // A start that is not newer than the last accepted sequence is ignored, and no state
        // changes at all.
        if (previousSequence != null && !newerSequence(sequence, previousSequence)) {
            return;
        }
        // The sequence is recorded and any earlier pending swing discarded before the checks
        // below. A start rejected later therefore still cancels the previous swing and uses up its
        // sequence number.
        LAST_SWING_SEQUENCE.put(playerId, sequence);
        PENDING_SWINGS.remove(playerId);
        if (player.isSpectator()
            || player.getAbilities().instabuild
            || !isLoaded(level, requestedPos)
            || !player.isWithinBlockInteractionRange(requestedPos, 1.0)) {
            return;
        }
        // The ray from the eyes must reach this exact block face; a block in between rejects the
        // swing.
        if (!hasClearPathToTarget(player, requestedPos, face)) return;
        BlockState requestedState = level.getBlockState(requestedPos);
        DamageAssemblyDefinition assembly =
            DamageAssemblies.resolve(level, requestedPos, requestedState);
        // The master can lie in another chunk from the clicked part, so it needs its own loaded
        // check.
        if (!isLoaded(level, assembly.master())) return;
        BlockState masterState = level.getBlockState(assembly.master());
        // A null profile means the block has no managed HP, so no swing is recorded.
        BlockHpProfile hpProfile = effectiveProfile(level, assembly, masterState);
        if (hpProfile == null) return;
        if (AreaProtectionEvents.isAssemblyDenied(level, requestedPos, assembly,
            AreaProtectionApi.Operation.DAMAGE, player)
            || !mayDamage(player, level, assembly.master(), masterState)) return;

        ItemStack tool = player.getMainHandItem();
        BlockDamageProfile damageProfile = BlockDamageProfiles.resolveManagedMelee(tool);
        // An empty hand is recorded as minecraft:air, so the intent can compare item ids without a
        // null case.
        Identifier itemId = tool.isEmpty()
            ? Identifier.fromNamespaceAndPath("minecraft", "air")
            : BuiltInRegistries.ITEM.getKey(tool.getItem());
        long now = level.getGameTime();
        MiningCooldown cooldown = LAST_MINING_ATTACK.get(playerId);
        // Example: now 100 and nextAllowed 103 gives 104 >= 103, so the swing is accepted and
        // authoritativeStart is 103. With nextAllowed 105 it is rejected, because 104 < 105.
        long nextAllowed = cooldown == null ? now : cooldown.nextAllowedTick();
        if (!startWithinNetworkJitter(now, nextAllowed)) return;
        long authoritativeStart = Math.max(now, nextAllowed);
        BlockAttackTimings.SwingProfile swing =
            BlockAttackTimings.resolve(damageProfile, tool, player, sequence, false);
        // The impact and window ticks stay relative to the authoritative start; the intent handler
        // adds them to startTick.
        PENDING_SWINGS.put(playerId, new PendingSwing(
            requestedPos.immutable(), face, assembly.master(), itemId, sequence,
            authoritativeStart, swing.impactTick(), swing.hitWindowEndTick(), swing.totalTicks()));
        // The animation goes to players tracking this player. The swing itself only lands when a
        // matching intent arrives.
        PacketDistributor.sendToPlayersTrackingEntity(
            player,
            new ManagedSwingAnimationPayload(player.getId(), swing.animationTicks(), sequence));
    }

    public static void handleMiningIntent(
        ServerPlayer player,
        BlockPos requestedPos,
        Direction face,
        int sequence) {
        ServerLevel level = player.level();
        if (!currentMiningPlayer(player, level) || NORMAL_MINING.isActive(player)) return;
        if (BlockHpApi.managedMiningExempt(player.getMainHandItem())) return;
        UUID playerId = player.getUUID();
        PendingSwing pending = PENDING_SWINGS.get(playerId);
        // Only an intent carrying the exact sequence of the stored swing can land it.
        if (pending == null || pending.sequence() != sequence) return;
        long tick = level.getGameTime();
        // A too-early intent leaves the swing pending so a later one can still land. Example:
        // start 103, impactTick 5, hitWindowEndTick 8. Tick 103 is too early (107 < 108), tick 104
        // is accepted, and the swing expires after tick 115 (103 + 8 + 4).
        if (intentTooEarly(tick, pending.startTick(), pending.impactTick())) return;
        if (intentExpired(tick, pending.startTick(), pending.hitWindowEndTick())) {
            // remove(key, value) drops only this swing, never one a newer start has already
            // replaced.
            PENDING_SWINGS.remove(playerId, pending);
            return;
        }
        // Besides the game's reach check, the block centre must lie within the fixed 7-block cap.
        if (player.isSpectator() || player.getAbilities().instabuild || !isLoaded(level, requestedPos)
            || !player.isWithinBlockInteractionRange(requestedPos, 1.0)
            || player.distanceToSqr(requestedPos.getX() + 0.5, requestedPos.getY() + 0.5, requestedPos.getZ() + 0.5)
            > MAX_INTERACTION_DISTANCE_SQUARED) return;
        if (!hasClearPathToTarget(player, requestedPos, face)) return;
        double reach = player.blockInteractionRange();
        // If vanilla targeting would hit an entity along the view ray, this block hit is skipped
        // and the entity attack wins.
        HitResult nativeAim = ProjectileUtil.getHitResultOnViewVector(
            player, candidate -> candidate.isPickable() && !candidate.isSpectator(), reach);
        if (ZombieMeleeTargeting.preferVanilla(player, reach, nativeAim) instanceof
            EntityHitResult) return;
        BlockState requestedState = level.getBlockState(requestedPos);
        DamageAssemblyDefinition assembly = DamageAssemblies.resolve(level, requestedPos, requestedState);
        BlockPos master = assembly.master();
        // The clicked part must still resolve to the same master that was recorded when the swing
        // started.
        if (!isLoaded(level, master) || !master.equals(pending.master())) return;
        BlockState state = level.getBlockState(master);
        BlockHpProfile profile = effectiveProfile(level, assembly, state);
        if (profile == null) return;
        if (AreaProtectionEvents.isAssemblyDenied(level, requestedPos, assembly,
            AreaProtectionApi.Operation.DAMAGE, player)
            || !mayDamage(player, level, master, state)) return;

        ItemStack tool = player.getMainHandItem();
        // The stack copy and slot are taken before profile, skill and factor calls, and are
        // compared again just before any cost is paid.
        ItemStack toolSnapshot = tool.copy();
        int selectedSlot = player.getInventory().getSelectedSlot();
        BlockDamageProfile damageProfile = BlockDamageProfiles.resolveManagedMelee(tool);
        Identifier itemId = tool.isEmpty()
            ? Identifier.fromNamespaceAndPath("minecraft", "air")
            : BuiltInRegistries.ITEM.getKey(tool.getItem());
        // The same item type must be held as at the swing's start.
        if (!itemId.equals(pending.itemId())) return;
        MiningCooldown previous = LAST_MINING_ATTACK.get(playerId);
        if (previous != null && !startWithinNetworkJitter(tick, previous.nextAllowedTick())) return;
        // Consuming the swing before damage is computed means a repeated intent with the same
        // sequence finds nothing and returns.
        if (!PENDING_SWINGS.remove(playerId, pending)) return;
        // The phase scope closes on every return path. A null scope means a phase could not be
        // entered, and the hit is dropped.
        try (NormalMiningPhase<ServerLevel, ServerPlayer>.Scope phase =
            NORMAL_MINING.enter(level, player, master.asLong())) {
            if (phase == null) return;

            // Curtain blocks skip the tool profile, the skill and both factors: a bare hand deals
            // 10 raw HP and any item deals the full max HP.
            boolean curtain = BlockHpProfiles.isDoomsdayCurtain(
                BuiltInRegistries.BLOCK.getKey(state.getBlock()));
            double referenceDamage = curtain
                ? curtainMiningDamage(tool.isEmpty(), profile.maxHp())
                : damageProfile.damage(profile.material(), state, tool, 0.0, false);
            HeldBlockSkill skill = curtain ? null : HeldBlockSkill.quote(
                level, player, tool, damageProfile, profile.material(), false, referenceDamage);
            double skillDamage = skill == null ? referenceDamage : skill.damage();
            double rawDamage = curtain ? skillDamage
                : skillDamage * BlockDamageBookApi.factor(player, tool, state)
                    * HeldToolBlockDamageApi.factor(player, tool, state, profile.material());
            // Written as !(x > 0) so that a NaN result is rejected too.
            if (!(rawDamage > 0)) return;
            // Example: armor 0.4 and penetration 0.25 give effective armor 0.3, so a raw 2.0
            // becomes ceil(2.0 * 0.7 * 1000) = 1400 milli-HP. The result is clamped to at least 1.
            double effectiveArmor = profile.armor()
                * (1 - damageProfile.armorPenetration());
            int damageMilli = Math.max(1, (int) Math.min(
                Integer.MAX_VALUE, Math.ceil(rawDamage * (1 - effectiveArmor) * MILLI)));
            // Checks again after the calls above that the player, the game mode, the slot, the
            // exact stack instance and its contents are unchanged. An empty snapshot instead
            // requires the hand to still be empty.
            if (!currentMiningPlayer(player, level)
                || player.isSpectator()
                || player.getAbilities().instabuild
                || player.getInventory().getSelectedSlot() != selectedSlot
                || (toolSnapshot.isEmpty()
                    ? !player.getMainHandItem().isEmpty()
                    : player.getMainHandItem() != tool)
                || !ItemStack.matches(toolSnapshot, player.getMainHandItem())) return;

            ModList mods = ModList.get();
            if (mods == null) return;
            boolean survivalLoaded = mods.isLoaded("b7_survival");
            // Team data is captured only when the survival mod is loaded, the block is not a
            // curtain, and a team reader is bound.
            NormalTeamBlockHit teamHit = survivalLoaded && !curtain
                && normalMiningTeamReader != null
                ? NormalTeamBlockHit.capture(
                    level, player, tool, toolSnapshot, selectedSlot, assembly, damageProfile,
                    profile.material(), rawDamage, 1 - effectiveArmor, skill)
                : null;
            // With the survival mod loaded, the hit must be paid before any damage. The cooldown
            // is stored right after payment, so it applies even if apply rejects the hit later.
            // markPaid lets the break and harvest checks see a paid phase.
            if (survivalLoaded) {
                BlockHpApi.NormalMiningDebit adapter = normalMiningDebit;
                if (adapter == null || adapter.debit(player, level, tool, selectedSlot)
                    != BlockHpApi.NormalMiningDebitResult.PAID) return;
                phase.markPaid();
                LAST_MINING_ATTACK.put(playerId, new MiningCooldown(
                    master.asLong(), itemId, tick, pending.startTick() + pending.totalTicks(), sequence));
            }
            // The debit may run other code, so the master must still be loaded and hold the
            // identical state object.
            if (!currentMiningPlayer(player, level)
                || !isLoaded(level, master)
                || level.getBlockState(master) != state) return;
            double armorPenetration = damageProfile.armorPenetration();
            BlockHpApi.DamageKind kind = BlockHpApi.DamageKind.MINING;
            // before and after bracket apply so the loose-stone harvest can compare the world
            // around the damage result.
            LooseStoneHarvest.Attempt attempt =
                LooseStoneHarvest.before(player, requestedPos, face, master, state);
            BlockHpApi.DamageResult result = apply(
                level, requestedPos, assembly, state, profile, damageMilli,
                armorPenetration, kind, player, player, true, skill, teamHit);
            LooseStoneHarvest.after(player, requestedPos, face, attempt, result);
            // Sound, particles, cooldown, durability, exhaustion and the message all follow only
            // an accepted hit.
            if (!result.accepted()) return;

            playImpactSound(level, player, requestedPos, requestedState, damageProfile);
            spawnImpactParticles(level, player, requestedPos, face, requestedState, damageProfile);
            // Without the survival mod no payment happens, so the cooldown starts only once a hit
            // is accepted.
            if (!survivalLoaded) {
                LAST_MINING_ATTACK.put(playerId, new MiningCooldown(
                    master.asLong(), itemId, tick, pending.startTick() + pending.totalTicks(), sequence));
            }
            if (!tool.isEmpty() && damageProfile.durabilityCost() > 0) {
                tool.hurtAndBreak(
                    damageProfile.durabilityCost(), player, InteractionHand.MAIN_HAND);
            }
            double attackExhaustion =
                TieredToolSystem.exhaustion(damageProfile, tool, false);
            if (attackExhaustion > 0) {
                player.causeFoodExhaustion((float) attackExhaustion);
            }
            // The overlay shows the whole HP removed by this hit, rounded up.
            player.sendOverlayMessage(Component.translatable(
                "hud.b7_core.block_damage", result.damageApplied()));
        }
    }

    private static void playImpactSound(
        ServerLevel level, ServerPlayer attacker, BlockPos hitPos, BlockState hitState,
        BlockDamageProfile damageProfile) {
        SoundType sound = hitState.getSoundType();
        // The pitch variation lies between 0.90 and just under 1.02.
        float variation = 0.90F + level.getRandom().nextFloat() * 0.12F;
        level.playSound(
            attacker, hitPos, sound.getHitSound(), SoundSource.BLOCKS,
            BlockImpactFeedback.volume(sound, damageProfile),
            BlockImpactFeedback.pitch(sound, damageProfile, variation));
    }

    private static void spawnImpactParticles(
        ServerLevel level, ServerPlayer attacker, BlockPos hitPos, Direction face,
        BlockState hitState, BlockDamageProfile damageProfile) {
        int count = BlockImpactFeedback.particleCount(damageProfile);
        // The particles sit 0.48 toward the hit face, just inside the surface. For the UP face, y
        // is the block's y plus 0.98.
        double x = hitPos.getX() + 0.5 + face.getStepX() * 0.48;
        double y = hitPos.getY() + 0.5 + face.getStepY() * 0.48;
        double z = hitPos.getZ() + 0.5 + face.getStepZ() * 0.48;
        BlockParticleOption particle =
            new BlockParticleOption(ParticleTypes.BLOCK, hitState);
        // The attacker is left out of the particle loop, and every other player in the level
        // receives the particles.
        for (ServerPlayer observer : level.players()) {
            if (observer != attacker) {
                level.sendParticles(observer, particle, false, false,
                    x, y, z, count, 0.16, 0.16, 0.16, 0.045);
            }
        }
    }

    /** A swing may start up to the jitter allowance before the cooldown ends. */
    static boolean startWithinNetworkJitter(long currentTick, long nextAllowedTick) {
        // Example: tick 96 with nextAllowed 100 passes (96 + 4 >= 100), while tick 95 fails.
        return currentTick + NETWORK_JITTER_TICKS >= nextAllowedTick;
    }

    /** An intent is valid from the impact tick through the bounded network allowance. */
    static boolean intentWithinNetworkWindow(
        long currentTick, long authoritativeStartTick, int impactTick, int hitWindowEndTick) {
        // Both bounds widen the window by NETWORK_JITTER_TICKS, so the intent window is impactTick
        // through hitWindowEndTick, plus 4 ticks on each side.
        return !intentTooEarly(currentTick, authoritativeStartTick, impactTick)
            && !intentExpired(currentTick, authoritativeStartTick, hitWindowEndTick);
    }

    static boolean intentTooEarly(long currentTick, long authoritativeStartTick, int impactTick) {
        // Example: start 100 and impact 6: tick 101 is too early (105 < 106), and tick 102 is not.
        return currentTick + NETWORK_JITTER_TICKS < authoritativeStartTick + impactTick;
    }

    static boolean intentExpired(long currentTick, long authoritativeStartTick, int hitWindowEndTick) {
        // Example: start 100 and window end 10: tick 114 is still valid, and tick 115 has expired.
        return currentTick > authoritativeStartTick + hitWindowEndTick + NETWORK_JITTER_TICKS;
    }

    private static boolean hasClearPathToTarget(
        ServerPlayer player, BlockPos targetPos, Direction targetFace) {
        // The 0.501 offset puts the ray's end just outside the chosen face, so the clip stops at
        // this block or at whatever blocks the way first.
        Vec3 target = Vec3.atCenterOf(targetPos).add(
            targetFace.getStepX() * 0.501,
            targetFace.getStepY() * 0.501,
            targetFace.getStepZ() * 0.501);
        BlockHitResult obstruction = player.level().clip(new ClipContext(
            player.getEyePosition(), target,
            ClipContext.Block.OUTLINE, ClipContext.Fluid.NONE, player));
        // The path is clear if nothing is hit or if the first outline hit is the target block
        // itself.
        return obstruction.getType() == HitResult.Type.MISS
            || obstruction.getBlockPos().equals(targetPos);
    }

    private static boolean newerSequence(int candidate, int previous) {
        // Compares by int difference, so order survives wraparound. Previous Integer.MAX_VALUE and
        // candidate Integer.MIN_VALUE gives a difference that overflows to 1, which counts as
        // newer.
        return candidate != previous && candidate - previous > 0;
    }

    static double curtainMiningDamage(boolean bareHand, int maxHp) {
        // The tool value equals max HP, so any held item defeats a curtain in one hit before
        // armor.
        return bareHand ? 10.0 : maxHp;
    }

    /**
     * Reading also repairs stored state. It merges legacy door records and drops records whose
     * block type changed or that have no profile. It also resets barricade, flags and security
     * entries to zero, which makes callers such as apply and repair see normalised data.
     */
    public static Optional<BlockHpApi.Snapshot> snapshot(ServerLevel level, BlockPos partPos) {
        if (!isLoaded(level, partPos)) return Optional.empty();
        BlockState partState = level.getBlockState(partPos);
        DamageAssemblyDefinition assembly = DamageAssemblies.resolve(level, partPos, partState);
        BlockPos master = assembly.master();
        if (!isLoaded(level, master)) return Optional.empty();
        migrateLegacyDoorRecords(level, assembly);
        LevelChunk chunk = level.getChunkAt(master);
        ChunkDamageData data = chunk.getExistingDataOrNull(ModAttachments.BLOCK_DAMAGE.get());
        if (data == null) return Optional.empty();
        BlockDamageRecord record = data.get(packLocal(master));
        if (record == null) return Optional.empty();
        BlockState state = level.getBlockState(master);
        // The fingerprint covers only the block type; a different type at the master means the
        // record is stale.
        if (record.blockFingerprint() != fingerprint(state)) {
            removeRecord(level, assembly, true);
            return Optional.empty();
        }
        BlockHpProfile profile = effectiveProfile(level, assembly, state);
        if (profile == null) {
            removeRecord(level, assembly, true);
            return Optional.empty();
        }
        // Rewrites the record with barricade HP and flags set to zero, removes the security entry,
        // and marks the chunk unsaved so the change persists.
        if (record.barricadeHp() != 0 || record.flags() != 0 || data.security(packLocal(master)) != null) {
            record = new BlockDamageRecord(record.localPosition(), record.damageMilliHp(),
                record.blockFingerprint(), record.lastDamageTick(), 0, 0);
            data.put(record);
            data.removeSecurity(packLocal(master));
            chunk.markUnsaved();
        }
        return Optional.of(toSnapshot(level, assembly, profile, record));
    }

    public static BlockHpApi.DamageResult damage(
        ServerLevel level, BlockPos partPos, double rawDamage,
        double armorPenetration, BlockHpApi.DamageKind kind, @Nullable ServerPlayer player) {
        return damage(level, partPos, rawDamage, armorPenetration, kind, player, null);
    }

    static BlockHpApi.DamageResult damage(
        ServerLevel level, BlockPos partPos, double rawDamage,
        double armorPenetration, BlockHpApi.DamageKind kind, @Nullable ServerPlayer player,
        @Nullable HeldBlockSkill skill) {
        // The negated comparison rejects NaN. Penetration must lie within [0, 1], and the part
        // must be loaded.
        if (!(rawDamage > 0) || !Double.isFinite(rawDamage)
            || !Double.isFinite(armorPenetration) || armorPenetration < 0 || armorPenetration > 1
            || kind == null || !isLoaded(level, partPos)) {
            return BlockHpApi.DamageResult.rejected();
        }
        BlockState partState = level.getBlockState(partPos);
        DamageAssemblyDefinition assembly = DamageAssemblies.resolve(level, partPos, partState);
        BlockPos master = assembly.master();
        if (!isLoaded(level, master)) {
            return BlockHpApi.DamageResult.rejected();
        }
        BlockState state = level.getBlockState(master);
        BlockHpProfile profile = effectiveProfile(level, assembly, state);
        // With no player the mayDamage checks are skipped, but area protection still applies.
        if (profile == null || AreaProtectionEvents.isAssemblyDenied(
            level, partPos, assembly, damageOperation(kind), player)
            || (player != null && !mayDamage(player, level, master, state))) {
            return BlockHpApi.DamageResult.rejected();
        }
        boolean curtain = BlockHpProfiles.isDoomsdayCurtain(
            BuiltInRegistries.BLOCK.getKey(state.getBlock()));
        double effectiveArmor = profile.armor() * (1 - armorPenetration);
        // A curtain takes its full max HP in one hit, and multiplyExact throws rather than
        // wrapping. Otherwise the formula is the same as melee, with at least 1 milli-HP.
        int damageMilli = curtain
            ? Math.multiplyExact(profile.maxHp(), MILLI) : Math.max(1, (int) Math.min(
            Integer.MAX_VALUE, Math.ceil(rawDamage * (1 - effectiveArmor) * MILLI)));
        return apply(level, partPos, assembly, state, profile, damageMilli,
            armorPenetration, kind, player, player, true, skill);
    }

    /**
     * Example: max 20 HP, 7500 milli-HP of damage and hp 3 gives 3000 repaired, 4500 left and a
     * return of 3. With hp 10 the repair is capped at 7500, the record is deleted and the return
     * is 8.
     */
    public static int repair(ServerLevel level, BlockPos partPos, int hp) {
        if (hp <= 0 || !isLoaded(level, partPos)) return 0;
        BlockState partState = level.getBlockState(partPos);
        DamageAssemblyDefinition assembly = DamageAssemblies.resolve(level, partPos, partState);
        BlockPos master = assembly.master();
        Optional<BlockHpApi.Snapshot> existing = snapshot(level, master);
        if (existing.isEmpty()) return 0;
        BlockHpApi.Snapshot before = existing.get();
        // multiplyExact throws for a request above about 2.1 million HP instead of wrapping to a
        // negative value.
        int repairMilli = Math.min(before.diskRecord().damageMilliHp(), Math.multiplyExact(hp, MILLI));
        if (repairMilli <= 0) return 0;
        int remaining = before.diskRecord().damageMilliHp() - repairMilli;
        DamageStage oldStage = before.stage();
        BlockState masterState = level.getBlockState(master);
        // A fully repaired assembly announces INTACT before its record is deleted and the removal
        // is synced.
        if (remaining == 0) {
            notifyVisualState(level, assembly, DamageStage.INTACT);
            removeRecord(level, assembly, true);
            notifyRepairState(level, master, masterState, repairMilli, 0);
        } else {
            BlockDamageRecord updated = new BlockDamageRecord(packLocal(master), remaining,
                before.diskRecord().blockFingerprint(), (int) level.getGameTime(), 0, 0);
            // The stage follows current HP rounded up: (20000 - 4500 + 999) / 1000 = 16 of 20.
            DamageStage newStage = DamageStage.fromHp((before.profile().maxHp() * MILLI - remaining
                + MILLI - 1) / MILLI, before.profile().maxHp());
            if (newStage != oldStage) notifyVisualState(level, assembly, newStage);
            writeRecord(level, assembly, updated, true);
            notifyRepairState(level, master, masterState, repairMilli, remaining);
        }
        // The return value is rounded up, so repairing 1 milli-HP reports 1 HP.
        return (repairMilli + MILLI - 1) / MILLI;
    }

    /**
     * Removes accumulated damage without deleting the fully resolved assembly.
     *
     * @return whether an existing damaged HP record was cleared.
     */
    public static boolean resetToFullHp(ServerLevel level, BlockPos partPos) {
        // Only assemblies that already have a damage record count; an undamaged block returns
        // false.
        if (!isLoaded(level, partPos)) return false;
        BlockState partState = level.getBlockState(partPos);
        DamageAssemblyDefinition assembly = DamageAssemblies.resolve(level, partPos, partState);
        Optional<BlockHpApi.Snapshot> existing = snapshot(level, assembly.master());
        if (existing.isEmpty()) return false;
        BlockHpApi.Snapshot before = existing.orElseThrow();
        BlockState masterState = level.getBlockState(assembly.master());
        // The record is removed without the removal packet, because syncFullHpReset follows with a
        // full-HP payload built from the old profile.
        removeRecord(level, assembly, false);
        notifyVisualState(level, assembly, masterState, DamageStage.INTACT);
        syncFullHpReset(level, assembly, before.profile());
        return true;
    }

    /**
     * Uses the BREAK protection operation, where damage paths use DAMAGE or EXPLOSION, together
     * with the same dry-run break checks.
     */
    public static boolean canModify(ServerPlayer player, ServerLevel level, BlockPos partPos) {
        if (!isLoaded(level, partPos)) return false;
        BlockState partState = level.getBlockState(partPos);
        DamageAssemblyDefinition assembly = DamageAssemblies.resolve(level, partPos, partState);
        BlockPos master = assembly.master();
        return isLoaded(level, master)
            && !AreaProtectionEvents.isAssemblyDenied(
                level, partPos, assembly, AreaProtectionApi.Operation.BREAK, player)
            && mayDamage(player, level, master, level.getBlockState(master));
    }

    /** Returns the assembly master only for doors. */
    public static Optional<BlockPos> doorMaster(ServerLevel level, BlockPos partPos) {
        if (!isLoaded(level, partPos)) return Optional.empty();
        BlockState partState = level.getBlockState(partPos);
        DamageAssemblyDefinition assembly = DamageAssemblies.resolve(level, partPos, partState);
        if (!isLoaded(level, assembly.master())) return Optional.empty();
        BlockState state = level.getBlockState(assembly.master());
        BlockHpProfile profile = effectiveProfile(level, assembly, state);
        // A door is detected by its block class or by one of the four door materials in its
        // profile.
        return profile != null && isDoorProfile(state, profile)
            ? Optional.of(assembly.master().immutable())
            : Optional.empty();
    }

    /** The block shape for damage hitscan at the assembly's current damage stage. */
    public static Optional<VoxelShape> ballisticShape(ServerLevel level, BlockPos partPos) {
        if (!isLoaded(level, partPos)) return Optional.empty();
        BlockState state = level.getBlockState(partPos);
        DamageAssemblyDefinition assembly = DamageAssemblies.resolve(level, partPos, state);
        // An undamaged block has no snapshot, so no stage-specific shape is returned.
        Optional<BlockHpApi.Snapshot> snapshot = snapshot(level, partPos);
        if (snapshot.isEmpty()) return Optional.empty();
        return Optional.ofNullable(DamageAssemblies.ballisticShape(
            level, partPos, state, assembly, snapshot.orElseThrow().stage()));
    }

    private static BlockHpApi.DamageResult apply(
        ServerLevel level, BlockPos hit, DamageAssemblyDefinition assembly, BlockState state,
        BlockHpProfile profile, int incomingMilli, double armorPenetration,
        BlockHpApi.DamageKind kind, @Nullable ServerPlayer player,
        @Nullable Entity protectionActor, boolean destroyWhenEmpty) {
        return apply(level, hit, assembly, state, profile, incomingMilli, armorPenetration,
            kind, player, protectionActor, destroyWhenEmpty, null);
    }

    private static BlockHpApi.DamageResult apply(
        ServerLevel level, BlockPos hit, DamageAssemblyDefinition assembly, BlockState state,
        BlockHpProfile profile, int incomingMilli, double armorPenetration,
        BlockHpApi.DamageKind kind, @Nullable ServerPlayer player,
        @Nullable Entity protectionActor, boolean destroyWhenEmpty,
        @Nullable HeldBlockSkill skill) {
        return apply(level, hit, assembly, state, profile, incomingMilli, armorPenetration,
            kind, player, protectionActor, destroyWhenEmpty, skill, null);
    }

    private static BlockHpApi.DamageResult apply(
        ServerLevel level, BlockPos hit, DamageAssemblyDefinition assembly, BlockState state,
        BlockHpProfile profile, int incomingMilli, double armorPenetration,
        BlockHpApi.DamageKind kind, @Nullable ServerPlayer player,
        @Nullable Entity protectionActor, boolean destroyWhenEmpty,
        @Nullable HeldBlockSkill skill, @Nullable NormalTeamBlockHit teamHit) {
        // The pre-scaling value is kept because the team split is computed from it, not from the
        // scaled value.
        int unscaledMilli = incomingMilli;
        incomingMilli = B7CoreRegeln.spielerschaden(incomingMilli, kind, player);
        // A hit listener may cancel the damage.
        if (BlockHitApi.dispatch(level, hit, state, kind, player, protectionActor)) {
            return BlockHpApi.DamageResult.rejected();
        }
        // Checked again with protectionActor, which is the explosion's source entity when player
        // is null.
        if (AreaProtectionEvents.isAssemblyDenied(
            level, hit, assembly, damageOperation(kind), protectionActor)) {
            return BlockHpApi.DamageResult.rejected();
        }
        // A quoted skill is valid only for the same level and player and only while it is still
        // current.
        if (skill != null && (skill.level() != level || skill.player() != player
            || !skill.current())) return BlockHpApi.DamageResult.rejected();
        BlockPos master = assembly.master();
        // snapshot may rewrite or drop the record first. No record means a fresh one with zero
        // damage for the current block type.
        BlockHpApi.Snapshot before = snapshot(level, master).orElse(null);
        BlockDamageRecord old = before == null ? new BlockDamageRecord(
            packLocal(master), 0, fingerprint(state), (int) level.getGameTime(), 0, 0) : before.diskRecord();
        int remainingIncoming = incomingMilli;
        // A team hit needs a paid phase and a record identical to the one just snapshotted.
        // getChunkNow does not load chunks. The callback lets damageMilli re-check that neither
        // the phase nor the record has changed, and a negative result rejects the hit.
        if (teamHit != null) {
            BlockHpApi.NormalMiningTeamReader reader = normalMiningTeamReader;
            if (reader == null || player == null || !NORMAL_MINING.matchesPaid(
                level, player, master.asLong()) || !teamHit.current()) {
                return BlockHpApi.DamageResult.rejected();
            }
            LevelChunk chunk = level.getChunkSource()
                .getChunkNow(master.getX() >> 4, master.getZ() >> 4);
            if (chunk == null) return BlockHpApi.DamageResult.rejected();
            ChunkDamageData data = chunk.getExistingDataOrNull(ModAttachments.BLOCK_DAMAGE.get());
            BlockDamageRecord record = data == null ? null
                : data.get(packLocal(master));
            if (!Objects.equals(record, before == null ? null : before.diskRecord())) {
                return BlockHpApi.DamageResult.rejected();
            }
            remainingIncoming = teamHit.damageMilli(reader, unscaledMilli, () -> NORMAL_MINING
                .matchesPaid(level, player, master.asLong()) && chunk.getExistingDataOrNull(
                ModAttachments.BLOCK_DAMAGE.get()) == data
                && Objects.equals(data == null ? null : data.get(packLocal(master)), record));
            if (remainingIncoming < 0) return BlockHpApi.DamageResult.rejected();
        }
        int barricade = 0;
        // saturatingAdd stops the sum from wrapping, and min caps the damage at the assembly's
        // total milli-HP.
        int maxMilli = Math.multiplyExact(profile.maxHp(), MILLI);
        int damage = Math.min(maxMilli,
            saturatingAdd(old.damageMilliHp(), remainingIncoming));
        BlockDamageRecord updated = new BlockDamageRecord(
            packLocal(master), damage, fingerprint(state), (int) level.getGameTime(), 0, 0);
        // Example: old damage 1500 and new 4200 gives (2700 + 999) / 1000 = 3 HP applied.
        int appliedHp = Math.max(0, (damage - old.damageMilliHp() + MILLI - 1) / MILLI);
        DamageStage oldStage = before == null ? DamageStage.INTACT : before.stage();
        // Example: max 10000 and damage 9100 leaves 900 milli, which rounds up to 1 HP, so zero HP
        // only occurs at full damage.
        int currentHp = (maxMilli - damage + MILLI - 1) / MILLI;
        DamageStage newStage = DamageStage.fromHp(currentHp, profile.maxHp());
        if (damage >= maxMilli) {
            // With destroyWhenEmpty false the record is cleared and the result reports destroyed,
            // but no break is attempted.
            if (!destroyWhenEmpty) {
                removeRecord(level, assembly, true);
                return new BlockHpApi.DamageResult(true, true, appliedHp, null);
            }
            // The record is cleared without sync first; the outcome below chooses which packet
            // clients receive.
            removeRecord(level, assembly, false);
            BlockHpApi.DestructionOutcome outcome = b7$destroyWithIronScrap(
                level, assembly, state, player, kind, damage - old.damageMilliHp(), maxMilli);
            if (outcome == BlockHpApi.DestructionOutcome.DESTROYED) {
                notifyVisualState(level, assembly, state, DamageStage.DESTROYED);
                syncRemoved(level, assembly);
                return new BlockHpApi.DamageResult(true, true, appliedHp, null);
            }
            if (outcome == BlockHpApi.DestructionOutcome.RESET_TO_FULL_HP) {
                notifyVisualState(level, assembly, state, DamageStage.INTACT);
                syncFullHpReset(level, assembly, profile);
                return new BlockHpApi.DamageResult(true, false, appliedHp, null);
            }
            // Keeping maxMilli - 1 leaves (1 + 999) / 1000 = 1 HP. The fingerprint is taken from
            // the current master state, which the adapter may have changed.
            BlockDamageRecord retained = new BlockDamageRecord(
                packLocal(master), maxMilli - 1, fingerprint(level.getBlockState(master)),
                (int) level.getGameTime(), 0, 0);
            writeRecord(level, assembly, retained, true);
            notifyVisualState(level, assembly, DamageStage.HEAVY);
            return new BlockHpApi.DamageResult(
                false, false, 0, toSnapshot(level, assembly, profile, retained));
        }
        if (newStage != oldStage) notifyVisualState(level, assembly, newStage);
        writeRecord(level, assembly, updated, true);
        // Reached only when the hit did not empty the HP; the destroying path goes through
        // b7$destroyWithIronScrap instead.
        IronScrapHarvest.afterHit(
            level, master, state, player, kind, damage - old.damageMilliHp(), maxMilli);
        return new BlockHpApi.DamageResult(
            true, false, appliedHp, toSnapshot(level, assembly, profile, updated));
    }

    private static BlockHpApi.DestructionOutcome destroyBlock(
        ServerLevel level, DamageAssemblyDefinition assembly, BlockState state,
        @Nullable ServerPlayer player) {
        // A registered outcome adapter fully replaces the built-in break, and a null outcome
        // throws.
        BlockPos master = assembly.master();
        Identifier id = BuiltInRegistries.BLOCK.getKey(state.getBlock());
        BlockHpApi.DestructionOutcomeAdapter adapter;
        synchronized (BlockHpService.class) {
            adapter = DESTRUCTION_ADAPTERS.get(id);
        }
        if (adapter != null) {
            return Objects.requireNonNull(adapter.destroy(level, master, state, player), "destruction outcome");
        }

        // The flag is set before the break and cleared in finally, so onBroken allows exactly this
        // break even if it throws.
        DTC_DESTRUCTION.set(true);
        boolean destroyed;
        try (NaturalHarvestScope harvest = NaturalHarvestScope.open(
            level,
            player,
            master,
            state,
            player != null && NORMAL_MINING.matchesPaid(level, player, master.asLong()))) {
            // Without a player, the level breaks the block with drops. With one, the player's game
            // mode breaks it, which fires the break event that onBroken receives.
            destroyed = player == null
                ? level.destroyBlock(master, true)
                : player.gameMode.destroyBlock(master);
        } finally {
            DTC_DESTRUCTION.set(false);
        }
        // A break refused by the game leaves the assembly at one HP rather than removing the
        // record for good.
        if (!destroyed) return BlockHpApi.DestructionOutcome.RETAIN_AT_ONE_HP;
        // After the master is broken, every other loaded, non-air part is removed directly.
        for (BlockPos part : assembly.parts()) {
            if (!part.equals(master) && isLoaded(level, part)
                && !level.getBlockState(part).isAir()) {
                level.removeBlock(part, false);
            }
        }
        return BlockHpApi.DestructionOutcome.DESTROYED;
    }

    private static boolean isDoorProfile(BlockState state, BlockHpProfile profile) {
        return state.getBlock() instanceof DoorBlock || switch (profile.material()) {
            case DOOR_WOOD, DOOR_METAL, VAULT_DOOR, GARAGE_DOOR -> true;
            default -> false;
        };
    }

    /** True for the dry-run break event that mayDamage fires. */
    public static boolean isProtectionProbe(BreakBlockEvent event) {
        // True only for the event fired inside mayDamage's probe, matched on level, player,
        // position and state.
        if (event == null || !(event.getLevel() instanceof ServerLevel level)
            || !(event.getPlayer() instanceof ServerPlayer player)) {
            return false;
        }
        return PROTECTION_PROBE.matches(
            level, player, event.getPos().asLong(), event.getState());
    }

    private static boolean mayDamage(ServerPlayer player, ServerLevel level, BlockPos pos, BlockState state) {
        // The game's own interaction, spawn protection and game mode limits are checked first.
        if (!level.mayInteract(player, pos)
            || level.getServer().isUnderSpawnProtection(level, pos, player)
            || player.blockActionRestricted(level, pos, player.gameMode())) return false;
        // The break event is then fired as a dry run inside the probe scope, and a cancelled event
        // means damage is denied. onBroken ignores it while the probe is active.
        return PROTECTION_PROBE.call(
            level, player, pos.asLong(), state,
            () -> !CommonHooks.fireBlockBreak(
                level, player.gameMode(), player, pos, state).isCanceled());
    }

    private static AreaProtectionApi.Operation damageOperation(BlockHpApi.DamageKind kind) {
        return kind == BlockHpApi.DamageKind.EXPLOSION
            ? AreaProtectionApi.Operation.EXPLOSION : AreaProtectionApi.Operation.DAMAGE;
    }

    /**
     * Works in two passes. The first groups affected parts by master and takes HP-managed or
     * protected parts out of the vanilla list. The second deals one computed hit per master.
     */
    private static void onExplosion(final ExplosionEvent.Detonate event) {
        if (!(event.getLevel() instanceof ServerLevel level)) return;
        Explosion.BlockInteraction interaction = event.getExplosion().getBlockInteraction();
        Map<Long, ExplosionTarget> targets = new HashMap<>();
        Set<BlockPos> handledParts = new HashSet<>();
        Set<Long> protectedMasters = new HashSet<>();
        Entity actor = event.getExplosion().getIndirectSourceEntity() != null
            ? event.getExplosion().getIndirectSourceEntity()
            : event.getExplosion().getDirectSourceEntity();
        // The list is copied because it is edited after the loop.
        for (BlockPos part : List.copyOf(event.getAffectedBlocks())) {
            // An unloaded part is left to vanilla unless protection denies explosions there, in
            // which case it is kept from breaking.
            if (!isLoaded(level, part)) {
                if (AreaProtectionApi.isDenied(
                    level, part, AreaProtectionApi.Operation.EXPLOSION, actor)) {
                    handledParts.add(part.immutable());
                }
                continue;
            }
            BlockState partState = level.getBlockState(part);
            DamageAssemblyDefinition assembly = DamageAssemblies.resolve(level, part, partState);
            BlockPos master = assembly.master();
            // Once any part of an assembly is denied, its master stays protected for the rest of
            // the loop. All its parts are kept from breaking, and any target counted earlier is
            // dropped.
            if (protectedMasters.contains(master.asLong())
                || AreaProtectionEvents.isAssemblyDenied(
                level, part, assembly, AreaProtectionApi.Operation.EXPLOSION, actor)) {
                protectedMasters.add(master.asLong());
                handledParts.add(part.immutable());
                handledParts.addAll(assembly.parts());
                targets.remove(master.asLong());
                continue;
            }
            // These cases leave the part in the vanilla list untouched: an unloaded master,
            // TRIGGER_BLOCK, or KEEP unless a snapshot projectile allows block damage.
            if (!isLoaded(level, master)
                || interaction == Explosion.BlockInteraction.TRIGGER_BLOCK
                || (interaction == Explosion.BlockInteraction.KEEP
                && (!(event.getExplosion().getDirectSourceEntity()
                instanceof SnapshotExplosiveProjectile owned)
                || !owned.dtc$usesExplosiveSnapshot()
                || !owned.dtc$allowsExplosionBlockDamage(
                event.getExplosion())))) continue;
            BlockState state = level.getBlockState(master);
            BlockHpProfile profile = effectiveProfile(level, assembly, state);
            if (profile == null) continue; // Vanilla damages ordinary/unconfigured blocks.
            handledParts.add(part.immutable());
            // Counts how many affected parts map to each master, which drives partExposure below.
            targets.compute(master.asLong(), (key, existing) -> existing == null
                ? new ExplosionTarget(assembly, state, profile, 1)
                : existing.withAdditionalHit());
        }
        // Parts handled here are taken from the vanilla list, so they lose HP instead of being
        // broken outright.
        event.getAffectedBlocks().removeIf(handledParts::contains);
        if (event.getExplosion().getDirectSourceEntity()
            instanceof SnapshotExplosiveProjectile owned
            && owned.dtc$usesExplosiveSnapshot()
            && !owned.dtc$explosionAuthorized(event.getExplosion())) {
            // An unauthorized snapshot explosion removes no blocks at all.
            event.getAffectedBlocks().clear();
            return;
        }
        double radius = Math.max(0.1, event.getExplosion().radius());
        Vec3 center = event.getExplosion().center();
        for (ExplosionTarget target : targets.values()) {
            BlockPos master = target.assembly().master();
            double distance = Math.sqrt(master.distToCenterSqr(center.x, center.y, center.z));
            // Example: radius 4, distance 2 and 1 of 1 parts hit gives distanceExposure 0.75 and
            // fraction 0.68 * 1.0 * 0.875 = 0.595. With max HP 100 and armor 0.4 (effective 0.14)
            // that is ceil(51.17 * 1000) = 51170 milli-HP.
            double distanceExposure = Math.max(0.0, 1.0 - distance / (radius * 2.0));
            double partExposure = Math.min(1.0, target.hitParts() / (double) target.assembly().parts().size());
            double fraction = Math.min(1.25,
                (0.20 + radius * 0.12) * (0.50 + partExposure * 0.50) * (0.50 + distanceExposure * 0.50));
            // Explosions apply only 35% of the profile's armor.
            double effectiveArmor = target.profile().armor() * 0.35;
            boolean curtain = BlockHpProfiles.isDoomsdayCurtain(
                BuiltInRegistries.BLOCK.getKey(target.state().getBlock()));
            int damageMilli;
            if (event.getExplosion().getDirectSourceEntity()
                instanceof SnapshotExplosiveProjectile owned && owned.dtc$usesExplosiveSnapshot()) {
                // A snapshot projectile supplies its own HP value. A non-finite or non-positive
                // value deals no damage to this master.
                double ownedHp = owned.dtc$explosionBlockDamage(event.getExplosion(),
                    Vec3.atCenterOf(master), target.hitParts(), target.assembly().parts().size());
                if (!Double.isFinite(ownedHp) || ownedHp <= 0) continue;
                damageMilli = (int) Math.min(Integer.MAX_VALUE,
                    Math.ceil(ownedHp * (1 - effectiveArmor) * MILLI));
                if (damageMilli <= 0) continue;
            } else {
                // Any other explosion deals at least 1 whole HP, and a curtain always loses its
                // full max HP.
                damageMilli = curtain
                    ? Math.multiplyExact(target.profile().maxHp(), MILLI)
                    : Math.max(MILLI, (int) Math.min(Integer.MAX_VALUE,
                    Math.ceil(target.profile().maxHp() * fraction * (1 - effectiveArmor) * MILLI)));
            }
            // No player is passed, so only area protection against the explosion's actor applies.
            // The 0.65 is passed on to apply, but the damage was already computed above.
            apply(level, target.assembly().master(), target.assembly(), target.state(),
                target.profile(), damageMilli, 0.65,
                BlockHpApi.DamageKind.EXPLOSION, null, actor, true);
        }
    }

    private record ExplosionTarget(
        DamageAssemblyDefinition assembly, BlockState state, BlockHpProfile profile, int hitParts) {
        private ExplosionTarget withAdditionalHit() {
            return new ExplosionTarget(assembly, state, profile, hitParts + 1);
        }
    }

    /**
     * Collects only records whose block type still matches and that sit at their own master. The
     * payload is sent even with an empty list, to clients that have the channel.
     */
    private static void onChunkSent(final ChunkWatchEvent.Sent event) {
        ChunkDamageData data = event.getChunk().getExistingDataOrNull(ModAttachments.BLOCK_DAMAGE.get());
        List<BlockHpDeltaPayload> records = new ArrayList<>();
        if (data != null) {
            data.forEach(record -> {
                BlockPos pos = unpackLocal(event.getPos(), record.localPosition());
                BlockState state = event.getLevel().getBlockState(pos);
                DamageAssemblyDefinition assembly =
                    DamageAssemblies.resolve(event.getLevel(), pos, state);
                BlockHpProfile profile = record.blockFingerprint() == fingerprint(state)
                    && assembly.master().equals(pos)
                        ? effectiveProfile(event.getLevel(), assembly, state) : null;
                if (profile != null) {
                    records.add(toPayload(event.getLevel(), assembly, profile, record, false));
                }
            });
        }
        if (NetworkRegistry.hasChannel(event.getPlayer().connection, ChunkBlockHpPayload.TYPE.id())) {
            PacketDistributor.sendToPlayer(event.getPlayer(),
                new ChunkBlockHpPayload(event.getPos(), records));
        }
    }

    private static void onPlaced(final BlockEvent.EntityPlaceEvent event) {
        if (event.isCanceled() || !(event.getLevel() instanceof ServerLevel level)) return;
        // A placed block of another type clears a stale record at that position; multi-place
        // events check each replaced position too.
        clearIfFingerprintChanged(level, event.getPos(), event.getPlacedBlock());
        if (event instanceof BlockEvent.EntityMultiPlaceEvent multi) {
            multi.getReplacedBlockSnapshots().forEach(snapshot ->
                clearIfFingerprintChanged(level, snapshot.getPos(), snapshot.getCurrentState()));
        }
    }

    private static void onBroken(final BreakBlockEvent event) {
        // The dry-run probe event must neither be cancelled nor clear records.
        if (PROTECTION_PROBE.isActive()) return;
        if (event.isCanceled()
            || !(event.getLevel() instanceof ServerLevel level)) return;
        DamageAssemblyDefinition assembly =
            DamageAssemblies.resolve(level, event.getPos(), event.getState());
        // DTC removes the assembly after our guarded destroyBlock call. Any direct break while HP
        // remains is therefore vanilla/external and is cancelled; creative keeps vanilla authority.
        if (!DTC_DESTRUCTION.get() && !event.getPlayer().getAbilities().instabuild
            && effectiveProfile(
            level, assembly, level.getBlockState(assembly.master())) != null) {
            event.setCanceled(true);
            return;
        }
        // An allowed break removes every part's record and syncs the removal.
        removeRecord(level, assembly, true);
    }

    private static void onLogout(final PlayerEvent.PlayerLoggedOutEvent event) {
        UUID playerId = event.getEntity().getUUID();
        // All three per-player maps are cleared together, so a reconnect starts with no cooldown,
        // swing or sequence.
        LAST_MINING_ATTACK.remove(playerId);
        PENDING_SWINGS.remove(playerId);
        LAST_SWING_SEQUENCE.remove(playerId);
    }

    private static void onTagsUpdated(final TagsUpdatedEvent.ServerDataLoad event) {
        // Profiles resolved from tags are cached; a data reload clears that cache so new tag
        // contents take effect.
        BlockHpProfiles.clearCache();
    }

    private static void clearIfFingerprintChanged(ServerLevel level, BlockPos pos, BlockState newState) {
        if (!isLoaded(level, pos)) return;
        ChunkDamageData data = level.getChunkAt(pos).getExistingDataOrNull(ModAttachments.BLOCK_DAMAGE.get());
        if (data == null) return;
        BlockDamageRecord record = data.get(packLocal(pos));
        if (record != null && record.blockFingerprint() != fingerprint(newState)) {
            // The assembly is resolved against the new state, so removal covers the parts of the
            // block now there.
            removeRecord(level, DamageAssemblies.resolve(level, pos, newState), true);
        }
    }

    private static void writeRecord(
        ServerLevel level, DamageAssemblyDefinition assembly, BlockDamageRecord record, boolean sync) {
        BlockPos pos = assembly.master();
        LevelChunk chunk = level.getChunkAt(pos);
        ChunkDamageData data = chunk.getExistingDataOrNull(ModAttachments.BLOCK_DAMAGE.get());
        // The attachment is created only when a record is actually written.
        if (data == null) data = chunk.getData(ModAttachments.BLOCK_DAMAGE.get());
        data.put(record);
        chunk.markUnsaved();
        BlockHpProfile profile = effectiveProfile(level, assembly, level.getBlockState(pos));
        // Sync is skipped when the block no longer resolves to a profile, although the record
        // itself is still stored.
        if (sync && profile != null) {
            sync(level, assembly, toPayload(level, assembly, profile, record, false));
        }
    }

    /**
     * Removes records from every loaded part, not only the master. An emptied attachment is
     * dropped, and clients are told only if something was actually removed.
     */
    private static void removeRecord(
        ServerLevel level, DamageAssemblyDefinition assembly, boolean sync) {
        boolean removed = false;
        for (BlockPos pos : assembly.parts()) {
            if (!isLoaded(level, pos)) continue;
            LevelChunk chunk = level.getChunkAt(pos);
            ChunkDamageData data = chunk.getExistingDataOrNull(ModAttachments.BLOCK_DAMAGE.get());
            if (data != null && data.remove(packLocal(pos))) {
                removed = true;
                if (data.isEmpty()) chunk.removeData(ModAttachments.BLOCK_DAMAGE.get());
                chunk.markUnsaved();
            }
        }
        if (removed && sync) syncRemoved(level, assembly);
    }

    private static void syncRemoved(ServerLevel level, DamageAssemblyDefinition assembly) {
        // A removal is sent as all-zero HP with UNKNOWN material, DESTROYED stage and the removed
        // flag set.
        sync(level, assembly, new BlockHpDeltaPayload(
            assembly.master(), 0, 0, 0, 0, 0,
            (byte) BlockMaterial.UNKNOWN.ordinal(), (byte) DamageStage.DESTROYED.ordinal(), true));
    }

    /** Tells clients the assembly is back at full HP. */
    private static void syncFullHpReset(
        ServerLevel level, DamageAssemblyDefinition assembly, BlockHpProfile profile) {
        // Also carries the removed flag, but with max HP, the material and the adapter's
        // presentation flags, for clients that must show an intact block.
        BlockState state = level.getBlockState(assembly.master());
        sync(level, assembly, new BlockHpDeltaPayload(
            assembly.master(),
            profile.maxHp(),
            profile.maxHp(),
            0,
            0,
            damageFlags(level, assembly.master(), state),
            (byte) profile.material().ordinal(),
            (byte) DamageStage.INTACT.ordinal(),
            true));
    }

    private static void sync(
        ServerLevel level, DamageAssemblyDefinition assembly, BlockHpDeltaPayload payload) {
        // The identity set merges players watching any part's chunk, so a multi-chunk assembly
        // sends one packet per player.
        Set<ServerPlayer> recipients = Collections.newSetFromMap(new IdentityHashMap<>());
        for (BlockPos part : assembly.parts()) {
            recipients.addAll(level.getChunkSource().chunkMap.getPlayers(ChunkPos.containing(part), false));
        }
        for (ServerPlayer player : recipients) {
            if (player.connection != null
                && NetworkRegistry.hasChannel(player.connection, BlockHpDeltaPayload.TYPE.id())) {
                PacketDistributor.sendToPlayer(player, payload);
            }
        }
    }

    private static BlockHpDeltaPayload toPayload(
        ServerLevel level, DamageAssemblyDefinition assembly, BlockHpProfile profile,
        BlockDamageRecord record, boolean removed) {
        BlockHpApi.Snapshot snapshot = toSnapshot(level, assembly, profile, record);
        // Presentation bits from a flags adapter are ORed onto the record's stored flags.
        return new BlockHpDeltaPayload(
            assembly.master(), snapshot.currentHp(), profile.maxHp(), 0, 0,
            snapshot.flags() | damageFlags(
                level, assembly.master(), level.getBlockState(assembly.master())),
            (byte) profile.material().ordinal(), (byte) snapshot.stage().ordinal(), removed);
    }

    private static BlockHpApi.Snapshot toSnapshot(
        ServerLevel level, DamageAssemblyDefinition definition, BlockHpProfile profile,
        BlockDamageRecord record) {
        BlockPos pos = definition.master();
        // current is rounded up, matching apply; a record at full damage gives 0 HP.
        int maxMilli = profile.maxHp() * MILLI;
        int remainingMilli = Math.max(0, maxMilli - record.damageMilliHp());
        int current = (remainingMilli + MILLI - 1) / MILLI;
        DamageStage stage = DamageStage.fromHp(current, profile.maxHp());
        DamageAssembly assembly = new DamageAssembly(
            pos, definition.parts(), definition.kind(), profile.id(), profile.material(),
            definition.rotation(), definition.width(), definition.height(), profile.maxHp(),
            current, stage, definition.holeLayout(), definition.collisionRaycastProfile(),
            definition.schemaVersion());
        return new BlockHpApi.Snapshot(pos.immutable(), profile, current, 0, 0,
            record.flags(), null, stage, record, assembly);
    }

    private static int damageFlags(ServerLevel level, BlockPos master, BlockState state) {
        BlockHpApi.DamageFlagsAdapter adapter;
        synchronized (BlockHpService.class) {
            adapter = DAMAGE_FLAGS_ADAPTERS.get(BuiltInRegistries.BLOCK.getKey(state.getBlock()));
        }
        if (adapter == null) return 0;
        // The adapter's value always passes through the mask before it reaches a payload.
        return sanitizePresentationFlags(adapter.flags(level, master, state));
    }

    /** Addons may expose presentation bits only; all authoritative bits stay server-owned. */
    static int sanitizePresentationFlags(int flags) {
        // Only the bits inside this mask survive; every other bit the adapter sets is dropped.
        return flags & 0x60000000;
    }

    static void notifyRepairState(ServerLevel level, BlockPos master, BlockState masterState,
        int repairedMilliHp, int remainingDamageMilliHp) {
        BlockHpApi.RepairStateAdapter adapter;
        synchronized (BlockHpService.class) {
            adapter = REPAIR_STATE_ADAPTERS.get(BuiltInRegistries.BLOCK.getKey(masterState.getBlock()));
        }
        if (adapter != null) {
            adapter.repaired(level, master, masterState, repairedMilliHp, remainingDamageMilliHp);
        }
    }

    private static int fingerprint(BlockState state) {
        // Hashes only the block's registry id, so property changes such as a door opening keep the
        // record valid.
        return BuiltInRegistries.BLOCK.getKey(state.getBlock()).toString().hashCode();
    }

    public static int packLocal(BlockPos pos) {
        // x in bits 0-3, z in bits 4-7, y's low 16 bits from bit 8. Example: (35, -2, 18) packs to
        // 0xFFFE23.
        return (pos.getY() & 0xFFFF) << 8 | ((pos.getZ() & 0xF) << 4) | (pos.getX() & 0xF);
    }

    public static BlockPos unpackLocal(ChunkPos chunk, int packed) {
        int x = chunk.getMinBlockX() + (packed & 0xF);
        int z = chunk.getMinBlockZ() + ((packed >>> 4) & 0xF);
        // The short cast sign-extends y, so 0xFFFE unpacks to -2. With chunk (2, 1), 0xFFFE23
        // gives back (35, -2, 18).
        int y = (short) (packed >>> 8);
        return new BlockPos(x, y, z);
    }

    private static boolean isLoaded(ServerLevel level, BlockPos pos) {
        // Asks whether the chunk is already loaded, so none of these checks loads a chunk.
        return level.hasChunk(pos.getX() >> 4, pos.getZ() >> 4);
    }

    private static int saturatingAdd(int left, int right) {
        // Adds in long and clamps at Integer.MAX_VALUE; 2,000,000,000 + 500,000,000 gives
        // 2147483647.
        long sum = (long) left + right;
        return sum >= Integer.MAX_VALUE ? Integer.MAX_VALUE : (int) sum;
    }

    private static @Nullable BlockHpProfile effectiveProfile(
        ServerLevel level, DamageAssemblyDefinition assembly, BlockState masterState) {
        BlockHpProfile base = BlockHpProfiles.resolve(masterState, level, assembly.master());
        if (base == null) return null;
        int maxHp = assembly.effectiveMaxHp(base.maxHp());
        // An assembly may scale the base max HP; a scaled profile gets an "_assembly" id suffix
        // and keeps the material and armor.
        return maxHp == base.maxHp() ? base : new BlockHpProfile(
            base.id() + "_assembly", base.material(), maxHp, base.armor());
    }

    private static void migrateLegacyDoorRecords(ServerLevel level, DamageAssemblyDefinition assembly) {
        // Double doors earlier kept records at their lowest-row parts. Those records are merged
        // into the single master record.
        if (assembly.kind() != DamageAssemblyDefinition.Kind.DOUBLE_DOOR) return;
        int lowestY = assembly.parts().stream().mapToInt(Vec3i::getY).min().orElse(assembly.master().getY());
        List<BlockPos> oldMasters = assembly.parts().stream()
            .filter(pos -> pos.getY() == lowestY)
            .distinct()
            .toList();
        boolean hasNonMaster = false;
        int damage = 0;
        int lastTick = 0;
        for (BlockPos oldMaster : oldMasters) {
            // Any unloaded candidate aborts the whole merge, so records are never half migrated.
            if (!isLoaded(level, oldMaster)) return;
            ChunkDamageData data =
                level.getChunkAt(oldMaster).getExistingDataOrNull(ModAttachments.BLOCK_DAMAGE.get());
            if (data == null) continue;
            BlockDamageRecord record = data.get(packLocal(oldMaster));
            if (record == null) continue;
            if (!oldMaster.equals(assembly.master())) {
                hasNonMaster = true;
            }
            // Only records whose block type still matches add their damage, but every found record
            // is deleted below.
            if (record.blockFingerprint() == fingerprint(level.getBlockState(oldMaster))) {
                damage = saturatingAdd(damage, record.damageMilliHp());
                lastTick = Math.max(lastTick, record.lastDamageTick());
            }
        }
        // If only the master had a record, nothing needs to move.
        if (!hasNonMaster) return;
        for (BlockPos oldMaster : oldMasters) {
            LevelChunk chunk = level.getChunkAt(oldMaster);
            ChunkDamageData data = chunk.getExistingDataOrNull(ModAttachments.BLOCK_DAMAGE.get());
            if (data != null && data.remove(packLocal(oldMaster))) {
                if (data.isEmpty()) {
                    chunk.removeData(ModAttachments.BLOCK_DAMAGE.get());
                }
                chunk.markUnsaved();
            }
        }
        BlockState masterState = level.getBlockState(assembly.master());
        BlockHpProfile profile = effectiveProfile(level, assembly, masterState);
        if (profile == null) return;
        // The merged damage is capped at the assembly's max. Zero damage leaves no record at all.
        damage = Math.min(profile.maxHp() * MILLI, damage);
        if (damage <= 0) return;
        LevelChunk masterChunk = level.getChunkAt(assembly.master());
        ChunkDamageData destination =
            masterChunk.getData(ModAttachments.BLOCK_DAMAGE.get());
        int local = packLocal(assembly.master());
        destination.put(new BlockDamageRecord(
            local, damage, fingerprint(masterState), lastTick, 0, 0));
        masterChunk.markUnsaved();
    }

    private static void notifyVisualState(ServerLevel level, DamageAssemblyDefinition assembly, DamageStage stage) {
        // Uses the master's current state to pick the adapter.
        notifyVisualState(level, assembly, level.getBlockState(assembly.master()), stage);
    }

    private static void notifyVisualState(
        ServerLevel level, DamageAssemblyDefinition assembly, BlockState masterState, DamageStage stage) {
        BlockPos master = assembly.master();
        Identifier id = BuiltInRegistries.BLOCK.getKey(masterState.getBlock());
        BlockHpApi.VisualStateAdapter adapter;
        synchronized (BlockHpService.class) {
            adapter = VISUAL_STATE_ADAPTERS.get(id);
        }
        if (adapter != null) adapter.apply(level, master, stage);
    }

    private static BlockHpApi.DestructionOutcome b7$destroyWithIronScrap(
        ServerLevel level, DamageAssemblyDefinition definition, BlockState state,
        ServerPlayer player, BlockHpApi.DamageKind kind, int damageMilli, int maxMilli) {
        // The harvest is opened before destruction, finished with the real outcome, and closed in
        // finally even if destruction throws.
        IronScrapHarvest.Finish finish = IronScrapHarvest.beginFinish(
            level,
            definition.master(),
            state,
            player,
            kind,
            damageMilli,
            maxMilli,
            NORMAL_MINING.matchesPaid(level, player, definition.master().asLong()));
        BlockHpApi.DestructionOutcome outcome;
        try {
            outcome = destroyBlock(level, definition, state, player);
            IronScrapHarvest.finish(finish, outcome);
        } finally {
            IronScrapHarvest.close(finish);
        }
        return outcome;
    }

    /**
     * The sequence field follows the swing's start sequence, and the master is stored as a packed
     * long.
     */
    private record MiningCooldown(
        long master, Identifier itemId, long tick, long nextAllowedTick, int sequence) {}

    /**
     * The start tick is absolute game time; the impact, window end and total ticks are offsets
     * from it.
     */
    private record PendingSwing(
        BlockPos requestedPos, Direction face, BlockPos master,
        Identifier itemId, int sequence, long startTick, int impactTick,
        int hitWindowEndTick, int totalTicks) {}
}
