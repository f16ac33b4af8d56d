package de.ixvenia.dtccore.survival.carcass;

/** Checkpoints of skin removal from a carcass. */
public enum SkinningStage {
	INTACT(0),
	REMOVED_25(25),
	REMOVED_50(50),
	REMOVED_75(75),
	REMOVED_100(100);

	public static final int CHECKPOINTS = 4;

	private final int percent;

	SkinningStage(final int percent) {
		this.percent = percent;
	}

	public int percent() {
		return this.percent;
	}

	/** Normalized position (0 = intact, 1 = fully removed). */
	public double fraction() {
		// Uses the ordinal, not percent, so reordering constants changes it; REMOVED_50 gives 2 /
		// 4 = 0.5.
		return this.ordinal() / (double)CHECKPOINTS;
	}

	public boolean complete() {
		return this == REMOVED_100;
	}

	public static SkinningStage byOrdinal(final int ordinal) {
		return ordinal >= 0 && ordinal < values().length ? values()[ordinal] : INTACT;
	}

	/**
	 * Returns the last removal checkpoint whose progress has been fully
	 * completed.
	 */
	public static SkinningStage completedCheckpoint(final double progress) {
		// NaN, infinities and non-positive progress all mean nothing removed.
		if (!Double.isFinite(progress) || progress <= 0.0) return INTACT;
		// The epsilon keeps exact quarters from rounding down a checkpoint; 0.6 gives floor(2.4) =
		// 2, REMOVED_50. Progress above 1 clamps to REMOVED_100.
		final int checkpoint = Math.min(CHECKPOINTS, Math.max(0, (int)Math.floor(progress * CHECKPOINTS + 1.0e-9)));
		return values()[checkpoint];
	}
}
