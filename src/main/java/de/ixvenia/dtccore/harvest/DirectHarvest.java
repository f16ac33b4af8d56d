/*
 * Sends the items from a player's block break straight into that player's inventory instead of
 * spawning them in the world. drops() wraps the original drop operation and, for one qualifying
 * player break, sets a thread-local context holding the level, the block position and the breaker.
 * While that context is active, emission() and afterEmission() catch the item entities the drop
 * path adds to that level and pass each one to consume(). consume() moves as much of the stack as
 * fits and reports whether the whole entity can be dropped. The thread-local, the one-time warning
 * flag and the last sound tick are static state shared by every call.
 */
package de.ixvenia.dtccore.harvest;

import com.llamalad7.mixinextras.injector.wrapoperation.Operation;

import de.calsator.neofab.Bruecke2;
import de.calsator.neofab.neoforge.common.util.FakePlayer;
import de.calsator.neofab.neoforge.event.EventHooks;
import de.ixvenia.dtccore.api.ConfirmedItemReceipt;
import de.ixvenia.dtccore.api.ItemNoticeApi;
import de.ixvenia.dtccore.blockhp.LooseStoneHarvest;
import de.ixvenia.dtccore.config.ServerConfig;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.stats.Stats;
import net.minecraft.tags.TagKey;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/** Leitet echte Spielerernten in das Inventar. */
public final class DirectHarvest {
    private static final Logger LOGGER = LoggerFactory.getLogger("DTC Core/DirectHarvest");
    /**
     * Read once from a JVM system property. When it is set, every consume outcome that inserts or
     * fails for a full inventory is logged at info level.
     */
    private static final boolean TRACE = Boolean.getBoolean("b7.core.traceDirectHarvest");
    /** Bloecke, deren Gegenstaende immer der Abbau fallen lassen darf. */
    public static final TagKey<Block> KEEP_DROPS = TagKey.create(Registries.BLOCK,
            Identifier.fromNamespaceAndPath("b7_core", "keep_drops"));
    /**
     * The breaker must be within 24 blocks of the block centre (576 squared). A caught drop must
     * be within 3 blocks of it (9 squared).
     */
    private static final double MAX_BREAKER_DISTANCE_SQR = 24.0D * 24.0D;
    private static final double MAX_DROP_DISTANCE_SQR = 3.0D * 3.0D;
    /**
     * Holds the harvest being processed on this thread. Nested drops calls save the outer value
     * and restore it when they return.
     */
    private static final ThreadLocal<Ctx> CTX = new ThreadLocal<>();
    private static boolean warned;
    /**
     * Static, so it is shared across all levels on the server thread. At most one pickup sound
     * plays per game-time value.
     */
    private static long lastSoundTick = Long.MIN_VALUE;

    private DirectHarvest() {
    }

    /**
     * If opening the context fails, the context is null and the original drop path runs unchanged.
     * The return value is always whatever the original call returns.
     */
    public static Object drops(Operation<?> original, Object[] args) {
        Ctx before = CTX.get();
        Ctx ctx = null;
        try {
            ctx = open(args);
        } catch (RuntimeException | LinkageError e) {
            warn("opening the harvest context failed; the original drop path is used", e);
        }
        set(ctx);
        // set(ctx) also runs when ctx is null, which clears any outer context so a nested drop
        // that does not qualify cannot inherit the outer player. The finally block restores the
        // earlier value even if the original call throws.
        try {
            return original.call(args);
        } finally {
            set(before);
        }
    }

    public static Object emission(Operation<?> original, Object[] args) {
        Ctx ctx = CTX.get();
        // Only item entities added to the context's own level are candidates. Anything else goes
        // to the original spawn unchanged.
        if (ctx == null || args[0] != ctx.level || !(args[1] instanceof ItemEntity drop)) {
            return original.call(args);
        }
        // Drops that NaturalHarvestScope owns are left to afterEmission. Returning TRUE without
        // calling the original reports the entity as added even though it is never spawned.
        if (!NaturalHarvestScope.owns(drop) && consume(ctx, drop, false)) {
            return Boolean.TRUE;
        }
        return original.call(args);
    }

    public static void afterEmission(ServerLevel level, Entity entity, boolean accepted) {
        Ctx ctx = CTX.get();
        if (ctx == null || !accepted || level != ctx.level || !(entity instanceof ItemEntity drop) || drop.isRemoved()) {
            return;
        }
        // A scoped drop is already in the world, so a full consume removes it with discard. A
        // partial consume shrinks it in place.
        if (NaturalHarvestScope.owns(drop) && consume(ctx, drop, true)) {
            drop.discard();
        }
    }

    private static void set(Ctx ctx) {
        if (ctx == null) {
            CTX.remove();
        } else {
            CTX.set(ctx);
        }
    }

    private static Ctx open(Object[] args) {
        if (!ServerConfig.directHarvestToInventory()) {
            return null;
        }
        // Argument slots: 0 is the level, 1 the position, 2 the block state and 5 the breaking
        // player. If any slot has the wrong type, no context is opened.
        if (!(args[0] instanceof ServerLevel level) || !(args[5] instanceof ServerPlayer player)
                || !(args[1] instanceof BlockPos pos) || !(args[2] instanceof BlockState state)) {
            return null;
        }
        if (state.is(KEEP_DROPS) || !eligible(level, player)) {
            return null;
        }
        // Example: a player standing 20 blocks from the centre is at 400, which is within 576 and
        // qualifies. At 25 blocks the value is 625, so no context is opened.
        if (player.distanceToSqr(pos.getX() + 0.5D, pos.getY() + 0.5D, pos.getZ() + 0.5D) > MAX_BREAKER_DISTANCE_SQR) {
            return null;
        }
        return new Ctx(level, pos.immutable(), player);
    }

    /**
     * Also called by consume to re-check the player at the moment each drop arrives. Fake players,
     * off-thread calls, disconnected, dead or spectating players and creative instant-build
     * players all fail.
     */
    static boolean eligible(ServerLevel level, ServerPlayer player) {
        return player != null
                && !(player instanceof FakePlayer)
                && !Bruecke2.isFakePlayer(player)
                && level.getServer().isSameThread()
                && player.level() == level
                && player.connection != null
                && !player.hasDisconnected()
                && !player.isRemoved()
                && player.isAlive()
                && !player.isSpectator()
                && !player.getAbilities().instabuild;
    }

    private static boolean consume(Ctx ctx, ItemEntity drop, boolean scoped) {
        try {
            ServerPlayer player = ctx.player;
            if (!eligible(ctx.level, player)
                    || drop.level() != ctx.level
                    || drop.getClass() != ItemEntity.class) {
                return false;
            }
            if (drop.distanceToSqr(ctx.pos.getX() + 0.5D, ctx.pos.getY() + 0.5D, ctx.pos.getZ() + 0.5D)
                    > MAX_DROP_DISTANCE_SQR) {
                return false;
            }
            ItemStack stack = drop.getItem();
            if (stack.isEmpty()
                    || Bruecke2.triFalse(EventHooks.fireItemPickupPre(drop, player).canPickup())) {
                return false;
            }
            // Event handlers may have swapped or emptied the drop's stack. The identity check
            // ensures the stack about to be shrunk is still the one the drop holds.
            if (drop.getItem() != stack || stack.isEmpty()) {
                return false;
            }

            // Copied before insertion because addDirectHarvest shrinks stack in place. The copy
            // keeps the original item and count for the event, the statistic and the receipt.
            ItemStack cargo = stack.copy();
            int before = stack.getCount();
            LooseStoneHarvest.addDirectHarvest(player.getInventory(), stack);
            // Example: a stack of 5 that is left at 2 gives inserted = 3. A stack that stays at 5
            // gives 0 and counts as a full inventory.
            int inserted = before - stack.getCount();
            if (inserted <= 0) {
                ItemNoticeApi.inventoryFull(player);
                trace(player, cargo, 0, before, scoped);
                return false;
            }

            EventHooks.fireItemPickupPost(drop, player, cargo);
            player.awardStat(Stats.ITEM_PICKED_UP.get(cargo.getItem()), inserted);
            ConfirmedItemReceipt.confirmedInventoryInsert(player, cargo, inserted);
            pickupSound(ctx.level, player);
            trace(player, cargo, inserted, stack.getCount(), scoped);
            // true only when the whole stack fit in the inventory. That result is what lets the
            // caller suppress or discard the entity.
            if (stack.isEmpty()) {
                return true;
            }

            ItemNoticeApi.inventoryFull(player);
            // For the emission path the drop is not yet spawned and already holds the shrunken
            // stack, so returning false spawns just the remainder. A scoped drop instead gets a
            // fresh copy of the remainder set on it.
            if (scoped) {
                drop.setItem(stack.copy());
            }
            return false;
        } catch (RuntimeException | LinkageError e) {
            warn("taking a drop into the inventory failed; the original spawn is used", e);
            return false;
        }
    }

    private static void pickupSound(ServerLevel level, ServerPlayer player) {
        long tick = level.getGameTime();
        if (tick == lastSoundTick) {
            return;
        }
        lastSoundTick = tick;
        // Each nextFloat is in [0, 1), so the difference lies in (-1, 1) and the pitch in (0.6,
        // 3.4).
        float pitch = (level.getRandom().nextFloat() - level.getRandom().nextFloat()) * 1.4F + 2.0F;
        level.playSound(null, player.getX(), player.getY(), player.getZ(),
                SoundEvents.ITEM_PICKUP, SoundSource.PLAYERS, 0.2F, pitch);
    }

    private static void trace(ServerPlayer player, ItemStack cargo, int inserted, int rest, boolean scoped) {
        if (TRACE) {
            LOGGER.info("B7TRACE directHarvest player={} item={} inserted={} rest={} via={}",
                    player.getScoreboardName(), cargo.getItem(), inserted, rest, scoped ? "scope" : "event");
        }
    }

    private static void warn(String message, Throwable e) {
        // Only the first failure in the process is logged. Later failures fall back silently.
        if (!warned) {
            warned = true;
            LOGGER.warn("Direct harvest: {}", message, e);
        }
    }

    private record Ctx(ServerLevel level, BlockPos pos, ServerPlayer player) {
    }
}
