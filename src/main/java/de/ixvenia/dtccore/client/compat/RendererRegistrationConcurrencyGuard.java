/*
 * Decides once, from the loaded mod list, whether writes into an entity-renderer provider map are
 * serialized by locking on that map. Serializing happens only when both the Macaw's Furniture and
 * the Undead Nights mod ids are loaded. Until configure has run, enabled is false and every put
 * goes straight to the map.
 */
package de.ixvenia.dtccore.client.compat;

import de.calsator.neofab.fml.ModList;

import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class RendererRegistrationConcurrencyGuard {
	private static final Logger LOGGER = LoggerFactory.getLogger("DTC Core/RendererRegistrationGuard");
	private static final String MACAWS_FURNITURE_MOD_ID = "mcwfurnitures";
	private static final String UNDEAD_NIGHTS_MOD_ID = "undeadnights";

	/**
	 * Volatile so that put callers on other threads see the result of configure without taking a
	 * lock.
	 */
	private static volatile boolean enabled;
	/**
	 * Read and written only inside the synchronized configure, so it needs no volatile.
	 */
	private static boolean configured;

	private RendererRegistrationConcurrencyGuard() {}

	/**
	 * Idempotent: later calls return early and keep the first decision.
	 */
	public static synchronized void configure() {
		if (configured) {
			return;
		}

		ModList modList = ModList.get();
		boolean macawsFurnitureLoaded = modList.isLoaded(MACAWS_FURNITURE_MOD_ID);
		boolean undeadNightsLoaded = modList.isLoaded(UNDEAD_NIGHTS_MOD_ID);
		enabled = shouldEnable(macawsFurnitureLoaded, undeadNightsLoaded);
		configured = true;

		if (enabled) {
			LOGGER.info(
					"Enabled version-independent entity-renderer registration guard: detected mod ids {} and {}",
					MACAWS_FURNITURE_MOD_ID,
					UNDEAD_NIGHTS_MOD_ID);
		} else {
			LOGGER.info(
					"Entity-renderer registration guard disabled: conflicting mod combination not present ({}={}, {}={})",
					MACAWS_FURNITURE_MOD_ID,
					macawsFurnitureLoaded,
					UNDEAD_NIGHTS_MOD_ID,
					undeadNightsLoaded);
		}
	}

	/**
	 * Either mod alone gives false, so the map is written without a lock.
	 */
	static boolean shouldEnable(boolean macawsFurnitureLoaded, boolean undeadNightsLoaded) {
		return macawsFurnitureLoaded && undeadNightsLoaded;
	}

	/**
	 * Returns the previous value for the key, exactly as Map.put does.
	 */
	public static <K, V> V put(Map<K, V> providers, K entityType, V provider) {
		return put(providers, entityType, provider, enabled);
	}

	static <K, V> V put(Map<K, V> providers, K entityType, V provider, boolean serialize) {
		if (!serialize) {
			return providers.put(entityType, provider);
		}

		// Locks on the map instance itself, so puts routed through this guard on the same map
		// exclude each other.
		synchronized (providers) {
			return providers.put(entityType, provider);
		}
	}
}
