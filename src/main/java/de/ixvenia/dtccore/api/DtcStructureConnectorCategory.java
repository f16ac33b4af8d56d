/*
 * Fixed set of categories that a connector definition declares for itself.
 */
package de.ixvenia.dtccore.api;

public enum DtcStructureConnectorCategory {
    URBAN,
    INDUSTRIAL,
    COMMERCIAL,
    LOGISTICS,
    RURAL,
    ABANDONED,
    WILDERNESS,
    UNDERGROUND,
    DECORATIVE
}
