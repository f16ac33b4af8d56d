package de.ixvenia.dtccore.combat;

/**
 * Accepts one duration per newer sequence and rejects further starts until the previously accepted
 * duration has elapsed on the server tick timeline.
 */
public final class BrawlingLightCycleClock {
	private int lastStart;
	private int lastDuration;
	private int lastSequence;
	private boolean accepted;

	public boolean mayStart(int sequence, int serverTick) {
		// Before the first accepted start any call passes. The tick gap is an int difference, so
		// it stays correct when the tick counter wraps.
		return !accepted || (newerSequence(sequence, lastSequence)
				&& serverTick - lastStart >= lastDuration);
	}

	public boolean start(int sequence, int durationTicks, int serverTick) {
		if (durationTicks < 10 || !mayStart(sequence, serverTick)) return false;
		accepted = true;
		lastSequence = sequence;
		lastStart = serverTick;
		lastDuration = durationTicks;
		return true;
	}

	/** Wrap-around-aware comparison: any positive forward step counts as newer. */
	private static boolean newerSequence(int candidate, int previous) {
		// Subtraction wraps: with previous Integer.MAX_VALUE and candidate Integer.MIN_VALUE the
		// difference is 1, so the candidate counts as newer.
		return candidate != previous && candidate - previous > 0;
	}
}
