/*
 * Holds carcass data for one render pass on top of the usual living-entity state. The field
 * defaults (unknown family, fresh, cow, temperate variant, stage 0, no processing flags) apply
 * until values are assigned.
 */
package de.ixvenia.dtccore.client;

import de.ixvenia.dtccore.survival.carcass.CarcassState;
import de.ixvenia.dtccore.survival.carcass.CarcassVisualFamily;

import net.minecraft.client.renderer.entity.state.LivingEntityRenderState;

final class CarcassRenderState extends LivingEntityRenderState {
    CarcassVisualFamily family = CarcassVisualFamily.UNKNOWN;
    CarcassState freshness = CarcassState.FRESH;
    String entityType = "minecraft:cow";
    float bodyRotation;
    String variant = "minecraft:temperate";
    int skinningStage;
    boolean gutted;
    boolean butchered;
    boolean quartered;
}
