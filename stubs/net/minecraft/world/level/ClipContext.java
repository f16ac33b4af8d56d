// Stand-in for the game's ClipContext: plain, only what b7_core calls.
package net.minecraft.world.level;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;

public class ClipContext {
    final Vec3 from;
    final Vec3 to;
    final Block block;
    final Fluid fluid;

    /**
     * The entity is ignored here; the game builds the collision context for collider shapes from
     * it.
     */
    public ClipContext(Vec3 from, Vec3 to, Block block, Fluid fluid, Entity entity) {
        this.from = from;
        this.to = to;
        this.block = block;
        this.fluid = fluid;
    }

    /** Which shape of a block the ray tests against. */
    public enum Block {
        COLLIDER,
        OUTLINE
    }

    /** Whether fluids stop the ray. */
    public enum Fluid {
        NONE,
        ANY
    }
}
