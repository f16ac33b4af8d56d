package de.ixvenia.dtccore.api;

/** Marks projectiles that may carry a ranged-weapon snapshot. */
public interface SnapshotRangedProjectile {
    /**
     * True when this projectile currently carries a ranged-weapon snapshot.
     */
    boolean dtc$hasRangedSnapshot();
}
