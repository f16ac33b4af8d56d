// Stand-in for the game's EntitySelector: plain, only what b7_core calls.
package net.minecraft.world.entity;

import java.util.function.Predicate;

public class EntitySelector {
    public static final Predicate<Entity> CAN_BE_PICKED = entity -> !entity.isSpectator() && entity.isPickable();
}
