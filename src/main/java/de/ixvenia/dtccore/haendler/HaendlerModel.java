/*
 * Builds the trader's humanoid mesh on a 64 × 64 texture and animates it. createLayer defines the
 * parts that the constructor's root must carry, and setupAnim applies the standard humanoid pose
 * each frame. When the render state's climbing flag is set, setupAnim then swaps the limb pitches
 * for a looping climb pose. klettern is static and accepts any humanoid model, so the same pose
 * can be applied outside this class.
 */
package de.ixvenia.dtccore.haendler;

import net.minecraft.client.model.HumanoidModel;
import net.minecraft.client.model.geom.ModelLayerLocation;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.model.geom.PartPose;
import net.minecraft.client.model.geom.builders.CubeListBuilder;
import net.minecraft.client.model.geom.builders.LayerDefinition;
import net.minecraft.client.model.geom.builders.MeshDefinition;
import net.minecraft.resources.Identifier;

/** Menschenmodell des Händlers auf einer 64 × 64 Textur. */
public class HaendlerModel extends HumanoidModel<HaendlerRenderState> {
  /** Schlüssel der Layerdefinition des Händlers. */
  public static final ModelLayerLocation LAYER =
      new ModelLayerLocation(Identifier.fromNamespaceAndPath("b7_core", "haendler"), "main");

  public HaendlerModel(ModelPart wurzel) {
    super(wurzel);
  }

  /** Kopf, Körper, Arme und Beine in der Aufteilung der Spielerhaut. */
  public static LayerDefinition createLayer() {
    final var netz = new MeshDefinition();
    final var wurzel = netz.getRoot();
    // The hat is added as a child of the head, not the root, because the chained call acts on the
    // part the first addOrReplaceChild returns. It shares the head's box but samples the overlay
    // region at 32, 0, so it turns with the head.
    wurzel.addOrReplaceChild("head",
            CubeListBuilder.create().texOffs(0, 0).addBox(-4.0f, -8.0f, -4.0f, 8.0f, 8.0f, 8.0f), PartPose.ZERO)
        .addOrReplaceChild("hat",
            CubeListBuilder.create().texOffs(32, 0).addBox(-4.0f, -8.0f, -4.0f, 8.0f, 8.0f, 8.0f), PartPose.ZERO);
    wurzel.addOrReplaceChild("body",
        CubeListBuilder.create().texOffs(16, 16).addBox(-4.0f, 0.0f, -2.0f, 8.0f, 12.0f, 4.0f), PartPose.ZERO);
    wurzel.addOrReplaceChild("right_arm",
        CubeListBuilder.create().texOffs(40, 16).addBox(-3.0f, -2.0f, -2.0f, 4.0f, 12.0f, 4.0f),
        PartPose.offset(-5.0f, 2.0f, 0.0f));
    // The left limbs sample their own texture regions in row 48 rather than mirroring the right
    // ones, which is why the texture must be 64 pixels tall.
    wurzel.addOrReplaceChild("left_arm",
        CubeListBuilder.create().texOffs(32, 48).addBox(-1.0f, -2.0f, -2.0f, 4.0f, 12.0f, 4.0f),
        PartPose.offset(5.0f, 2.0f, 0.0f));
    wurzel.addOrReplaceChild("right_leg",
        CubeListBuilder.create().texOffs(0, 16).addBox(-2.0f, 0.0f, -2.0f, 4.0f, 12.0f, 4.0f),
        PartPose.offset(-1.9f, 12.0f, 0.0f));
    wurzel.addOrReplaceChild("left_leg",
        CubeListBuilder.create().texOffs(16, 48).addBox(-2.0f, 0.0f, -2.0f, 4.0f, 12.0f, 4.0f),
        PartPose.offset(1.9f, 12.0f, 0.0f));
    // The 64, 64 here must match the texture's real size, or every texOffs above lands in the
    // wrong place.
    return LayerDefinition.create(netz, 64, 64);
  }

  /** Übernimmt die Humanoid-Pose und legt beim Klettern die Kletterpose auf. */
  @Override
  public void setupAnim(HaendlerRenderState zustand) {
    // The superclass pose must come first, because klettern overwrites only the xRot of arms and
    // legs and keeps the head and all other angles from the humanoid pose.
    super.setupAnim(zustand);
    if (zustand.klettert) {
      klettern(this, zustand.ageInTicks);
    }
  }

  /**
   * Kletterpose: beide Arme über dem Kopf, Arme und Beine greifen im Wechsel.
   */
  public static void klettern(HumanoidModel<?> modell, float alter) {
    // zug swings between −0.35 and 0.35 with a period of about 10.5 ticks (2π / 0.6). At alter 0
    // it is 0.35, which gives arm pitches of −2.45 and −3.15 radians (roughly 140° and 180°
    // raised) and leg pitches of −0.35 and 0.35. Opposite limbs therefore move against each other.
    final float zug = (float) Math.cos(alter * 0.6f) * 0.35f;
    modell.rightArm.xRot = -2.8f + zug;
    modell.leftArm.xRot = -2.8f - zug;
    modell.rightLeg.xRot = -zug;
    modell.leftLeg.xRot = zug;
  }
}
