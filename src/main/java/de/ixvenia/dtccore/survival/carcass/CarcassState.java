/*
 * Decay stages of a carcass, each with a lowercase serialized name; byOrdinal turns an
 * out-of-range ordinal into FRESH instead of throwing.
 */
package de.ixvenia.dtccore.survival.carcass;

public enum CarcassState {
	FRESH("fresh"), STALE("stale"), SPOILED("spoiled"), SKELETONIZED("skeletonized");

	private final String serializedName;

	CarcassState(final String serializedName) {
		this.serializedName = serializedName;
	}

	public String serializedName() {
		return this.serializedName;
	}
	public static CarcassState byOrdinal(final int ordinal) {
		return ordinal >= 0 && ordinal < values().length ? values()[ordinal] : FRESH;
	}
}
