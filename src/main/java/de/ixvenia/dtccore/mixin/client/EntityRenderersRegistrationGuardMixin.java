/*
 * Routes the single provider write in EntityRenderers.register through
 * RendererRegistrationConcurrencyGuard.
 */
package de.ixvenia.dtccore.mixin.client;

import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.llamalad7.mixinextras.injector.wrapoperation.WrapOperation;

import de.ixvenia.dtccore.client.compat.RendererRegistrationConcurrencyGuard;

import java.util.Map;

import net.minecraft.client.renderer.entity.EntityRenderers;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;

/** Entity renderer providers are written through the registration guard. */
@Mixin(EntityRenderers.class)
abstract class EntityRenderersRegistrationGuardMixin {
    /**
     * require and allow of 1 pin this wrapper to exactly one Map.put call in register.
     */
    @WrapOperation(
            method = "register",
            at = @At(value = "INVOKE", target = "Ljava/util/Map;put(Ljava/lang/Object;Ljava/lang/Object;)Ljava/lang/Object;"),
            require = 1,
            allow = 1)
    private static Object dtcCore$guardedPut(Map<Object, Object> providers, Object entityType, Object provider,
            Operation<Object> original) {
        // The guard receives the map, entity type and provider in place of the vanilla put, and
        // its return value is what register gets back from the call.
        return RendererRegistrationConcurrencyGuard.put(providers, entityType, provider);
    }
}
