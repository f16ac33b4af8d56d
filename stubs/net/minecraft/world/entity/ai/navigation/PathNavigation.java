// Stand-in for the game's PathNavigation: plain, only what b7_core calls.
package net.minecraft.world.entity.ai.navigation;

import net.minecraft.world.entity.Mob;

// Straight-line walking toward one target point; no path finding around blocks.
public class PathNavigation {
    private static final double BLOCKS_PER_TICK = 0.2D;

    private final Mob mob;
    private boolean active;
    private double targetX;
    private double targetZ;
    private double speed;
    private int accuracy;

    public PathNavigation(Mob mob) {
        this.mob = mob;
    }

    public boolean moveTo(double x, double y, double z, int accuracy, double speed) {
        this.targetX = x;
        this.targetZ = z;
        this.accuracy = Math.max(0, accuracy);
        this.speed = speed;
        this.active = true;
        // Always true, and the y coordinate is dropped; the game returns false when it finds no
        // path to the point.
        return true;
    }

    public boolean isDone() {
        return !active;
    }

    public void stop() {
        active = false;
    }

    public void tick() {
        if (!active) return;
        double dx = targetX - mob.getX();
        double dz = targetZ - mob.getZ();
        double distance = Math.sqrt(dx * dx + dz * dz);
        double reach = Math.max(0.5D, accuracy * 0.5D);
        if (distance <= reach) {
            active = false;
            return;
        }
        double step = Math.min(distance, BLOCKS_PER_TICK * speed);
        mob.setPos(mob.getX() + dx / distance * step, mob.getY(), mob.getZ() + dz / distance * step);
        mob.setYRot((float) Math.toDegrees(Math.atan2(-dx, dz)));
    }
}
