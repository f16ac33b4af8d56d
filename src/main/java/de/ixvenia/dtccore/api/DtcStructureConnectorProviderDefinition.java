/*
 * Groups the connector definitions that one mod contributes, together with its identity and three
 * SHA-256 digests, and validates all of it on construction. contractFingerprint hashes every field
 * and each nested definition in sorted order. Identical content therefore gives the same value,
 * whatever order the definitions were supplied in.
 */
package de.ixvenia.dtccore.api;

import java.util.List;
import java.util.Optional;

public record DtcStructureConnectorProviderDefinition(
        String providerId,
        String modId,
        String modVersion,
        String adapterSha256,
        String targetJarSha256,
        String targetRegistrySha256,
        int schemaVersion,
        List<DtcStructureConnectorDefinition> connectorDefinitions) {

    /**
     * The highest schemaVersion accepted; it is also hashed into every contract fingerprint.
     */
    public static final int CURRENT_SCHEMA = 1;

    public DtcStructureConnectorProviderDefinition {
        providerId = DtcStructureConnectorContracts.identifier(providerId, "providerId");
        modId = DtcStructureConnectorContracts.modId(modId);
        modVersion = DtcStructureConnectorContracts.nonBlank(modVersion, "modVersion");
        adapterSha256 = DtcStructureConnectorContracts.sha256(
                adapterSha256, "adapterSha256");
        targetJarSha256 = DtcStructureConnectorContracts.sha256(
                targetJarSha256, "targetJarSha256");
        targetRegistrySha256 = DtcStructureConnectorContracts.sha256(
                targetRegistrySha256, "targetRegistrySha256");
        // With CURRENT_SCHEMA at 1, only version 1 passes.
        if (schemaVersion < 1 || schemaVersion > CURRENT_SCHEMA) {
            throw new IllegalArgumentException(
                    "unsupported provider schema: " + schemaVersion);
        }
        // Sorted by definitionId, with duplicate ids rejected.
        connectorDefinitions = DtcStructureConnectorContracts.sortedUnique(
                connectorDefinitions,
                DtcStructureConnectorDefinition::definitionId,
                "connectorDefinitions");
        if (connectorDefinitions.isEmpty()) {
            throw new IllegalArgumentException("a provider needs at least one definition");
        }
    }

    /**
     * A linear scan; an invalid id throws instead of yielding an empty result.
     */
    public Optional<DtcStructureConnectorDefinition> definition(String definitionId) {
        String checked = DtcStructureConnectorContracts.identifier(
                definitionId, "definitionId");
        return connectorDefinitions.stream()
                .filter(definition -> definition.definitionId().equals(checked))
                .findFirst();
    }

    /**
     * Each call builds a fresh digest, so repeated calls return the same string.
     */
    public String contractFingerprint() {
        DtcStructureConnectorContracts.Digest digest =
                DtcStructureConnectorContracts.digest();
        appendFingerprint(digest);
        return digest.finish();
    }

    void appendFingerprint(DtcStructureConnectorContracts.Digest digest) {
        // The leading tag and CURRENT_SCHEMA are hashed before any data, so changing either one
        // changes every provider fingerprint. The list size precedes the definitions, which keeps
        // their boundaries unambiguous.
        digest.add("dtc-structure-connector-provider")
                .add(CURRENT_SCHEMA)
                .add(providerId)
                .add(modId)
                .add(modVersion)
                .add(adapterSha256)
                .add(targetJarSha256)
                .add(targetRegistrySha256)
                .add(schemaVersion)
                .add(connectorDefinitions.size());
        connectorDefinitions.forEach(definition -> definition.appendFingerprint(digest));
    }
}
