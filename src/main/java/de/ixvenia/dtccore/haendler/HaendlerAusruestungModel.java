/*
 * Defines the trader's equipment mesh as a humanoid model whose standard parts have no cubes, so
 * only the carried gear is visible. HaendlerDarstellung registers createLayer under LAYER,
 * HaendlerRenderer bakes it and passes the baked root to the constructor, and setupAnim poses it
 * from the same render state as the trader body. All gear hangs off "body", so it turns with the
 * torso.
 */
package de.ixvenia.dtccore.haendler;

import net.minecraft.client.model.HumanoidModel;
import net.minecraft.client.model.geom.ModelLayerLocation;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.model.geom.PartPose;
import net.minecraft.client.model.geom.builders.CubeListBuilder;
import net.minecraft.client.model.geom.builders.LayerDefinition;
import net.minecraft.client.model.geom.builders.MeshDefinition;
import net.minecraft.client.model.geom.builders.PartDefinition;
import net.minecraft.resources.Identifier;

/** Ausrüstungsmodell des Händlers auf einer 64 × 64 Textur. */
public class HaendlerAusruestungModel extends HumanoidModel<HaendlerRenderState> {
  /** Schlüssel der Layerdefinition der Ausrüstung. */
  public static final ModelLayerLocation LAYER =
      new ModelLayerLocation(
          Identifier.fromNamespaceAndPath("b7_core", "haendler_ausruestung"), "main");

  public HaendlerAusruestungModel(ModelPart wurzel) {
    super(wurzel);
  }

  /** Erzeugt leere Humanoid-Teile und hängt die Ausrüstungswürfel an den Körper. */
  public static LayerDefinition createLayer() {
    final var netz = new MeshDefinition();
    final var wurzel = netz.getRoot();
    // HumanoidModel looks these child names up in the baked root, so each must exist even with an
    // empty cube list; "hat" has to sit under "head".
    wurzel.addOrReplaceChild("head", CubeListBuilder.create(), PartPose.ZERO)
        .addOrReplaceChild("hat", CubeListBuilder.create(), PartPose.ZERO);
    final var koerper = wurzel.addOrReplaceChild("body", CubeListBuilder.create(), PartPose.ZERO);
    // These arm and leg offsets are the vanilla humanoid pivot points.
    wurzel.addOrReplaceChild("right_arm", CubeListBuilder.create(), PartPose.offset(-5.0f, 2.0f, 0.0f));
    wurzel.addOrReplaceChild("left_arm", CubeListBuilder.create(), PartPose.offset(5.0f, 2.0f, 0.0f));
    wurzel.addOrReplaceChild("right_leg", CubeListBuilder.create(), PartPose.offset(-1.9f, 12.0f, 0.0f));
    wurzel.addOrReplaceChild("left_leg", CubeListBuilder.create(), PartPose.offset(1.9f, 12.0f, 0.0f));
    // addBox takes the minimum corner and then the size. The gear spans z 2.1 to 10.25, beyond the
    // usual torso depth of -2 to 2, so it sits on the back. Each post runs from y -3 to 11, one at
    // x -4 to -3 and one at x 3 to 4, and both read the same texture area at (0, 0).
    koerper.addOrReplaceChild(
        "pfosten_r",
        CubeListBuilder.create()
            .texOffs(0, 0)
            .addBox(-4.0f, -3.0f, 4.75f, 1.0f, 14.0f, 1.0f),
        PartPose.ZERO);
    koerper.addOrReplaceChild(
        "pfosten_l",
        CubeListBuilder.create()
            .texOffs(0, 0)
            .addBox(3.0f, -3.0f, 4.75f, 1.0f, 14.0f, 1.0f),
        PartPose.ZERO);
    koerper.addOrReplaceChild(
        "polster",
        CubeListBuilder.create()
            .texOffs(4, 4)
            .addBox(-3.5f, 1.0f, 2.1f, 7.0f, 3.0f, 3.0f),
        PartPose.ZERO);
    // Spans x -5 to 5 and y 10.5 to 11.5. The "kiste" box ends at y 10.75, so it reaches 0.25 into
    // this one.
    koerper.addOrReplaceChild(
        "brett",
        CubeListBuilder.create()
            .texOffs(24, 0)
            .addBox(-5.0f, 10.5f, 4.25f, 10.0f, 1.0f, 6.0f),
        PartPose.ZERO);
    koerper.addOrReplaceChild(
        "kiste",
        CubeListBuilder.create()
            .texOffs(0, 16)
            .addBox(-4.5f, 4.75f, 5.0f, 9.0f, 6.0f, 5.0f),
        PartPose.ZERO);
    koerper.addOrReplaceChild(
        "sack",
        CubeListBuilder.create()
            .texOffs(44, 12)
            .addBox(-2.5f, 1.0f, 5.5f, 5.0f, 4.0f, 4.0f),
        PartPose.ZERO);
    // Spans x -6.25 to -4.25, outside the left post. "seil" mirrors it at x 4.25 to 6.25.
    koerper.addOrReplaceChild(
        "kanister",
        CubeListBuilder.create()
            .texOffs(28, 12)
            .addBox(-6.25f, 5.6f, 5.5f, 2.0f, 5.0f, 4.0f),
        PartPose.ZERO);
    koerper.addOrReplaceChild(
        "seil",
        CubeListBuilder.create()
            .texOffs(28, 24)
            .addBox(4.25f, 6.0f, 5.9f, 2.0f, 4.0f, 4.0f),
        PartPose.ZERO);
    // The 64 × 64 size must match the texture file, because every texOffs value above is a pixel
    // position in that grid.
    return LayerDefinition.create(netz, 64, 64);
  }

  /** Übernimmt die Humanoid-Pose und legt beim Klettern die Kletterpose auf. */
  @Override
  public void setupAnim(HaendlerRenderState zustand) {
    // The standard humanoid pose comes first, so the climbing pose can overwrite it; reversing the
    // order would lose the climbing pose.
    super.setupAnim(zustand);
    if (zustand.klettert) {
      HaendlerModel.klettern(this, zustand.ageInTicks);
    }
  }
}
