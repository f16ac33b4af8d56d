package de.ixvenia.dtccore.port;

import net.minecraft.world.phys.Vec3;

/**
 * An entity that exposes its most recently computed speed vector.
 * {@link de.ixvenia.dtccore.mixin.spear.EntityKnownSpeedMixin} implements this on every
 * {@link net.minecraft.world.entity.Entity}.
 */
public interface KnownSpeedHolder {
    /**
     * The position change between the starts of the last two tracked ticks.
     */
    Vec3 b7core$lastKnownSpeed();
}
