package de.ixvenia.dtccore.core;

/** Tracks one hold input and reports when it starts, repeats on a heartbeat, or is released. */
public final class HoldInputLatch
{
    /**
     * Results of update other than a target. Targets are >= 0 or TABLE_TARGET.
     */
    public static final int NONE = -2, RELEASE = -1, TABLE_TARGET = -3; // Non-target results of update; targets are >= 0 or TABLE_TARGET.
    private static final int HEARTBEAT = 5; // Ticks between repeated reports of a held target.
    private boolean wasDown;
    private int target = RELEASE, heartbeatTicks;
    private boolean awaitingRelease;

    /**
     * Returns the target on the press edge when allowed and aimed at one, repeats it every
     * HEARTBEAT held ticks, and returns RELEASE once on release or when the aim leaves the target.
     * Otherwise it returns NONE.
     */
    public int update(boolean down, boolean allowed, int aimedTarget)
    {
        if (!down) { boolean had = isTarget(target); reset(); return had ? RELEASE : NONE; }
        if (!wasDown)
        {
            wasDown = true;
            if (allowed && isTarget(aimedTarget)) { target = aimedTarget; heartbeatTicks = 0; return target; }
            return NONE;
        }
        // After this, target is RELEASE, so the rest of this hold returns NONE even if the aim
        // comes back.
        if (isTarget(target) && (!allowed || aimedTarget != target)) { target = RELEASE; return RELEASE; }
        // TABLE_TARGET is below zero, so it never repeats on the heartbeat.
        if (target >= 0 && !awaitingRelease && ++heartbeatTicks >= HEARTBEAT) { heartbeatTicks = 0; return target; }
        return NONE;
    }
    public void reset() { wasDown = false; target = RELEASE; heartbeatTicks = 0; awaitingRelease = false; }
    /**
     * A target held across the stage end gets no more heartbeats until the key is released or a
     * stage starts.
     */
    public void stageEnded() { awaitingRelease = wasDown && isTarget(target); }
    public void stageStarted() { awaitingRelease = false; }
    public boolean requiresRelease(int aimedTarget)
    {
        return awaitingRelease && isTarget(target) && target == aimedTarget;
    }
    private static boolean isTarget(int value)
    {
        return value >= 0 || value == TABLE_TARGET;
    }
}
