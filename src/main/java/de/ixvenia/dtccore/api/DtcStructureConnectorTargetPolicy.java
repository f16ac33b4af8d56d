package de.ixvenia.dtccore.api;

/**
 * Policy under which a target may enter the connector plan.
 */
public enum DtcStructureConnectorTargetPolicy {
    /** Required target. */
    DTC_REQUIRED,
    /** Optional target that must be explicitly allow-listed. */
    OPTIONAL_ALLOWLIST
}
