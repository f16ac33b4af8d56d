// Stand-in for the game's EntityRendererProvider: plain, only what b7_core calls.
package net.minecraft.client.renderer.entity;

import net.minecraft.client.model.geom.EntityModelSet;
import net.minecraft.client.model.geom.ModelLayerLocation;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.renderer.item.ItemModelResolver;
import net.minecraft.world.entity.Entity;

/** Makes the renderer for one entity type from the client's shared parts. */
@FunctionalInterface
public interface EntityRendererProvider<T extends Entity> {
    EntityRenderer<T, ?> create(Context context);

    /** What a renderer is built from: the known model layers and the item model resolver. */
    class Context {
        private final EntityModelSet models;
        private final ItemModelResolver itemModelResolver;

        public Context(EntityModelSet models, ItemModelResolver itemModelResolver) {
            this.models = models;
            this.itemModelResolver = itemModelResolver;
        }

        public ModelPart bakeLayer(ModelLayerLocation location) {
            return models.bakeLayer(location);
        }

        public ItemModelResolver getItemModelResolver() {
            return itemModelResolver;
        }
    }
}
