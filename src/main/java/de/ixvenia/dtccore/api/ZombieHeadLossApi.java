/*
 * Lets a single provider, registered once, supply head-loss evidence for a zombie hit by a server
 * player. observe snapshots attacker and target into a Ticket, checks that the zombie qualifies,
 * and asks the provider. It returns the ticket only if the snapshot still matches afterwards. The
 * caller checks current before acting and may call confirmedLoss. That call reaches the provider
 * only after the zombie has died within the same game tick. Reads on one thread cannot nest: an
 * inner observe fails both itself and the outer call.
 */
package de.ixvenia.dtccore.api;

import de.calsator.neofab.Bruecke2;
import de.calsator.neofab.neoforge.attachment.AttachmentType;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.Pose;
import net.minecraft.world.entity.monster.zombie.Zombie;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

/** Bridge for zombie head-loss evidence from a single registered provider. */
public final class ZombieHeadLossApi {
	private static volatile Provider provider;
	/**
	 * Holds the barrier flag of the observe running on this thread, or null when none is running.
	 */
	private static final ThreadLocal<boolean[]> READING = new ThreadLocal<>();

	public interface Provider {
		Evidence observe(ServerPlayer attacker, Zombie target);
		void confirmedLoss(Zombie target);
	}

	public record Evidence(Map<AttachmentType<?>, Object> attachments, double headMultiplier) {
		public Evidence {
			// Requires between one and eight attachments and a finite multiplier above zero. The
			// map is copied into a LinkedHashMap, which keeps the provider's order, and wrapped
			// read-only, so later edits by the provider do not reach the ticket.
			if (attachments == null || attachments.isEmpty() || attachments.size() > 8
				|| !Double.isFinite(headMultiplier) || headMultiplier <= 0.0D) throw new IllegalArgumentException("head evidence");
			attachments = Collections.unmodifiableMap(new LinkedHashMap<>(attachments));
			// The null-key check runs on the copy, because a LinkedHashMap answers
			// containsKey(null) where some immutable input maps throw.
			if (attachments.containsKey(null)) throw new IllegalArgumentException("attachment type");
		}
	}

	/** Snapshot of attacker and target state; stays valid only while that state is unchanged. */
	public static final class Ticket {
		private final Provider owner;
		private final ServerPlayer attacker;
		private final Zombie target;
		private final ServerLevel level;
		private final long tick;
		private final int targetTick;
		private final Vec3 position, eye, look;
		private final AABB box;
		private final Pose pose;
		private final float bodyYaw, headYaw, scale, maxHealth;
		private final CompoundTag persistent;
		private final Set<String> entityTags;
		private Evidence evidence;
		/**
		 * Set by the first confirmedLoss call. After that, current is false and further calls
		 * return at once.
		 */
		private boolean consumed;
		private Ticket(final Provider owner, final ServerPlayer attacker, final Zombie target) {
			this.owner = owner; this.attacker = attacker; this.target = target;
			this.level = attacker.level(); this.tick = level.getGameTime();
			this.targetTick = target.tickCount;
			this.position = target.position(); this.box = target.getBoundingBox(); this.pose = target.getPose();
			this.bodyYaw = target.yBodyRot; this.headYaw = target.yHeadRot;
			this.scale = target.getScale(); this.maxHealth = target.getMaxHealth();
			this.eye = attacker.getEyePosition(); this.look = attacker.getLookAngle();
			this.persistent = Bruecke2.persistentData(target).copy(); this.entityTags = Set.copyOf(target.entityTags());
		}
		/**
		 * First rejects a zombie that is not a standing, unmounted adult that is neither swimming
		 * nor crawling, with every equipment slot empty. Then it requires the server thread, the
		 * same level, game tick and tickCount, and that every snapshot field still equals the live
		 * value. When alive is false, the liveness check is skipped.
		 */
		private boolean local(final boolean alive) {
			if (target.getPose() != Pose.STANDING || target.isBaby() || target.isPassenger() || target.isSwimming()
				|| target.isVisuallyCrawling()) return false;
			for (final EquipmentSlot slot : EquipmentSlot.values()) if (!target.getItemBySlot(slot).isEmpty()) return false;
			return level.getServer().isSameThread() && attacker.level() == level && target.level() == level
				&& level.getGameTime() == tick && target.tickCount == targetTick && !target.isRemoved()
				&& level.getEntity(target.getUUID()) == target && (!alive || target.isAlive())
				&& target.position().equals(position) && target.getBoundingBox().equals(box)
				&& target.getPose() == pose && target.yBodyRot == bodyYaw && target.yHeadRot == headYaw
				&& target.getScale() == scale && target.getMaxHealth() == maxHealth
				&& attacker.getEyePosition().equals(eye) && attacker.getLookAngle().equals(look)
				&& Bruecke2.persistentData(target).equals(persistent) && target.entityTags().equals(entityTags);
		}
		public boolean current() {
			if (consumed || evidence == null || !local(true)) return false;
			// Attachments are compared by reference, so a value replaced by an equal but different
			// object makes the ticket stale.
			for (final var entry : evidence.attachments().entrySet()) if (target.getExistingDataOrNull(entry.getKey()) != entry.getValue()) return false;
			return true;
		}
		public double headMultiplier() { return evidence == null ? 0.0D : evidence.headMultiplier(); }
		public void confirmedLoss() {
			if (consumed) return;
			consumed = true;
			// The provider is told only when the zombie is still in the snapshot's level and tick,
			// still registered there, with health at or below zero and dying. Otherwise the ticket
			// is spent with no call, and provider errors are swallowed.
			if (target.level() != level || !level.getServer().isSameThread() || target.isRemoved()
				|| level.getGameTime() != tick || target.tickCount != targetTick
				|| level.getEntity(target.getUUID()) != target || target.getHealth() > 0.0F
				|| !target.isDeadOrDying()) return;
			try { owner.confirmedLoss(target); } catch (final RuntimeException | LinkageError ignored) {}
		}
	}

	private ZombieHeadLossApi() {}
	/**
	 * synchronized makes the check and the set atomic, so two racing registrations cannot both
	 * succeed. The volatile field publishes the provider to reading threads.
	 */
	public static synchronized void registerProvider(final Provider next) {
		Objects.requireNonNull(next);
		if (provider != null) throw new IllegalStateException("Zombie head-loss provider already registered");
		provider = next;
	}

	public static Ticket observe(final ServerPlayer attacker, final Zombie target) {
		// A nested read during a provider call invalidates the outer read
		final boolean[] invalid = READING.get();
		// Example: if the provider's observe calls observe again, the inner call sets the outer
		// barrier[0] and returns null, and the outer call then fails its final check.
		if (invalid != null) { invalid[0] = true; return null; }
		final Provider owner = provider;
		if (owner == null || attacker == null || target == null) return null;
		final boolean[] barrier = {false};
		READING.set(barrier);
		try {
			final Ticket ticket = new Ticket(owner, attacker, target);
			// Checking before asking avoids calling the provider for a zombie that would be
			// rejected anyway.
			if (!ticket.local(true)) return null;
			ticket.evidence = owner.observe(attacker, target);
			// current re-runs local after the provider returns. A provider that moves or retags
			// the zombie, or swaps an attachment, therefore yields no ticket.
			return ticket.evidence != null && ticket.current() && !barrier[0] ? ticket : null;
		} catch (final RuntimeException | LinkageError ignored) { return null; }
		finally { READING.remove(); }
	}
}
