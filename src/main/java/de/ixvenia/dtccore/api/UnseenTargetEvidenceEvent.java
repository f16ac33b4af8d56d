/*
 * Carries a one-shot query from a server player about a mob. A handler answers through confirm,
 * which wraps an identity, a revision and a validator into an Evidence tied to this event. A
 * caller then reads evidence(), compares two answers with same, or re-checks one with current,
 * which holds only while that Evidence is still the one the event stores.
 */
package de.ixvenia.dtccore.api;

import net.neoforged.bus.api.Event;

import java.util.Objects;
import java.util.function.BooleanSupplier;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Mob;

/** Query event asking for evidence that the target is unseen by the player. */
public final class UnseenTargetEvidenceEvent extends Event {
	private final ServerPlayer player;
	private final Mob target;
	private Evidence evidence;
	private boolean answered;

	public UnseenTargetEvidenceEvent(final ServerPlayer player, final Mob target) {
		this.player = Objects.requireNonNull(player);
		this.target = Objects.requireNonNull(target);
	}

	public ServerPlayer player() { return player; }
	public Mob target() { return target; }

	/**
	 * Records the first valid answer; a repeated or invalid answer clears any evidence.
	 */
	public void confirm(final Object identity, final long revision, final BooleanSupplier current) {
		// The answered flag makes the first call final. A second confirm, even a valid one, leaves
		// evidence null. So does a null identity or validator, or a revision outside 0 to
		// Long.MAX_VALUE - 1.
		if (answered || identity == null || revision < 0L || revision == Long.MAX_VALUE || current == null) {
			answered = true;
			this.evidence = null;
			return;
		}
		answered = true;
		this.evidence = new Evidence(this, identity, revision, current);
	}

	public Evidence evidence() { return evidence; }

	public static final class Evidence {
		private final UnseenTargetEvidenceEvent query;
		private final Object identity;
		private final long revision;
		private final BooleanSupplier validator;

		private Evidence(
			final UnseenTargetEvidenceEvent query,
			final Object identity,
			final long revision,
			final BooleanSupplier validator
		) {
			this.query = query;
			this.identity = identity;
			this.revision = revision;
			this.validator = validator;
		}

		public boolean same(final Evidence other) {
			return other != null && identity == other.identity && revision == other.revision;
		}

		public boolean current() {
			// The stored evidence is checked again after the validator runs, because the validator
			// may call confirm and so clear the event's evidence.
			return query.evidence == this && validator.getAsBoolean() && query.evidence == this;
		}
	}
}
