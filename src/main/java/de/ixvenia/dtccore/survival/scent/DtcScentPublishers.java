/*
 * Keeps the per-level scent registry in step with carcasses, dropped items and players, and does
 * so only on server levels. A join event schedules a first publish for the next tick. Tick
 * handlers then refresh each carrier on a staggered period, and removal calls drop a carrier when
 * its entity leaves, stops qualifying or the scent system is disabled. Carriers are keyed by the
 * entity UUID passed to upsertCarrier and removeCarrier. Carcass carriers get a feed callback that
 * takes meat from the live carcass. Player inventory scans are cached per player and cleared on
 * leave and on server stop.
 */
package de.ixvenia.dtccore.survival.scent;

import de.ixvenia.dtccore.DtcCore;
import de.ixvenia.dtccore.api.HygieneApi;
import de.ixvenia.dtccore.api.ScentApi;
import de.ixvenia.dtccore.api.ScentFeedCallback;
import de.ixvenia.dtccore.api.ScentHandle;
import de.ixvenia.dtccore.config.ServerConfig;
import de.ixvenia.dtccore.entity.CarcassEntity;
import de.ixvenia.dtccore.registry.ModSounds;
import de.ixvenia.dtccore.survival.hygiene.BloodyHandsService;

import java.util.Map;
import java.util.Optional;
import java.util.UUID;
import java.util.WeakHashMap;

import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.core.registries.Registries;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.TickTask;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundSource;
import net.minecraft.tags.TagKey;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.SubscribeEvent;
import de.calsator.neofab.fml.common.EventBusSubscriber;
import de.calsator.neofab.neoforge.event.entity.EntityJoinLevelEvent;
import de.calsator.neofab.neoforge.event.entity.EntityLeaveLevelEvent;
import de.calsator.neofab.neoforge.event.server.ServerStoppingEvent;
import de.calsator.neofab.neoforge.event.tick.EntityTickEvent;
import de.calsator.neofab.neoforge.event.tick.PlayerTickEvent;

/** Publishes scent sources from carcasses, dropped items and players, and lets carcass scents feed consumers. */
@EventBusSubscriber(modid = "b7_core")
public final class DtcScentPublishers {
    public static final TagKey<Item> RAW_MEAT = TagKey.create(Registries.ITEM, DtcCore.id("scent_sources/raw_meat"));
    public static final TagKey<Item> STRONG_SCENT = TagKey.create(Registries.ITEM, DtcCore.id("scent_sources/strong"));
    /**
     * Player carriers are published with a lifetime of this period plus 20 ticks, so each one
     * lasts past the gap until the next refresh.
     */
    private static final int PLAYER_REFRESH_TICKS = 40;
    private static final int ENTITY_REFRESH_TICKS = 20;
    /**
     * Weak keys let a player whose leave event never arrives still be collected instead of being
     * held by this cache.
     */
    private static final Map<ServerPlayer, InventoryScentSignature> INVENTORY_SIGNATURES = new WeakHashMap<>();

    private DtcScentPublishers() {
    }

    @SubscribeEvent
    private static void onEntityJoin(EntityJoinLevelEvent event) {
        if (!(event.getLevel() instanceof ServerLevel level) || !ServerConfig.scentSystemEnabled()) {
            return;
        }
        Entity entity = event.getEntity();
        MinecraftServer server = level.getServer();
        // The lambda captures the entity and level, so it must check them again when it runs a
        // tick later.
        server.schedule(new TickTask(
                server.getTickCount() + 1,
                () -> publishJoinedEntity(level, entity)));
    }

    private static void publishJoinedEntity(ServerLevel level, Entity entity) {
        // Between join and the scheduled task the entity may have been removed or moved to another
        // level; either way nothing is published.
        if (entity.isRemoved() || entity.level() != level) return;
        if (entity instanceof CarcassEntity carcass) refreshCarcass(level, carcass); else if (entity instanceof ItemEntity item) publishDroppedItem(level, item);
    }

    @SubscribeEvent
    private static void onEntityTick(EntityTickEvent.Post event) {
        Entity entity = event.getEntity();
        // The entity id staggers refreshes across ticks. An entity with id 7 refreshes at
        // tickCount 13, 33, 53 and so on, and floorMod stays non-negative even when the sum
        // overflows.
        if (!(entity.level() instanceof ServerLevel level)
                || !(entity instanceof CarcassEntity || entity instanceof ItemEntity)
                || Math.floorMod(entity.tickCount + entity.getId(), ENTITY_REFRESH_TICKS) != 0) return;
        if (entity instanceof CarcassEntity carcass) {
            if (ServerConfig.scentSystemEnabled()) refreshCarcass(level, carcass);
            else {
                // With scent disabled, a carcass still updates its derived state for the current
                // game time, but its carrier is withdrawn.
                carcass.refreshDerivedState(level.getGameTime());
                ScentApi.removeCarrier(level, carcass.getUUID());
            }
        } else if (ServerConfig.scentSystemEnabled()) publishDroppedItem(level, (ItemEntity) entity);
        else ScentApi.removeCarrier(level, entity.getUUID());
    }

    @SubscribeEvent
    private static void onEntityLeave(EntityLeaveLevelEvent event) {
        if (event.getLevel() instanceof ServerLevel level
                && (event.getEntity() instanceof CarcassEntity || event.getEntity() instanceof ItemEntity)) {
            ScentApi.removeCarrier(level, event.getEntity().getUUID());
        }
        // A leaving player only loses the cached signature here; its carrier is not removed by
        // this handler.
        if (event.getEntity() instanceof ServerPlayer player) INVENTORY_SIGNATURES.remove(player);
    }

    @SubscribeEvent
    private static void onPlayerTick(PlayerTickEvent.Post event) {
        if (!(event.getEntity() instanceof ServerPlayer player)
                || Math.floorMod(player.tickCount + player.getUUID().hashCode(), PLAYER_REFRESH_TICKS) != 0) {
            return;
        }
        ServerLevel level = player.level();
        if (!ServerConfig.scentSystemEnabled()) {
            ScentApi.removeCarrier(level, player.getUUID());
            return;
        }

        // An open wound takes precedence over bloody hands, and inventory scent replaces either
        // one only when it is strictly stronger. An open wound at 1.8 keeps priority over raw meat
        // at 1.4 but loses to offal at 2.2, which then brings range 40.
        ScentType type = null;
        double strength = 0.0;
        double range = 0.0;
        if (BloodyHandsService.hasOpenWound(player)) {
            type = ScentType.BLEEDING_ENTITY;
            strength = 1.8;
            range = 36.0;
        } else if (ServerConfig.bloodyHandsEnabled() && BloodyHandsService.isBloody(player)) {
            type = ScentType.BLOODY_HANDS;
            strength = 0.8;
            range = 20.0;
        }
        InventoryScentSignature inventoryScent = INVENTORY_SIGNATURES
                .computeIfAbsent(player, ignored -> new InventoryScentSignature())
                .refreshIfChanged(player);
        if (inventoryScent.type != null && inventoryScent.strength > strength) {
            type = inventoryScent.type;
            strength = inventoryScent.strength;
            range = inventoryScent.range;
        }
        if (type != null) {
            ScentRegistry.forLevel(level).upsertCarrier(
                    type, player.position(), strength, limitedRange(range), PLAYER_REFRESH_TICKS + 20L,
                    outdoors(level, player.position()), player.getUUID(), null);
        } else {
            ScentApi.removeCarrier(level, player.getUUID());
        }
    }

    /**
     * Strength is 1.5 times the carcass's current scent with a floor of 1.0, so a scent of 0.4
     * gives 1.0. Lifetime is at least 20 ticks. Returns empty while scent is disabled.
     */
    public static Optional<ScentHandle> publishProcessing(
            ServerLevel level, CarcassEntity carcass, long lifetimeTicks
    ) {
        if (!ServerConfig.scentSystemEnabled()) return Optional.empty();
        return ScentApi.add(
                level,
                ScentType.CARCASS_PROCESSING,
                carcass.position(),
                Math.max(1.0, carcass.scentStrength(level.getGameTime()) * 1.5),
                limitedRange(42.0),
                Math.max(20L, lifetimeTicks),
                outdoors(level, carcass.position()),
                null,
                null);
    }

    /**
     * Particles show where the trace is, then a blood trail with strength of at least 0.1 is added
     * for the configured duration; returns empty while scent is disabled.
     */
    public static Optional<ScentHandle> publishBloodTrace(ServerLevel level, Vec3 position, double strength) {
        if (!ServerConfig.scentSystemEnabled()) return Optional.empty();
        level.sendParticles(ParticleTypes.DAMAGE_INDICATOR, position.x(), position.y() + 0.15,
                position.z(), 3, 0.22, 0.05, 0.22, 0.01);
        return ScentApi.add(
                level,
                ScentType.BLOOD_TRAIL,
                position,
                Math.max(0.1, strength),
                limitedRange(36.0),
                ServerConfig.bloodTraceDurationTicks(),
                outdoors(level, position));
    }

    public static void refreshCarcass(ServerLevel level, CarcassEntity carcass) {
        // Derived state is refreshed first so that the claimed and remaining-meat checks, and the
        // strength and lifetime read below, match the current game time.
        carcass.refreshDerivedState(level.getGameTime());
        if (carcass.isClaimed() || carcass.remainingMeat() <= 0) {
            ScentApi.removeCarrier(level, carcass.getUUID());
            return;
        }
        UUID carcassId = carcass.getUUID();
        ScentRegistry.forLevel(level).upsertCarrier(
                ScentType.CARCASS,
                carcass.position(),
                carcass.scentStrength(level.getGameTime()),
                limitedRange(48.0),
                carcass.scentLifetimeTicks(level.getGameTime()),
                outdoors(level, carcass.position()),
                carcassId,
                (feedLevel, consumer, source) -> feedCarcass(feedLevel, carcassId));
    }

    /**
     * Each feed consumes one unit of meat and calls accelerateDecay with 80. It plays a sound
     * pitched between 0.85 and 1.05 and shows particles. It returns CONTINUE while meat remains,
     * so a carcass with 1 unit left answers SOURCE_DEPLETED after this feed.
     */
    private static ScentFeedCallback.Result feedCarcass(ServerLevel level, UUID carcassId) {
        Entity entity = level.getEntity(carcassId);
        if (!(entity instanceof CarcassEntity carcass) || carcass.isRemoved() || carcass.remainingMeat() <= 0) {
            return ScentFeedCallback.Result.SOURCE_DEPLETED;
        }
        int consumed = carcass.consumeMeat(1, level.getGameTime());
        // consumeMeat may consume nothing even when remainingMeat was positive, and that counts as
        // depletion.
        if (consumed <= 0) return ScentFeedCallback.Result.SOURCE_DEPLETED;
        carcass.accelerateDecay(80L);
        level.playSound(null, carcass.blockPosition(), ModSounds.ZOMBIE_FEED.get(),
                SoundSource.HOSTILE, 0.45F, 0.85F + level.getRandom().nextFloat() * 0.2F);
        level.sendParticles(ParticleTypes.DAMAGE_INDICATOR, carcass.getX(), carcass.getY() + 0.35,
                carcass.getZ(), 2, 0.18, 0.08, 0.18, 0.01);
        return carcass.remainingMeat() > 0 ? ScentFeedCallback.Result.CONTINUE
                : ScentFeedCallback.Result.SOURCE_DEPLETED;
    }

    /**
     * Precedence is strong-scent tag, then raw meat, then a bloody butchering tool, with lifetime
     * 1200 ticks. A stack matching none removes the carrier, which also clears a scent published
     * before the stack changed.
     */
    private static void publishDroppedItem(ServerLevel level, ItemEntity itemEntity) {
        ItemStack stack = itemEntity.getItem();
        ScentType type;
        double strength;
        double range;
        if (stack.is(STRONG_SCENT)) {
            type = ScentType.OFFAL;
            strength = 2.0;
            range = 36.0;
        } else if (stack.is(RAW_MEAT)) {
            type = ScentType.RAW_MEAT;
            strength = 1.25;
            range = 28.0;
        } else if (HygieneApi.isButcheringToolBloody(stack)) {
            type = ScentType.BLOODY_HANDS;
            strength = 1.0;
            range = 24.0;
        } else {
            ScentApi.removeCarrier(level, itemEntity.getUUID());
            return;
        }
        ScentRegistry.forLevel(level).upsertCarrier(type, itemEntity.position(), strength,
                limitedRange(range), 20L * 60L, outdoors(level, itemEntity.position()),
                itemEntity.getUUID(), null);
    }

    /**
     * Clamps to the configured maximum; with a maximum of 32, a desired 48 becomes 32.
     */
    private static double limitedRange(double desired) {
        return Math.min(desired, ServerConfig.maximumScentRange());
    }

    private static boolean outdoors(ServerLevel level, Vec3 position) {
        // BlockPos.containing floors each coordinate to find the block checked for sky access.
        return level.canSeeSky(BlockPos.containing(position));
    }

    @SubscribeEvent
    private static void onServerStopping(ServerStoppingEvent event) {
        INVENTORY_SIGNATURES.clear();
    }

    /** Cached strongest scent source in a player's inventory, recomputed only when the inventory changes. */
    private static final class InventoryScentSignature {
        /**
         * The MIN_VALUE sentinel makes the first call scan unless the inventory counter happens to
         * equal it.
         */
        private int inventoryRevision = Integer.MIN_VALUE;
        private ScentType type;
        private double strength;
        private double range;

        private InventoryScentSignature refreshIfChanged(ServerPlayer player) {
            Inventory inventory = player.getInventory();
            int currentRevision = inventory.getTimesChanged();
            if (currentRevision == inventoryRevision) return this;
            inventoryRevision = currentRevision;
            // Fields are reset before scanning so that removing the last scented item clears the
            // signature.
            type = null;
            strength = 0.0;
            range = 0.0;
            // A strong-scent item wins at once and stops the scan. Raw meat and bloody tools only
            // replace a weaker result, so raw meat at 1.4 beats a bloody tool at 1.1 whatever
            // their slot order.
            for (int slot = 0; slot < inventory.getContainerSize(); slot++) {
                ItemStack stack = inventory.getItem(slot);
                if (stack.is(STRONG_SCENT)) {
                    type = ScentType.OFFAL;
                    strength = 2.2;
                    range = 40.0;
                    break;
                }
                if (stack.is(RAW_MEAT) && strength < 1.4) {
                    type = ScentType.RAW_MEAT;
                    strength = 1.4;
                    range = 32.0;
                }
                if (HygieneApi.isButcheringToolBloody(stack) && strength < 1.1) {
                    type = ScentType.BLOODY_HANDS;
                    strength = 1.1;
                    range = 24.0;
                }
            }
            return this;
        }
    }
}
