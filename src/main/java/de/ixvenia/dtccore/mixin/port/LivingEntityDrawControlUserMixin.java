/*
 * Each time an entity starts or changes item use, the entity and its item are passed to
 * DrawControlUsers.register: once after m_6672_ returns, using the stack m_21211_ then reports,
 * and again at the start of m_142106_, using the incoming stack.
 */
package de.ixvenia.dtccore.mixin.port;

import de.ixvenia.dtccore.archery.DrawControlUsers;

import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ItemStack;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Meldet Beginn und Wechsel der Item-Nutzung eines Entities bei
 * {@link DrawControlUsers}.
 */
@Mixin(LivingEntity.class)
abstract class LivingEntityDrawControlUserMixin {

    @Inject(method = "m_6672_(Lnet/minecraft/world/InteractionHand;)V", at = @At("RETURN"))
    private void dtcCore$startUsing(InteractionHand hand, CallbackInfo info) {
        LivingEntity self = (LivingEntity) (Object) this;
        // Read after the target method returns, so m_21211_ reports the state that method left
        // behind rather than the one before it ran.
        DrawControlUsers.register(self, self.m_21211_());
    }

    @Inject(method = "m_142106_(Lnet/minecraft/world/item/ItemStack;)V", at = @At("HEAD"))
    private void dtcCore$updateUsing(ItemStack newItem, CallbackInfo info) {
        // Injected at HEAD, so register sees the new stack before m_142106_ applies it.
        DrawControlUsers.register((LivingEntity) (Object) this, newItem);
    }
}
