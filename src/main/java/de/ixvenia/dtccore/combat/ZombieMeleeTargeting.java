package de.ixvenia.dtccore.combat;

import java.util.Optional;

import net.minecraft.world.entity.Pose;
import net.minecraft.world.entity.monster.zombie.Zombie;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.EntityHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

/** Melee targeting against per-part zombie volumes oriented by body yaw. */
public final class ZombieMeleeTargeting {
	/** Upper bound on the melee ray length. */
	private static final double MAX_RAY_LENGTH = 8.0;
	/** Padding of the entity search box, since part volumes may extend past a zombie's bounding box. */
	private static final double SEARCH_PADDING = 1.25;
	/** Shortens the block limit so contacts at or behind the blocking face are rejected. */
	private static final double BLOCK_EPSILON = 0.0001;
	/**
	 * Cached once so a volume index maps to a Part without copying values() on every hit.
	 */
	private static final Part[] PARTS = Part.values();

	/** Body part hit by a ray; order matches the volume arrays. */
	public enum Part { HEAD, TORSO, LEFT_ARM, RIGHT_ARM, LEFT_LEG, RIGHT_LEG }

	public record Hit(Zombie target, Vec3 point, Part part, double distanceSqr) {}

	private ZombieMeleeTargeting() {}

	/** Replaces a non-entity vanilla result with the nearest zombie part hit along the look ray. */
	public static HitResult preferVanilla(Player attacker, double reach, HitResult vanilla) {
		// Only misses and block hits are replaced; an entity result from vanilla is returned as
		// is.
		if (vanilla == null || vanilla.getType() == HitResult.Type.ENTITY) return vanilla;
		Ray ray = ray(attacker, reach);
		if (ray == null) return vanilla;

		Hit nearest = null;
		// The box spans the full ray rather than the block limit, padded for parts that reach
		// outside the bounding box.
		AABB search = new AABB(ray.eye(), ray.end()).inflate(SEARCH_PADDING);
		for (Zombie zombie : attacker.level().getEntitiesOfClass(Zombie.class, search,
				candidate -> candidate.isAlive() && candidate.isAttackable()
						&& candidate.isPickable())) {
			Hit hit = intersect(ray, zombie);
			// A strictly nearer hit wins; at equal distance the first zombie found stays.
			if (hit != null && (nearest == null || hit.distanceSqr() < nearest.distanceSqr())) {
				nearest = hit;
			}
		}
		return nearest == null ? vanilla
				: new EntityHitResult(nearest.target(), nearest.point());
	}

	/** Ray test against a single zombie. */
	public static Optional<Hit> hit(Player attacker, Zombie target, double reach) {
		Ray ray = ray(attacker, reach);
		if (ray == null || target == null || !target.isAlive() || !target.isAttackable()
				|| !target.isPickable()) return Optional.empty();
		return Optional.ofNullable(intersect(ray, target));
	}

	private static Ray ray(Player attacker, double reach) {
		if (attacker == null || !attacker.isAlive() || attacker.isSpectator()
				|| !Double.isFinite(reach) || reach <= 0.0) return null;
		// Example: a reach of 10 gives a ray of 8 blocks.
		double length = Math.min(reach, MAX_RAY_LENGTH);
		Vec3 eye = attacker.getEyePosition();
		Vec3 look = attacker.getLookAngle();
		// A near-zero look vector cannot be normalized.
		if (look.lengthSqr() < 1.0e-8) return null;

		Vec3 end = eye.add(look.normalize().scale(length));
		BlockHitResult block = attacker.level().clip(new ClipContext(
				eye, end, ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, attacker));
		// Contacts beyond the blocking face (less a small epsilon) are rejected.
		double blockLimitSqr = block.getType() == HitResult.Type.BLOCK
				? Math.max(0.0, eye.distanceToSqr(block.getLocation()) - BLOCK_EPSILON)
				: length * length;
		return new Ray(eye, end, blockLimitSqr);
	}

	private static Hit intersect(Ray ray, Zombie zombie) {
		double halfWidth = zombie.getBbWidth() * 0.5;
		double height = zombie.getBbHeight();
		if (halfWidth <= 0.0 || height <= 0.0) return null;

		// A non-finite body yaw falls back to the entity yaw.
		float bodyYaw = Float.isFinite(zombie.yBodyRot) ? zombie.yBodyRot : zombie.getYRot();
		double yaw = Math.toRadians(bodyYaw);
		double cosine = Math.cos(yaw);
		double sine = Math.sin(yaw);
		Vec3 origin = zombie.position();
		// The ray is moved into the zombie's frame so the volumes stay axis-aligned; contacts are
		// mapped back with toWorld.
		Vec3 from = toLocal(ray.eye(), origin, cosine, sine);
		Vec3 to = toLocal(ray.end(), origin, cosine, sine);

		// Example: a standing height of 1.95 at scale 1 gives a threshold of about 1.52.
		boolean low = zombie.getPose() != Pose.STANDING
				|| height < zombie.getDefaultDimensions(Pose.STANDING).scale(zombie.getScale()).height() * 0.78;
		AABB[] boxes = low ? lowVolumes(halfWidth, height) : standingVolumes(halfWidth, height);
		Hit nearest = null;
		for (int index = 0; index < boxes.length; index++) {
			Optional<Vec3> localContact = boxes[index].clip(from, to);
			if (localContact.isEmpty()) continue;
			Vec3 point = toWorld(localContact.orElseThrow(), origin, cosine, sine);
			double distanceSqr = ray.eye().distanceToSqr(point);
			// Contacts at or past the block limit are discarded.
			if (distanceSqr >= ray.blockLimitSqr()) continue;
			// Written as !(>=) so that on a tie the earlier part in Part order is kept.
			if (nearest == null || !(distanceSqr >= nearest.distanceSqr())) {
				nearest = new Hit(zombie, point, PARTS[index], distanceSqr);
			}
		}
		return nearest;
	}

	/** Standing volumes in local coordinates relative to the feet origin and body yaw; order matches Part. */
	static AABB[] standingVolumes(double w, double h) {
		// w is half the bounding width. Example: w 0.3 and h 1.95 put the head at y 1.42 to 2.11,
		// above the box top, hence SEARCH_PADDING.
		return new AABB[] {
				// Head
				box(-0.84 * w, 0.84 * w, 0.73 * h, 1.08 * h, -0.75 * w, 0.75 * w),
				// Torso
				box(-1.02 * w, 1.02 * w, 0.27 * h, 0.79 * h, -0.78 * w, 0.78 * w),
				// Arms, reaching further toward +Z
				box(0.72 * w, 2.04 * w, 0.24 * h, 0.82 * h, -1.03 * w, 1.30 * w),
				box(-2.04 * w, -0.72 * w, 0.24 * h, 0.82 * h, -1.03 * w, 1.30 * w),
				// Legs
				box(0.02 * w, 0.91 * w, 0.00, 0.43 * h, -0.78 * w, 0.78 * w),
				box(-0.91 * w, -0.02 * w, 0.00, 0.43 * h, -0.78 * w, 0.78 * w)
		};
	}

	/** Volumes for non-standing or shrunken zombies; same order as Part. */
	static AABB[] lowVolumes(double w, double h) {
		// Z extents scale with h, with the head toward -Z and the legs toward +Z.
		return new AABB[] {
				box(-0.92 * w, 0.92 * w, 0.43 * h, 1.13 * h, -0.95 * h, -0.44 * h),
				box(-1.05 * w, 1.05 * w, 0.19 * h, 0.83 * h, -0.55 * h, 0.45 * h),
				box(0.70 * w, 2.04 * w, 0.08 * h, 0.77 * h, -0.68 * h, 0.74 * h),
				box(-2.04 * w, -0.70 * w, 0.08 * h, 0.77 * h, -0.68 * h, 0.74 * h),
				box(0.02 * w, 0.92 * w, 0.00, 0.43 * h, 0.23 * h, 1.18 * h),
				box(-0.92 * w, -0.02 * w, 0.00, 0.43 * h, 0.23 * h, 1.18 * h)
		};
	}

	private static AABB box(double minX, double maxX, double minY, double maxY,
			double minZ, double maxZ) {
		// Takes min and max per axis and reorders them for the AABB constructor.
		return new AABB(minX, minY, minZ, maxX, maxY, maxZ);
	}

	private static Vec3 toLocal(Vec3 point, Vec3 origin, double cosine, double sine) {
		double x = point.x() - origin.x();
		double z = point.z() - origin.z();
		// The matrix [[cos, sin], [sin, -cos]] squares to the identity, so toWorld applies the
		// same coefficients to invert it.
		return new Vec3(x * cosine + z * sine, point.y() - origin.y(),
				x * sine - z * cosine);
	}

	static Vec3 toWorld(Vec3 point, Vec3 origin, double cosine, double sine) {
		return new Vec3(origin.x() + point.x() * cosine + point.z() * sine,
				origin.y() + point.y(),
				origin.z() + point.x() * sine - point.z() * cosine);
	}

	private record Ray(Vec3 eye, Vec3 end, double blockLimitSqr) {}
}
