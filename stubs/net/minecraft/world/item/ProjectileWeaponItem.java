// Stand-in for the game's ProjectileWeaponItem: plain, only what b7_core calls.
package net.minecraft.world.item;

import java.util.List;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.EntityTypes;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.projectile.Projectile;
import net.minecraft.world.entity.projectile.arrow.Arrow;
import net.minecraft.world.phys.Vec3;

public class ProjectileWeaponItem extends Item {
    public ProjectileWeaponItem(Properties properties) {
        super(properties);
    }

    // Each projectile stack leaves the shooter's eyes as an arrow along its look, spawned into the level.
    protected void shoot(ServerLevel level, LivingEntity shooter, InteractionHand hand, ItemStack weapon,
            List<ItemStack> projectiles, float velocity, float inaccuracy, boolean critical, LivingEntity target) {
        Vec3 look = shooter.getLookAngle();
        // Unlike vanilla, every non-empty stack becomes a plain arrow on one heading with no
        // multishot spread, and critical, target and weapon are ignored.
        for (ItemStack projectile : projectiles) {
            if (projectile.isEmpty()) continue;
            Arrow arrow = new Arrow(EntityTypes.ARROW, level);
            arrow.setOwner(shooter);
            arrow.setPos(shooter.getX(), shooter.getEyeY() - 0.1D, shooter.getZ());
            Projectile.spawnProjectile(arrow, level, projectile,
                    shot -> shot.shoot(look.x, look.y, look.z, velocity, inaccuracy));
        }
    }
}
