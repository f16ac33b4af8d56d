/*
 * Resolves ids in the b7_butcher namespace to existing melee references. The name prefix after the
 * namespace sets the stage (bone 0; copper, gold or iron 1; diamond or netherite 2), and the
 * suffix chooses the weapon kind.
 */
package de.ixvenia.dtccore.blockhp;

/** Ordnet B7_Butcher-Waffen nach Materialstufe und Waffenart einer Nahkampfreferenz zu. */
public final class MetzgerWaffen {

    private MetzgerWaffen() {
    }

    public static MeleeReference fuer(String id) {
        if (id == null || !id.startsWith("b7_butcher:")) {
            return null;
        }
        String waffe = id.substring("b7_butcher:".length());
        // For example, "b7_butcher:iron_cleaver" leaves "iron_cleaver", which has stage 1, and the
        // cleaver branch then returns MACHETE.
        int stufe = waffe.startsWith("bone_") ? 0
                : waffe.startsWith("copper_") || waffe.startsWith("gold_") || waffe.startsWith("iron_") ? 1
                : waffe.startsWith("diamond_") || waffe.startsWith("netherite_") ? 2 : -1;
        if (stufe < 0) {
            return null;
        }
        if (waffe.endsWith("_cleaver")) {
            return waehle(stufe, MeleeReferences.HUNTING_KNIFE, MeleeReferences.MACHETE,
                    MeleeReferences.MACHETE);
        }
        if (waffe.endsWith("_skinning_knife") || waffe.endsWith("_hacksaw")) {
            return waehle(stufe, MeleeReferences.BONE_KNIFE, MeleeReferences.HUNTING_KNIFE,
                    MeleeReferences.HUNTING_KNIFE);
        }
        if (waffe.endsWith("_hammer")) {
            return waehle(stufe, MeleeReferences.WOODEN_CLUB, MeleeReferences.BASEBALL_BAT,
                    MeleeReferences.STEEL_CLUB);
        }
        // An id with a known material prefix but an unknown suffix also returns null.
        return null;
    }

    private static MeleeReference waehle(int stufe, MeleeReference primitiv, MeleeReference eisen,
            MeleeReference stellit) {
        return stufe == 0 ? primitiv : stufe == 1 ? eisen : stellit;
    }
}
