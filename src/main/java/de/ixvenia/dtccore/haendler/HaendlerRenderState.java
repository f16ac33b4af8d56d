package de.ixvenia.dtccore.haendler;

import net.minecraft.client.renderer.entity.state.HumanoidRenderState;

/** Renderstatus des Händlers. */
public class HaendlerRenderState extends HumanoidRenderState {
  /** Ob der Händler gerade klettert. */
  public boolean klettert;
}
