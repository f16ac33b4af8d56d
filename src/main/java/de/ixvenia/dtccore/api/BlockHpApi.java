/*
 * Static facade for block hit points that holds no state of its own. Every query, damage, repair
 * and reset call is passed straight to BlockHpService, DamageAssemblies or
 * ProjectileBlockDamageService. The register methods hand multiblock-specific callbacks to those
 * same services, keyed by multiblock identifier. The nested functional interfaces are the callback
 * shapes that other code implements and registers here, and Snapshot and DamageResult are the
 * values handed back. What happens when one identifier is registered more than once is decided
 * inside the services.
 */
package de.ixvenia.dtccore.api;

import de.calsator.neofab.neoforge.event.level.block.BreakBlockEvent;
import de.ixvenia.dtccore.api.skill.CharacterSkillRanks;
import de.ixvenia.dtccore.blockhp.BlockDamageProfile;
import de.ixvenia.dtccore.blockhp.BlockDamageRecord;
import de.ixvenia.dtccore.blockhp.BlockHpProfile;
import de.ixvenia.dtccore.blockhp.BlockHpService;
import de.ixvenia.dtccore.blockhp.DamageAssemblies;
import de.ixvenia.dtccore.blockhp.DamageStage;
import de.ixvenia.dtccore.blockhp.ProjectileBlockDamageService;

import java.util.Objects;
import java.util.Optional;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.tags.TagKey;
import net.minecraft.world.entity.projectile.Projectile;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.shapes.VoxelShape;

import org.jspecify.annotations.Nullable;

public final class BlockHpApi {
    /**
     * Single-bit masks at bits 29 and 30 (536870912 and 1073741824), below the sign bit. They can
     * be OR-ed into one int flags value and tested with AND without touching each other or any
     * lower bits.
     */
    public static final int FLAG_TRANSIENT_CURRENT_HP_HUD = 1 << 29;
    public static final int FLAG_SUPPRESS_CRACK_OVERLAY = 1 << 30;

    private BlockHpApi() {}

    public enum DamageKind { MINING, MELEE, PROJECTILE, SHOTGUN, ARMOR_PIERCING, EXPLOSION, FIRE, ZOMBIE }

    @FunctionalInterface public interface MultiblockMasterResolver {
        BlockPos resolve(ServerLevel level, BlockPos changed, BlockState state);
    }
    @FunctionalInterface public interface VisualStateAdapter {
        void apply(ServerLevel level, BlockPos master, DamageStage stage);
    }
    @FunctionalInterface public interface DamageFlagsAdapter {
        int flags(ServerLevel level, BlockPos master, BlockState state);
    }
    @FunctionalInterface public interface RepairStateAdapter {
        void repaired(ServerLevel level, BlockPos master, BlockState state, int previousHp, int repair);
    }
    @FunctionalInterface public interface NormalMiningTeamReader {
        @Nullable NormalMiningTeamRanks read(ServerPlayer player);
    }

    /**
     * The compact constructor validates both fields. recipient must be non-null and
     * highestTeamRank must lie in 0..5 inclusive, so a rank of 6 or -1 throws
     * IllegalArgumentException before the record exists.
     */
    public record NormalMiningTeamRanks(CharacterSkillRanks.Snapshot recipient, int highestTeamRank) {
        public NormalMiningTeamRanks {
            Objects.requireNonNull(recipient);
            if (highestTeamRank < 0 || highestTeamRank > 5)
                throw new IllegalArgumentException("team rank");
        }
    }
    @FunctionalInterface public interface MultiblockDestructionAdapter {
        boolean destroy(ServerLevel level, BlockPos master, BlockState state, @Nullable ServerPlayer cause);
    }
    /**
     * The three outcomes a DestructionOutcomeAdapter chooses between, a finer answer than the
     * boolean returned by MultiblockDestructionAdapter.
     */
    public enum DestructionOutcome { DESTROYED, RETAIN_AT_ONE_HP, RESET_TO_FULL_HP }
    @FunctionalInterface public interface DestructionOutcomeAdapter {
        DestructionOutcome destroy(ServerLevel level, BlockPos master, BlockState state, @Nullable ServerPlayer cause);
    }

    public record Snapshot(
            BlockPos master, BlockHpProfile profile, int currentHp, int barricadeHp,
            int barricadeMaxHp, int flags, @Nullable UUID owner, DamageStage stage,
            BlockDamageRecord diskRecord, DamageAssembly assembly) { }

    public record DamageResult(boolean accepted, boolean destroyed, int damageApplied, @Nullable Snapshot snapshot) {
        /**
         * Shared value for a refused hit: not accepted, not destroyed, zero damage applied and no
         * snapshot. Callers reading snapshot must therefore allow null.
         */
        public static DamageResult rejected() {
            return new DamageResult(false, false, 0, null);
        }
    }

    public static Optional<Snapshot> snapshot(ServerLevel level, BlockPos pos) {
        return BlockHpService.snapshot(level, pos);
    }

    /**
     * Empty whenever snapshot finds nothing at pos. Otherwise it returns the assembly carried
     * inside that snapshot, so both values come from a single service lookup.
     */
    public static Optional<DamageAssembly> assembly(ServerLevel level, BlockPos pos) {
        return snapshot(level, pos).map(Snapshot::assembly);
    }

    public static DamageAssemblyDefinition assemblyDefinition(BlockGetter level, BlockPos pos, BlockState state) {
        return DamageAssemblies.resolve(level, pos, state);
    }

    public static Optional<VoxelShape> ballisticShape(ServerLevel level, BlockPos pos) {
        return BlockHpService.ballisticShape(level, pos);
    }

    /**
     * Resolves the assembly definition for the given state first and passes it to the shape
     * lookup. A null shape from DamageAssemblies becomes an empty Optional rather than a null
     * return. Unlike the two-argument overload, it takes a BlockGetter and an explicit stage, so
     * it needs no ServerLevel.
     */
    public static Optional<VoxelShape> ballisticShape(BlockGetter level, BlockPos pos, BlockState state, DamageStage stage) {
        DamageAssemblyDefinition assembly = DamageAssemblies.resolve(level, pos, state);
        return Optional.ofNullable(DamageAssemblies.ballisticShape(level, pos, state, assembly, stage));
    }

    /**
     * Item tag in the b7_core namespace; managedMiningExempt reports whether a stack carries it.
     */
    public static final TagKey<Item> MANAGED_MINING_EXEMPT =
            TagKey.create(Registries.ITEM, Identifier.fromNamespaceAndPath("b7_core", "managed_mining_exempt"));

    public static boolean managedMiningExempt(ItemStack stack) {
        // Null and empty stacks return false before the tag test, so the tag check never runs on a
        // null stack.
        return stack != null && !stack.isEmpty() && stack.is(MANAGED_MINING_EXEMPT);
    }

    public enum NormalMiningDebitResult { PAID, UNAFFORDABLE, REJECTED_BEFORE_DEBIT, UNCONFIRMED }

    /**
     * Callback set through registerNormalMiningDebit. It receives the item's durability after the
     * vanilla hit and reports one of the four NormalMiningDebitResult values.
     */
    @FunctionalInterface public interface NormalMiningDebit {
        NormalMiningDebitResult debit(ServerPlayer player, ServerLevel level, ItemStack stack,
                int durabilityAfterVanillaItemHit);
    }

    public static boolean isPaidNormalMiningBreak(BreakBlockEvent event) {
        return BlockHpService.isPaidNormalMiningBreak(event);
    }

    /**
     * Raw damage entry point where the caller supplies damage and armour penetration as numbers.
     * damageWithItem instead takes a stack, a distance and a power-attack flag.
     */
    public static DamageResult damage(ServerLevel level, BlockPos pos, double damage,
                                      double armorPenetration, DamageKind kind,
                                      @Nullable ServerPlayer actor) {
        return BlockHpService.damage(level, pos, damage, armorPenetration, kind, actor);
    }

    public static DamageResult damageWithItem(ServerLevel level, BlockPos pos, ItemStack stack,
                                              double distance, boolean powerAttack, DamageKind kind,
                                              @Nullable ServerPlayer actor,
                                              @Nullable UUID attackId) {
        return ProjectileBlockDamageService.damageWithItem(level, pos, stack, distance, powerAttack,
                kind, actor, attackId);
    }

    /**
     * Applies damage using a caller-supplied BlockDamageProfile and shot identifier, both passed
     * unchanged to ProjectileBlockDamageService.
     */
    public static DamageResult damageProjectileSnapshot(ServerLevel level, BlockPos pos,
                                                        Projectile projectile, BlockDamageProfile profile,
                                                        UUID shotId, @Nullable ServerPlayer actor) {
        return ProjectileBlockDamageService.damageProjectileSnapshot(
                level, pos, projectile, profile, shotId, actor);
    }

    public static int repair(ServerLevel level, BlockPos pos, int amount) {
        return BlockHpService.repair(level, pos, amount);
    }

    public static boolean resetToFullHp(ServerLevel level, BlockPos pos) {
        return BlockHpService.resetToFullHp(level, pos);
    }

    public static boolean isProtectionProbe(BreakBlockEvent event) {
        return BlockHpService.isProtectionProbe(event);
    }

    public static boolean canModify(ServerPlayer player, ServerLevel level, BlockPos pos) {
        return BlockHpService.canModify(player, level, pos);
    }

    public static Optional<BlockPos> doorMaster(ServerLevel level, BlockPos pos) {
        return BlockHpService.doorMaster(level, pos);
    }

    /**
     * Registrations are split between two services. Master resolvers and the visual, flags, repair
     * and destruction adapters go to BlockHpService, while assembly resolvers and ballistic shape
     * providers go to DamageAssemblies.
     */
    public static void registerMasterResolver(Identifier multiblockId, MultiblockMasterResolver resolver) {
        BlockHpService.registerMasterResolver(multiblockId, resolver);
    }

    public static void registerAssemblyResolver(Identifier multiblockId, DamageAssemblyResolver resolver) {
        DamageAssemblies.registerResolver(multiblockId, resolver);
    }

    public static void registerBallisticShapeProvider(Identifier multiblockId, BallisticShapeProvider provider) {
        DamageAssemblies.registerBallisticShapeProvider(multiblockId, provider);
    }

    public static void registerVisualStateAdapter(Identifier multiblockId, VisualStateAdapter adapter) {
        BlockHpService.registerVisualStateAdapter(multiblockId, adapter);
    }

    public static void registerDamageFlagsAdapter(Identifier multiblockId, DamageFlagsAdapter adapter) {
        BlockHpService.registerDamageFlagsAdapter(multiblockId, adapter);
    }

    public static void registerRepairStateAdapter(Identifier multiblockId, RepairStateAdapter adapter) {
        BlockHpService.registerRepairStateAdapter(multiblockId, adapter);
    }

    public static void registerDestructionAdapter(Identifier multiblockId, MultiblockDestructionAdapter adapter) {
        BlockHpService.registerDestructionAdapter(multiblockId, adapter);
    }

    public static void registerDestructionOutcomeAdapter(Identifier multiblockId,
            DestructionOutcomeAdapter adapter) {
        BlockHpService.registerDestructionOutcomeAdapter(multiblockId, adapter);
    }

    /**
     * Unlike the per-multiblock registrations, the mining debit and the team reader take no
     * multiblock identifier.
     */
    public static void registerNormalMiningDebit(NormalMiningDebit debit) {
        BlockHpService.registerNormalMiningDebit(debit);
    }

    public static void registerNormalMiningTeamReader(NormalMiningTeamReader reader) {
        BlockHpService.registerNormalMiningTeamReader(reader);
    }
}
