/*
 * Tracks whether a press has claimed the package pickup, and which keyboard input object made that
 * claim.
 */
package de.ixvenia.dtccore.groundpackage;

public final class GroundPackagePressLatch {
    private boolean claimed;
    private Object claimedKeyboardInput;

    /**
     * Action 1 sets the claim to available and aimedAtItem and returns it, action 0 clears it, and
     * any other action leaves it unchanged; all actions except 1 return false.
     */
    public boolean input(final int action, final boolean available, final boolean aimedAtItem) {
        if (action == 0) claimed = false;
        if (action != 1) return false;
        claimed = available && aimedAtItem;
        return claimed;
    }

    public boolean claimed() {
        return claimed;
    }

    /**
     * Only stored for action 1 while claimed; the later check compares by identity.
     */
    public void rememberKeyboardInput(final Object input, final int action) {
        if (action == 1 && claimed && input != null) claimedKeyboardInput = input;
    }

    public boolean claimedKeyboardInput(final Object input) {
        return input != null && input == claimedKeyboardInput;
    }

    public void reset() {
        claimed = false;
        claimedKeyboardInput = null;
    }
}
