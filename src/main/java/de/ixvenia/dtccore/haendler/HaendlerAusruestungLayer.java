/*
 * Draws the trader's equipment as an extra layer over the trader model. HaendlerRenderer creates
 * this layer with a separately baked equipment model, and each submit passes that model, the
 * equipment texture and the current render state to the inherited cutout helper.
 */
package de.ixvenia.dtccore.haendler;

import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.client.renderer.entity.RenderLayerParent;
import net.minecraft.client.renderer.entity.layers.RenderLayer;
import net.minecraft.resources.Identifier;

/** Ausrüstungsschicht über dem Händlermodell. */
public class HaendlerAusruestungLayer extends RenderLayer<HaendlerRenderState, HaendlerModel> {
  /** Textur der Ausrüstung. */
  public static final Identifier TEXTUR =
      Identifier.fromNamespaceAndPath("b7_core", "textures/entity/haendler/haendler_ausruestung.png");

  /**
   * Baked by the caller from HaendlerAusruestungModel.LAYER; this layer only holds it.
   */
  private final HaendlerAusruestungModel model;

  /** Empfängt das gebackene Ausrüstungsmodell. */
  public HaendlerAusruestungLayer(
      RenderLayerParent<HaendlerRenderState, HaendlerModel> eltern,
      HaendlerAusruestungModel model) {
    super(eltern);
    this.model = model;
  }

  @Override
  public void submit(
      PoseStack stack,
      SubmitNodeCollector sammler,
      int licht,
      HaendlerRenderState zustand,
      float drehungY,
      float drehungX) {
    // The colour -1 is opaque white as ARGB, so the texture is drawn untinted.
    coloredCutoutModelCopyLayerRender(
        model, TEXTUR, stack, sammler, licht, zustand, -1, 1);
  }
}
