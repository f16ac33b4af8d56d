// Stand-in for the game's HumanoidModel: plain, only what b7_core calls.
package net.minecraft.client.model;

import com.mojang.blaze3d.vertex.PoseStack;

import de.calsator.neofab.neoforge.client.IArmPoseTransformer;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.renderer.entity.state.HumanoidRenderState;
import net.minecraft.client.renderer.rendertype.RenderTypes;
import net.minecraft.world.entity.HumanoidArm;

import org.jspecify.annotations.Nullable;

/**
 * A humanoid: head (with hat), body, two arms and two legs, found by name under the root.
 * setupAnim returns every part to its baked pose, turns the head to the state's look angles and
 * lets each arm's pose transform that arm.
 */
public class HumanoidModel<T extends HumanoidRenderState> extends Model<T> {
    public final ModelPart head;
    public final ModelPart hat;
    public final ModelPart body;
    public final ModelPart rightArm;
    public final ModelPart leftArm;
    public final ModelPart rightLeg;
    public final ModelPart leftLeg;

    public HumanoidModel(ModelPart root) {
        super(root, RenderTypes::entityCutout);
        this.head = root.getChild("head");
        this.hat = head.getChild("hat");
        this.body = root.getChild("body");
        this.rightArm = root.getChild("right_arm");
        this.leftArm = root.getChild("left_arm");
        this.rightLeg = root.getChild("right_leg");
        this.leftLeg = root.getChild("left_leg");
    }

    @Override
    public void setupAnim(T state) {
        for (ModelPart part : root.getAllParts()) {
            part.resetPose();
        }
        head.xRot = state.xRot * ((float) Math.PI / 180.0F);
        head.yRot = state.yRot * ((float) Math.PI / 180.0F);
        // EMPTY and ITEM have no transformer, so they leave the arm as reset, whereas the game
        // lowers the arm for ITEM.
        state.rightArmPose.applyTransform(this, state, HumanoidArm.RIGHT);
        state.leftArmPose.applyTransform(this, state, HumanoidArm.LEFT);
    }

    public ModelPart getArm(HumanoidArm arm) {
        return arm == HumanoidArm.LEFT ? leftArm : rightArm;
    }

    /** Moves the pose stack into the given arm's space. */
    public void translateToHand(HumanoidRenderState state, HumanoidArm arm, PoseStack pose) {
        getArm(arm).translateAndRotate(pose);
    }

    /**
     * How an arm is held. The game's poses are constants; the loader adds poses at start-up from a
     * mod's enum extension entries (extend), each carrying the transformer that poses the arm.
     */
    public static final class ArmPose {
        /**
         * In the game ArmPose is an enum; this name registry stands in for its constants and for
         * valueOf, which throws for an unknown name as Enum.valueOf does.
         */
        private static final Map<String, ArmPose> BY_NAME = new ConcurrentHashMap<>();

        public static final ArmPose EMPTY = new ArmPose("EMPTY", false, false, null);
        public static final ArmPose ITEM = new ArmPose("ITEM", false, false, null);

        private final String name;
        private final boolean twoHanded;
        private final boolean affectsOffhandPose;
        private final @Nullable IArmPoseTransformer transformer;

        private ArmPose(String name, boolean twoHanded, boolean affectsOffhandPose,
                @Nullable IArmPoseTransformer transformer) {
            this.name = name;
            this.twoHanded = twoHanded;
            this.affectsOffhandPose = affectsOffhandPose;
            this.transformer = transformer;
            if (BY_NAME.putIfAbsent(name, this) != null) {
                throw new IllegalArgumentException("Arm pose " + name + " already exists");
            }
        }

        /**
         * Adds a pose as the loader's enum extension does (parameters as in the mod's proxy). A
         * name added before keeps its first pose, so extending again (a second start in the same
         * JVM) changes nothing.
         */
        public static synchronized ArmPose extend(String name, boolean twoHanded, boolean affectsOffhandPose,
                IArmPoseTransformer transformer) {
            ArmPose existing = BY_NAME.get(name);
            return existing != null ? existing : new ArmPose(name, twoHanded, affectsOffhandPose, transformer);
        }

        public static ArmPose valueOf(String name) {
            ArmPose pose = BY_NAME.get(name);
            if (pose == null) {
                throw new IllegalArgumentException("No arm pose " + name);
            }
            return pose;
        }

        public String name() {
            return name;
        }

        public void applyTransform(HumanoidModel<?> model, HumanoidRenderState state, HumanoidArm arm) {
            if (transformer != null) {
                transformer.applyTransform(model, state, arm);
            }
        }

        @Override
        public String toString() {
            return name;
        }
    }
}
