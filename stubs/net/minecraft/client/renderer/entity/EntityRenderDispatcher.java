// Stand-in for the game's EntityRenderDispatcher: plain, only what b7_core calls.
package net.minecraft.client.renderer.entity;

import java.util.Map;

import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.client.renderer.entity.player.AvatarRenderer;
import net.minecraft.client.renderer.entity.state.EntityRenderState;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.player.PlayerModelType;

import org.jspecify.annotations.Nullable;

/** Finds the renderer of an entity: a client player's by its skin model, others' by entity type. */
public class EntityRenderDispatcher {
    private Map<EntityType<?>, EntityRenderer<?, ?>> renderers = Map.of();
    private Map<PlayerModelType, AvatarRenderer<AbstractClientPlayer>> playerRenderers = Map.of();

    /** Installs the renderers made from the registered providers. */
    public void setRenderers(Map<EntityType<?>, EntityRenderer<?, ?>> renderers,
            Map<PlayerModelType, AvatarRenderer<AbstractClientPlayer>> playerRenderers) {
        this.renderers = Map.copyOf(renderers);
        this.playerRenderers = Map.copyOf(playerRenderers);
    }

    public @Nullable EntityRenderer<?, ?> getRenderer(Entity entity) {
        if (entity instanceof AbstractClientPlayer player) {
            return playerRenderers.get(player.getSkin().model());
        }
        return renderers.get(entity.getType());
    }

    /**
     * The renderer that draws an extracted render state. The stand-in's states do not name their
     * entity type, so no renderer is found by state.
     */
    public @Nullable EntityRenderer<?, ?> getRenderer(EntityRenderState state) {
        return null;
    }
}
