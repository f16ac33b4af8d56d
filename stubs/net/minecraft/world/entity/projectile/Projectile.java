// Stand-in for the game's Projectile: plain, only what b7_core calls.
package net.minecraft.world.entity.projectile;

import java.util.function.Consumer;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

public class Projectile extends Entity {
    private Entity owner;

    public Projectile(EntityType<? extends Projectile> type, Level level) {
        super(type, level);
    }

    /** Sets the projectile up through the adapter, then adds it to the level. */
    public static <T extends Projectile> T spawnProjectile(T projectile, ServerLevel level, ItemStack spawnedFrom,
            Consumer<T> adapter) {
        // spawnedFrom is ignored here. Minecraft uses it, after adding the projectile, to apply
        // the item's on-spawn enchantment effects.
        adapter.accept(projectile);
        level.addFreshEntity(projectile);
        return projectile;
    }

    public Entity getOwner() {
        return owner;
    }

    public void setOwner(Entity owner) {
        this.owner = owner;
    }

    // Sets the motion along the direction with the given speed; inaccuracy adds random spread.
    public void shoot(double x, double y, double z, float velocity, float inaccuracy) {
        // The spread here is Gaussian, 0.0075 per unit of inaccuracy. Current Minecraft draws it
        // from a triangle distribution, 0.0172275 per unit.
        Vec3 direction = new Vec3(x, y, z).normalize().add(
                random.nextGaussian() * 0.0075D * inaccuracy,
                random.nextGaussian() * 0.0075D * inaccuracy,
                random.nextGaussian() * 0.0075D * inaccuracy);
        Vec3 motion = direction.scale(velocity);
        setDeltaMovement(motion);
        double horizontal = Math.sqrt(motion.x * motion.x + motion.z * motion.z);
        setYRot((float) Math.toDegrees(Math.atan2(motion.x, motion.z)));
        setXRot((float) Math.toDegrees(Math.atan2(motion.y, horizontal)));
    }
}
