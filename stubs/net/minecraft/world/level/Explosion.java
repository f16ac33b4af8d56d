// Stand-in for the game's Explosion: plain, only what b7_core calls.
package net.minecraft.world.level;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;

/** What an explosion was: where, how big, caused by whom, and what it does to blocks. */
public class Explosion {
    private final Entity directSource;
    private final Entity indirectSource;
    private final Vec3 center;
    private final float radius;
    private final BlockInteraction blockInteraction;

    public Explosion(Entity directSource, Entity indirectSource, Vec3 center, float radius, BlockInteraction blockInteraction) {
        this.directSource = directSource;
        this.indirectSource = indirectSource;
        this.center = center;
        this.radius = radius;
        this.blockInteraction = blockInteraction;
    }

    public Entity getDirectSourceEntity() {
        return directSource;
    }

    public Entity getIndirectSourceEntity() {
        return indirectSource;
    }

    public Vec3 center() {
        return center;
    }

    public float radius() {
        return radius;
    }

    public BlockInteraction getBlockInteraction() {
        return blockInteraction;
    }

    public enum BlockInteraction {
        KEEP,
        DESTROY,
        TRIGGER_BLOCK
    }
}
