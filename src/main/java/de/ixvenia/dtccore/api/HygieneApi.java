/*
 * Passes bloody-hands queries and changes to BloodyHandsService and keeps the butchering-tool
 * blood marker as a boolean data component on the stack. It holds at most one food-poisoning
 * handler in an atomic reference. The handler is bound and unbound by owner identifier with
 * compare-and-set, and applyBoundDisease forwards to whichever handler is bound at the moment of
 * the call.
 */
package de.ixvenia.dtccore.api;

import de.ixvenia.dtccore.registry.ModDataComponents;
import de.ixvenia.dtccore.survival.harvesting.ButcheringTools;
import de.ixvenia.dtccore.survival.hygiene.BloodyHandsService;

import java.util.Objects;
import java.util.concurrent.atomic.AtomicReference;

import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;

/**
 * Hygiene contract: bloody hands, bloody butchering tools and an optional delegated
 * food-poisoning handler that applies only while an owner is bound.
 */
public final class HygieneApi {
    private static final AtomicReference<DiseaseBinding> DISEASE = new AtomicReference<>();

    private HygieneApi() {
    }

    public static boolean isBloody(Player player) {
        return BloodyHandsService.isBloody(player);
    }

    public static boolean setBloody(Player player) {
        return BloodyHandsService.setBloody(player);
    }

    public static boolean clearBloody(Player player) {
        return BloodyHandsService.clearBloody(player);
    }

    public static boolean markButcheringToolBloody(ItemStack stack) {
        // Unsuitable stacks and tools already marked return false, so true means the marker was
        // newly added.
        if (!ButcheringTools.isSuitable(stack) || isButcheringToolBloody(stack)) {
            return false;
        }
        stack.set(ModDataComponents.BLOODY_BUTCHERING_TOOL.get(), true);
        return true;
    }

    public static boolean isButcheringToolBloody(ItemStack stack) {
        // Only an explicit true counts; an absent component or an empty stack reads as not bloody.
        return !stack.isEmpty() && Boolean.TRUE.equals(stack.get(ModDataComponents.BLOODY_BUTCHERING_TOOL.get()));
    }

    /** Removes the blood marker from a butchering tool; hands are left untouched. */
    public static boolean clearButcheringToolBlood(ItemStack stack) {
        if (!isButcheringToolBloody(stack)) {
            return false;
        }
        stack.remove(ModDataComponents.BLOODY_BUTCHERING_TOOL.get());
        return true;
    }

    /** First owner wins. */
    public static boolean bindDiseaseSystem(Identifier owner, FoodPoisoningHandler handler) {
        return DISEASE.compareAndSet(null,
                new DiseaseBinding(Objects.requireNonNull(owner), Objects.requireNonNull(handler)));
    }

    public static boolean unbindDiseaseSystem(Identifier owner) {
        DiseaseBinding current = DISEASE.get();
        // Only the bound owner can unbind, and the compare-and-set fails if the binding changed
        // after the read.
        return current != null && current.owner.equals(owner) && DISEASE.compareAndSet(current, null);
    }

    public static boolean applyBoundDisease(ServerPlayer player, ItemStack food, int effectTicks, int amplifier) {
        DiseaseBinding binding = DISEASE.get();
        // With nothing bound this returns false without touching the player; otherwise the
        // handler's own result is returned.
        return binding != null && binding.handler.apply(player, food, effectTicks, amplifier);
    }

    private record DiseaseBinding(Identifier owner, FoodPoisoningHandler handler) {
    }
}
