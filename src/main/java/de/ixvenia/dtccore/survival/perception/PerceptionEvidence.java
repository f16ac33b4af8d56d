/*
 * Names the reason a managed mob may keep a live player target; NONE is the only value that
 * forbids one. resolve returns the first true flag in priority order: hunt, hurt, sight, then
 * sight memory.
 */
package de.ixvenia.dtccore.survival.perception;

/**
 * Declares why a valid target is allowed.
 */
public enum PerceptionEvidence {
	BLOOD_MOON_HUNT,
	DIRECT_HURT,
	DIRECT_SIGHT,
	SIGHT_MEMORY,
	NONE;

	public boolean permitsLiveTarget() {
		return this != NONE;
	}

	public static PerceptionEvidence resolve(boolean bloodMoonHunt, boolean recentlyHurt, boolean directSight,
			boolean recentSightMemory) {
		if (bloodMoonHunt) {
			return BLOOD_MOON_HUNT;
		}
		if (recentlyHurt) {
			return DIRECT_HURT;
		}
		if (directSight) {
			return DIRECT_SIGHT;
		}
		if (recentSightMemory) {
			return SIGHT_MEMORY;
		}
		return NONE;
	}
}
