/*
 * Supplies fallback melee reference data for two gear paths when no reference was found already.
 */
package de.ixvenia.dtccore.blockhp;

/**
 * Melee reference data for B7 tools that have no profile of their own.
 */
public final class B7Nahkampf {

    public static final MeleeReference RATSCHE = new MeleeReference(
            "ratchet", 16.5, 70.0, 33.0, 140.0, 50.0, 18.0, 30.0,
            0.25, 1.00, 0.50, 0.50, 50.0);

    public static final MeleeReference SCHLAGSCHRAUBER = new MeleeReference(
            "impact_driver", 16.5, 110.0, 33.0, 220.0, 50.0, 20.0, 35.0,
            0.25, 1.00, 0.50, 0.50, 50.0);

    private B7Nahkampf() {
    }

    public static Object zusatz(Object existing, String gearPath) {
        // An existing reference always wins; a null path with no reference returns null.
        if (existing != null || gearPath == null) {
            return existing;
        }
        // Only these two exact namespaced paths map to a constant; any other path gives null.
        return switch (gearPath) {
            case "b7_gear:ratchet" -> RATSCHE;
            case "b7_behelf:schlagschrauber" -> SCHLAGSCHRAUBER;
            default -> null;
        };
    }
}
