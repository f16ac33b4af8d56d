// Stand-in for the game's Model: plain, only what b7_core calls.
package net.minecraft.client.model;

import java.util.function.Function;

import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.renderer.rendertype.RenderType;
import net.minecraft.resources.Identifier;
import net.minecraft.util.Unit;

/** A baked part tree posed from a render state of type S before it is drawn. */
public abstract class Model<S> {
    protected final ModelPart root;
    private final Function<Identifier, RenderType> renderType;

    protected Model(ModelPart root, Function<Identifier, RenderType> renderType) {
        this.root = root;
        this.renderType = renderType;
    }

    public final ModelPart root() {
        return root;
    }

    /** Poses the parts from the state; the base model keeps whatever pose its parts hold. */
    public void setupAnim(S state) {
    }

    /** A model over one part tree that takes no state. */
    public static class Simple extends Model<Unit> {
        public Simple(ModelPart root, Function<Identifier, RenderType> renderType) {
            super(root, renderType);
        }
    }
}
