/*
 * Collects provider definitions while OPEN; freeze then sorts them, hashes them into one registry
 * fingerprint and discards the working map, and reads are allowed only once FROZEN. Any failed or
 * conflicting registration moves the registry to FAILED, which no method leaves, and every later
 * register, freeze or read throws with the recorded reason. Mutating methods are synchronized,
 * while state checks and reads rely on volatile fields that are written before the state changes.
 */
package de.ixvenia.dtccore.api;

import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;

/**
 * Immutable-after-freeze registration boundary for structure-connector
 * providers. Any conflicting registration makes the registry fail closed.
 */
public final class DtcStructureConnectorProviderRegistry {
    /**
     * Hashed at the start of the registry fingerprint, after a tag string.
     */
    public static final int FINGERPRINT_SCHEMA = 1;

    /**
     * The shared instance returned by global().
     */
    private static final DtcStructureConnectorProviderRegistry GLOBAL =
            new DtcStructureConnectorProviderRegistry();

    /**
     * Keyed by providerId and touched only under the lock; it is emptied on freeze and on failure.
     */
    private final Map<String, DtcStructureConnectorProviderDefinition> registrations =
            new HashMap<>();
    private volatile State state = State.OPEN;
    private volatile List<DtcStructureConnectorProviderDefinition> frozenDefinitions =
            List.of();
    /**
     * Null until freeze, and reset to null on failure.
     */
    private volatile String frozenFingerprint;
    private volatile String failureReason;

    public static DtcStructureConnectorProviderRegistry global() {
        return GLOBAL;
    }

    /**
     * A provider whose definition() throws, including a validation error from a record
     * constructor, fails the whole registry before the exception is rethrown. A null result counts
     * as a failure too.
     */
    public synchronized DtcStructureConnectorProviderRegistry register(
            DtcStructureConnectorProvider provider) {
        requireOpen();
        Objects.requireNonNull(provider, "provider");
        final DtcStructureConnectorProviderDefinition definition;
        try {
            definition = Objects.requireNonNull(
                    provider.definition(), "provider definition");
        } catch (RuntimeException exception) {
            failClosed("provider definition failed: "
                    + exception.getClass().getSimpleName());
            throw exception;
        }
        return registerDefinition(definition);
    }

    /**
     * Unlike the provider overload, a null definition throws without failing the registry.
     */
    public synchronized DtcStructureConnectorProviderRegistry register(
            DtcStructureConnectorProviderDefinition definition) {
        requireOpen();
        return registerDefinition(Objects.requireNonNull(definition, "definition"));
    }

    private DtcStructureConnectorProviderRegistry registerDefinition(
            DtcStructureConnectorProviderDefinition definition) {
        // A repeated providerId fails the registry even when the content is identical, rather than
        // being ignored.
        if (registrations.containsKey(definition.providerId())) {
            String reason = "duplicate provider id: " + definition.providerId();
            failClosed(reason);
            throw new IllegalArgumentException(reason + "; registry failed closed");
        }
        // Only the first conflict found is reported.
        String conflictingClaim = registrations.values().stream()
                .map(existing -> conflictingClaim(existing, definition))
                .filter(Objects::nonNull)
                .findFirst()
                .orElse(null);
        if (conflictingClaim != null) {
            failClosed(conflictingClaim);
            throw new IllegalArgumentException(
                    conflictingClaim + "; registry failed closed");
        }
        registrations.put(definition.providerId(), definition);
        return this;
    }

    /**
     * Returns a message for the first clash between any candidate definition and any definition of
     * the existing provider, or null if there is none. Exact ids are checked against the other
     * side's ids and patterns in both directions, but patterns are compared with each other only
     * as identical strings. Example: an existing pattern "mod:village_*" and a candidate id
     * "mod:village_plains" clash in the first structure loop.
     */
    private static String conflictingClaim(
            DtcStructureConnectorProviderDefinition existing,
            DtcStructureConnectorProviderDefinition candidate) {
        for (DtcStructureConnectorDefinition candidateDefinition
                : candidate.connectorDefinitions()) {
            for (DtcStructureConnectorDefinition existingDefinition
                    : existing.connectorDefinitions()) {
                if (candidateDefinition.definitionId().equals(
                        existingDefinition.definitionId())) {
                    return "duplicate connector definition id: "
                            + candidateDefinition.definitionId();
                }
                for (String structureId : candidateDefinition.supportedStructureIds()) {
                    if (existingDefinition.matchesStructureId(structureId)) {
                        return "duplicate structure claim: " + structureId;
                    }
                }
                for (String structureId : existingDefinition.supportedStructureIds()) {
                    if (candidateDefinition.matchesStructureId(structureId)) {
                        return "duplicate structure claim: " + structureId;
                    }
                }
                for (String pattern : candidateDefinition.supportedStructurePatterns()) {
                    if (existingDefinition.supportedStructurePatterns()
                            .contains(pattern)) {
                        return "duplicate structure pattern: " + pattern;
                    }
                }
            }
        }
        return null;
    }

    /**
     * Idempotent once frozen. Providers are sorted by providerId and each contributes its contract
     * fingerprint, so the result does not depend on registration order. Freezing with no providers
     * registered is allowed and hashes a count of zero.
     */
    public synchronized DtcStructureConnectorProviderRegistry freeze() {
        if (state == State.FAILED) {
            throw failedException();
        }
        if (state == State.FROZEN) {
            return this;
        }
        this.frozenDefinitions = registrations.values().stream()
                .sorted(Comparator.comparing(
                        DtcStructureConnectorProviderDefinition::providerId))
                .toList();
        DtcStructureConnectorContracts.Digest digest =
                DtcStructureConnectorContracts.digest()
                .add("dtc-structure-connector-registry")
                .add(FINGERPRINT_SCHEMA)
                .add(frozenDefinitions.size());
        frozenDefinitions.forEach(
                definition -> digest.add(definition.contractFingerprint()));
        this.frozenFingerprint = digest.finish();
        this.registrations.clear();
        // The state changes last, so readers that see FROZEN also see the list and the
        // fingerprint.
        this.state = State.FROZEN;
        return this;
    }

    public boolean isFrozen() {
        return state == State.FROZEN;
    }

    public boolean isFailed() {
        return state == State.FAILED;
    }

    public Optional<String> failureReason() {
        return Optional.ofNullable(failureReason);
    }

    /**
     * The returned list is unmodifiable because Stream.toList produced it.
     */
    public List<DtcStructureConnectorProviderDefinition> providerDefinitions() {
        requireFrozen();
        return frozenDefinitions;
    }

    /**
     * An invalid id throws, while a valid but unknown id returns empty.
     */
    public Optional<DtcStructureConnectorProviderDefinition> provider(
            String providerId) {
        requireFrozen();
        String checked = DtcStructureConnectorContracts.identifier(
                providerId, "providerId");
        return frozenDefinitions.stream()
                .filter(definition -> definition.providerId().equals(checked))
                .findFirst();
    }

    public String fingerprint() {
        requireFrozen();
        return frozenFingerprint;
    }

    /**
     * FAILED is checked first so the caller sees the recorded reason rather than a generic frozen
     * message.
     */
    private void requireOpen() {
        if (state == State.FAILED) {
            throw failedException();
        }
        if (state != State.OPEN) {
            throw new IllegalStateException(
                    "connector provider registry is frozen");
        }
    }

    private void requireFrozen() {
        if (state == State.FAILED) {
            throw failedException();
        }
        if (state != State.FROZEN) {
            throw new IllegalStateException(
                    "connector provider registry is not frozen");
        }
    }

    /**
     * Clears all collected and frozen data. When a provider threw, the reason keeps only the
     * exception's class name.
     */
    private void failClosed(String reason) {
        this.registrations.clear();
        this.frozenDefinitions = List.of();
        this.frozenFingerprint = null;
        this.failureReason = reason;
        this.state = State.FAILED;
    }

    private IllegalStateException failedException() {
        return new IllegalStateException(
                "connector provider registry failed closed: " + failureReason);
    }

    private enum State {
        OPEN,
        FROZEN,
        FAILED
    }
}
