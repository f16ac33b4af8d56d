// Stand-in for the game's AttackRange: plain, only what b7_core calls.
package net.minecraft.world.item.component;

import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

/** Reach window of a melee item, measured from the attacker's eyes to the target box. */
public record AttackRange(float minReach, float maxReach, float minCreativeReach, float maxCreativeReach,
        float hitboxMargin, float mobFactor) {

    /** True when the nearest point of the box (grown by the hitbox margin) lies within the reach window. */
    public boolean isInRange(LivingEntity attacker, AABB box, double extraReach) {
        // Creative reach and mobFactor go unused here, so every attacker gets the survival window,
        // while vanilla picks the window by attacker.
        Vec3 eye = attacker.getEyePosition();
        double margin = hitboxMargin;
        double x = clamp(eye.x, box.minX - margin, box.maxX + margin);
        double y = clamp(eye.y, box.minY - margin, box.maxY + margin);
        double z = clamp(eye.z, box.minZ - margin, box.maxZ + margin);
        double dx = eye.x - x;
        double dy = eye.y - y;
        double dz = eye.z - z;
        double distance = Math.sqrt(dx * dx + dy * dy + dz * dz);
        return distance >= minReach && distance <= maxReach + extraReach;
    }

    private static double clamp(double value, double min, double max) {
        return value < min ? min : Math.min(value, max);
    }
}
