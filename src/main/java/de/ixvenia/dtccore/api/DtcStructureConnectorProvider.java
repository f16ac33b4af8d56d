/*
 * Single-method source of a provider definition; the registry calls it once per registration.
 */
package de.ixvenia.dtccore.api;

@FunctionalInterface
public interface DtcStructureConnectorProvider {
    DtcStructureConnectorProviderDefinition definition();
}
