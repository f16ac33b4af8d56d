package de.ixvenia.dtccore.api;

import de.ixvenia.dtccore.survival.carcass.CarcassState;
import de.ixvenia.dtccore.survival.harvesting.HarvestAction;

import java.util.UUID;

/** Immutable, side-effect-free view of a loaded carcass. */
public record CarcassSnapshot(
        UUID id, String originalEntityType, CarcassState state, int meat,
        int hide, int offal, int fat, int bones, boolean skinned,
        boolean gutted, boolean butchered, boolean quartered,
        HarvestAction activeAction) {}
