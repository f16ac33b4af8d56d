package de.ixvenia.dtccore.core;

import org.lwjgl.glfw.GLFW;

/** Local edge state for one keyboard hold, cleared when the key is released. */
public final class HoldKeyState
{
    private boolean down, claimed;

    public void input(int action, boolean allowed)
    {
        // A press while not allowed keeps down false until the next press. Other actions, such as
        // repeat, change nothing.
        if (action == GLFW.GLFW_RELEASE) reset(); else if (action == GLFW.GLFW_PRESS) { down = allowed; claimed = false; }
    }
    public void claim() { if (down) claimed = true; }
    public boolean claimed() { return claimed; }
    public void reset() { down = false; claimed = false; }
    public boolean down(boolean allowed)
    {
        // Losing permission drops the hold until a new press.
        if (!allowed) down = false;
        return down;
    }
}
