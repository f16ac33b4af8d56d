/*
 * Tracks one natural harvest through the fixed order PENDING, ACTUAL, DROPS, PREPARED, EMITTED,
 * FINISHED. Each step method advances by exactly one state and returns true. Any call made out of
 * order moves the attempt to INVALID for good, since no step expects INVALID.
 */
package de.ixvenia.dtccore.harvest;

/** Erzwingt die Reihenfolge genau einmaliger natuerlicher Ernten. */
final class NaturalHarvestAttempt {
    enum State {PENDING, ACTUAL, DROPS, PREPARED, EMITTED, FINISHED, INVALID}

    private State state = State.PENDING;

    boolean actual() {
        return move(State.PENDING, State.ACTUAL);
    }

    boolean drops() {
        return move(State.ACTUAL, State.DROPS);
    }

    boolean prepared() {
        return move(State.DROPS, State.PREPARED);
    }

    boolean emitted() {
        return move(State.PREPARED, State.EMITTED);
    }

    boolean finish() {
        return move(State.EMITTED, State.FINISHED);
    }

    boolean finished() {
        return state == State.FINISHED;
    }

    boolean valid() {
        // False once the attempt is finished or invalid.
        return state != State.INVALID && state != State.FINISHED;
    }

    void invalidate() {
        state = State.INVALID;
    }

    private boolean move(State expected, State next) {
        if (state != expected) {
            invalidate();
            return false;
        }
        state = next;
        return true;
    }
}
