/*
 * Maps a namespaced entity type string to a carcass look and the vertical offset that look uses;
 * supported() is false only for the UNKNOWN fallback.
 */
package de.ixvenia.dtccore.survival.carcass;

/**
 * Animal-specific visual families for carcasses, each with its own vertical
 * offset. Unknown entity types map to {@link #UNKNOWN}, which is unsupported.
 */
public enum CarcassVisualFamily {
	BOVINE("bovine", 0.33f),
	FUNGAL_BOVINE("fungal_bovine", 0.33f),
	PORCINE("porcine", 0.30f),
	OVINE("ovine", 0.30f),
	CAPRINE("caprine", 0.25f),
	EQUINE("equine", 0.34f),
	CAMELID("camelid", 0.35f),
	RABBIT("rabbit", 0.20f),
	BIRD("bird", 0.23f),
	SMALL_FISH("small_fish", 0.17f),
	LARGE_FISH("large_fish", 0.20f),
	PUFFER_FISH("puffer_fish", 0.27f),
	/**
	 * The zero offset goes with the unsupported family, so callers can check supported() before
	 * they use the offset.
	 */
	UNKNOWN("unknown", 0.0f);

	private final String serializedName;
	private final float verticalOffset;

	CarcassVisualFamily(final String serializedName, final float verticalOffset) {
		this.serializedName = serializedName;
		this.verticalOffset = verticalOffset;
	}

	public String serializedName() {
		return this.serializedName;
	}

	public float verticalOffset() {
		return this.verticalOffset;
	}

	public boolean supported() {
		return this != UNKNOWN;
	}

	/**
	 * Matches the exact full string, namespace included; for example "minecraft:hoglin" gives
	 * PORCINE with offset 0.30, while "hoglin" without a namespace falls to UNKNOWN. A null
	 * argument makes the String switch throw NullPointerException.
	 */
	public static CarcassVisualFamily forEntityType(final String entityType) {
		return switch (entityType) {
			case "minecraft:cow" -> BOVINE;
			case "minecraft:mooshroom" -> FUNGAL_BOVINE;
			case "minecraft:pig", "minecraft:hoglin" -> PORCINE;
			case "minecraft:sheep" -> OVINE;
			case "minecraft:goat" -> CAPRINE;
			case "minecraft:horse", "minecraft:donkey", "minecraft:mule" -> EQUINE;
			case "minecraft:llama", "minecraft:trader_llama", "minecraft:camel" -> CAMELID;
			case "minecraft:rabbit" -> RABBIT;
			case "minecraft:chicken" -> BIRD;
			case "minecraft:cod", "minecraft:tropical_fish" -> SMALL_FISH;
			case "minecraft:salmon" -> LARGE_FISH;
			case "minecraft:pufferfish" -> PUFFER_FISH;
			default -> UNKNOWN;
		};
	}
}
