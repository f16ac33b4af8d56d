/*
 * Defines a fixed catalog of 62 skill roles, each with a string id and an inclusive rank range
 * from baseline to maximum, plus a validated snapshot that holds exactly one rank per role.
 * Role.fromId resolves ids through a map built once during enum initialization, and that build
 * fails if two roles share an id or the role count differs from ROLE_COUNT. The Snapshot
 * constructor checks catalog identity and revision first. It then copies the supplied ranks into
 * an EnumMap, rejecting wrong types, out-of-range values and incomplete coverage, and stores an
 * unmodifiable view of that copy so that rank lookups always find a value.
 */
package de.ixvenia.dtccore.api.skill;

import java.util.Collections;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;

/**
 * Closed value registry for character-skill ranks.
 */
public final class CharacterSkillRanks {
    /**
     * Snapshot accepts only this exact catalog id and version, so any other pair is rejected
     * before its ranks are read.
     */
    public static final String CATALOG_ID = "b7_skills:field_paths_v1";
    public static final int CATALOG_VERSION = 1;
    /**
     * Must equal the number of Role constants; index() throws during enum initialization if it
     * does not, and Snapshot requires exactly this many ranks.
     */
    public static final int ROLE_COUNT = 62;

    private CharacterSkillRanks() {
    }

    /** Immutable 62-row catalog. */
    public enum Role {
        /**
         * Each role accepts ranks from baselineRank to maxRank inclusive, as enforced by Snapshot;
         * for example, AWARENESS accepts 1 through 10 and rejects 0, while MEAL_PREPARATION
         * accepts 0 through 3.
         */
        AWARENESS("b7_skills:awareness", 1, 10),
        POWER("b7_skills:power", 1, 10),
        RESILIENCE("b7_skills:resilience", 1, 10),
        COORDINATION("b7_skills:coordination", 1, 10),
        INGENUITY("b7_skills:ingenuity", 1, 10),
        MEASURED_SHOT("b7_skills:measured_shot", 0, 5),
        BLAST_HANDLING("b7_skills:blast_handling", 0, 5),
        LONG_REACH("b7_skills:long_reach", 0, 5),
        PRECISE_RHYTHM("b7_skills:precise_rhythm", 0, 5),
        TRAP_AWARENESS("b7_skills:trap_awareness", 0, 5),
        TRAIL_READING("b7_skills:trail_reading", 0, 5),
        ARMOR_GAPS("b7_skills:armor_gaps", 0, 5),
        BURIED_CLUES("b7_skills:buried_clues", 0, 5),
        CAREFUL_STRIPPING("b7_skills:careful_stripping", 0, 5),
        FIELD_FORESIGHT("b7_skills:field_foresight", 0, 5),
        CLOSE_FORCE("b7_skills:close_force", 0, 5),
        FIRM_SWING("b7_skills:firm_swing", 0, 5),
        HEAVY_IMPACT("b7_skills:heavy_impact", 0, 5),
        SWEEPING_BLOW("b7_skills:sweeping_blow", 0, 5),
        DRIVEN_RHYTHM("b7_skills:driven_rhythm", 0, 5),
        LOAD_BALANCE("b7_skills:load_balance", 0, 5),
        POWER_RESERVE("b7_skills:power_reserve", 0, 5),
        TOOL_DRIVE("b7_skills:tool_drive", 0, 5),
        RESOURCE_RECOVERY("b7_skills:resource_recovery", 0, 5),
        SCRAP_PROSPECTING("b7_skills:scrap_prospecting", 0, 5),
        BARE_HANDS("b7_skills:bare_hands", 0, 5),
        SUSTAINED_FIRE("b7_skills:sustained_fire", 0, 5),
        ENDURING_RHYTHM("b7_skills:enduring_rhythm", 0, 5),
        CLEAN_DRESSING("b7_skills:clean_dressing", 0, 5),
        PAIN_CONTROL("b7_skills:pain_control", 0, 5),
        HARDY_RESERVE("b7_skills:hardy_reserve", 0, 5),
        COMBAT_RECOVERY("b7_skills:combat_recovery", 0, 5),
        STEADY_HEALING("b7_skills:steady_healing", 0, 5),
        MEASURED_NEEDS("b7_skills:measured_needs", 0, 5),
        ENDURANCE_PACE("b7_skills:endurance_pace", 0, 5),
        DRAW_CONTROL("b7_skills:draw_control", 0, 5),
        COMPACT_FIRE("b7_skills:compact_fire", 0, 5),
        CUTTING_WORK("b7_skills:cutting_work", 0, 5),
        NIMBLE_RHYTHM("b7_skills:nimble_rhythm", 0, 5),
        MOVING_AIM("b7_skills:moving_aim", 0, 5),
        MOVING_COVER("b7_skills:moving_cover", 0, 5),
        ROUTE_FINDING("b7_skills:route_finding", 0, 5),
        QUICK_RECOVERY("b7_skills:quick_recovery", 0, 5),
        UNSEEN_OPENING("b7_skills:unseen_opening", 0, 5),
        QUIET_PRESENCE("b7_skills:quiet_presence", 0, 5),
        SHOCK_HANDLING("b7_skills:shock_handling", 0, 5),
        REMOTE_SUPPORT("b7_skills:remote_support", 0, 5),
        TECHNICAL_RHYTHM("b7_skills:technical_rhythm", 0, 5),
        FAIR_TERMS("b7_skills:fair_terms", 0, 5),
        CONTRACT_SENSE("b7_skills:contract_sense", 0, 5),
        TEAM_BACKING("b7_skills:team_backing", 0, 5),
        FIELD_MEDICINE("b7_skills:field_medicine", 0, 5),
        WORKSHOP_METHOD("b7_skills:workshop_method", 0, 5),
        VEHICLE_SERVICE("b7_skills:vehicle_service", 0, 5),
        PRACTICAL_INSIGHT("b7_skills:practical_insight", 0, 5),
        LIGHT_GEAR_CARE("b7_skills:light_gear_care", 0, 4),
        MEDIUM_GEAR_CARE("b7_skills:medium_gear_care", 0, 4),
        HEAVY_GEAR_CARE("b7_skills:heavy_gear_care", 0, 4),
        MEAL_PREPARATION("b7_skills:meal_preparation", 0, 3),
        CROP_PRACTICE("b7_skills:crop_practice", 0, 3),
        LOCK_HANDLING("b7_skills:lock_handling", 0, 3),
        SEARCH_METHOD("b7_skills:search_method", 0, 5);

        private final String id;
        private final int baselineRank;
        private final int maxRank;

        Role(String id, int baselineRank, int maxRank) {
            this.id = id;
            this.baselineRank = baselineRank;
            this.maxRank = maxRank;
        }

        public String id() {
            return id;
        }

        public int baselineRank() {
            return baselineRank;
        }

        public int maxRank() {
            return maxRank;
        }

        public static Optional<Role> fromId(String id) {
            // A null id throws NullPointerException, and an id not in the catalog yields an empty
            // Optional.
            return Optional.ofNullable(BY_ID.get(Objects.requireNonNull(id)));
        }

        /**
         * Enum constants are created before this static field is initialized, so values() is
         * already complete when index() runs.
         */
        private static final Map<String, Role> BY_ID = index();

        private static Map<String, Role> index() {
            HashMap<String, Role> index = new HashMap<>();
            for (Role role : values()) {
                // put returns the earlier mapping, so a non-null result means two constants share
                // one id; the exception then aborts initialization of Role.
                if (index.put(role.id, role) != null) {
                    throw new IllegalStateException("Duplicate skill role");
                }
            }
            if (index.size() != ROLE_COUNT) {
                throw new IllegalStateException("Unexpected skill role count");
            }
            // The result is unmodifiable, so the lookup table cannot change after initialization.
            return Map.copyOf(index);
        }
    }

    /** A complete immutable snapshot, never a missing or partial rank map. */
    public record Snapshot(
            String catalogId,
            int catalogVersion,
            long ownerRevision,
            Map<Role, Integer> ranks
    ) {
        /**
         * Zero is a valid owner revision; only negative revisions are rejected.
         */
        public Snapshot {
            if (!CATALOG_ID.equals(catalogId)
                    || catalogVersion != CATALOG_VERSION
                    || ownerRevision < 0L) {
                throw new IllegalArgumentException("Unsupported skill-rank snapshot identity");
            }
            Objects.requireNonNull(ranks);
            // This is a cheap early rejection based on the reported size, made before any entry is
            // inspected.
            if (ranks.size() != ROLE_COUNT) {
                throw new IllegalArgumentException("Incomplete skill ranks");
            }
            EnumMap<Role, Integer> copy = new EnumMap<>(Role.class);
            // Wildcard entries with pattern checks reject a raw or heap-polluted map whose keys
            // are not Role or whose values are not Integer, and a null value fails instanceof, so
            // it is rejected as well.
            for (Map.Entry<?, ?> entry : ranks.entrySet()) {
                if (entry == null
                        || !(entry.getKey() instanceof Role role)
                        || !(entry.getValue() instanceof Integer rankValue)) {
                    throw new IllegalArgumentException("Missing or invalid skill rank");
                }
                int value = rankValue;
                // For example, a rank of 6 for a role with a maximum of 5 fails here, as does 0
                // for a role with a baseline of 1.
                if (value < role.baselineRank() || value > role.maxRank()) {
                    throw new IllegalArgumentException("Missing or invalid skill rank");
                }
                // This catches an entry set that yields the same role twice, which the size check
                // alone would not reveal.
                if (copy.put(role, rankValue) != null) {
                    throw new IllegalArgumentException("Duplicate skill rank");
                }
            }
            // This confirms that every role reached the copy, independent of what the input map
            // reported as its size.
            if (copy.size() != ROLE_COUNT) {
                throw new IllegalArgumentException("Incomplete skill ranks");
            }
            // The validated copy is stored instead of the caller's map, so later changes to the
            // input cannot alter the snapshot.
            ranks = Collections.unmodifiableMap(copy);
        }

        /**
         * The snapshot holds every role, so get never returns null here; a null role throws
         * NullPointerException.
         */
        public int rank(Role role) {
            return ranks.get(Objects.requireNonNull(role)).intValue();
        }
    }
}
