// Stand-in for the game's ProjectileUtil: plain, only what b7_core calls.
package net.minecraft.world.entity.projectile;

import java.util.Optional;
import java.util.function.Predicate;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.EntityHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

public class ProjectileUtil {
    // What the entity looks at within the range: the nearest matching entity in front of the
    // first block outline, else that block (or a miss).
    public static HitResult getHitResultOnViewVector(Entity entity, Predicate<Entity> filter, double range) {
        Vec3 eye = entity.getEyePosition();
        Vec3 end = eye.add(entity.getViewVector(1.0F).scale(range));
        HitResult blockHit = entity.level().clip(new ClipContext(eye, end, ClipContext.Block.OUTLINE, ClipContext.Fluid.NONE, entity));
        if (blockHit.getType() != HitResult.Type.MISS) end = blockHit.getLocation();
        EntityHitResult entityHit = getEntityHitResult(entity, eye, end, new AABB(eye, end).inflate(1.0D), filter,
                eye.distanceToSqr(end));
        return entityHit != null ? entityHit : blockHit;
    }

    // The entity in the area (other than the source) whose box the segment from-to meets first,
    // if that is no farther than the squared distance; else null.
    public static EntityHitResult getEntityHitResult(Entity source, Vec3 from, Vec3 to, AABB area,
            Predicate<Entity> filter, double maxDistanceSqr) {
        Entity best = null;
        Vec3 bestPoint = null;
        double bestDistance = 0.0D;
        for (Entity candidate : source.level().getEntitiesOfClass(Entity.class, area, candidate -> candidate != source && filter.test(candidate))) {
            // Candidate boxes are not grown by the entity's pick radius here, as Minecraft grows
            // them.
            AABB box = candidate.getBoundingBox();
            Optional<Vec3> point = box.contains(from) ? Optional.of(from) : box.clip(from, to);
            if (point.isEmpty()) continue;
            double distance = from.distanceToSqr(point.get());
            if (distance > maxDistanceSqr || best != null && distance >= bestDistance) continue;
            best = candidate;
            bestPoint = point.get();
            bestDistance = distance;
        }
        return best == null ? null : new EntityHitResult(best, bestPoint);
    }
}
