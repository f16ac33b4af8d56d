/*
 * Obtains a registered provider's walker-control evidence for a plain adult zombie that a server
 * player is attacking. The evidence is wrapped in a Ticket that records level, game tick, the
 * zombie's tickCount and a copy of Bruecke2.persistentData. registerProvider installs a reader in
 * the shared READER slot. That reader builds the ticket, rejects zombies that fail local, and asks
 * the provider. observe supplies attacker and target, and judges the resulting ticket by current.
 * A ticket stays current only within that tick and while the zombie lacks the evidence's effect.
 */
package de.ixvenia.dtccore.api;

import de.calsator.neofab.Bruecke2;
import de.calsator.neofab.neoforge.attachment.AttachmentType;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Objects;

import net.minecraft.core.Holder;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.Pose;
import net.minecraft.world.entity.monster.zombie.Zombie;

/** Zombie-only evidence bridge for walker control. */
public final class ZombieWalkerControlApi {
	@FunctionalInterface
	public interface Provider { Evidence observe(ServerPlayer attacker, Zombie target); }

	public record Evidence(Map<AttachmentType<?>, Object> attachments, Holder<MobEffect> effect) {
		public Evidence {
			Objects.requireNonNull(effect);
			// The effect must be non-null and the map must hold one to eight entries. The copy
			// keeps the provider's order and blocks later edits through the record.
			if (attachments == null || attachments.isEmpty() || attachments.size() > 8) throw new IllegalArgumentException("walker evidence");
			attachments = Collections.unmodifiableMap(new LinkedHashMap<>(attachments));
			// Checked on the copy: an immutable map such as Map.of throws on containsKey(null).
			if (attachments.containsKey(null)) throw new IllegalArgumentException("walker evidence");
		}
	}

	public static final class Ticket {
		private final ServerPlayer attacker;
		private final Zombie target;
		private final ServerLevel level;
		private final long tick;
		private final int targetTick;
		private final CompoundTag persistent;
		private Evidence evidence;
		private Ticket(final ServerPlayer attacker, final Zombie target) {
			this.attacker = attacker; this.target = target;
			this.level = attacker.level(); this.tick = level.getGameTime();
			this.targetTick = target.tickCount; this.persistent = Bruecke2.persistentData(target).copy();
		}
		private boolean local() {
			// Comparing getClass() rejects every Zombie subclass as well as other mobs. The zombie
			// must also be an adult with AI that is standing, unmounted, not swimming or crawling,
			// and holding or wearing nothing.
			if (target.getClass() != Zombie.class || target.isBaby() || target.isNoAi()
				|| target.getPose() != Pose.STANDING || target.isPassenger()
				|| target.isSwimming() || target.isVisuallyCrawling()) return false;
			for (final EquipmentSlot slot : EquipmentSlot.values()) if (!target.getItemBySlot(slot).isEmpty()) return false;
			return level.getServer().isSameThread() && attacker.level() == level && target.level() == level
				&& level.getGameTime() == tick && target.tickCount == targetTick && target.isAlive()
				&& !target.isRemoved() && level.getEntity(target.getUUID()) == target
				&& persistent.equals(Bruecke2.persistentData(target));
		}
		public boolean current() {
			// Any exception raised while checking becomes false instead of reaching the caller.
			try {
				// A zombie that already has the evidence's effect is not current. Neither is one
				// with an attachment whose stored value is not the same object as in the evidence.
				if (evidence == null || !local() || target.getEffect(evidence.effect()) != null) return false;
				for (final var entry : evidence.attachments().entrySet()) {
					if (target.getExistingDataOrNull(entry.getKey()) != entry.getValue()) return false;
				}
				return true;
			} catch (final RuntimeException | LinkageError ignored) { return false; }
		}
		/**
		 * Null when the provider answered with no evidence.
		 */
		public Holder<MobEffect> effect() { return evidence == null ? null : evidence.effect(); }
	}

	private record Request(ServerPlayer attacker, Zombie target) { }
	private static final BrawlingStunApi.ReaderSlot<Request, Ticket> READER = new BrawlingStunApi.ReaderSlot<>();
	private ZombieWalkerControlApi() {}
	public static void registerProvider(final Provider provider) {
		final Provider owner = Objects.requireNonNull(provider);
		// The reader may return a ticket whose evidence is null. Its current is then false, so
		// observe's check rejects it.
		READER.register(request -> {
			final Ticket ticket = new Ticket(request.attacker(), request.target());
			if (!ticket.local()) return null;
			ticket.evidence = owner.observe(request.attacker(), request.target());
			return ticket;
		});
	}

	public static Ticket observe(final ServerPlayer attacker, final Zombie target) {
		if (attacker == null || target == null) return null;
		// The second argument accepts every request, and the third judges a produced ticket only
		// by current.
		return READER.read(new Request(attacker, target), request -> true, (request, ticket) -> ticket.current());
	}
}
