// Stand-in for the loader's EntityRenderersEvent: plain, only what b7_core calls.
package de.calsator.neofab.neoforge.client.event;

import de.calsator.neofab.fml.event.IModBusEvent;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.function.Supplier;

import net.minecraft.client.model.geom.ModelLayerLocation;
import net.minecraft.client.model.geom.builders.LayerDefinition;
import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.entity.player.AvatarRenderer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.player.PlayerModelType;
import net.neoforged.bus.api.Event;

import org.jspecify.annotations.Nullable;

/** The steps in which the client's entity renderers are set up. */
public abstract class EntityRenderersEvent extends Event implements IModBusEvent {

    /** Collects model layer definitions; a layer may be defined once. */
    public static class RegisterLayerDefinitions extends EntityRenderersEvent {
        private final Map<ModelLayerLocation, Supplier<LayerDefinition>> definitions = new LinkedHashMap<>();

        public void registerLayerDefinition(ModelLayerLocation location, Supplier<LayerDefinition> definition) {
            if (definitions.putIfAbsent(location, definition) != null) {
                throw new IllegalArgumentException("Layer " + location + " is already defined");
            }
        }

        /**
         * These getters on the collecting events exist only in the stub, so the start can read
         * what mods registered; the loader's events have none.
         */
        public Map<ModelLayerLocation, Supplier<LayerDefinition>> getLayerDefinitions() {
            return Map.copyOf(definitions);
        }
    }

    /** Collects the renderer provider of each entity type; a later one replaces an earlier one. */
    public static class RegisterRenderers extends EntityRenderersEvent {
        private final Map<EntityType<?>, EntityRendererProvider<?>> renderers = new LinkedHashMap<>();

        public <T extends Entity> void registerEntityRenderer(EntityType<? extends T> type,
                EntityRendererProvider<T> provider) {
            renderers.put(type, provider);
        }

        public Map<EntityType<?>, EntityRendererProvider<?>> getRenderers() {
            return Map.copyOf(renderers);
        }
    }

    /** Posted once the renderers exist, so layers can be added to them. */
    public static class AddLayers extends EntityRenderersEvent {
        private final EntityRendererProvider.Context context;
        private final Map<PlayerModelType, AvatarRenderer<AbstractClientPlayer>> playerRenderers;

        public AddLayers(EntityRendererProvider.Context context,
                Map<PlayerModelType, AvatarRenderer<AbstractClientPlayer>> playerRenderers) {
            this.context = context;
            this.playerRenderers = Map.copyOf(playerRenderers);
        }

        public EntityRendererProvider.Context getContext() {
            return context;
        }

        public Set<PlayerModelType> getSkins() {
            return playerRenderers.keySet();
        }

        /**
         * Only player renderers can be reached here; the loader's AddLayers can also give the
         * renderer of any entity type.
         */
        public @Nullable AvatarRenderer<AbstractClientPlayer> getPlayerRenderer(PlayerModelType skin) {
            return playerRenderers.get(skin);
        }
    }
}
