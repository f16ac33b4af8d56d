/*
 * Connection kinds a connector definition may allow, as an enum set.
 */
package de.ixvenia.dtccore.api;

public enum DtcStructureConnectorConnectionType {
    ROAD,
    TRAIL
}
