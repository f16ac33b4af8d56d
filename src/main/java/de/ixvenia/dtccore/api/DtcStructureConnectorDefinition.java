/*
 * Describes one connector rule: which structures it applies to, by exact id or by glob pattern,
 * and how its entrance and placement behave. The compact constructor normalises every collection
 * through the shared contract helpers, so instances are immutable and their lists are sorted. Both
 * matchesStructureId and appendFingerprint depend on that sorting.
 */
package de.ixvenia.dtccore.api;

import java.util.Collections;
import java.util.List;
import java.util.Objects;
import java.util.Set;

public record DtcStructureConnectorDefinition(
        String definitionId,
        List<String> supportedStructureIds,
        List<String> supportedStructurePatterns,
        DtcStructureConnectorPlacementPhase placementPhase,
        DtcStructureConnectorEntranceSchema entranceSchema,
        DtcStructureConnectorCategory category,
        Set<DtcStructureConnectorConnectionType> allowedConnectionTypes,
        int minimumSeparationBlocks) {

    public DtcStructureConnectorDefinition {
        definitionId = DtcStructureConnectorContracts.identifier(
                definitionId, "definitionId");
        supportedStructureIds = DtcStructureConnectorContracts.sortedUniqueIdentifiers(
                supportedStructureIds, "supportedStructureIds", false);
        supportedStructurePatterns =
                DtcStructureConnectorContracts.sortedUniqueIdentifiers(
                        supportedStructurePatterns, "supportedStructurePatterns", true);
        // Either list may be empty on its own, but together they must select at least one
        // structure.
        if (supportedStructureIds.isEmpty() && supportedStructurePatterns.isEmpty()) {
            throw new IllegalArgumentException(
                    "a connector definition must select at least one structure");
        }
        placementPhase = Objects.requireNonNull(placementPhase, "placementPhase");
        entranceSchema = Objects.requireNonNull(entranceSchema, "entranceSchema");
        category = Objects.requireNonNull(category, "category");
        // allowedConnectionTypes may be empty; only nulls and repeats are rejected.
        allowedConnectionTypes = DtcStructureConnectorContracts.immutableEnumSet(
                allowedConnectionTypes,
                DtcStructureConnectorConnectionType.class,
                "allowedConnectionTypes");
        if (minimumSeparationBlocks < 0) {
            throw new IllegalArgumentException(
                    "minimumSeparationBlocks must not be negative");
        }
    }

    /**
     * An invalid id throws rather than returning false. Exact ids are found by binary search,
     * which works because the constructor sorted the list. Otherwise each pattern is tried in
     * turn; for example, "mod:ruin_*" matches "mod:ruin_tower".
     */
    public boolean matchesStructureId(String structureId) {
        String checked = DtcStructureConnectorContracts.identifier(
                structureId, "structureId");
        if (Collections.binarySearch(supportedStructureIds, checked) >= 0) {
            return true;
        }
        return supportedStructurePatterns.stream().anyMatch(
                pattern -> DtcStructureConnectorContracts.globMatches(pattern, checked));
    }

    /**
     * Fields are written in a fixed order, and each collection is prefixed with its size, so
     * elements cannot shift between neighbouring lists without changing the hash. Connection types
     * are written in enum declaration order.
     */
    void appendFingerprint(DtcStructureConnectorContracts.Digest digest) {
        digest.add(definitionId)
                .add(placementPhase)
                .add(entranceSchema.schemaId())
                .add(entranceSchema.resolution())
                .add(entranceSchema.surfaceEntranceRequired())
                .add(entranceSchema.outwardVectorRequired())
                .add(entranceSchema.minimumClearWidth())
                .add(entranceSchema.minimumClearHeight())
                .add(category)
                .add(minimumSeparationBlocks)
                .add(supportedStructureIds.size());
        supportedStructureIds.forEach(digest::add);
        digest.add(supportedStructurePatterns.size());
        supportedStructurePatterns.forEach(digest::add);
        digest.add(allowedConnectionTypes.size());
        allowedConnectionTypes.forEach(digest::add);
    }
}
