/*
 * Tracks blood on a player's hands as a level from 0 to MAX_BLOOD_LEVEL, stored in the BLOOD_LEVEL
 * attachment alongside a BLOODY_HANDS flag, and turns it into a chance of illness when hand-eaten
 * food is finished. register hooks three listeners. One handles the end of item use for curing and
 * poisoning. Two run after each player tick: one raises contamination every 20 ticks from held raw
 * items and open wounds, and the other washes one level off in rain. contaminate only raises the
 * level, reduceBlood lowers it and clearBloody removes both attachments. When bloodyHandsEnabled
 * is off, both tick handlers clear existing blood.
 */
package de.ixvenia.dtccore.survival.hygiene;

import de.calsator.neofab.Bruecke;
import de.calsator.neofab.Bruecke2;
import de.calsator.neofab.neoforge.common.NeoForge;
import de.calsator.neofab.neoforge.event.entity.living.LivingEntityUseItemEvent;
import de.calsator.neofab.neoforge.event.tick.PlayerTickEvent;
import de.ixvenia.dtccore.DtcCore;
import de.ixvenia.dtccore.api.HygieneApi;
import de.ixvenia.dtccore.config.ServerConfig;
import de.ixvenia.dtccore.registry.ModAttachments;
import de.ixvenia.dtccore.registry.ModEffects;

import net.minecraft.core.registries.Registries;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.tags.TagKey;
import net.minecraft.util.Mth;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;

/** Server behavior for persistent blood contamination and hand-eaten food infection risk. */
public final class BloodyHandsService {

    public static final TagKey<Item> HAND_EATEN_FOODS =
            TagKey.create(Registries.ITEM, DtcCore.id("hand_eaten_foods"));
    public static final TagKey<Item> SAFE_FOOD_CONTAINERS =
            TagKey.create(Registries.ITEM, DtcCore.id("safe_food_containers"));
    public static final TagKey<Item> RAW_CONTAMINANTS =
            TagKey.create(Registries.ITEM, DtcCore.id("raw_contaminants"));
    public static final TagKey<Item> INFECTION_TREATMENTS =
            TagKey.create(Registries.ITEM, DtcCore.id("infection_treatments"));
    public static final TagKey<MobEffect> OPEN_WOUNDS =
            TagKey.create(Registries.MOB_EFFECT, DtcCore.id("open_wounds"));

    /**
     * Upper bound for every stored or derived blood level, and the divisor that scales the
     * poisoning chance.
     */
    public static final int MAX_BLOOD_LEVEL = 3;
    public static final boolean DEFAULT_FOOD_POISONING_ENABLED = true;
    public static final double DEFAULT_FOOD_POISONING_CHANCE = 0.1D;
    public static final int DEFAULT_FOOD_POISONING_DURATION_TICKS = 600;
    public static final int DEFAULT_FOOD_POISONING_AMPLIFIER = 0;

    private BloodyHandsService() {}

    /**
     * register already calls registerRainWashing, so calling both registers the rain handler
     * twice.
     */
    public static void register() {
        Bruecke.addListener(NeoForge.EVENT_BUS, BloodyHandsService::onItemUseFinished, LivingEntityUseItemEvent.Finish.class);
        Bruecke.addListener(NeoForge.EVENT_BUS, BloodyHandsService::onPlayerTick, PlayerTickEvent.Post.class);
        registerRainWashing();
    }


    public static void registerRainWashing() {
        Bruecke.addListener(NeoForge.EVENT_BUS, BloodyHandsService::onRainTick, PlayerTickEvent.Post.class);
    }

    public static boolean isBloody(Player player) {
        return bloodLevel(player) > 0;
    }

    /**
     * A positive BLOOD_LEVEL wins and is clamped to 0..3. Otherwise a true BLOODY_HANDS flag alone
     * reads as level 3, and anything else reads as 0.
     */
    public static int bloodLevel(Player player) {
        Integer level = Bruecke2.anhang_getExistingDataOrNull(player, ModAttachments.BLOOD_LEVEL);
        if (level != null && level > 0) {
            return Mth.clamp(level, 0, MAX_BLOOD_LEVEL);
        }
        return Boolean.TRUE.equals(Bruecke2.anhang_getExistingDataOrNull(player, ModAttachments.BLOODY_HANDS))
                ? MAX_BLOOD_LEVEL
                : 0;
    }

    public static boolean setBloody(Player player) {
        return contaminate(player, MAX_BLOOD_LEVEL);
    }

    /**
     * Only raises the level. With a current level of 2, a request of 1 returns false and changes
     * nothing, while a request of 5 clamps to 3 and is stored. Both attachments are written and
     * synced, and the call does nothing when the feature is disabled or on the client.
     */
    public static boolean contaminate(Player player, int requestedLevel) {
        if (!ServerConfig.bloodyHandsEnabled() || player.level().isClientSide()) return false;
        int level = Mth.clamp(requestedLevel, 0, MAX_BLOOD_LEVEL);
        if (level <= bloodLevel(player)) return false;
        Bruecke2.anhang_setData(player, ModAttachments.BLOOD_LEVEL, level);
        Bruecke2.anhang_syncData(player, ModAttachments.BLOOD_LEVEL);
        Bruecke2.anhang_setData(player, ModAttachments.BLOODY_HANDS, true);
        Bruecke2.anhang_syncData(player, ModAttachments.BLOODY_HANDS);
        return true;
    }

    /**
     * Both attachments must go, since a leftover BLOODY_HANDS flag would make bloodLevel report 3
     * again.
     */
    public static boolean clearBloody(Player player) {
        if (player.level().isClientSide() || !isBloody(player)) return false;
        Bruecke2.anhang_removeData(player, ModAttachments.BLOOD_LEVEL);
        Bruecke2.anhang_syncData(player, ModAttachments.BLOOD_LEVEL);
        Bruecke2.anhang_removeData(player, ModAttachments.BLOODY_HANDS);
        Bruecke2.anhang_syncData(player, ModAttachments.BLOODY_HANDS);
        return true;
    }

    /** Lowers the blood level by the given amount, clearing the contamination when it reaches zero. */
    public static boolean reduceBlood(Player player, int amount) {
        int current = bloodLevel(player);
        if (player.level().isClientSide() || current == 0 || amount <= 0) return false;
        // Level 3 minus 1 stores 2 and leaves BLOODY_HANDS true, which bloodLevel ignores while
        // BLOOD_LEVEL is positive. Level 1 minus 1 reaches 0 and clears both attachments.
        int reduced = Math.max(0, current - amount);
        if (reduced == 0) return clearBloody(player);
        Bruecke2.anhang_setData(player, ModAttachments.BLOOD_LEVEL, reduced);
        Bruecke2.anhang_syncData(player, ModAttachments.BLOOD_LEVEL);
        return true;
    }

    public static boolean hasOpenWound(Player player) {
        // Any active effect whose effect is in the OPEN_WOUNDS tag counts.
        for (MobEffectInstance effect : player.getActiveEffects()) {
            if (effect.getEffect().is(OPEN_WOUNDS)) return true;
        }
        return false;
    }

    /**
     * Returns whether a bound disease or food poisoning was applied.
     */
    public static boolean tryApplyFoodPoisoning(
            ServerPlayer player,
            ItemStack consumed,
            boolean enabled,
            double chance,
            int durationTicks,
            int amplifier
    ) {
        // bloodyHandsEnabled is not consulted here, so onItemUseFinished folds it into the enabled
        // argument.
        if (!enabled || !isBloody(player) || durationTicks <= 0
                || !Double.isFinite(chance) || chance <= 0.0D) {
            return false;
        }
        // Only HAND_EATEN_FOODS items can infect, and the SAFE_FOOD_CONTAINERS tag overrides that.
        if (!consumed.is(HAND_EATEN_FOODS) || consumed.is(SAFE_FOOD_CONTAINERS)) return false;
        double effectiveChance = effectiveFoodPoisoningChance(bloodLevel(player), chance);
        // nextDouble lies in [0, 1), so an effective chance of 1 always infects and a chance of 0
        // never does.
        if (player.getRandom().nextDouble() >= effectiveChance) return false;
        int boundedAmplifier = Mth.clamp(amplifier, 0, 255);
        // A disease bound to the consumed item is tried first. Only when that reports nothing
        // applied does the plain FOOD_POISONING effect follow, which is not ambient and shows
        // particles and an icon.
        if (HygieneApi.applyBoundDisease(
                player, consumed, durationTicks, boundedAmplifier)) {
            return true;
        }
        return player.addEffect(new MobEffectInstance(
                ModEffects.FOOD_POISONING, durationTicks, boundedAmplifier, false, true, true));
    }

    /**
     * Scales linearly with blood level and caps the maximum at 1. With a maximum of 0.1, levels 1,
     * 2 and 3 give about 0.033, 0.067 and 0.1, and a maximum of 1.5 at level 3 gives 1.0.
     * Non-finite or non-positive maxima, and levels of 0 or less, give 0.
     */
    public static double effectiveFoodPoisoningChance(int bloodLevel, double configuredMaximum) {
        if (!Double.isFinite(configuredMaximum) || configuredMaximum <= 0.0D
                || bloodLevel <= 0) {
            return 0.0D;
        }
        double boundedMaximum = Math.min(1.0D, configuredMaximum);
        return boundedMaximum * Mth.clamp(bloodLevel, 0, MAX_BLOOD_LEVEL) / MAX_BLOOD_LEVEL;
    }

    /**
     * Succeeds only when the item is a treatment and FOOD_POISONING was present to remove.
     */
    public static boolean tryCureInfection(ServerPlayer player, ItemStack consumed) {
        return consumed.is(INFECTION_TREATMENTS)
                && player.removeEffect(ModEffects.FOOD_POISONING);
    }

    private static void onItemUseFinished(LivingEntityUseItemEvent.Finish event) {
        if (!(event.getEntity() instanceof ServerPlayer player)) return;
        // Curing runs before the poisoning roll, so an item tagged both as a treatment and as
        // hand-eaten can remove poisoning and then apply it again.
        tryCureInfection(player, event.getItem());
        tryApplyFoodPoisoning(
                player,
                event.getItem(),
                ServerConfig.bloodyHandsEnabled() && ServerConfig.foodPoisoningEnabled(),
                ServerConfig.foodPoisoningChance(),
                ServerConfig.foodPoisoningDurationTicks(),
                ServerConfig.foodPoisoningAmplifier());
    }

    private static void onPlayerTick(PlayerTickEvent.Post event) {
        if (!(event.getEntity() instanceof ServerPlayer player)) return;
        if (!ServerConfig.bloodyHandsEnabled()) {
            // While the feature is off, leftover blood is cleared on the 20-tick beat.
            if (player.tickCount % 20 == 0 && isBloody(player)) clearBloody(player);
            return;
        }
        if (player.tickCount % 20 != 0) return;
        updateContamination(player);
    }

    private static void onRainTick(PlayerTickEvent.Post event) {
        if (!(event.getEntity() instanceof ServerPlayer player)) return;
        if (!ServerConfig.bloodyHandsEnabled()) {
            if (player.tickCount % 20 == 0 && isBloody(player)) clearBloody(player);
            return;
        }
        if (rainWashDue(player.tickCount, player.getId(),
                ServerConfig.rainBloodWashIntervalTicks())
                && player.level().isRainingAt(player.blockPosition())) {
            reduceBlood(player, 1);
        }
    }

    /**
     * Adding the entity id staggers players so they do not all wash on the same tick. With an
     * interval of 100, tick 95 and id 5 sum to 100, so washing is due. The long cast keeps the sum
     * from overflowing, and floorMod handles negative sums. Intervals of 0 or less disable
     * washing.
     */
    static boolean rainWashDue(int tickCount, int entityId, int intervalTicks) {
        return intervalTicks > 0
                && Math.floorMod((long) tickCount + entityId, intervalTicks) == 0;
    }

    private static void updateContamination(ServerPlayer player) {
        Integer persistedLevel = Bruecke2.anhang_getExistingDataOrNull(
                player, ModAttachments.BLOOD_LEVEL);
        if ((persistedLevel == null || persistedLevel == 0)
                && Boolean.TRUE.equals(Bruecke2.anhang_getExistingDataOrNull(
                        player, ModAttachments.BLOODY_HANDS))) {
            contaminate(player, MAX_BLOOD_LEVEL);
        }
        // An item from RAW_CONTAMINANTS in either hand lifts the level to at least 2, and an open
        // wound lifts it to at least 1. Because contaminate never lowers the level, holding raw
        // items while wounded ends at 2.
        if (player.getMainHandItem().is(RAW_CONTAMINANTS)
                || player.getOffhandItem().is(RAW_CONTAMINANTS)) {
            contaminate(player, 2);
        }
        if (hasOpenWound(player)) contaminate(player, 1);
    }
}
