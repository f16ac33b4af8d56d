/*
 * Picks the item entity the player aims at within REACH. It casts a block ray along the view and
 * finds the nearest pickable non-item entity in front. Among item entities whose inflated boxes
 * the ray enters, it keeps the closest one that lies before both obstructions and whose box center
 * is not hidden by blocks, with ties going to the lower entity id.
 */
package de.ixvenia.dtccore.groundpackage;

import java.util.Optional;

import net.minecraft.world.entity.EntitySelector;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.entity.projectile.ProjectileUtil;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.EntityHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

/** Server-side target selection with explicit block-ray and package-box occlusion. */
public final class GroundPackageTargeting {
    /**
     * In blocks; distances below are compared squared, so the limit is 9.0.
     */
    public static final double REACH = 3.0;
    /**
     * Inflates both the search area and each candidate box, so the ray can hit a package slightly
     * off its true box.
     */
    private static final double AIM_MARGIN = 0.15;

    private GroundPackageTargeting() {
    }

    public static Optional<ItemEntity> find(final Player player) {
        if (player == null || !player.isAlive() || player.isSpectator()) return Optional.empty();
        final Vec3 eye = player.getEyePosition();
        final Vec3 look = player.getViewVector(1.0F);
        // A near-zero look vector cannot be normalized, so it yields no target.
        if (!finite(eye) || !finite(look) || look.lengthSqr() < 1.0e-8) return Optional.empty();
        final Vec3 end = eye.add(look.normalize().scale(REACH));
        final BlockHitResult block = player.level().clip(new ClipContext(
                eye, end, ClipContext.Block.OUTLINE, ClipContext.Fluid.NONE, player));
        // Squared distance to the block hit; a miss gives infinity, leaving only entities and
        // reach as limits.
        final double blockDistance = block.getType() == HitResult.Type.MISS
                ? Double.POSITIVE_INFINITY : eye.distanceToSqr(block.getLocation());
        // Other pickable entities in front of a package obstruct the aim.
        final EntityHitResult otherTarget = ProjectileUtil.getEntityHitResult(player, eye, end,
                new AABB(eye, end).inflate(1.0),
                entity -> !(entity instanceof ItemEntity) && EntitySelector.CAN_BE_PICKED.test(entity),
                Math.min(REACH * REACH, blockDistance));
        // Squared distance to the nearest obstruction, block or entity.
        final double obstruction = otherTarget == null
                ? blockDistance : Math.min(blockDistance, eye.distanceToSqr(otherTarget.getLocation()));

        ItemEntity best = null;
        double bestDistance = Double.POSITIVE_INFINITY;
        for (final ItemEntity candidate : player.level().getEntitiesOfClass(
                ItemEntity.class, new AABB(eye, end).inflate(AIM_MARGIN),
                item -> item.isAlive() && !item.getItem().isEmpty())) {
            final AABB box = candidate.getBoundingBox().inflate(AIM_MARGIN);
            // An eye already inside the inflated box counts as a hit at distance 0.
            final Optional<Vec3> hit = box.contains(eye) ? Optional.of(eye) : box.clip(eye, end);
            if (hit.isEmpty()) continue;
            final double distance = eye.distanceToSqr(hit.get());
            // A package exactly at the obstruction distance is excluded.
            if (distance >= obstruction || distance > REACH * REACH) continue;
            final Vec3 center = candidate.getBoundingBox().getCenter();
            // A second ray to the box center: the center counts as visible if nothing is hit, or
            // if the hit is at or beyond the center. A package whose edge shows past a wall but
            // whose center is behind it is skipped.
            final BlockHitResult centerRay = player.level().clip(new ClipContext(
                    eye, center, ClipContext.Block.OUTLINE, ClipContext.Fluid.NONE, player));
            final boolean centerVisible = centerRay.getType() == HitResult.Type.MISS
                    || eye.distanceToSqr(centerRay.getLocation()) >= eye.distanceToSqr(center);
            if (!centerVisible) continue;
            // Equal distances go to the lower id, so the result does not depend on the order of
            // the entity list.
            if (distance < bestDistance || (distance == bestDistance
                    && (best == null || candidate.getId() < best.getId()))) {
                bestDistance = distance;
                best = candidate;
            }
        }
        return Optional.ofNullable(best);
    }

    /**
     * Any NaN or infinite component rejects the vector.
     */
    private static boolean finite(final Vec3 vector) {
        return Double.isFinite(vector.x) && Double.isFinite(vector.y) && Double.isFinite(vector.z);
    }
}
