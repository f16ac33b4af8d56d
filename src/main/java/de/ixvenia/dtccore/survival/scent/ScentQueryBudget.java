/*
 * Counts query units: reset clamps a negative limit to 0 and refills the count, tryConsume takes
 * one unit until none remain, and consumed reports the limit minus what remains.
 */
package de.ixvenia.dtccore.survival.scent;

final class ScentQueryBudget {
    private int limit;
    private int remaining;

    ScentQueryBudget(int limit) {
        this.reset(limit);
    }

    void reset(int newLimit) {
        this.limit = Math.max(0, newLimit);
        this.remaining = this.limit;
    }

    boolean tryConsume() {
        if (this.remaining <= 0) {
            return false;
        }
        this.remaining--;
        return true;
    }

    int limit() {
        return this.limit;
    }

    int remaining() {
        return this.remaining;
    }

    int consumed() {
        return this.limit - this.remaining;
    }
}
