/*
 * Kinds of carcass harvesting work, each with a lowercase serialized name; byOrdinal turns an
 * out-of-range ordinal into NONE instead of throwing.
 */
package de.ixvenia.dtccore.survival.harvesting;

public enum HarvestAction {
	NONE("none"),
	SKIN("skin"),
	GUT("gut"),
	BUTCHER("butcher"),
	QUARTER("quarter"),
	WASH("wash"),
	REPAIR("repair"),
	DEBONE("debone");

	private final String serializedName;

	HarvestAction(final String serializedName) {
		this.serializedName = serializedName;
	}

	public String serializedName() {
		return this.serializedName;
	}

	public static HarvestAction byOrdinal(final int ordinal) {
		return ordinal >= 0 && ordinal < values().length ? values()[ordinal] : NONE;
	}
}
