/*
 * Keeps at most one repair session per player in a static map keyed by UUID. A right click with
 * the hammer creates a session after the hand, reach, damage and material checks. Each post player
 * tick rechecks the session and counts it up. At the configured duration the session is removed
 * and completed, and each start, stop and completion is mirrored to the client as a
 * SkinningStatePayload with the REPAIR action. Logout and server stop drop sessions without a
 * message.
 */
package de.ixvenia.dtccore.server;

import de.calsator.neofab.Bruecke;
import de.ixvenia.dtccore.api.BlockHpApi;
import de.ixvenia.dtccore.blockhp.RepairMaterials;
import de.ixvenia.dtccore.config.ServerConfig;
import de.ixvenia.dtccore.item.RepairHammerItem;
import de.ixvenia.dtccore.network.SkinningStatePayload;
import de.ixvenia.dtccore.survival.carcass.CarcassState;
import de.ixvenia.dtccore.survival.harvesting.HarvestAction;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicLong;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.item.ItemStack;
import de.calsator.neofab.neoforge.common.NeoForge;
import de.calsator.neofab.neoforge.event.entity.player.PlayerEvent;
import de.calsator.neofab.neoforge.event.entity.player.PlayerInteractEvent;
import de.calsator.neofab.neoforge.network.PacketDistributor;
import de.calsator.neofab.neoforge.network.registration.NetworkRegistry;
import de.calsator.neofab.neoforge.event.server.ServerStoppingEvent;
import de.calsator.neofab.neoforge.event.tick.PlayerTickEvent;

/**
 * Timed repair of a damaged HP block with the repair hammer. A right click starts it, the player
 * tick advances it, and only its completion takes one material and one hammer durability.
 */
public final class BlockRepairService {
    /**
     * Fills the payload's entity field, since a repair targets a block and has no entity.
     */
    private static final UUID NO_ENTITY_TARGET = new UUID(0L, 0L);
    /**
     * Session ids start at 1 and rise by one for every created session, including one that
     * replaces a running session.
     */
    private static final AtomicLong NEXT_SESSION_ID = new AtomicLong(1L);
    /**
     * One entry per player: put replaces, and every path that ends a session removes it.
     */
    private static final Map<UUID, Session> ACTIVE = new HashMap<>();

    private BlockRepairService() {
    }

    public static void register() {
        // Bootstrapped before the listeners are added, so it is ready before any repair can open a
        // RepairExperienceScope.
        RepairExperienceScope.bootstrap();
        Bruecke.addListener(NeoForge.EVENT_BUS, BlockRepairService::onRightClickBlock, PlayerInteractEvent.RightClickBlock.class);
        Bruecke.addListener(NeoForge.EVENT_BUS, BlockRepairService::onPlayerTick, PlayerTickEvent.Post.class);
        Bruecke.addListener(NeoForge.EVENT_BUS, BlockRepairService::onLogout, PlayerEvent.PlayerLoggedOutEvent.class);
        Bruecke.addListener(NeoForge.EVENT_BUS, BlockRepairService::onServerStopping, ServerStoppingEvent.class);
    }

    /**
     * Starts a repair of the damaged block the player looks at with the hammer in that hand. A
     * running repair of the same block keeps going; nothing is taken here.
     */
    public static boolean tryStart(ServerPlayer player, BlockPos pos, InteractionHand hand, ItemStack hammer) {
        // The hand must still hold this exact stack instance (identity, not equality). Dead,
        // spectating or removed players cannot start, nor can a player in a timed interaction.
        if (!(hammer.getItem() instanceof RepairHammerItem) || player.getItemInHand(hand) != hammer
                || !player.isAlive() || player.isSpectator() || player.isRemoved()
                || TimedInteractionService.isActive(player)) {
            return false;
        }
        Session running = ACTIVE.get(player.getUUID());
        // Clicking the same block with the same hammer keeps the running session and its elapsed
        // count. Returning true still cancels the block's own use.
        if (running != null && running.pos.equals(pos) && running.hammer == hammer) return true;
        ServerLevel level = player.level();
        BlockHpApi.Snapshot snapshot = BlockHpApi.snapshot(level, pos).orElse(null);
        // No HP snapshot, full HP or a block out of reach means no repair; for example, a block at
        // 40 of 40 HP returns false.
        if (snapshot == null || snapshot.currentHp() >= snapshot.profile().maxHp()
                || !ConstructionUpgrade.canReachAndModify(player, pos)) {
            return false;
        }
        // The requirement depends on the block state, the HP profile and the configured percent
        // per material. complete computes it again, so changes made during the session apply.
        RepairMaterials.Requirement requirement = RepairMaterials.forBlock(
                level.getBlockState(pos), snapshot.profile(), ServerConfig.repairPercentPerMaterial());
        // Players with infinite materials skip the check. Otherwise a missing material shows the
        // needed item's name in the overlay and starts nothing.
        if (!player.hasInfiniteMaterials() && requirement.find(player.getInventory()) == null) {
            player.sendOverlayMessage(Component.translatable("hud.b7_core.repair.material",
                    requirement.displayItem().getDefaultInstance().getHoverName()));
            return false;
        }
        // A running session on another block or with another hammer is cancelled first, so its
        // client gets a STOP before the new START.
        if (running != null) cancelForPlayer(player);
        // The position is stored immutable because the event's BlockPos may be a mutable instance.
        // The duration is read once here and fixed for the session.
        Session session = new Session(NEXT_SESSION_ID.getAndIncrement(), level, pos.immutable(), hand, hammer,
                ServerConfig.repairDurationTicks());
        ACTIVE.put(player.getUUID(), session);
        send(player, session, SkinningStatePayload.START);
        return true;
    }

    /**
     * Removes the player's session and sends STOP; returns false when none was running.
     */
    public static boolean cancelForPlayer(ServerPlayer player) {
        Session session = ACTIVE.remove(player.getUUID());
        if (session == null) return false;
        send(player, session, SkinningStatePayload.STOP);
        return true;
    }

    public static boolean isActive(ServerPlayer player) {
        return ACTIVE.containsKey(player.getUUID());
    }

    /**
     * A hammer click that works a construction block or starts or continues a repair is
     * cancelled, so the block's own use (a door opening) never runs.
     */
    private static void onRightClickBlock(PlayerInteractEvent.RightClickBlock event) {
        // Events that are already cancelled and players that are not server players are ignored.
        if (event.isCanceled() || !(event.getEntity() instanceof ServerPlayer player)) return;
        ItemStack stack = player.getItemInHand(event.getHand());
        // Construction handling is tried first; tryStart runs only when it declines.
        if (ConstructionUpgrade.tryHandle(player, event.getPos(), event.getHand(), stack)
                || tryStart(player, event.getPos(), event.getHand(), stack)) {
            event.setCancellationResult(InteractionResult.SUCCESS_SERVER);
            event.setCanceled(true);
        }
    }

    private static void onPlayerTick(PlayerTickEvent.Post event) {
        if (!(event.getEntity() instanceof ServerPlayer player)) return;
        Session session = ACTIVE.get(player.getUUID());
        if (session == null) return;
        // The snapshot is read from the session's level, not the player's, and the same snapshot
        // is handed to complete.
        BlockHpApi.Snapshot snapshot = BlockHpApi.snapshot(session.level, session.pos).orElse(null);
        // Moving away, looking elsewhere, swapping the hammer or a block no longer damaged ends it.
        if (player.level() != session.level || player.getItemInHand(session.hand) != session.hammer
                || !player.isAlive() || snapshot == null || !ConstructionUpgrade.canReachAndModify(player, session.pos)) {
            cancelForPlayer(player);
            return;
        }
        // Pre-increment: the first tick makes elapsed 1, so with a durationTicks of 40 the session
        // completes on the 40th tick, when elapsed reaches 40.
        if (++session.elapsed < session.durationTicks) return;
        // The session leaves the map before complete runs, so completion cannot repeat, and a new
        // click can start fresh even when complete returns early.
        ACTIVE.remove(player.getUUID());
        complete(player, session, snapshot);
    }

    /**
     * Restores the configured percentage of max HP for one material. The material and the hammer
     * durability are taken only when the block really gained HP.
     */
    private static void complete(ServerPlayer player, Session session, BlockHpApi.Snapshot snapshot) {
        // Evaluated again because the block state or the config may have changed while the session
        // ran.
        RepairMaterials.Requirement requirement = RepairMaterials.forBlock(
                session.level.getBlockState(session.pos), snapshot.profile(), ServerConfig.repairPercentPerMaterial());
        boolean free = player.hasInfiniteMaterials();
        // material stays null for infinite-materials players and is touched only when free is
        // false.
        ItemStack material = free ? null : requirement.find(player.getInventory());
        // If the material vanished during the wait, the session ends with STOP and the material
        // hint, and nothing is repaired or taken.
        if (!free && material == null) {
            send(player, session, SkinningStatePayload.STOP);
            player.sendOverlayMessage(Component.translatable("hud.b7_core.repair.material",
                    requirement.displayItem().getDefaultInstance().getHoverName()));
            return;
        }
        int repaired;
        // The scope closes even if repair throws. Its hooks run in the order beforeRepair, then
        // repair, then beforeDebit and afterDebit around the shrink.
        try (RepairExperienceScope scope = RepairExperienceScope.open(player, session.hand, session.hammer)) {
            scope.beforeRepair(material, snapshot.master(), requirement.repairHp());
            // repaired is what BlockHpApi.repair reports, and only a value above 0 counts as
            // success for the debit, the hammer and the payload.
            repaired = BlockHpApi.repair(session.level, session.pos, requirement.repairHp());
            if (repaired > 0 && !free) {
                scope.beforeDebit(repaired);
                // Exactly one item of the found stack is taken, however much HP the repair
                // restored.
                material.shrink(1);
                player.getInventory().setChanged();
                scope.afterDebit();
            }
        }
        // Hammer damage comes after the scope has closed, under the same condition as the material
        // debit, and the equipment slot follows the session's hand.
        if (repaired > 0 && !free) {
            session.hammer.hurtAndBreak(1, player, session.hand == InteractionHand.MAIN_HAND
                    ? EquipmentSlot.MAINHAND : EquipmentSlot.OFFHAND);
        }
        // The client sees COMPLETE only when HP was gained; a repair that changed nothing ends
        // with STOP.
        send(player, session, repaired > 0 ? SkinningStatePayload.COMPLETE : SkinningStatePayload.STOP);
    }

    private static void send(ServerPlayer player, Session session, byte phase) {
        // Clients without the payload channel get no message, but the session still runs and
        // completes.
        if (!NetworkRegistry.hasChannel(player.connection, SkinningStatePayload.TYPE.id())) return;
        // The payload carries the session's elapsed and duration, a fixed FRESH carcass state and
        // the hammer's item registry key as the tool.
        PacketDistributor.sendToPlayer(player, new SkinningStatePayload(session.id, NO_ENTITY_TARGET,
                session.elapsed, session.durationTicks, phase, HarvestAction.REPAIR,
                BuiltInRegistries.ITEM.getKey(session.hammer.getItem()).toString(), CarcassState.FRESH));
    }

    private static void onLogout(PlayerEvent.PlayerLoggedOutEvent event) {
        // The session is dropped without sending a STOP payload.
        ACTIVE.remove(event.getEntity().getUUID());
    }

    private static void onServerStopping(ServerStoppingEvent event) {
        // Clears every session; the map is static, so otherwise entries would outlive the server
        // within the same JVM.
        ACTIVE.clear();
    }

    /**
     * Holds one repair; only elapsed changes after creation.
     */
    private static final class Session {
        final long id;
        final ServerLevel level;
        final BlockPos pos;
        final InteractionHand hand;
        /**
         * Compared by identity on every tick, so swapping in an equal but different hammer stack
         * cancels the session.
         */
        final ItemStack hammer;
        final int durationTicks;
        int elapsed;

        Session(long id, ServerLevel level, BlockPos pos, InteractionHand hand, ItemStack hammer, int durationTicks) {
            this.id = id;
            this.level = level;
            this.pos = pos;
            this.hand = hand;
            this.hammer = hammer;
            this.durationTicks = durationTicks;
        }
    }
}
