/*
 * Buckets remaining HP into five stages with strict percentage thresholds, computed in long to
 * avoid overflow; e.g. 50 of 100 gives 5000 > 4000, so MEDIUM, while exactly 80% is LIGHT. An
 * unknown ordinal decodes as INTACT.
 */
package de.ixvenia.dtccore.blockhp;

public enum DamageStage {
    INTACT,
    LIGHT,
    MEDIUM,
    HEAVY,
    DESTROYED;

    public static DamageStage fromHp(int currentHp, int maxHp) {
        if (currentHp <= 0 || maxHp <= 0) return DESTROYED;
        long scaled = (long) currentHp * 100L;
        if (scaled > (long) maxHp * 80L) return INTACT;
        if (scaled > (long) maxHp * 60L) return LIGHT;
        if (scaled > (long) maxHp * 40L) return MEDIUM;
        return HEAVY;
    }

    public static DamageStage byOrdinal(int ordinal) {
        return ordinal >= 0 && ordinal < values().length ? values()[ordinal] : INTACT;
    }
}
