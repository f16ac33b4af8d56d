/*
 * Builds the server config spec for the carcass, harvesting, hygiene, scent and perception
 * systems, and exposes one static getter per value. The static block defines every entry inside
 * push/pop sections and then builds SPEC once, so the final fields are set before any getter can
 * run. Getters read the live value on each call. actionTimeMultiplier maps harvest actions onto
 * the four time multipliers. skinningDurationTicks and carcassTtlTicks return fixed numbers
 * instead of config entries.
 */
package de.ixvenia.dtccore.config;

import de.ixvenia.dtccore.survival.harvesting.HarvestAction;

import de.calsator.neofab.neoforge.common.ModConfigSpec;

public final class ServerConfig {
    public static final ModConfigSpec SPEC;

    private static final ModConfigSpec.BooleanValue CARCASS_SYSTEM;
    private static final ModConfigSpec.BooleanValue PROCESS_BABIES;
    private static final ModConfigSpec.BooleanValue PROCESS_TAMED;
    private static final ModConfigSpec.BooleanValue PROCESS_NAMED;
    private static final ModConfigSpec.IntValue CARCASSES_PER_CHUNK;
    private static final ModConfigSpec.BooleanValue ALLOW_QUARTERING;

    /**
     * These four multipliers are read only through actionTimeMultiplier. The wash and repair
     * settings below are plain tick counts rather than multipliers.
     */
    private static final ModConfigSpec.DoubleValue SKIN_TIME_MULTIPLIER;
    private static final ModConfigSpec.DoubleValue GUT_TIME_MULTIPLIER;
    private static final ModConfigSpec.DoubleValue BUTCHER_TIME_MULTIPLIER;
    private static final ModConfigSpec.DoubleValue QUARTER_TIME_MULTIPLIER;
    private static final ModConfigSpec.IntValue WASH_DURATION_TICKS;
    private static final ModConfigSpec.IntValue REPAIR_DURATION_TICKS;
    private static final ModConfigSpec.IntValue REPAIR_PERCENT_PER_MATERIAL;
    private static final ModConfigSpec.IntValue LOCK_TIMEOUT_TICKS;

    private static final ModConfigSpec.BooleanValue BLOODY_HANDS;
    private static final ModConfigSpec.BooleanValue FOOD_POISONING;
    private static final ModConfigSpec.DoubleValue FOOD_POISONING_CHANCE;
    private static final ModConfigSpec.IntValue FOOD_POISONING_DURATION;
    private static final ModConfigSpec.IntValue FOOD_POISONING_AMPLIFIER;
    private static final ModConfigSpec.IntValue RAIN_BLOOD_WASH_INTERVAL;

    private static final ModConfigSpec.BooleanValue SCENT_SYSTEM;
    private static final ModConfigSpec.BooleanValue ZOMBIE_SCENT;
    private static final ModConfigSpec.BooleanValue ZOMBIE_FEEDING;
    private static final ModConfigSpec.IntValue SCENT_QUERY_INTERVAL;
    private static final ModConfigSpec.IntValue SCENT_CANDIDATE_BUDGET;
    private static final ModConfigSpec.IntValue SCENT_CANDIDATE_LIMIT;
    private static final ModConfigSpec.IntValue SCENT_SOURCES_PER_CHUNK;
    private static final ModConfigSpec.DoubleValue MAX_SCENT_RANGE;
    private static final ModConfigSpec.DoubleValue RAIN_SCENT_MULTIPLIER;
    private static final ModConfigSpec.IntValue BLOOD_TRACE_DURATION;
    private static final ModConfigSpec.BooleanValue EVIDENCE_TARGETING;
    private static final ModConfigSpec.DoubleValue EVIDENCE_SIGHT_RANGE;
    private static final ModConfigSpec.IntValue EVIDENCE_SIGHT_MEMORY;
    private static final ModConfigSpec.IntValue EVIDENCE_HURT_MEMORY;
    private static final ModConfigSpec.BooleanValue DIRECT_TO_INVENTORY;

    static {
        ModConfigSpec.Builder builder = new ModConfigSpec.Builder();
        // Each push opens a named section and its pop returns to the root. A missing pop would
        // nest the next section inside this one and change every later key path. The two keys
        // named enabled stay distinct, as carcass.enabled and scent.enabled, only because of these
        // sections.
        builder.push("carcass");
        CARCASS_SYSTEM = builder.define("enabled", true);
        PROCESS_BABIES = builder.define("processBabyAnimals", false);
        PROCESS_TAMED = builder.define("processTamedAnimals", false);
        PROCESS_NAMED = builder.define("processNamedAnimals", true);
        CARCASSES_PER_CHUNK = builder.defineInRange("maxPerChunk", 32, 1, 256);
        ALLOW_QUARTERING = builder.define("allowQuartering", true);
        LOCK_TIMEOUT_TICKS = builder.defineInRange("interactionLockTimeoutTicks", 200, 40, 1200);
        builder.pop();

        builder.push("harvesting");
        // The four action multipliers get the 0.1..10.0 bounds from multiplier and differ only in
        // key and default.
        SKIN_TIME_MULTIPLIER = multiplier(builder, "skinTimeMultiplier", 0.75);
        GUT_TIME_MULTIPLIER = multiplier(builder, "gutTimeMultiplier", 0.65);
        BUTCHER_TIME_MULTIPLIER = multiplier(builder, "butcherTimeMultiplier", 1.0);
        QUARTER_TIME_MULTIPLIER = multiplier(builder, "quarterTimeMultiplier", 0.55);
        WASH_DURATION_TICKS = builder.defineInRange("washDurationTicks", 40, 10, 400);
        REPAIR_DURATION_TICKS = builder.defineInRange("repairDurationTicks", 30, 5, 400);
        REPAIR_PERCENT_PER_MATERIAL = builder.defineInRange("repairPercentPerMaterial", 25, 1, 100);
        // comment attaches only to the following define. Because the key sits inside the
        // harvesting section, its full path is harvesting.directToInventory.
        DIRECT_TO_INVENTORY = builder.comment(
                "When true (default), the drops of a block that a real player breaks go straight into the inventory with a notice at the bottom right; what does not fit stays on the ground. Not for creative mode or fake players. Exceptions: block tag #b7_core:keep_drops.").define("directToInventory", true);
        builder.pop();

        builder.push("hygiene");
        BLOODY_HANDS = builder.define("bloodyHandsEnabled", true);
        FOOD_POISONING = builder.define("foodPoisoningEnabled", true);
        // A probability from 0.0 to 1.0, so the default 0.10 is a one-in-ten chance.
        FOOD_POISONING_CHANCE = builder.defineInRange("foodPoisoningChance", 0.10, 0.0, 1.0);
        // Ticks from 20 to 72000. The default 600 is 30 seconds at the standard 20 ticks per
        // second.
        FOOD_POISONING_DURATION = builder.defineInRange("foodPoisoningDurationTicks", 600, 20, 72000);
        FOOD_POISONING_AMPLIFIER = builder.defineInRange("foodPoisoningAmplifier", 0, 0, 10);
        RAIN_BLOOD_WASH_INTERVAL = builder.defineInRange("rainBloodWashIntervalTicks", 200, 40, 2400);
        builder.pop();

        builder.push("scent");
        SCENT_SYSTEM = builder.define("enabled", true);
        ZOMBIE_SCENT = builder.define("zombieInvestigationEnabled", true);
        ZOMBIE_FEEDING = builder.define("zombieCarcassFeedingEnabled", true);
        SCENT_QUERY_INTERVAL = builder.defineInRange("aiQueryIntervalTicks", 20, 5, 400);
        // The default equals the maximum of 2048, so this budget can only be lowered from its
        // default.
        SCENT_CANDIDATE_BUDGET = builder.defineInRange("maxCandidatesExaminedPerTick", 2048, 1, 2048);
        SCENT_CANDIDATE_LIMIT = builder.defineInRange("candidateLimitPerQuery", 16, 1, 48);
        SCENT_SOURCES_PER_CHUNK = builder.defineInRange("maxSourcesPerChunk", 64, 1, 256);
        MAX_SCENT_RANGE = builder.defineInRange("maximumRange", 48.0, 4.0, 128.0);
        // Bounded to 0.05..1.0, so it can never exceed 1.0. The default is 0.55.
        RAIN_SCENT_MULTIPLIER = builder.defineInRange("outdoorRainMultiplier", 0.55, 0.05, 1.0);
        BLOOD_TRACE_DURATION = builder.defineInRange("bloodTraceDurationTicks", 1200, 20, 72000);
        builder.pop();

        builder.push("perception");
        EVIDENCE_TARGETING = builder.define("evidenceGatedTargetingEnabled", true);
        EVIDENCE_SIGHT_RANGE = builder.defineInRange("directSightRange", 24.0, 4.0, 64.0);
        // Sight memory may be 0, while hurt memory must be at least 1 tick.
        EVIDENCE_SIGHT_MEMORY = builder.defineInRange("directSightMemoryTicks", 60, 0, 1200);
        EVIDENCE_HURT_MEMORY = builder.defineInRange("directHurtMemoryTicks", 200, 1, 2400);
        builder.pop();
        // Built after the last pop so that the spec contains every section. SPEC is final and
        // assigned only here.
        SPEC = builder.build();
    }

    private ServerConfig() {
    }

    /**
     * Shared factory for the harvest time multipliers. It fixes their range at 0.1..10.0, so each
     * one differs only by key and default.
     */
    private static ModConfigSpec.DoubleValue multiplier(ModConfigSpec.Builder builder, String key, double defaultValue) {
        return builder.defineInRange(key, defaultValue, 0.1, 10.0);
    }

    /**
     * Each one-line getter returns the stored value unchanged, unlike ClientConfig.size and
     * thickness.
     */
    public static boolean carcassSystemEnabled() { return CARCASS_SYSTEM.get(); }
    public static boolean processBabyAnimals() { return PROCESS_BABIES.get(); }
    public static boolean processTamedAnimals() { return PROCESS_TAMED.get(); }
    public static boolean processNamedAnimals() { return PROCESS_NAMED.get(); }
    public static int maxCarcassesPerChunk() { return CARCASSES_PER_CHUNK.get(); }
    public static boolean allowQuartering() { return ALLOW_QUARTERING.get(); }
    public static int interactionLockTimeoutTicks() { return LOCK_TIMEOUT_TICKS.get(); }

    /**
     * The switch expression has no default branch, so it must cover every HarvestAction constant,
     * and adding a constant stops compilation until it is mapped here. BUTCHER and DEBONE share
     * one multiplier, while NONE, WASH and REPAIR always give 1.0. WASH and REPAIR have their own
     * tick settings instead.
     */
    public static double actionTimeMultiplier(HarvestAction action) {
        return switch (action) {
            case SKIN -> SKIN_TIME_MULTIPLIER.get();
            case GUT -> GUT_TIME_MULTIPLIER.get();
            case BUTCHER, DEBONE -> BUTCHER_TIME_MULTIPLIER.get();
            case QUARTER -> QUARTER_TIME_MULTIPLIER.get();
            case NONE, WASH, REPAIR -> 1.0;
        };
    }
    public static int washDurationTicks() { return WASH_DURATION_TICKS.get(); }
    public static int repairDurationTicks() { return REPAIR_DURATION_TICKS.get(); }
    public static int repairPercentPerMaterial() { return REPAIR_PERCENT_PER_MATERIAL.get(); }

    public static boolean bloodyHandsEnabled() { return BLOODY_HANDS.get(); }
    public static boolean foodPoisoningEnabled() { return FOOD_POISONING.get(); }
    public static double foodPoisoningChance() { return FOOD_POISONING_CHANCE.get(); }
    public static int foodPoisoningDurationTicks() { return FOOD_POISONING_DURATION.get(); }
    public static int foodPoisoningAmplifier() { return FOOD_POISONING_AMPLIFIER.get(); }
    public static int rainBloodWashIntervalTicks() { return RAIN_BLOOD_WASH_INTERVAL.get(); }

    public static boolean scentSystemEnabled() { return SCENT_SYSTEM.get(); }
    public static boolean zombieScentEnabled() { return ZOMBIE_SCENT.get(); }
    public static boolean zombieFeedingEnabled() { return ZOMBIE_FEEDING.get(); }
    public static int scentQueryIntervalTicks() { return SCENT_QUERY_INTERVAL.get(); }
    public static int scentCandidateBudgetPerTick() { return SCENT_CANDIDATE_BUDGET.get(); }
    public static int scentCandidateLimit() { return SCENT_CANDIDATE_LIMIT.get(); }
    public static int scentSourcesPerChunk() { return SCENT_SOURCES_PER_CHUNK.get(); }
    public static double maximumScentRange() { return MAX_SCENT_RANGE.get(); }
    public static double rainScentMultiplier() { return RAIN_SCENT_MULTIPLIER.get(); }
    public static int bloodTraceDurationTicks() { return BLOOD_TRACE_DURATION.get(); }
    public static boolean evidenceTargetingEnabled() { return EVIDENCE_TARGETING.get(); }
    public static double evidenceSightRange() { return EVIDENCE_SIGHT_RANGE.get(); }
    public static int evidenceSightMemoryTicks() { return EVIDENCE_SIGHT_MEMORY.get(); }
    public static int evidenceHurtMemoryTicks() { return EVIDENCE_HURT_MEMORY.get(); }

    /**
     * A fixed 120 ticks with no config entry behind it, so changing it needs a code edit.
     */
    public static int skinningDurationTicks() { return 120; }
    /**
     * Returns the constant 0 rather than a config value.
     */
    public static long carcassTtlTicks() { return 0L; }
    /**
     * Reads the entry defined in the harvesting section under the key directToInventory.
     */
    public static boolean directHarvestToInventory() { return DIRECT_TO_INVENTORY.get(); }
}
