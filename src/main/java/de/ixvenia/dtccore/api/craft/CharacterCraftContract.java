/*
 * Defines validated value types exchanged with the owner of a player's character-craft state:
 * revisions, job keys, terms, attempts, job and tracking projections, read snapshots, results and
 * a sealed set of commands. Each compact constructor throws on out-of-range or inconsistent
 * values, so any instance already meets its bounds. Commands carry the revisions they were built
 * against. Enroll needs the untracked marker, and every other command needs a craft revision of at
 * least one. Shared helpers check identifiers and digests by pattern.
 */
package de.ixvenia.dtccore.api.craft;

import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.UUID;

/** Immutable, bounded value types for character craft state and commands. */
public final class CharacterCraftContract {
	private CharacterCraftContract() {}

	/** Number of entries in a tracking projection's counter list. */
	public static final int COUNTER_COUNT = 5;

	public enum Code {
		COMMITTED,
		UNCHANGED,
		STALE_REVISION,
		CONFLICT,
		REVISION_EXHAUSTED,
		OWNER_UNAVAILABLE,
		ENROLLMENT_REQUIRED,
		RECOVERY_REQUIRED,
		FAILED_BEFORE_COMMIT,
		UNKNOWN_AFTER_COMMIT
	}

	public enum ReadStatus { UNAVAILABLE, UNTRACKED, READY, RECOVERY_REQUIRED, LEGACY_OWNER }
	public enum Phase { PAYMENT_PENDING, READY, APPLYING, CANCELLING, HOLD, COMPLETED, CANCELLED, ABORTED }
	public enum AttemptKind { UNIT, CANCEL }

	/** A craft revision of -1 means untracked. */
	public record Revisions(long owner, long craft) {
		public Revisions {
			// Owner revision must be zero or more and craft revision -1 or more. Craft revision 0
			// passes here, but neither Enroll, which needs -1, nor tracked, which needs at least
			// 1, accepts it.
			if (owner < 0L || craft < -1L) throw new IllegalArgumentException("Invalid craft revisions");
		}
	}

	public record Key(UUID epoch, long sequence) {
		public Key {
			Objects.requireNonNull(epoch);
			if (sequence < 1L) throw new IllegalArgumentException("Invalid craft key");
		}
	}

	public record Terms(
		UUID stationId,
		String dimension,
		long position,
		int profileVersion,
		String recipeId,
		int units,
		String inputsDigest,
		String outputDigest
	) {
		public Terms {
			Objects.requireNonNull(stationId);
			identifier(dimension);
			identifier(recipeId);
			digest(inputsDigest);
			digest(outputDigest);
			// Example: units of 64 is accepted and 65 rejected, and profileVersion starts at 1.
			if (profileVersion < 1 || units < 1 || units > 64) {
				throw new IllegalArgumentException("Invalid craft terms");
			}
		}
	}

	public record Attempt(UUID id, long startedRevision, int unit, AttemptKind kind) {
		public Attempt {
			Objects.requireNonNull(id);
			Objects.requireNonNull(kind);
			// unit is a zero-based index below 64, matching the 64-unit cap on Terms.
			if (startedRevision < 1L || unit < 0 || unit >= 64) {
				throw new IllegalArgumentException("Invalid craft attempt");
			}
		}
	}

	public record Job(
		long sequence,
		UUID jobId,
		Terms terms,
		int completedUnits,
		Phase phase,
		Optional<Attempt> attempt
	) {
		public Job {
			Objects.requireNonNull(jobId);
			Objects.requireNonNull(terms);
			Objects.requireNonNull(phase);
			Objects.requireNonNull(attempt);
			// completedUnits may equal terms.units, so a job with every unit done still validates.
			if (sequence < 1L || completedUnits < 0 || completedUnits > terms.units()) {
				throw new IllegalArgumentException("Invalid craft job projection");
			}
		}
	}

	public record Tracking(
		UUID player,
		UUID epoch,
		long revision,
		long issuedThrough,
		long closedThrough,
		List<Long> counters,
		List<Job> jobs
	) {
		public Tracking {
			Objects.requireNonNull(player);
			Objects.requireNonNull(epoch);
			// List.copyOf throws on a null list or null element and yields immutable lists.
			counters = List.copyOf(counters);
			jobs = List.copyOf(jobs);
			// The jobs must cover exactly the open window from closedThrough + 1 to issuedThrough,
			// which is at most 64 wide.
			if (revision < 1L || closedThrough < 0L || issuedThrough < closedThrough
				|| issuedThrough - closedThrough > 64L
				|| jobs.size() != issuedThrough - closedThrough
				|| counters.size() != COUNTER_COUNT) {
				throw new IllegalArgumentException("Invalid bounded craft projection");
			}
			for (final long count : counters) {
				// Each counter must fit in a non-negative int.
				if (count < 0L || count > Integer.MAX_VALUE) {
					throw new IllegalArgumentException("Invalid craft counter projection");
				}
			}
			// Example: closedThrough 3 and issuedThrough 5 need two jobs with sequences 4 and 5 in
			// that order. A gap, a duplicate or a swap throws.
			long expected = closedThrough;
			for (final Job job : jobs) {
				if (job.sequence() != ++expected) {
					throw new IllegalArgumentException("Unordered craft projection");
				}
			}
		}
	}

	/** Read result; tracking is present exactly when the status is READY or RECOVERY_REQUIRED. */
	public record Snapshot(ReadStatus status, long ownerRevision, Optional<Tracking> tracking) {
		public Snapshot {
			Objects.requireNonNull(status);
			Objects.requireNonNull(tracking);
			// UNAVAILABLE is fixed to owner revision -1 with no tracking. Every other status needs
			// a revision of zero or more.
			if (status == ReadStatus.UNAVAILABLE) {
				if (ownerRevision != -1L || tracking.isPresent()) {
					throw new IllegalArgumentException("Unavailable craft state");
				}
			} else if (ownerRevision < 0L || ((status == ReadStatus.READY
				|| status == ReadStatus.RECOVERY_REQUIRED) != tracking.isPresent())) {
				throw new IllegalArgumentException("Incomplete craft snapshot");
			}
		}

		public static Snapshot unavailable() {
			return new Snapshot(ReadStatus.UNAVAILABLE, -1L, Optional.empty());
		}
	}

	public record Result(Code code, Snapshot snapshot, long acceptedXp) {
		public Result {
			Objects.requireNonNull(code);
			Objects.requireNonNull(snapshot);
			// A LEGACY_OWNER snapshot is never accepted here. acceptedXp may be non-zero only for
			// COMMITTED and must fit in an int. COMMITTED and UNCHANGED need an available
			// snapshot, while UNKNOWN_AFTER_COMMIT needs an unavailable one.
			if (snapshot.status() == ReadStatus.LEGACY_OWNER || acceptedXp < 0L
				|| acceptedXp > Integer.MAX_VALUE || (code != Code.COMMITTED && acceptedXp != 0L)
				|| ((code == Code.COMMITTED || code == Code.UNCHANGED)
				&& snapshot.status() == ReadStatus.UNAVAILABLE)
				|| (code == Code.UNKNOWN_AFTER_COMMIT
				&& snapshot.status() != ReadStatus.UNAVAILABLE)) {
				throw new IllegalArgumentException("Craft result disagrees with installation");
			}
		}
		public static Result unavailable() {
			return new Result(Code.OWNER_UNAVAILABLE, Snapshot.unavailable(), 0L);
		}
	}

	public sealed interface Command
		permits Enroll, Issue, ConfirmPayment, AbortUnpaid, BeginUnit, CompleteUnit,
		BeginCancel, ConfirmCancel, Hold {
		Revisions revisions();
	}

	public record Enroll(Revisions revisions) implements Command {
		public Enroll {
			Objects.requireNonNull(revisions);
			// Enrollment accepts only an untracked player, whose craft revision is -1.
			if (revisions.craft() != -1L) {
				throw new IllegalArgumentException("Already tracked");
			}
		}
	}

	public record Issue(Revisions revisions, Terms terms) implements Command {
		public Issue {
			tracked(revisions);
			Objects.requireNonNull(terms);
		}
	}

	public record ConfirmPayment(Revisions revisions, Key key, String inputsDigest) implements Command {
		public ConfirmPayment {
			tracked(revisions);
			Objects.requireNonNull(key);
			digest(inputsDigest);
		}
	}

	public record AbortUnpaid(Revisions revisions, Key key) implements Command {
		public AbortUnpaid {
			tracked(revisions);
			Objects.requireNonNull(key);
		}
	}

	public record BeginUnit(Revisions revisions, Key key) implements Command {
		public BeginUnit {
			tracked(revisions);
			Objects.requireNonNull(key);
		}
	}

	public record CompleteUnit(
		Revisions revisions,
		Key key,
		Attempt attempt,
		String outputDigest,
		int insertedOutput
	) implements Command {
		public CompleteUnit {
			tracked(revisions);
			Objects.requireNonNull(key);
			Objects.requireNonNull(attempt);
			digest(outputDigest);
			// Only a UNIT attempt can be completed, and insertedOutput must be at least one.
			if (attempt.kind() != AttemptKind.UNIT || insertedOutput < 1) {
				throw new IllegalArgumentException("Invalid unit completion");
			}
		}
	}

	public record BeginCancel(Revisions revisions, Key key) implements Command {
		public BeginCancel {
			tracked(revisions);
			Objects.requireNonNull(key);
		}
	}

	public record ConfirmCancel(
		Revisions revisions,
		Key key,
		Attempt attempt,
		String inputsDigest,
		int returnedUnits
	) implements Command {
		public ConfirmCancel {
			tracked(revisions);
			Objects.requireNonNull(key);
			Objects.requireNonNull(attempt);
			digest(inputsDigest);
			// Only a CANCEL attempt can confirm cancellation, with returnedUnits from 1 to 64.
			if (attempt.kind() != AttemptKind.CANCEL || returnedUnits < 1 || returnedUnits > 64) {
				throw new IllegalArgumentException("Invalid cancellation completion");
			}
		}
	}

	public record Hold(Revisions revisions, Key key) implements Command {
		public Hold {
			tracked(revisions);
			Objects.requireNonNull(key);
		}
	}

	private static void tracked(final Revisions revisions) {
		// Rejects both the untracked marker -1 and 0.
		if (Objects.requireNonNull(revisions).craft() < 1L) {
			throw new IllegalArgumentException("Tracked revision required");
		}
	}

	private static void identifier(final String value) {
		// Accepts lowercase namespace:path identifiers of at most 128 characters, such as
		// minecraft:stone. The path may contain slashes, but the namespace may not.
		if (value == null || value.length() > 128
			|| !value.matches("[a-z0-9_.-]+:[a-z0-9_./-]+")) {
			throw new IllegalArgumentException("Invalid canonical identifier");
		}
	}

	private static void digest(final String value) {
		// Requires exactly 64 lowercase hexadecimal characters, so uppercase, shorter or longer
		// strings throw.
		if (value == null || !value.matches("[0-9a-f]{64}")) {
			throw new IllegalArgumentException("Invalid craft digest");
		}
	}
}
