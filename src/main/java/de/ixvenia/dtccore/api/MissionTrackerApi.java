/*
 * Keeps one mission data provider and one HUD visibility consumer as static state, each claimed by
 * an owner string. snapshot() and setTracked() forward to whichever provider is installed. Until
 * one registers, a built-in fallback returns an empty snapshot and ignores tracking changes.
 * Registration is synchronized, while volatile fields let readers run without locks. The nested
 * records normalize their inputs on construction, so consumers never receive null collections or
 * negative counters.
 */
package de.ixvenia.dtccore.api;

import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.function.BooleanSupplier;

/** Neutral mission data plus ownership of the external mission HUD. */
public final class MissionTrackerApi {
    /**
     * Installed at class load and restored by unregisterProvider. registerProvider compares
     * against this exact instance to tell whether the slot is free.
     */
    private static final Provider SAFE_PROVIDER = new Provider() {
        @Override
        public Snapshot snapshot() {
            return Snapshot.EMPTY;
        }

        @Override
        public void setTracked(final String missionId, final boolean tracked) {
        }
    };

    /**
     * Written only inside synchronized methods but read without locks by snapshot() and
     * setTracked(), hence volatile.
     */
    private static volatile Provider provider = SAFE_PROVIDER;
    private static volatile String providerOwner = "b7_core:safe_default";
    private static volatile String hudConsumerOwner = "";
    private static volatile BooleanSupplier hudVisible = () -> false;

    private MissionTrackerApi() {
    }

    public static synchronized void registerProvider(
        final String owner,
        final Provider next
    ) {
        final var requestedOwner = Objects.requireNonNull(owner, "owner");
        final var value = Objects.requireNonNull(next, "provider");
        if (requestedOwner.isBlank()) {
            throw new IllegalArgumentException("provider owner must not be blank");
        }
        // Re-registering under the current owner replaces the provider. A different owner is
        // refused unless the fallback is still installed, so after an unregister any owner may
        // claim the slot.
        if (provider != SAFE_PROVIDER && !MissionTrackerApi.providerOwner.equals(requestedOwner)) {
            throw new IllegalStateException("mission provider already owned by "
                + MissionTrackerApi.providerOwner);
        }
        MissionTrackerApi.providerOwner = requestedOwner;
        provider = value;
    }

    /**
     * A call from an owner that does not hold the slot is ignored rather than throwing, so
     * unregistering twice is harmless.
     */
    public static synchronized void unregisterProvider(final String owner) {
        final var requestedOwner = Objects.requireNonNull(owner, "owner");
        if (!MissionTrackerApi.providerOwner.equals(requestedOwner)) {
            return;
        }
        provider = SAFE_PROVIDER;
        MissionTrackerApi.providerOwner = "b7_core:safe_default";
    }

    public static Snapshot snapshot() {
        // A provider that returns null is mapped to Snapshot.EMPTY, so callers always get a
        // non-null snapshot.
        final var current = provider.snapshot();
        return current == null ? Snapshot.EMPTY : current;
    }

    public static void setTracked(final String missionId, final boolean tracked) {
        // Null or blank ids are dropped here, so providers never receive them.
        if (missionId == null || missionId.isBlank()) {
            return;
        }
        provider.setTracked(missionId, tracked);
    }

    public static String providerOwner() {
        return providerOwner;
    }

    public static synchronized void registerHudConsumer(
        final String owner,
        final BooleanSupplier visible
    ) {
        final var consumerOwner = Objects.requireNonNull(owner, "owner");
        final var visibility = Objects.requireNonNull(visible, "visible");
        if (consumerOwner.isBlank()) {
            throw new IllegalArgumentException("HUD consumer owner must not be blank");
        }
        if (!hudConsumerOwner.isEmpty() && !hudConsumerOwner.equals(consumerOwner)) {
            throw new IllegalStateException("mission HUD already owned by "
                + hudConsumerOwner);
        }
        hudConsumerOwner = consumerOwner;
        hudVisible = visibility;
    }

    public static boolean externalHudVisible() {
        // When no consumer is registered, this short-circuits before the default supplier is ever
        // called.
        return !hudConsumerOwner.isEmpty() && hudVisible.getAsBoolean();
    }

    public interface Provider {
        Snapshot snapshot();

        void setTracked(String missionId, boolean tracked);
    }

    public enum Kind {
        MISSION,
        TRADE_ROUTE
    }

    public record Snapshot(
        long revision,
        Optional<ActiveMission> active,
        List<CompletedMission> completed
    ) {
        /**
         * Revision 0 with no active and no completed missions. Used by the fallback provider and
         * in place of null snapshots.
         */
        public static final Snapshot EMPTY =
            new Snapshot(0L, Optional.empty(), List.of());

        public Snapshot {
            // A null active becomes Optional.empty(). The completed list is copied into an
            // unmodifiable list, which also rejects null elements.
            active = active == null ? Optional.empty() : active;
            completed = completed == null ? List.of() : List.copyOf(completed);
        }
    }

    public record ActiveMission(
        String id,
        Kind kind,
        String titleTranslationKey,
        String descriptionTranslationKey,
        String phaseTranslationKey,
        String targetName,
        int tier,
        int requiredObjectiveMask,
        int remainingObjectiveMask,
        int areaState,
        int areaSeconds,
        boolean tracked
    ) {
        public ActiveMission {
            id = requireText(id, "mission id");
            kind = Objects.requireNonNull(kind, "kind");
            titleTranslationKey = requireText(
                titleTranslationKey,
                "title translation key"
            );
            descriptionTranslationKey = requireText(
                descriptionTranslationKey,
                "description translation key"
            );
            phaseTranslationKey = requireText(
                phaseTranslationKey,
                "phase translation key"
            );
            targetName = Objects.requireNonNullElse(targetName, "");
            // Negative numbers are clamped to zero. For the masks this means any mask with the
            // sign bit set collapses to 0.
            tier = Math.max(0, tier);
            requiredObjectiveMask = Math.max(0, requiredObjectiveMask);
            // This relies on requiredObjectiveMask having been clamped just above. Remaining bits
            // outside the required set are dropped: required 0b1011 and remaining 0b0110 leave
            // remaining 0b0010.
            remainingObjectiveMask = Math.max(0, remainingObjectiveMask)
                & requiredObjectiveMask;
            areaState = Math.max(0, areaState);
            areaSeconds = Math.max(0, areaSeconds);
        }

        public int completedObjectiveCount() {
            // Counts the required bits that are no longer remaining. With required 0b1011 and
            // remaining 0b0010, 0b1011 & ~0b0010 = 0b1001, so 2 of objectiveCount() 3 are
            // complete.
            return Integer.bitCount(
                requiredObjectiveMask & ~remainingObjectiveMask
            );
        }

        public int objectiveCount() {
            return Integer.bitCount(requiredObjectiveMask);
        }
    }

    public record CompletedMission(
        String id,
        Kind kind,
        String titleTranslationKey,
        String targetName,
        int tier
    ) {
        public CompletedMission {
            id = requireText(id, "mission id");
            kind = Objects.requireNonNull(kind, "kind");
            titleTranslationKey = requireText(
                titleTranslationKey,
                "title translation key"
            );
            targetName = Objects.requireNonNullElse(targetName, "");
            tier = Math.max(0, tier);
        }
    }

    /**
     * Shared by both mission records. A null value throws NullPointerException carrying the field
     * name; a blank value throws IllegalArgumentException.
     */
    private static String requireText(final String value, final String name) {
        final var text = Objects.requireNonNull(value, name);
        if (text.isBlank()) {
            throw new IllegalArgumentException(name + " must not be blank");
        }
        return text;
    }
}
