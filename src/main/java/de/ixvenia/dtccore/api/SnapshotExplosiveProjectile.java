package de.ixvenia.dtccore.api;

import net.minecraft.world.level.Explosion;
import net.minecraft.world.phys.Vec3;

/** Contract for projectiles whose explosions are decided by a stored snapshot. */
public interface SnapshotExplosiveProjectile {
    /**
     * Tells whether this projectile's explosions are decided by a stored snapshot.
     */
    boolean dtc$usesExplosiveSnapshot();

    /**
     * Decides whether the given explosion may happen at all.
     */
    boolean dtc$explosionAuthorized(Explosion explosion);

    /** Returns whether the explosion may damage blocks. */
    boolean dtc$allowsExplosionBlockDamage(Explosion explosion);

    /** Returns the block damage of the explosion at the given position. */
    double dtc$explosionBlockDamage(
        Explosion explosion,
        Vec3 position,
        int flightTick,
        int penetrationLevel
    );
}
