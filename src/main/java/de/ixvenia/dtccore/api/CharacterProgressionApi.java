/*
 * Routes character-progression reads and commands to at most one registered provider, held as a
 * single Binding in an atomic reference. registerProvider installs a binding only when none is
 * present, and Registration.close clears it only while that same binding is still installed. Read
 * methods capture the binding, call the provider, reject a null return and discard the result if
 * the binding changed during the call. Award, craft and mission commands return the provider's
 * answer without that recheck, while repair also requires an observation taken from the same
 * binding, server thread and player. The records check their ranges in compact constructors, so
 * malformed provider data throws instead of reaching callers.
 */
package de.ixvenia.dtccore.api;

import de.ixvenia.dtccore.api.craft.CharacterCraftContract;
import de.ixvenia.dtccore.api.mission.LegacyRewardCutover;
import de.ixvenia.dtccore.api.mission.MissionPhysicalProgress;
import de.ixvenia.dtccore.api.mission.MissionPreEnrollment;
import de.ixvenia.dtccore.api.mission.MissionRewardLimits;
import de.ixvenia.dtccore.api.mission.MissionRewardReceipt;
import de.ixvenia.dtccore.api.mission.PlayerMissionRewardBook;
import de.ixvenia.dtccore.api.skill.CharacterSkillRanks;

import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicReference;

import net.minecraft.resources.Identifier;
import net.minecraft.server.MinecraftServer;

public final class CharacterProgressionApi {
	/**
	 * Snapshot rejects any schemaVersion other than this value.
	 */
	public static final int SNAPSHOT_SCHEMA = 1;
	/**
	 * Null means no provider is bound. Bindings are compared by reference, so registering the same
	 * provider again creates a new Binding that no earlier observation, witness or registration
	 * will match.
	 */
	private static final AtomicReference<Binding> PROVIDER = new AtomicReference<>();

	private CharacterProgressionApi() {
	}

	/**
	 * Returns empty when nothing is bound. A provider that returns null instead of an Optional
	 * causes a NullPointerException here.
	 */
	public static Optional<Snapshot> snapshot(UUID playerId) {
		Objects.requireNonNull(playerId, "playerId");
		Binding binding = PROVIDER.get();
		if (binding == null) {
			return Optional.empty();
		}
		Optional<Snapshot> result = Objects.requireNonNull(binding.provider().snapshot(playerId), "Provider returned null instead of Optional");
		// If the registration was closed, or closed and replaced, while the provider was running,
		// the result is dropped, so callers never receive data from a provider that is no longer
		// bound.
		return PROVIDER.get() == binding ? result : Optional.empty();
	}

	public static Optional<VitalsSnapshot> vitalsSnapshot(MinecraftServer expectedServer, UUID playerId) {
		Objects.requireNonNull(expectedServer, "expectedServer");
		Objects.requireNonNull(playerId, "playerId");
		Binding binding = PROVIDER.get();
		if (binding == null) return Optional.empty();
		Optional<VitalsSnapshot> result = Objects.requireNonNull(
			binding.provider().vitalsSnapshot(expectedServer, playerId),
			"Provider returned null instead of Optional");
		return PROVIDER.get() == binding ? result : Optional.empty();
	}

	/**
	 * Besides the plain lower bounds, adjustedTicks may not exceed observedTicks and survivedDays
	 * may not exceed characterLevel; for example, level 5 with 6 survived days throws.
	 */
	public record ActivitySnapshot(UUID epoch, long ownerRevision, long activityRevision, long lifeSequence,
		long observedTicks, long adjustedTicks, int characterLevel, int survivedDays, int threatStage) {
		public ActivitySnapshot {
			Objects.requireNonNull(epoch);
			if (ownerRevision < 0 || activityRevision < 1 || lifeSequence < 1 || observedTicks < 0 || adjustedTicks < 0
				|| adjustedTicks > observedTicks || characterLevel < 1 || characterLevel > 300
				|| survivedDays < 0 || survivedDays > characterLevel || threatStage < 1 || threatStage > 720) {
				throw new IllegalArgumentException("Invalid observed activity snapshot");
			}
		}
	}

	public static Optional<ActivitySnapshot> activitySnapshot(MinecraftServer expectedServer, UUID playerId) {
		Objects.requireNonNull(expectedServer);
		Objects.requireNonNull(playerId);
		Binding binding = PROVIDER.get();
		if (binding == null) return Optional.empty();
		Optional<ActivitySnapshot> result = Objects.requireNonNull(
			binding.provider().activitySnapshot(expectedServer, playerId));
		return PROVIDER.get() == binding ? result : Optional.empty();
	}

	public static Optional<CharacterSkillRanks.Snapshot> skillRanksSnapshot(MinecraftServer expectedServer, UUID playerId) {
		Objects.requireNonNull(expectedServer);
		Objects.requireNonNull(playerId);
		Binding binding = PROVIDER.get();
		if (binding == null) return Optional.empty();
		Optional<CharacterSkillRanks.Snapshot> result = Objects.requireNonNull(binding.provider().skillRanksSnapshot(expectedServer, playerId));
		return PROVIDER.get() == binding ? result : Optional.empty();
	}

	/**
	 * List.copyOf gives a stable copy to check and pass on. An empty list or repeated IDs returns
	 * empty without calling the provider; for example, [a, b, a] has 2 distinct IDs against a size
	 * of 3.
	 */
	public static Optional<Map<UUID, Optional<CharacterSkillRanks.Snapshot>>> skillRanksBatchSnapshot(MinecraftServer expectedServer, List<UUID> playerIds) {
		Objects.requireNonNull(expectedServer);
		List<UUID> ids = List.copyOf(playerIds);
		if (ids.isEmpty() || new HashSet<>(ids).size() != ids.size()) return Optional.empty();
		Binding binding = PROVIDER.get();
		if (binding == null) return Optional.empty();
		Optional<Map<UUID, Optional<CharacterSkillRanks.Snapshot>>> result = Objects.requireNonNull(binding.provider().skillRanksBatchSnapshot(expectedServer, ids));
		// An empty provider answer, or a binding change during the call, ends the request before
		// the map is copied.
		if (result.isEmpty() || PROVIDER.get() != binding) return Optional.empty();
		// The map is copied, and its key set must match the requested IDs exactly; for example, a
		// request for {a, b} answered with only {a} yields empty. The binding is checked again
		// after the copy.
		Map<UUID, Optional<CharacterSkillRanks.Snapshot>> values = Map.copyOf(result.orElseThrow());
		return values.keySet().equals(new HashSet<>(ids)) && PROVIDER.get() == binding ? Optional.of(values) : Optional.empty();
	}

	public static Optional<ArmorCareSnapshot> armorCareSnapshot(MinecraftServer expectedServer, UUID playerId) {
		Objects.requireNonNull(expectedServer);
		Objects.requireNonNull(playerId);
		Binding binding = PROVIDER.get();
		if (binding == null) return Optional.empty();
		Optional<ArmorCareSnapshot> result = Objects.requireNonNull(binding.provider().armorCareSnapshot(expectedServer, playerId));
		return PROVIDER.get() == binding ? result : Optional.empty();
	}

	/**
	 * Each armor class rank must lie between 0 and 4 inclusive, and the revision must not be
	 * negative.
	 */
	public record ArmorCareSnapshot(long ownerRevision, int lightRank, int mediumRank, int heavyRank) {
		public ArmorCareSnapshot {
			if (ownerRevision < 0 || lightRank < 0 || lightRank > 4 || mediumRank < 0 || mediumRank > 4 || heavyRank < 0 || heavyRank > 4)
				throw new IllegalArgumentException("Invalid armor-care snapshot");
		}
	}

	public static Optional<BrawlingSnapshot> brawlingSnapshot(MinecraftServer expectedServer, UUID playerId) {
		Objects.requireNonNull(expectedServer);
		Objects.requireNonNull(playerId);
		Binding binding = PROVIDER.get();
		if (binding == null) return Optional.empty();
		Optional<BrawlingSnapshot> result = Objects.requireNonNull(
			binding.provider().brawlingSnapshot(expectedServer, playerId));
		return PROVIDER.get() == binding ? result : Optional.empty();
	}

	/**
	 * The brawling rank must lie between 0 and 5 inclusive.
	 */
	public record BrawlingSnapshot(long ownerRevision, int rank) {
		public BrawlingSnapshot {
			if (ownerRevision < 0 || rank < 0 || rank > 5)
				throw new IllegalArgumentException("Invalid brawling snapshot");
		}
	}

	/**
	 * Returns owner_unavailable when nothing is bound. Otherwise the provider's result is returned
	 * as is, with no check that the binding survived the call.
	 */
	public static AwardResult award(UUID playerId, AwardRequest request) {
		Objects.requireNonNull(playerId);
		Objects.requireNonNull(request);
		Binding binding = PROVIDER.get();
		if (binding == null) return AwardResult.unavailable();
		return Objects.requireNonNull(binding.provider().award(playerId, request));
	}

	/**
	 * Pairs an opaque owner token with a ledger and skill ranks that must come from the same owner
	 * revision; if ledger.revision() differs from ranks.ownerRevision(), construction throws.
	 */
	public record RepairOwnerView(Object ownerToken, Snapshot ledger, CharacterSkillRanks.Snapshot ranks) {
		public RepairOwnerView {
			Objects.requireNonNull(ownerToken);
			Objects.requireNonNull(ledger);
			Objects.requireNonNull(ranks);
			if (ledger.revision() != ranks.ownerRevision()) throw new IllegalArgumentException("Repair owner disagreement");
		}
	}

	/**
	 * Records which binding, server and player a repair view was read from. The constructor is
	 * private, so only repairObservation creates instances, and repair later compares these fields
	 * against the live state.
	 */
	public static final class RepairObservation {
		private final Binding binding;
		private final MinecraftServer server;
		private final UUID playerId;
		private final RepairOwnerView view;

		private RepairObservation(Binding binding, MinecraftServer server, UUID playerId, RepairOwnerView view) {
			this.binding = binding;
			this.server = server;
			this.playerId = playerId;
			this.view = view;
		}

		public RepairOwnerView view() {return this.view;}
		/**
		 * True only when called on this server's own thread while the binding that produced the
		 * observation is still installed.
		 */
		public boolean currentProvider() {return server.isSameThread() && PROVIDER.get() == binding;}
	}

	/**
	 * Returns empty when called off the server thread, when nothing is bound, or when the binding
	 * changed while the provider was building the view.
	 */
	public static Optional<RepairObservation> repairObservation(MinecraftServer server, UUID playerId) {
		Objects.requireNonNull(server);
		Objects.requireNonNull(playerId);
		if (!server.isSameThread()) return Optional.empty();
		Binding binding = PROVIDER.get();
		if (binding == null) return Optional.empty();
		Optional<RepairOwnerView> view = Objects.requireNonNull(binding.provider().repairObservation(server, playerId));
		return PROVIDER.get() == binding
			? view.map(value -> new RepairObservation(binding, server, playerId, value))
			: Optional.empty();
	}

	/**
	 * Takes the observation carried by the receipt. It returns owner_unavailable when called
	 * off-thread, when nothing is bound, or when the binding differs from the observation's. It
	 * also does so when the server is a different instance (compared by reference), when the
	 * player differs, or when receipt.current() is false.
	 */
	public static AwardResult repair(MinecraftServer server, UUID playerId, BlockRepairCompletion.Receipt receipt) {
		Objects.requireNonNull(server);
		Objects.requireNonNull(playerId);
		Objects.requireNonNull(receipt);
		RepairObservation observation = receipt.observation();
		Binding binding = PROVIDER.get();
		if (!server.isSameThread() || binding == null || binding != observation.binding
			|| observation.server != server || !observation.playerId.equals(playerId) || !receipt.current())
			return AwardResult.unavailable();
		return Objects.requireNonNull(binding.provider().repair(server, playerId, receipt));
	}

	public enum AwardSource {BOOK_CONSUMED, MISSION_CLAIMED, CHALLENGE_CLAIMED, KILL_CONFIRMED, MEDICINE_CONSUMED, HARVEST_CONFIRMED}

	/**
	 * baseXp must lie between 1 and 1,000,000,000, and expectedRevision must not be negative.
	 */
	public record AwardRequest(AwardSource source, UUID completionId, long baseXp, long expectedRevision) {
		public AwardRequest {
			Objects.requireNonNull(source);
			Objects.requireNonNull(completionId);
			if (baseXp <= 0 || baseXp > 1_000_000_000 || expectedRevision < 0)
				throw new IllegalArgumentException("Invalid character award request");
		}
	}

	/**
	 * A revision of -1 is accepted so that the unavailable result, with 0 XP, can be built; lower
	 * revisions or negative XP throw.
	 */
	public record AwardResult(String code, long acceptedXp, long revision) {
		public AwardResult {
			Objects.requireNonNull(code);
			if (acceptedXp < 0 || revision < -1) throw new IllegalArgumentException("Invalid award result");
		}

		public static AwardResult unavailable() {return new AwardResult("owner_unavailable", 0, -1);}
	}

	/**
	 * Uses the contract's unavailable snapshot instead of an empty Optional, both when nothing is
	 * bound and when the binding changes during the call.
	 */
	public static CharacterCraftContract.Snapshot craftSnapshot(MinecraftServer expectedServer, UUID playerId) {
		Objects.requireNonNull(expectedServer);
		Objects.requireNonNull(playerId);
		Binding binding = PROVIDER.get();
		if (binding == null) return CharacterCraftContract.Snapshot.unavailable();
		CharacterCraftContract.Snapshot result = Objects.requireNonNull(
			binding.provider().craftSnapshot(expectedServer, playerId));
		return PROVIDER.get() == binding ? result : CharacterCraftContract.Snapshot.unavailable();
	}

	public static CharacterCraftContract.Result craft(MinecraftServer expectedServer, UUID playerId, CharacterCraftContract.Command command) {
		Objects.requireNonNull(expectedServer);
		Objects.requireNonNull(playerId);
		Objects.requireNonNull(command);
		Binding binding = PROVIDER.get();
		// As with award, the provider's craft result is returned without rechecking the binding
		// after the call.
		return binding == null ? CharacterCraftContract.Result.unavailable()
			: Objects.requireNonNull(binding.provider().craft(expectedServer, playerId, command));
	}

	public enum MissionReadStatus {UNAVAILABLE, UNENROLLED, READY, RECOVERY_REQUIRED}

	public enum MissionResultCode {COMMITTED, UNCHANGED, STALE_REVISION, CONFLICT, REVISION_EXHAUSTED, OWNER_UNAVAILABLE,
		ENROLLMENT_REQUIRED, RECOVERY_REQUIRED, FAILED_BEFORE_COMMIT, UNKNOWN_AFTER_COMMIT}

	/**
	 * A proof either asserts that no unresolved mission exists or adopts one pre-enrolled mission,
	 * never both. Adopting a mission also requires the origin to be DECODED_VALID or GUARDED_NEW.
	 */
	public record MissionEnrollmentProof(LegacyRewardCutover.Origin missionOrigin, MissionRewardLimits.Bytes missionDigest,
		boolean noUnresolvedMission, LegacyRewardCutover.View legacy, Optional<MissionPreEnrollment> preEnrollment) {
		/**
		 * Convenience form with no pre-enrolled mission.
		 */
		public MissionEnrollmentProof(LegacyRewardCutover.Origin origin, MissionRewardLimits.Bytes digest,
			boolean noUnresolved, LegacyRewardCutover.View legacy) {this(origin, digest, noUnresolved, legacy, Optional.empty());}
		public MissionEnrollmentProof {
			Objects.requireNonNull(missionOrigin);
			// The value returned by MissionRewardLimits.digest is not kept; only its effect on
			// missionDigest (such as throwing) matters here.
			MissionRewardLimits.digest(missionDigest);
			Objects.requireNonNull(legacy);
			Objects.requireNonNull(preEnrollment);
			if (noUnresolvedMission && preEnrollment.isPresent())
				throw new IllegalArgumentException("Enrollment must prove absence or explicitly adopt one unclaimed mission");
			if (preEnrollment.isPresent() && missionOrigin != LegacyRewardCutover.Origin.DECODED_VALID
				&& missionOrigin != LegacyRewardCutover.Origin.GUARDED_NEW)
				throw new IllegalArgumentException("Existing mission requires an actual usable source");
		}
		/**
		 * Throws NoSuchElementException when no pre-enrollment is held. It otherwise replaces the
		 * held pre-enrollment with its confirmed form, keeps noUnresolvedMission false and leaves
		 * all other fields unchanged.
		 */
		public MissionEnrollmentProof confirmedPreEnrollment() {
			return new MissionEnrollmentProof(missionOrigin, missionDigest, false, legacy,
				Optional.of(preEnrollment.orElseThrow().confirmed()));
		}
	}

	/**
	 * UNAVAILABLE must have revision -1 and neither book nor enrollment. UNENROLLED needs a
	 * non-negative revision and neither part. READY and RECOVERY_REQUIRED need both parts, and the
	 * book's player must match the enrollment's legacy money player.
	 */
	public record MissionSnapshot(MissionReadStatus status, long ownerRevision, Optional<PlayerMissionRewardBook.Snapshot> book,
		Optional<MissionEnrollmentProof> enrollment) {
		public MissionSnapshot {
			Objects.requireNonNull(status);
			Objects.requireNonNull(book);
			Objects.requireNonNull(enrollment);
			if (status == MissionReadStatus.UNAVAILABLE) {
				if (ownerRevision != -1 || book.isPresent() || enrollment.isPresent())
					throw new IllegalArgumentException("Unavailable mission snapshot contains state");
			} else {
				if (ownerRevision < 0) throw new IllegalArgumentException("Invalid owner revision");
				boolean enrolled = status != MissionReadStatus.UNENROLLED;
				if (book.isPresent() != enrolled || enrollment.isPresent() != enrolled)
					throw new IllegalArgumentException("Incomplete mission snapshot");
				book.ifPresent(value -> {
					// The book snapshot is restored only to read its player for the owner
					// comparison; any exception thrown by restore propagates from this
					// constructor.
					PlayerMissionRewardBook restored = PlayerMissionRewardBook.restore(value);
					if (!restored.player().equals(enrollment.orElseThrow().legacy().money().player()))
						throw new IllegalArgumentException("Mission snapshot owner mismatch");
				});
			}
		}
		public static MissionSnapshot unavailable() {return new MissionSnapshot(MissionReadStatus.UNAVAILABLE, -1,
			Optional.empty(), Optional.empty());}
	}

	/**
	 * A COMMITTED or UNCHANGED code must carry a snapshot with owner state, so a confirmed result
	 * can never report UNAVAILABLE.
	 */
	public record MissionResult(MissionResultCode code, MissionSnapshot snapshot) {
		public MissionResult {
			Objects.requireNonNull(code);
			Objects.requireNonNull(snapshot);
			if ((code == MissionResultCode.COMMITTED || code == MissionResultCode.UNCHANGED)
				&& snapshot.status() == MissionReadStatus.UNAVAILABLE)
				throw new IllegalArgumentException("Confirmed result requires actual owner state");
		}
		public static MissionResult unavailable() {return new MissionResult(MissionResultCode.OWNER_UNAVAILABLE,
			MissionSnapshot.unavailable());}
	}

	/**
	 * A book or receipt revision of -1 means that object does not exist yet; the owner revision
	 * always has to be non-negative.
	 */
	public record MissionRevisions(long ownerRevision, long bookRevision, long receiptRevision) {
		public MissionRevisions {
			if (ownerRevision < 0 || bookRevision < -1 || receiptRevision < -1)
				throw new IllegalArgumentException("Invalid expected mission revisions");
		}
	}

	/**
	 * Each permitted command fixes which revisions must exist. EnrollMission requires no book and
	 * no receipt. AcceptMission requires a book but no receipt. Every other command requires both.
	 */
	public sealed interface MissionCommand permits EnrollMission, ConfirmPreEnrollment, AcceptMission, ReadyMission, SelectMission,
		CompleteMissionXp, BeginMissionPhysical, RecordMissionPhysical, ProjectMission, AbortMission, LockMissionUncertain {
		MissionRevisions revisions();
	}
	public record EnrollMission(MissionRevisions revisions, MissionEnrollmentProof proof) implements MissionCommand {
		public EnrollMission {Objects.requireNonNull(revisions); Objects.requireNonNull(proof);
			if (revisions.bookRevision() != -1 || revisions.receiptRevision() != -1)
				throw new IllegalArgumentException("Enrollment has no existing book");}
	}
	public record ConfirmPreEnrollment(MissionRevisions revisions, MissionRewardReceipt.Key key,
		MissionRewardLimits.Bytes observationDigest) implements MissionCommand {
		public ConfirmPreEnrollment {receiptRevisions(revisions); Objects.requireNonNull(key);
			MissionRewardLimits.digest(observationDigest);}
	}
	public record AcceptMission(MissionRevisions revisions, UUID mission, MissionRewardReceipt.Binding binding) implements MissionCommand {
		public AcceptMission {bookRevisions(revisions); Objects.requireNonNull(mission); Objects.requireNonNull(binding);
			if (revisions.receiptRevision() != -1) throw new IllegalArgumentException("Accept has no receipt");}
	}
	public record ReadyMission(MissionRevisions revisions, MissionRewardReceipt.Key key, MissionRewardReceipt.Offer offer) implements MissionCommand {
		public ReadyMission {receiptRevisions(revisions); Objects.requireNonNull(key); Objects.requireNonNull(offer);}
	}
	/**
	 * With no extra reward, extraChoice is -1 and extraItem is null. Otherwise extraChoice lies in
	 * [0, CHOICES) and differs from choice; for example, choice 1 with extraChoice 1 throws, as
	 * does extraChoice -1 paired with an item.
	 */
	public record SelectMission(MissionRevisions revisions, MissionRewardReceipt.Key key, int choice,
		MissionRewardReceipt.FrozenStack item, MissionRewardReceipt.FrozenStack currency,
		int extraChoice, MissionRewardReceipt.FrozenStack extraItem) implements MissionCommand {
		public SelectMission(MissionRevisions revisions, MissionRewardReceipt.Key key, int choice,
			MissionRewardReceipt.FrozenStack item, MissionRewardReceipt.FrozenStack currency) {
			// Builds a selection with no extra reward.
			this(revisions, key, choice, item, currency, -1, null);
		}
		public SelectMission {receiptRevisions(revisions); Objects.requireNonNull(key); Objects.requireNonNull(item);
			Objects.requireNonNull(currency);
			if (choice < 0 || choice >= MissionRewardLimits.CHOICES)
				throw new IllegalArgumentException("Invalid choice");
			if (extraChoice < -1 || extraChoice >= MissionRewardLimits.CHOICES || extraChoice == choice
				|| (extraChoice == -1) != (extraItem == null)) throw new IllegalArgumentException("Invalid extra choice");
		}
	}
	public record CompleteMissionXp(MissionRevisions revisions, MissionRewardReceipt.Key key,
		MissionRewardLimits.Bytes payloadDigest) implements MissionCommand {
		public CompleteMissionXp {receiptRevisions(revisions); Objects.requireNonNull(key); MissionRewardLimits.digest(payloadDigest);}
	}
	public record BeginMissionPhysical(MissionRevisions revisions, MissionRewardReceipt.Key key,
		MissionRewardLimits.Bytes payloadDigest, MissionPhysicalProgress.Channel channel) implements MissionCommand {
		public BeginMissionPhysical {receiptRevisions(revisions); Objects.requireNonNull(key);
			MissionRewardLimits.digest(payloadDigest); Objects.requireNonNull(channel);}
	}
	public record RecordMissionPhysical(MissionRevisions revisions, MissionRewardReceipt.Key key,
		MissionPhysicalProgress.Completion completion) implements MissionCommand {
		public RecordMissionPhysical {receiptRevisions(revisions); Objects.requireNonNull(key); Objects.requireNonNull(completion);}
	}
	public record ProjectMission(MissionRevisions revisions, MissionRewardReceipt.Key key,
		MissionRewardReceipt.ProjectionCompletion completion) implements MissionCommand {
		public ProjectMission {receiptRevisions(revisions); Objects.requireNonNull(key); Objects.requireNonNull(completion);}
	}
	public record AbortMission(MissionRevisions revisions, MissionRewardReceipt.Key key) implements MissionCommand {
		public AbortMission {receiptRevisions(revisions); Objects.requireNonNull(key);}
	}
	public record LockMissionUncertain(MissionRevisions revisions, MissionRewardReceipt.Key key) implements MissionCommand {
		public LockMissionUncertain {receiptRevisions(revisions); Objects.requireNonNull(key);}
	}

	/**
	 * Throws when the revisions are null or carry no existing book revision (bookRevision below
	 * 0).
	 */
	private static void bookRevisions(MissionRevisions revisions) {
		if (Objects.requireNonNull(revisions).bookRevision() < 0)
			throw new IllegalArgumentException("Existing book revision required");
	}

	/**
	 * Requires an existing book first, then an existing receipt revision.
	 */
	private static void receiptRevisions(MissionRevisions revisions) {
		bookRevisions(revisions);
		if (revisions.receiptRevision() < 0)
			throw new IllegalArgumentException("Existing receipt revision required");
	}

	/**
	 * Returns MissionSnapshot.unavailable() both when nothing is bound and when the binding
	 * changes while the provider runs.
	 */
	public static MissionSnapshot missionSnapshot(UUID playerId) {
		Objects.requireNonNull(playerId);
		Binding binding = PROVIDER.get();
		if (binding == null) return MissionSnapshot.unavailable();
		MissionSnapshot result = Objects.requireNonNull(binding.provider().missionSnapshot(playerId));
		return PROVIDER.get() == binding ? result : MissionSnapshot.unavailable();
	}

	/**
	 * Returns the provider's result without rechecking the binding afterwards; it returns
	 * OWNER_UNAVAILABLE only when nothing was bound at the start.
	 */
	public static MissionResult mission(UUID playerId, MissionCommand command) {
		Objects.requireNonNull(playerId);
		Objects.requireNonNull(command);
		Binding binding = PROVIDER.get();
		if (binding == null) return MissionResult.unavailable();
		return Objects.requireNonNull(binding.provider().mission(playerId, command));
	}

	/**
	 * The compare-and-set from null means that while any provider is bound, a further registration
	 * returns empty and leaves the current binding in place. To replace a provider, the holder
	 * must close its Registration first.
	 */
	public static Optional<Registration> registerProvider(Identifier owner, Provider provider) {
		Binding binding = new Binding(Objects.requireNonNull(owner, "owner"), Objects.requireNonNull(provider, "provider"));
		return PROVIDER.compareAndSet(null, binding) ? Optional.of(new Registration(binding)) : Optional.empty();
	}

	/**
	 * Only snapshot has to be implemented. Every other default reports empty or unavailable, so an
	 * unimplemented feature looks the same to callers as an unbound provider.
	 */
	@FunctionalInterface
	public interface Provider {
		Optional<Snapshot> snapshot(UUID playerId);
		default Optional<VitalsSnapshot> vitalsSnapshot(MinecraftServer expectedServer, UUID playerId) {return Optional.empty();}
		default Optional<ActivitySnapshot> activitySnapshot(MinecraftServer expectedServer, UUID playerId){return Optional.empty();}
		default Optional<BrawlingSnapshot> brawlingSnapshot(MinecraftServer expectedServer, UUID playerId){return Optional.empty();}
		default Optional<Map<UUID, Optional<CharacterSkillRanks.Snapshot>>> skillRanksBatchSnapshot(
			MinecraftServer expectedServer, List<UUID> playerIds){return Optional.empty();}
		default Optional<CharacterSkillRanks.Snapshot> skillRanksSnapshot(MinecraftServer expectedServer, UUID playerId){return Optional.empty();}
		default Optional<ArmorCareSnapshot> armorCareSnapshot(MinecraftServer expectedServer, UUID playerId){return Optional.empty();}
		default Optional<RepairOwnerView> repairObservation(MinecraftServer server, UUID playerId) {return Optional.empty();}
		default AwardResult repair(MinecraftServer server, UUID playerId, BlockRepairCompletion.Receipt receipt) {return AwardResult.unavailable();}
		default AwardResult award(UUID playerId, AwardRequest request) {return AwardResult.unavailable();}
		default CharacterCraftContract.Snapshot craftSnapshot(MinecraftServer expectedServer, UUID playerId) {return CharacterCraftContract.Snapshot.unavailable();}
		default CharacterCraftContract.Result craft(MinecraftServer expectedServer, UUID playerId, CharacterCraftContract.Command command) {return CharacterCraftContract.Result.unavailable();}
		default MissionSnapshot missionSnapshot(UUID playerId) {return MissionSnapshot.unavailable();}
		default MissionResult mission(UUID playerId, MissionCommand command) {return MissionResult.unavailable();}
	}

	/**
	 * Owns one binding. Closing it is how a provider unregisters, and isCurrent reports whether
	 * that binding is still installed.
	 */
	public static final class Registration implements AutoCloseable {
		private final Binding binding;

		private Registration(Binding binding) {
			this.binding = binding;
		}

		public boolean isCurrent() {return PROVIDER.get() == this.binding;}
		public Identifier owner() {return this.binding.owner();}
		/**
		 * Clears only its own binding, so closing a stale registration after another provider has
		 * registered does not unbind the newer one; a second close does nothing.
		 */
		@Override public void close() {PROVIDER.compareAndSet(this.binding, null);}
	}

	/**
	 * Captures whatever is bound right now, possibly nothing, for later comparison.
	 */
	public static ProviderWitness providerWitness() {return new ProviderWitness(PROVIDER.get());}

	public static final class ProviderWitness {
		private final Binding binding;

		private ProviderWitness(Binding binding) {this.binding = binding;}
		public boolean bound() {return this.binding != null;}
		/**
		 * True only while the captured binding is non-null and still installed; it stays false
		 * forever once that binding is cleared, even if the same provider registers again.
		 */
		public boolean current() {return this.binding != null && PROVIDER.get() == this.binding;}
	}

	/**
	 * Every identity check in this class uses == on Binding instances, so two bindings with equal
	 * owner and provider still count as different.
	 */
	private record Binding(Identifier owner, Provider provider) {
	}

	/**
	 * Core progression ledger. earnedLevelPoints must equal level - 1, and availableLevelPoints
	 * must lie between 0 and that value; for example, level 10 requires 9 earned points and at
	 * most 9 available.
	 */
	public record Snapshot(int schemaVersion, long revision, long lifetimeXp, int level, long xpInLevel,
			long xpForNextLevel, int earnedLevelPoints, int availableLevelPoints) {
		public Snapshot {
			if (schemaVersion != SNAPSHOT_SCHEMA || revision < 0 || lifetimeXp < 0
					|| level < 1 || level > 300
					|| xpInLevel < 0 || xpInLevel > lifetimeXp || xpForNextLevel < 0
					|| earnedLevelPoints != level - 1 || availableLevelPoints < 0
					|| availableLevelPoints > earnedLevelPoints) {
				throw new IllegalArgumentException("Invalid character progression snapshot");
			}
			// At the level cap of 300, xpInLevel and xpForNextLevel must both be 0. Below the cap,
			// xpForNextLevel must be positive and greater than xpInLevel; for example, level 12
			// with 150 of 150 throws.
			if (level == 300
					? xpInLevel != 0 || xpForNextLevel != 0
					: xpForNextLevel == 0 || xpInLevel >= xpForNextLevel) {
				throw new IllegalArgumentException("Invalid next-level progress");
			}
		}
	}

	/**
	 * Health and stamina values are split into base and perk bonus; bases must be positive,
	 * bonuses non-negative and the level between 1 and 300.
	 */
	public record VitalsSnapshot(long ownerRevision, int characterLevel, int baseHealthDtc, int healthPerkBonusDtc,
		int baseStamina, int staminaPerkBonus) {
		public VitalsSnapshot {
			if (ownerRevision < 0 || characterLevel < 1 || characterLevel > 300
				|| baseHealthDtc <= 0 || baseStamina <= 0 || healthPerkBonusDtc < 0 || staminaPerkBonus < 0) {
				throw new IllegalArgumentException("Invalid character vitals snapshot");
			}
			// Both sums are computed once at construction so that int overflow throws
			// ArithmeticException there; for example, Integer.MAX_VALUE plus a bonus of 1 is
			// rejected. This keeps maxHealthDtc and maxStamina from ever overflowing later.
			Math.addExact(baseHealthDtc, healthPerkBonusDtc);
			Math.addExact(baseStamina, staminaPerkBonus);
		}

		public int maxHealthDtc() {return Math.addExact(baseHealthDtc, healthPerkBonusDtc);}
		public int maxStamina() {return Math.addExact(baseStamina, staminaPerkBonus);}
	}
}
