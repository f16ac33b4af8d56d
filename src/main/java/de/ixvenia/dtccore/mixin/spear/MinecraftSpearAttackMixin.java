package de.ixvenia.dtccore.mixin.spear;

import de.ixvenia.dtccore.network.SpearStabPayload;
import de.ixvenia.dtccore.port.PiercingWeapon;
import de.ixvenia.dtccore.port.PortItems;
import de.ixvenia.dtccore.port201.PacketDistributor;
import de.ixvenia.dtccore.registry.ModDataComponents;

import net.minecraft.client.Minecraft;
import net.minecraft.client.Options;
import net.minecraft.client.multiplayer.MultiPlayerGameMode;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.client.ForgeHooksClient;
import net.minecraftforge.client.event.InputEvent;

import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * Client attack handling for piercing weapons: a left click sends a
 * {@link SpearStabPayload} to the server instead of running the vanilla attack,
 * and held attacks are suppressed while such a weapon is in the main hand.
 */
@Mixin(Minecraft.class)
public abstract class MinecraftSpearAttackMixin {

    @Shadow
    public LocalPlayer f_91074_;

    @Shadow
    public MultiPlayerGameMode f_91072_;

    @Shadow
    protected int f_91078_;

    @Shadow
    @Final
    public Options f_91066_;

    /**
     * Runs where {@code startAttack()} would fire Forge's attack-key event. Blocks the
     * attack when the item cannot attack; for piercing weapons, fires the key event
     * itself and, unless it is canceled, sends the stab to the server and ends the
     * vanilla attack with {@code true}.
     */
    @Inject(
            method = "m_202354_()Z",
            at = @At(
                    value = "INVOKE",
                    target = "Lnet/minecraftforge/client/ForgeHooksClient;onClickInput(ILnet/minecraft/client/KeyMapping;Lnet/minecraft/world/InteractionHand;)Lnet/minecraftforge/client/event/InputEvent$InteractionKeyMappingTriggered;",
                    remap = false
            ),
            cancellable = true
    )
    private void b7core$spearStartAttack(CallbackInfoReturnable<Boolean> cir) {
        // The cannot-attack check applies to every main-hand item, not only piercing weapons, and
        // makes the attack return false.
        ItemStack stack = this.f_91074_.m_21120_(InteractionHand.MAIN_HAND);
        if (PortItems.cannotAttackWithItem(this.f_91074_, stack, 0)) {
            cir.setReturnValue(false);
            return;
        }

        PiercingWeapon weapon = ModDataComponents.PIERCING_WEAPON.get(stack);
        // Items without the component fall through to Forge's own click event and the vanilla
        // attack.
        if (weapon == null) {
            return;
        }

        InteractionHand hand = InteractionHand.MAIN_HAND;
        // Fires the attack-key event here because setting the return value cancels the method, so
        // the vanilla onClickInput call is never reached.
        InputEvent.InteractionKeyMappingTriggered event = ForgeHooksClient.onClickInput(
                0, this.f_91066_.f_92096_, hand);
        // A canceled event may still swing the hand, and the attack then reports false with no
        // stab sent.
        if (event.isCanceled()) {
            if (event.shouldSwingHand()) {
                this.f_91074_.m_6674_(hand);
            }
            cir.setReturnValue(false);
            return;
        }

        ((MultiPlayerGameModeSpearAccessor) this.f_91072_).b7core$ensureHasSentCarriedItem();
        // The carried item is synchronised just before this, so the server resolves the stab with
        // the item held now.
        PacketDistributor.sendToServer(SpearStabPayload.INSTANCE);
        this.f_91074_.m_36334_();
        weapon.makeSound(this.f_91074_);

        if (event.shouldSwingHand()) {
            this.f_91074_.m_6674_(hand);
        }

        // Returning true ends the method before any vanilla entity or block attack runs.
        cir.setReturnValue(true);
    }

    /**
     * Stops {@code continueAttack} for piercing weapons in the main hand, so holding
     * the attack key does not keep attacking or mining.
     */
    @Inject(
            method = "m_91386_(Z)V",
            at = @At(
                    value = "INVOKE",
                    target = "Lnet/minecraft/client/player/LocalPlayer;m_6117_()Z"
            ),
            cancellable = true
    )
    private void b7core$spearContinueAttack(boolean held, CallbackInfo ci) {
        // Cancels at the first m_6117_ call, so for piercing weapons everything from there on is
        // skipped, whatever the value of held.
        ItemStack itemStack = this.f_91074_.m_21120_(InteractionHand.MAIN_HAND);

        if (ModDataComponents.PIERCING_WEAPON.has(itemStack)) {
            ci.cancel();
        }
    }
}
