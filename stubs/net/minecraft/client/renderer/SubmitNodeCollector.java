// Stand-in for the game's SubmitNodeCollector: plain, only what b7_core calls.
package net.minecraft.client.renderer;

import com.mojang.blaze3d.vertex.PoseStack;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import net.minecraft.client.model.Model;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.renderer.item.ItemStackRenderState;
import net.minecraft.client.renderer.rendertype.RenderType;

import org.jspecify.annotations.Nullable;

/**
 * Takes what the renderers submit for a frame. Nothing is drawn: a model is posed from its state
 * (setupAnim) and every submission is kept in order so a test can see what was drawn.
 */
public class SubmitNodeCollector {
    /** One submission: the model, part or item state, with its render type, colour and the state a model is drawn from. */
    public record Submission(Object what, @Nullable RenderType renderType, int color, int order, @Nullable Object state) {
    }

    private final List<Submission> submissions = new ArrayList<>();
    private int order;

    /** Sets the draw order for the following submissions. */
    public SubmitNodeCollector order(int order) {
        this.order = order;
        return this;
    }

    public <S> void submitModel(Model<? super S> model, S state, PoseStack pose, RenderType renderType,
            int light, int overlay, int color, @Nullable Object sprite, int outlineColor) {
        model.setupAnim(state);
        submissions.add(new Submission(model, renderType, color, order, state));
    }

    public void submitModelPart(ModelPart part, PoseStack pose, RenderType renderType, int light,
            int overlay, @Nullable Object sprite) {
        submissions.add(new Submission(part, renderType, -1, order, null));
    }

    public void submitItem(ItemStackRenderState item, PoseStack pose, int light, int overlay, int outlineColor) {
        submissions.add(new Submission(item, null, -1, order, null));
    }

    public List<Submission> submissions() {
        return Collections.unmodifiableList(submissions);
    }
}
