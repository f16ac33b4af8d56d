// Stand-in for the game's HitResult: plain, only what b7_core calls.
package net.minecraft.world.phys;

public abstract class HitResult {
    protected final Vec3 location;

    protected HitResult(Vec3 location) {
        this.location = location;
    }

    public abstract Type getType();

    public Vec3 getLocation() {
        return location;
    }

    public enum Type {
        MISS,
        BLOCK,
        ENTITY
    }
}
