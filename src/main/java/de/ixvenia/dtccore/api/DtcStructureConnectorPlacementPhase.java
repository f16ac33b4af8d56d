/*
 * Placement phases for connector definitions, each carrying a fixed preplanCapable flag that is
 * true only for the two deterministic phases.
 */
package de.ixvenia.dtccore.api;

public enum DtcStructureConnectorPlacementPhase {
    DETERMINISTIC_STRUCTURE_START(true),
    DETERMINISTIC_JIGSAW(true),
    LATE_WORLDGEN_FEATURE(false),
    RUNTIME_EVENT(false),
    UNKNOWN(false);

    private final boolean preplanCapable;

    DtcStructureConnectorPlacementPhase(final boolean preplanCapable) {
        this.preplanCapable = preplanCapable;
    }

    public boolean preplanCapable() {
        return preplanCapable;
    }
}
