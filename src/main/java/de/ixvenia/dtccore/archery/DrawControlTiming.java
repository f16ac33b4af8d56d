/*
 * Adjusts bow charge and crossbow load time by the player's draw-control rank, but only while one
 * player keeps drawing the same single-count weapon instance. Each hook captures a Frame of
 * player, level, hand, slot and stack, then reads the rank. It re-validates the frame with
 * structural and current around the native call. Once validated, it applies
 * DrawControlTimingRules. Server hooks cancel a bow release with -1 when anything drifts; the
 * client prediction hooks fall back to native values instead.
 */
package de.ixvenia.dtccore.archery;

import de.ixvenia.dtccore.api.CharacterProgressionApi;
import de.ixvenia.dtccore.api.skill.CharacterSkillRanks;
import de.ixvenia.dtccore.api.skill.ClientSkillRanks;
import de.ixvenia.dtccore.tier.ToolFamily;

import java.util.Optional;
import java.util.function.IntSupplier;
import java.util.function.IntUnaryOperator;

import net.minecraft.core.component.DataComponents;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;

/** Side-aware hand, held-tool and rank fence around bow and crossbow draw timing. */
public final class DrawControlTiming {

    private DrawControlTiming() {}

    /**
     * The stack is later compared by identity; components holds a damage-stripped copy, so wear
     * taken during the draw is not seen as an item change.
     */
    private record Frame(Player player, Level level, InteractionHand hand, int slot,
            ItemStack stack, ItemStack components) {}

    /**
     * Record equality covers the rank and the snapshot object, so two reads count as equal only if
     * both compare equal.
     */
    private record Read(int rank, Object evidence) {}

    /**
     * Needs the player alive, present, in this level and not in creative or spectator. A server
     * player on a server level must also be on the server thread and be the exact object the
     * player list holds for its UUID. Every other pairing passes only on the client side.
     */
    private static boolean eligible(Player player, Level level) {
        if (player.level() != level || player.isRemoved() || !player.isAlive()
                || player.isCreative() || player.isSpectator()) {
            return false;
        }
        if (player instanceof ServerPlayer serverPlayer
                && level instanceof ServerLevel serverLevel) {
            return serverLevel.getServer().isSameThread()
                    && serverLevel.getServer().getPlayerList()
                            .getPlayer(player.getUUID()) == serverPlayer;
        }
        return level.isClientSide();
    }

    private static ItemStack normalized(ItemStack stack) {
        ItemStack copy = stack.copy();
        copy.remove(DataComponents.DAMAGE);
        return copy;
    }

    private static Frame capture(ItemStack stack, LivingEntity entity, boolean expectedCrossbow) {
        // Null unless a single bow or crossbow of the expected family is the very instance in use
        // in the active hand; the != tests compare identity, not contents.
        if (!(entity instanceof Player player)
                || !eligible(player, player.level())
                || stack.getCount() != 1
                || DrawControlWeapons.family(stack)
                != (expectedCrossbow ? ToolFamily.CROSSBOW : ToolFamily.BOW)
                || !player.isUsingItem()
                || player.getUseItem() != stack
                || player.getItemInHand(player.getUsedItemHand()) != stack) {
            return null;
        }
        return new Frame(player, player.level(), player.getUsedItemHand(),
                player.getInventory().getSelectedSlot(), stack, normalized(stack));
    }

    private static boolean structural(Frame frame) {
        // Also pins the selected hotbar slot and the non-damage components, so a slot switch or
        // item edit mid-draw makes the frame stale.
        return eligible(frame.player, frame.level)
                && frame.player.isUsingItem()
                && frame.player.getUseItem() == frame.stack
                && frame.player.getUsedItemHand() == frame.hand
                && frame.player.getItemInHand(frame.hand) == frame.stack
                && frame.player.getInventory().getSelectedSlot() == frame.slot
                && ItemStack.matches(frame.components, normalized(frame.stack));
    }

    /**
     * Reads the draw-control rank from the server's skill snapshot or, on the client,
     * from the client copy. Any failure counts as an unknown rank.
     */
    private static Optional<Read> read(Frame frame) {
        // Server players on a server level read the progression snapshot by UUID; all else uses
        // the client copy. An absent snapshot or a runtime exception gives an empty Optional, the
        // unknown rank.
        try {
            if (frame.player instanceof ServerPlayer player
                    && frame.level instanceof ServerLevel level) {
                return CharacterProgressionApi
                        .skillRanksSnapshot(level.getServer(), player.getUUID())
                        .map(ranks -> new Read(ranks.rank(
                                CharacterSkillRanks.Role.DRAW_CONTROL), ranks));
            }
            return ClientSkillRanks.read(frame.player)
                    .map(ranks -> new Read(ranks.rank(
                            CharacterSkillRanks.Role.DRAW_CONTROL), ranks));
        } catch (RuntimeException unavailable) {
            return Optional.empty();
        }
    }

    /**
     * The second read sits between two structural checks, so a change during the read itself is
     * caught.
     */
    private static boolean current(Frame frame, Optional<Read> before) {
        if (!structural(frame)) {
            return false;
        }
        Optional<Read> after = read(frame);
        return before.equals(after) && structural(frame);
    }

    /**
     * Scales the bow charge by the draw-control rank before the native release. If the
     * location, item, hand, slot or rank changed around the release, the shot is
     * cancelled with {@code -1}.
     */
    public static int arrowLoose(ItemStack stack, Level level, Player player, int charge,
            IntUnaryOperator original) {
        Frame frame = capture(stack, player, false);
        if (frame == null || frame.level != level) {
            return original.applyAsInt(charge);
        }
        Optional<Read> before = read(frame);
        // The rank was read before this check, so drift during that read cancels the shot rather
        // than scaling with a stale rank.
        if (!structural(frame)) {
            return -1;
        }
        // Example: 10 ticks at rank 3 become 10 * 20 / 16 = 12 on the native 20-tick scale.
        int adjusted = before
                .map(r -> DrawControlTimingRules.bowTicks(charge, r.rank))
                .orElse(charge);
        int result = original.applyAsInt(adjusted);
        // A negative native result is returned as is, skipping the after-release check.
        if (result < 0) {
            return result;
        }
        // A hand, slot, item or rank change during the native release turns a valid result into
        // -1.
        return current(frame, before) ? result : -1;
    }

    public static int crossbowDuration(ItemStack stack, LivingEntity user, IntSupplier original) {
        Frame frame = capture(stack, user, true);
        Optional<Read> before = frame == null ? Optional.empty() : read(frame);
        boolean stable = frame != null && structural(frame);
        // The native duration is computed exactly once on every call, even with no frame, between
        // the first read and the after-check.
        int nativeTicks = original.getAsInt();
        if (!stable || !current(frame, before)) {
            return nativeTicks;
        }
        // Example: 25 native ticks at rank 5 give ceil(250 / 15) = 17.
        return before.map(r -> DrawControlTimingRules.crossbowDuration(
                nativeTicks, r.rank)).orElse(nativeTicks);
    }

    /** Client-side prediction of the scaled bow charge. */
    public static int clientBowTicks(int nativeTicks, ItemStack stack, LivingEntity user) {
        if (!user.level().isClientSide()) {
            return nativeTicks;
        }
        Frame frame = capture(stack, user, false);
        if (frame == null) {
            return nativeTicks;
        }
        Optional<Read> before = read(frame);
        // Same scaling as arrowLoose, but any mismatch returns the native ticks instead of -1.
        return current(frame, before)
                ? before.map(r -> DrawControlTimingRules.bowTicks(
                        nativeTicks, r.rank)).orElse(nativeTicks)
                : nativeTicks;
    }

    /**
     * Client-side bow draw duration; only the vanilla 20-tick duration is replaced,
     * and an unknown rank keeps the native value.
     */
    public static float clientBowDuration(float nativeDuration, ItemStack stack,
            LivingEntity user) {
        if (!user.level().isClientSide() || nativeDuration != 20.0F) {
            return nativeDuration;
        }
        Frame frame = capture(stack, user, false);
        if (frame == null) {
            return nativeDuration;
        }
        Optional<Read> before = read(frame);
        // Example: rank 3 gives 16, rank 0 gives 20.
        return current(frame, before)
                ? before.map(r -> (float) DrawControlTimingRules.bowDuration(r.rank))
                        .orElse(nativeDuration)
                : nativeDuration;
    }
}
