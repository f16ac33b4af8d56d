/*
 * Redirects both renderer lookups of the dispatcher to the trader renderer when the entity or its
 * render state calls for it, and falls back to the vanilla lookup otherwise.
 */
package de.ixvenia.dtccore.mixin.client;

import com.llamalad7.mixinextras.injector.wrapmethod.WrapMethod;
import com.llamalad7.mixinextras.injector.wrapoperation.Operation;

import de.ixvenia.dtccore.haendler.HaendlerDarstellung;
import de.ixvenia.dtccore.haendler.HaendlerRenderState;

import net.minecraft.client.renderer.entity.EntityRenderDispatcher;
import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.client.renderer.entity.state.EntityRenderState;
import net.minecraft.world.entity.Entity;

import org.spongepowered.asm.mixin.Mixin;

/**
 * A trader is drawn by the trader renderer, both when the renderer of the entity is chosen and
 * when the one of its extracted render state is; everything else keeps the vanilla choice.
 */
@Mixin(EntityRenderDispatcher.class)
abstract class EntityRenderDispatcherHaendlerMixin {
    /**
     * The whole lookup is wrapped and HaendlerDarstellung is asked first. A non-null answer is
     * returned directly and the vanilla lookup is never called.
     */
    @WrapMethod(method = "getRenderer(Lnet/minecraft/world/entity/Entity;)Lnet/minecraft/client/renderer/entity/EntityRenderer;")
    private EntityRenderer<?, ?> dtcCore$haendler(Entity entity, Operation<EntityRenderer<?, ?>> original) {
        EntityRenderer<?, ?> haendler = HaendlerDarstellung.fuer(entity);
        return haendler != null ? haendler : original.call(entity);
    }

    /**
     * The state overload is wrapped too, because a renderer is also chosen from an extracted
     * state; without this wrapper a HaendlerRenderState would go to the vanilla lookup.
     */
    @WrapMethod(method = "getRenderer(Lnet/minecraft/client/renderer/entity/state/EntityRenderState;)"
            + "Lnet/minecraft/client/renderer/entity/EntityRenderer;")
    private EntityRenderer<?, ?> dtcCore$haendlerZustand(EntityRenderState state,
            Operation<EntityRenderer<?, ?>> original) {
        // Only the trader renderer makes this state type, so the state names the renderer.
        EntityRenderer<?, ?> haendler = state instanceof HaendlerRenderState ? HaendlerDarstellung.fuerZustand() : null;
        // Any other state, or a null from fuerZustand, falls through to the vanilla lookup with
        // the same state.
        return haendler != null ? haendler : original.call(state);
    }
}
