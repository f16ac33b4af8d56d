/*
 * Holds one mob's evidence about a single player: when it last saw that player, when it was last
 * hurt by them, when it last raised an alarm, and the player's position at the latest event.
 * Switching to a different player in recordSeen clears the hurt tick, and switching in recordHurt
 * clears the seen tick, so no evidence carries over from the previous player. Queries check
 * recency with elapsedWithin.
 */
package de.ixvenia.dtccore.survival.perception;

import java.util.UUID;

import org.jspecify.annotations.Nullable;

/**
 * Evidence for one target-selecting entity. Elapsed time uses signed
 * arithmetic rather than a cached absolute expiry tick.
 */
public final class PerceptionMemory {
	private @Nullable UUID playerId;
	/**
	 * Long.MIN_VALUE marks "never": now minus it overflows to a negative number, so an unset tick
	 * is never recent.
	 */
	private long lastSeenTick = Long.MIN_VALUE;
	private long lastHurtTick = Long.MIN_VALUE;
	private long lastAlarmTick = Long.MIN_VALUE;
	private double evidenceX;
	private double evidenceY;
	private double evidenceZ;

	public void recordSeen(UUID observedPlayer, long now, double x, double y, double z) {
		if (!samePlayer(observedPlayer)) this.lastHurtTick = Long.MIN_VALUE;
		this.playerId = observedPlayer;
		this.lastSeenTick = now;
		rememberPosition(x, y, z);
	}

	/**
	 * @return true only when no alarm was raised within the last 40 ticks.
	 */
	public boolean recordHurt(UUID attacker, long now, double x, double y, double z) {
		if (!samePlayer(attacker)) this.lastSeenTick = Long.MIN_VALUE;
		this.playerId = attacker;
		this.lastHurtTick = now;
		rememberPosition(x, y, z);
		// The alarm tick is not tied to a player. Example: after an alarm at tick 100, a hurt at
		// tick 130 (elapsed 30) raises no alarm, while one at tick 141 does and moves
		// lastAlarmTick to 141.
		boolean alarmDue = !elapsedWithin(now, lastAlarmTick, 40);
		if (alarmDue) {
			this.lastAlarmTick = now;
		}
		return alarmDue;
	}

	public boolean recentlySaw(UUID player, long now, int memoryTicks) {
		// A memoryTicks value of zero or less disables this evidence, and a null playerId never
		// matches.
		return samePlayer(player) && memoryTicks > 0 && elapsedWithin(now, lastSeenTick, memoryTicks);
	}

	public boolean recentlyHurtBy(UUID player, long now, int memoryTicks) {
		return samePlayer(player) && memoryTicks > 0 && elapsedWithin(now, lastHurtTick, memoryTicks);
	}

	public double evidenceX() {
		return evidenceX;
	}

	public double evidenceY() {
		return evidenceY;
	}

	public double evidenceZ() {
		return evidenceZ;
	}

	private boolean samePlayer(UUID player) {
		return playerId != null && playerId.equals(player);
	}

	private void rememberPosition(double x, double y, double z) {
		this.evidenceX = x;
		this.evidenceY = y;
		this.evidenceZ = z;
	}

	static boolean elapsedWithin(long now, long evidenceTick, int memoryTicks) {
		long elapsed = now - evidenceTick;
		// The window is inclusive: evidence from tick 100 with a 40-tick memory counts through
		// tick 140. Negative elapsed counts as not recent.
		return elapsed >= 0L && elapsed <= memoryTicks;
	}
}
