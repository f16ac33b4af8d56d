// Stand-in for the game's AbstractArrow: plain, only what b7_core calls.
package net.minecraft.world.entity.projectile.arrow;

import de.calsator.neofab.neoforge.common.NeoForge;
import de.calsator.neofab.neoforge.event.entity.ProjectileImpactEvent;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.projectile.Projectile;
import net.minecraft.world.entity.projectile.ProjectileUtil;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.EntityHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

// Flies along its motion; a block collider stops it (it stays stuck there), a living entity on
// the way is hurt and the arrow is gone. Each hit is first offered to the loader's impact event.
public class AbstractArrow extends Projectile {
    private static final double BASE_DAMAGE = 2.0D;

    private boolean inGround;

    public AbstractArrow(EntityType<? extends AbstractArrow> type, Level level) {
        super(type, level);
    }

    @Override
    protected double getDefaultGravity() {
        return 0.05D;
    }

    @Override
    public void tick() {
        super.tick();
        // An arrow in the ground stays forever here and cannot be picked up. In Minecraft it
        // despawns after 1200 ticks and a player can collect it. Water drag is not applied either.
        if (inGround || isRemoved()) return;
        Vec3 from = position();
        Vec3 to = from.add(getDeltaMovement());
        HitResult hit = level().clip(new ClipContext(from, to, ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, this));
        if (hit.getType() != HitResult.Type.MISS) to = hit.getLocation();
        EntityHitResult entityHit = ProjectileUtil.getEntityHitResult(this, from, to,
                getBoundingBox().expandTowards(getDeltaMovement()).inflate(1.0D),
                entity -> entity instanceof LivingEntity && entity != getOwner() && entity.isAlive(),
                from.distanceToSqr(to));
        if (entityHit != null) hit = entityHit;
        if (hit.getType() != HitResult.Type.MISS
                && !NeoForge.EVENT_BUS.post(new ProjectileImpactEvent(this, hit)).isCanceled()) {
            if (hit instanceof EntityHitResult hitEntity) {
                onHitEntity(hitEntity);
                return;
            }
            if (hit instanceof BlockHitResult) {
                setPos(hit.getLocation());
                setDeltaMovement(Vec3.ZERO);
                inGround = true;
                return;
            }
        }
        setPos(to);
        setDeltaMovement(getDeltaMovement().scale(0.99D));
        applyGravity();
    }

    // The hit's damage is the arrow's speed times its base damage, rounded up.
    protected void onHitEntity(EntityHitResult hit) {
        Entity target = hit.getEntity();
        float speed = (float) getDeltaMovement().length();
        double base = BASE_DAMAGE;
        int damage = (int) Math.ceil(Math.min(speed * base, Integer.MAX_VALUE));
        Entity owner = getOwner();
        target.hurtOrSimulate(level().damageSources().arrow(this, owner == null ? this : owner), damage);
        // The arrow is always discarded here, with no critical bonus, knockback, fire or piercing.
        // Minecraft bounces an arrow back off a target that took no damage.
        discard();
    }
}
