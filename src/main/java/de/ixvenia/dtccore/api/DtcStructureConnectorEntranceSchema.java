/*
 * Validated entrance requirements for a connector, combining how the entrance is resolved with
 * minimum clearance sizes.
 */
package de.ixvenia.dtccore.api;

public record DtcStructureConnectorEntranceSchema(
        String schemaId,
        Resolution resolution,
        boolean surfaceEntranceRequired,
        boolean outwardVectorRequired,
        int minimumClearWidth,
        int minimumClearHeight) {

    public enum Resolution {
        FIXED_TEMPLATE_MARKERS,
        JIGSAW_METADATA,
        STRUCTURE_METADATA,
        NONE
    }

    public DtcStructureConnectorEntranceSchema {
        schemaId = DtcStructureConnectorContracts.identifier(schemaId, "schemaId");
        // A null resolution and negative clearances share one generic message.
        if (resolution == null || minimumClearWidth < 0 || minimumClearHeight < 0) {
            throw new IllegalArgumentException("invalid entrance schema");
        }
        // A required surface entrance needs an opening at least 1 wide and 2 high; width 1 with
        // height 1 is rejected.
        if (surfaceEntranceRequired
                && (minimumClearWidth < 1 || minimumClearHeight < 2)) {
            throw new IllegalArgumentException(
                    "a required surface entrance needs positive walkable clearance");
        }
        // With NONE, both flags must be false and both clearances must be exactly zero.
        if (resolution == Resolution.NONE
                && (surfaceEntranceRequired || outwardVectorRequired
                || minimumClearWidth != 0 || minimumClearHeight != 0)) {
            throw new IllegalArgumentException(
                    "NONE entrance resolution cannot require geometry");
        }
    }
}
