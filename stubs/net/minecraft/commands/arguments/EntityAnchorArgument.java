// Stand-in for the game's EntityAnchorArgument: plain, only what b7_core calls.
package net.minecraft.commands.arguments;

public class EntityAnchorArgument {
    /** Which point of an entity looks at a target: EYES turns the head from eye height. */
    public enum Anchor {
        /**
         * Only EYES exists here; the game also has FEET.
         */
        EYES
    }
}
