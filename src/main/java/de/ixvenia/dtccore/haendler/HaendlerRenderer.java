package de.ixvenia.dtccore.haendler;

import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.entity.HumanoidMobRenderer;
import net.minecraft.resources.Identifier;
import net.minecraft.world.entity.npc.villager.Villager;

/** Eigener HumanoidMobRenderer, der den Händler als Mensch zeichnet. */
public class HaendlerRenderer
    extends HumanoidMobRenderer<Villager, HaendlerRenderState, HaendlerModel> {
  /** Textur des Händlers. */
  public static final Identifier TEXTUR =
      Identifier.fromNamespaceAndPath("b7_core", "textures/entity/haendler/haendler.png");
  /**
   * 0.9375 is 15/16, so a part 16 units tall renders 15 units tall.
   */
  private static final float MASSSTAB = 0.9375f;

  /**
   * Backt Händler- und Ausrüstungsmodell aus dem Renderer-Kontext.
   *
   * @param kontext Renderer-Kontext mit den von B7Core registrierten Modellschichten.
   */
  public HaendlerRenderer(EntityRendererProvider.Context kontext) {
    // 0.5f is the shadow radius.
    super(kontext, new HaendlerModel(kontext.bakeLayer(HaendlerModel.LAYER)), 0.5f);
    addLayer(
        new HaendlerAusruestungLayer(
            this,
            new HaendlerAusruestungModel(kontext.bakeLayer(HaendlerAusruestungModel.LAYER))));
  }

  @Override
  public HaendlerRenderState createRenderState() {
    // Must return HaendlerRenderState, because extractRenderState writes its klettert field.
    return new HaendlerRenderState();
  }

  @Override
  public Identifier getTextureLocation(HaendlerRenderState zustand) {
    return TEXTUR;
  }

  /** Verkleinert das Modell auf 0,9375 der Menschengröße. */
  @Override
  protected void scale(HaendlerRenderState zustand, PoseStack stack) {
    // The scale is applied to the pose stack, which also covers the equipment layer.
    stack.scale(MASSSTAB, MASSSTAB, MASSSTAB);
  }

  /** Übernimmt zusätzlich den Kletterzustand des Villagers. */
  @Override
  public void extractRenderState(
      Villager wesen, HaendlerRenderState zustand, float tickDelta) {
    // super fills the humanoid state first. klettert is read directly from the villager and is not
    // interpolated with tickDelta.
    super.extractRenderState(wesen, zustand, tickDelta);
    zustand.klettert = HaendlerDarstellung.klettert(wesen);
  }
}
