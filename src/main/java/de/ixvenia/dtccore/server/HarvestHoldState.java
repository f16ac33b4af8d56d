/*
 * Callers pass each request with the current game time to accept for entity ids or acceptTable for
 * a table position, then act on the returned Decision. Passing -1 to accept releases the hold and
 * clears the block. While a target is held, a different target, a different table position or a
 * missed heartbeat cancels the hold once, and later requests are ignored until the release.
 */
package de.ixvenia.dtccore.server;

/** Tracks one held harvest target and its heartbeat timeout. */
public final class HarvestHoldState {
    public static final int HEARTBEAT_TIMEOUT_TICKS = 15;
    /**
     * -1 means no target and -2 marks a table target, so accept ignores any other negative id.
     */
    private static final int TABLE_TARGET = -2;

    private int target = -1;
    /** Only meaningful while the target is TABLE_TARGET. */
    private long tablePosition;
    private long lastHeartbeat;
    private boolean blocked;

    public enum Decision { START, HEARTBEAT, CANCEL, RELEASE, IGNORE }

    public Decision accept(int candidate, long gameTime) {
        if (candidate == -1) {
            target = -1;
            blocked = false;
            return Decision.RELEASE;
        }
        if (candidate < 0) return Decision.IGNORE;
        return acceptTarget(candidate, 0L, gameTime);
    }

    public Decision acceptTable(long position, long gameTime) {
        return acceptTarget(TABLE_TARGET, position, gameTime);
    }

    private Decision acceptTarget(int candidate, long position, long gameTime) {
        // An empty hold always starts a new one, even after blockUntilRelease, because target is
        // checked before blocked.
        if (target == -1) {
            target = candidate;
            tablePosition = position;
            lastHeartbeat = gameTime;
            return Decision.START;
        }
        if (blocked) return Decision.IGNORE;
        // Both expire and the switch to a different target set blocked, so a late heartbeat ends
        // in a single CANCEL.
        if (candidate == target
                && (target != TABLE_TARGET || tablePosition == position)
                && !expire(gameTime)) {
            lastHeartbeat = gameTime;
            return Decision.HEARTBEAT;
        }
        blocked = true;
        return Decision.CANCEL;
    }

    /** Returns true exactly once for a fresh heartbeat expiry. */
    public boolean expire(long gameTime) {
        if (target == -1 || blocked) return false;
        // With a heartbeat at tick 100, ticks 100 to 114 stay live and tick 115 expires. A
        // gameTime earlier than lastHeartbeat also counts as expired.
        if (gameTime >= lastHeartbeat && gameTime - lastHeartbeat < HEARTBEAT_TIMEOUT_TICKS) {
            return false;
        }
        blocked = true;
        return true;
    }

    public void blockUntilRelease() {
        blocked = true;
    }
}
