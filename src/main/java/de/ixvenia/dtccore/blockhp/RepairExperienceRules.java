package de.ixvenia.dtccore.blockhp;

/**
 * XP rules for paid repair material: planks and cobblestone yield XP, every other
 * material yields none.
 */
public final class RepairExperienceRules {
    private RepairExperienceRules() {}

    /** XP for one paid material unit. */
    public static int singlePaidUnit(String materialItemId) {
        // Integer halving: planks give 3 / 2 = 1, cobblestone 8 / 2 = 4, anything else 0.
        return materialHalfXp(materialItemId) / 2;
    }

    /**
     * XP for the share of one material unit's repair capacity that was actually used;
     * zero when the repaired amount exceeds that capacity.
     */
    public static int proportionalPaidUnit(String materialItemId, int repairedMilliHp, int repairHp) {
        if (repairedMilliHp <= 0 || repairHp <= 0) return 0;
        // Capacity in milli-HP, computed as long so a large repairHp cannot overflow int.
        long numerator = (long) repairHp * 1000L;
        if (repairedMilliHp > numerator) return 0;
        long halfXp = materialHalfXp(materialItemId);
        // Rounds down. Cobblestone with repairHp 10 and 5000 repaired: 8 * 5000 / (2 * 10000) = 2.
        // Full use gives the same value as singlePaidUnit.
        return (int) (halfXp * repairedMilliHp / (2L * numerator));
    }

    /**
     * Values are twice the XP per unit, and every caller halves them. A null id yields 0.
     */
    private static int materialHalfXp(String materialItemId) {
        if (materialItemId == null) return 0;
        return switch (materialItemId) {
            case "minecraft:oak_planks",
                    "minecraft:spruce_planks",
                    "minecraft:birch_planks",
                    "minecraft:jungle_planks",
                    "minecraft:acacia_planks",
                    "minecraft:dark_oak_planks",
                    "minecraft:mangrove_planks",
                    "minecraft:cherry_planks",
                    "minecraft:bamboo_planks",
                    "minecraft:crimson_planks",
                    "minecraft:warped_planks",
                    "minecraft:pale_oak_planks" -> 3;
            case "minecraft:cobblestone" -> 8;
            default -> 0;
        };
    }
}
