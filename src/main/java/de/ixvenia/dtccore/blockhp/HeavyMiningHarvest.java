/*
 * Runs a heavy-tool or gun hit against a block for a server player and exposes the running hit to
 * other hooks. hit checks the player, the weapon and the requested face against the server's own
 * rays, then resolves the master block of the block's assembly. It stores an Impact in the
 * thread-local ACTIVE for the length of the damage call. While ACTIVE is set,
 * allowsChainsawContact and replacesTerminalWood answer questions about that impact, and
 * observeTerminalDrops records the drop event of its master block. After ACTIVE is cleared, hit
 * runs the loose-stone follow-up unless that drop event was cancelled; a hit started while another
 * is active on the same thread is rejected.
 */
package de.ixvenia.dtccore.blockhp;

import de.ixvenia.dtccore.api.BlockHpApi;
import de.ixvenia.dtccore.combat.ZombieMeleeTargeting;

import java.lang.reflect.Method;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.projectile.ProjectileUtil;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.ProjectileWeaponItem;
import net.minecraft.world.item.TridentItem;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.bus.api.SubscribeEvent;
import de.calsator.neofab.fml.common.EventBusSubscriber;
import de.calsator.neofab.neoforge.event.level.BlockDropsEvent;

@EventBusSubscriber(modid = "b7_core")
public final class HeavyMiningHarvest {
    /**
     * Holds the impact of the hit running on this thread; it is set just before damage is applied
     * and removed in hit's finally block.
     */
    private static final ThreadLocal<Impact> ACTIVE = new ThreadLocal<>();
    private static final Identifier AUGER = Identifier.parse("b7_survival:auger");
    private static final Identifier CHAINSAW = Identifier.parse("b7_gear:chainsaw");

    private HeavyMiningHarvest() {
    }

    public static BlockHpApi.DamageResult hit(
            ServerLevel level,
            BlockHitResult target,
            ItemStack weapon,
            ServerPlayer driver,
            UUID commandedBy
    ) {
        // Rejects nested hits on this thread, calls off the server thread, and drivers who are not
        // a live, connected, listed, non-spectator real player holding this exact stack in the
        // main hand; the stack is compared by identity, so an equal copy is refused.
        if (ACTIVE.get() != null
                || level == null || driver == null || weapon == null || commandedBy == null
                || target == null
                || target.getType() != HitResult.Type.BLOCK
                || target.isWorldBorderHit()
                || !level.getServer().isSameThread()
                || driver.level() != level
                || driver.connection == null
                || driver.isFakePlayer()
                || !driver.isAlive()
                || driver.isRemoved()
                || driver.isSpectator()
                || driver.hasDisconnected()
                || level.getServer().getPlayerList().getPlayer(driver.getUUID()) != driver
                || driver.getMainHandItem() != weapon) {
            return BlockHpApi.DamageResult.rejected();
        }

        BlockPos requestedPosition = target.getBlockPos();
        // The 1.0 block slack widens the normal interaction range, and the face must match the
        // server's own ray, so a client cannot claim a block or side it is not looking at.
        if (!level.isLoaded(requestedPosition) || !driver.isWithinBlockInteractionRange(requestedPosition, 1.0D)
                || !matchesServerRay(driver, target)) {
            return BlockHpApi.DamageResult.rejected();
        }

        // Damage is requested at the hit block, but the impact is keyed to the master of its
        // assembly, so the drop event and the hook checks must concern that master position and
        // its state.
        BlockPos terminalPosition = BlockHpApi.assemblyDefinition(
                level,
                requestedPosition,
                level.getBlockState(requestedPosition)
        ).master();
        if (!level.isLoaded(terminalPosition)) return BlockHpApi.DamageResult.rejected();

        BlockState terminalState = level.getBlockState(terminalPosition);
        Class<?> gun = arsenalGun(weapon);
        Identifier weaponId = weapon.isEmpty() ? null : BuiltInRegistries.ITEM.getKey(weapon.getItem());
        boolean chainsaw = !weapon.isEmpty() && CHAINSAW.equals(weaponId);
        // The position is made immutable because Impact.matches later compares it by equals, and a
        // mutable position could change under it.
        Impact impact = new Impact(level, driver, terminalPosition.immutable(), terminalState, weapon, chainsaw);
        // ACTIVE is set before the gun scope opens and before damage is applied, because the hooks
        // reached during damage read it.
        ACTIVE.set(impact);

        BlockHpApi.DamageResult result;
        LooseStoneHarvest.Attempt stone;
        try {
            // open returns null when no gun scope is needed and try-with-resources then skips
            // close; otherwise endImpact runs even when the checks below return early or damage
            // throws.
            try (GunImpact gunScope = GunImpact.open(gun, weapon, terminalState, level, terminalPosition, driver)) {
                // Permission and main-hand identity are checked again inside the scope; returning
                // here still closes the gun scope and clears ACTIVE.
                if (!BlockHpApi.canModify(driver, level, requestedPosition)
                        || driver.getMainHandItem() != weapon) {
                    return BlockHpApi.DamageResult.rejected();
                }
                // Loose-stone handling runs only for survival players; in other modes stone is
                // null and is passed on as null to after.
                stone = driver.gameMode.getGameModeForPlayer() == GameType.SURVIVAL
                        ? LooseStoneHarvest.before(driver, requestedPosition, target.getDirection(), terminalPosition, terminalState)
                        : null;
                // This flag is what replacesTerminalWood reports while damage is applied.
                impact.timber = stone != null && stone.wood() != null;
                if (gun != null || chainsaw || weakPhysicalContact(weapon)) {
                    // Guns, the chainsaw and weak physical contact use the heavy-contact damage path.
                    result = ProjectileBlockDamageService.damageWeakHeavyContact(
                            level,
                            requestedPosition,
                            weapon,
                            driver,
                            commandedBy
                    );
                } else {
                    result = BlockHpApi.damageWithItem(
                            level,
                            requestedPosition,
                            weapon,
                            0.0D,
                            true,
                            BlockHpApi.DamageKind.MINING,
                            driver,
                            commandedBy
                    );
                }
            }
        } catch (ReflectiveOperationException error) {
            // Reflection failures while opening or closing the gun scope become unchecked, and the
            // finally block still clears ACTIVE.
            throw new IllegalStateException("Arsenal's block impact scope could not be invoked", error);
        } finally {
            ACTIVE.remove();
        }
        // impact.drops stays null when no drop event for the master block fired during damage,
        // which counts as not cancelled; otherwise the event's cancel state decides.
        boolean dropsNotCancelled = impact.drops == null || !impact.drops.isCanceled();
        if (dropsNotCancelled) {
            // Runs after ACTIVE is cleared, so hooks reached from here see no active impact.
            LooseStoneHarvest.after(driver, requestedPosition, target.getDirection(), stone, result);
        }
        return result;
    }

    /**
     * Accepts the requested hit only if the server's own block ray, or its entity-aware ray, ends on the
     * same block face.
     */
    private static boolean matchesServerRay(ServerPlayer driver, BlockHitResult requested) {
        // Block-only ray of 6 blocks with partial tick 1.0 that ignores fluids.
        HitResult blockRay = driver.pick(6.0D, 1.0F, false);
        if (matchesHit(blockRay, requested)) return true;
        // When the block ray disagrees, an entity-aware ray over pickable non-spectators is built
        // and passed through ZombieMeleeTargeting.preferVanilla, and the request is accepted only
        // if that result hits the same block and face.
        HitResult vanillaEntityRay = ProjectileUtil.getHitResultOnViewVector(
                driver,
                entity -> !entity.isSpectator() && entity.isPickable(),
                6.0D
        );
        return matchesHit(ZombieMeleeTargeting.preferVanilla(
                driver,
                6.0D,
                vanillaEntityRay
        ), requested);
    }

    private static boolean matchesHit(HitResult authoritative, BlockHitResult requested) {
        // A matching position alone is not enough: the face must match too, and world-border hits
        // never count.
        return authoritative instanceof BlockHitResult current
                && current.getType() == HitResult.Type.BLOCK
                && !current.isWorldBorderHit()
                && current.getBlockPos().equals(requested.getBlockPos())
                && current.getDirection() == requested.getDirection();
    }

    /** Projectile weapons, tridents, non-melee items and the auger count as weak physical contact. */
    private static boolean weakPhysicalContact(ItemStack weapon) {
        // An empty hand is never weak contact, so the profile lookup is skipped for it.
        if (weapon.isEmpty()) return false;
        Item item = weapon.getItem();
        if (item instanceof ProjectileWeaponItem || item instanceof TridentItem) return true;
        // Any item whose damage profile is not melee counts as weak before the auger identity is
        // checked.
        if (!BlockDamageProfiles.resolve(weapon).melee()) return true;
        return AUGER.equals(BuiltInRegistries.ITEM.getKey(item));
    }

    /**
     * Arsenal is optional, so its gun class is looked up by name along the item's class hierarchy.
     */
    private static Class<?> arsenalGun(ItemStack weapon) {
        if (weapon.isEmpty()) return null;
        // Walks from the item's class up through its superclasses, so subclasses of the gun class
        // are found; it returns the gun class itself, whose static methods GunImpact calls.
        for (Class<?> type = weapon.getItem().getClass(); type != null; type = type.getSuperclass()) {
            if (type.getName().equals("de.ixvenia.b7arsenal.core.item.GunItem")) return type;
        }
        return null;
    }

    public static boolean allowsChainsawContact(
            ItemStack weapon,
            BlockState state,
            Level level,
            BlockPos pos,
            LivingEntity destroyer
    ) {
        Impact impact = ACTIVE.get();
        // Allows chainsaw contact only for the active chainsaw impact, for that same stack
        // instance, on its master block and state, while the stack is still in the player's main
        // hand.
        return impact != null
                && impact.chainsaw
                && impact.weapon == weapon
                && impact.matches(level, destroyer, pos, state)
                && impact.player.getMainHandItem() == weapon;
    }

    /** True while the active impact's terminal block has a loose-stone wood transition. */
    public static boolean replacesTerminalWood(
            ServerLevel level,
            ServerPlayer player,
            BlockPos pos,
            BlockState state
    ) {
        Impact impact = ACTIVE.get();
        // Outside hit ACTIVE is null, so this is false.
        return impact != null && impact.timber && impact.matches(level, player, pos, state);
    }

    /** Records the drop event of the active impact's terminal block. */
    @SubscribeEvent(priority = EventPriority.LOWEST, receiveCanceled = true)
    public static void observeTerminalDrops(BlockDropsEvent drops) {
        Impact impact = ACTIVE.get();
        // Runs at lowest priority and also receives cancelled events, so cancellation by earlier
        // listeners is visible when hit reads the stored event.
        if (impact != null && impact.matches(
                drops.getLevel(),
                drops.getBreaker(),
                drops.getPos(),
                drops.getState()
        )) {
            impact.drops = drops;
        }
    }

    /**
     * State of one running hit; every field except timber and drops is fixed at creation.
     */
    private static final class Impact {
        private final ServerLevel level;
        private final ServerPlayer player;
        private final BlockPos master;
        private final BlockState state;
        private final ItemStack weapon;
        private final boolean chainsaw;
        private boolean timber;
        private BlockDropsEvent drops;

        private Impact(
                ServerLevel level,
                ServerPlayer player,
                BlockPos master,
                BlockState state,
                ItemStack weapon,
                boolean chainsaw
        ) {
            this.level = level;
            this.player = player;
            this.master = master;
            this.state = state;
            this.weapon = weapon;
            this.chainsaw = chainsaw;
        }

        /**
         * Level, player and state are compared by identity and the position by value, so an event
         * for another state at the same position does not match.
         */
        private boolean matches(Object currentLevel, Object currentPlayer, BlockPos pos, BlockState currentState) {
            return level == currentLevel
                    && player == currentPlayer
                    && master.equals(pos)
                    && state == currentState;
        }
    }

    /**
     * Wraps the hit in Arsenal's static beginImpact/endImpact calls, invoked reflectively, when the gun
     * cannot destroy the block by itself.
     */
    private record GunImpact(Method end) implements AutoCloseable {
        private static GunImpact open(
                Class<?> gun,
                ItemStack weapon,
                BlockState state,
                ServerLevel level,
                BlockPos pos,
                ServerPlayer player
        ) throws ReflectiveOperationException {
            // No scope is opened when there is no gun or when the weapon can already destroy the
            // block.
            if (gun == null || weapon.canDestroyBlock(state, level, pos, player)) return null;

            // endImpact is looked up before beginImpact is invoked, so a missing endImpact fails
            // before begin runs and no begin is left without its end.
            Method end = gun.getMethod("endImpact");
            gun.getMethod("beginImpact").invoke(null);
            return new GunImpact(end);
        }

        @Override
        public void close() throws ReflectiveOperationException {
            end.invoke(null);
        }
    }
}
