/*
 * Lowers the five base attribute ranks in character skill snapshots by one while the owning player
 * is online and at infection stage 3, never below each role's baseline rank. anpassen rewrites a
 * single snapshot, and anpassenAlle applies it to every entry of a whole map, copying the map only
 * when some entry changed. An unchanged input comes back as the very same instance, which is how
 * anpassenAlle detects changes. Both methods share the static flag aus: after the first failure
 * they pass every input through untouched.
 */
package de.ixvenia.dtccore.survival.infektion;

import de.ixvenia.dtccore.api.skill.CharacterSkillRanks;

import java.util.EnumMap;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;

import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;

/**
 * Attribut-Abzug durch die Infektion: ab Stufe 3 sinken die Ränge der Grundattribute um
 * {@link #ABZUG}, höchstens bis zum {@link CharacterSkillRanks.Role#baselineRank()}.
 * Scheitert die Anpassung einmal, schaltet sie sich dauerhaft ab.
 */
public final class InfektionAttribute {
    /** Abzug je Attribut ab Stufe 3 */
    static final int ABZUG = 1;

    /**
     * Set only in the catch block of anpassen and never reset, so after one failure the deduction
     * stays off for the rest of the process.
     */
    private static boolean aus;

    /** Die vom Abzug betroffenen Attribute */
    static final EnumSet<CharacterSkillRanks.Role> ATTRIBUTE = EnumSet.of(
            CharacterSkillRanks.Role.AWARENESS, CharacterSkillRanks.Role.POWER,
            CharacterSkillRanks.Role.RESILIENCE, CharacterSkillRanks.Role.COORDINATION,
            CharacterSkillRanks.Role.INGENUITY);

    private InfektionAttribute() {
    }

    /** Greift der Abzug – nur bei einer Infektion in Stufe 3 */
    public static boolean betroffen(ServerPlayer spieler) {
        // Stage 3 starts at a value of 57.0, so 56.99 yields false and 57.0 yields true. A null
        // player, such as the null the player list returns for an offline UUID, also yields false.
        if (spieler == null || InfektionService.stufe(InfektionService.wert(spieler)) < 3) {
            return false;
        }

        return true;
    }

    /** Schreibt einen Attribut-Eintrag um; ohne Änderung kommt der Eintrag selbst zurück */
    public static Optional<CharacterSkillRanks.Snapshot> anpassen(MinecraftServer server, UUID ziel,
                                                                  Optional<CharacterSkillRanks.Snapshot> eintrag) {
        // Null or empty input, a missing server or target, and the disabled state all return the
        // input as is, so callers can use the result in place of the input.
        if (aus || eintrag == null || eintrag.isEmpty() || server == null || ziel == null) {
            return eintrag;
        }

        try {
            // The player is looked up by UUID in the live player list, so offline characters get
            // no deduction.
            boolean betroffen = betroffen(server.getPlayerList().getPlayer(ziel));
            if (!betroffen) {
                return eintrag;
            }

            CharacterSkillRanks.Snapshot snapshot = eintrag.get();
            // The ranks are copied into a fresh EnumMap, which leaves the incoming snapshot's map
            // unmodified.
            EnumMap<CharacterSkillRanks.Role, Integer> ranks = new EnumMap<>(CharacterSkillRanks.Role.class);
            ranks.putAll(snapshot.ranks());

            boolean geaendert = false;
            for (CharacterSkillRanks.Role attribut : ATTRIBUTE) {
                // A role missing from the map fails on unboxing, which lands in the catch below
                // and disables the deduction. Example: rank 3 with baseline 2 gives 2, while rank
                // 2 with baseline 2 stays 2 and does not count as a change.
                int rang = ranks.get(attribut);
                int neu = Math.max(attribut.baselineRank(), rang - ABZUG);

                if (neu != rang) {
                    ranks.put(attribut, neu);

                    geaendert = true;
                }
            }

            if (!geaendert) {
                return eintrag;
            }

            // Catalog id, catalog version and owner revision are carried over, so only the ranks
            // differ.
            return Optional.of(new CharacterSkillRanks.Snapshot(snapshot.catalogId(), snapshot.catalogVersion(), snapshot.ownerRevision(), ranks));
        } catch (RuntimeException | LinkageError e) {
            // Catching LinkageError as well covers skill API classes that fail to load or link at
            // runtime.
            aus = true;
            InfektionService.LOG.warn("B7Infektion Attribut-Abzug abgeschaltet ({})", e.toString());

            return eintrag;
        }
    }

    /** Schreibt einen ganzen Stand um; ohne Änderung kommt der Stand selbst zurück */
    public static Optional<Map<UUID, Optional<CharacterSkillRanks.Snapshot>>> anpassenAlle(MinecraftServer server,
                                                                                           Optional<Map<UUID, Optional<CharacterSkillRanks.Snapshot>>> ranks) {
        if (aus || ranks == null || ranks.isEmpty()) {
            return ranks;
        }

        Map<UUID, Optional<CharacterSkillRanks.Snapshot>> buch = ranks.get();
        Map<UUID, Optional<CharacterSkillRanks.Snapshot>> neu = null;

        for (Map.Entry<UUID, Optional<CharacterSkillRanks.Snapshot>> eintrag : buch.entrySet()) {
            Optional<CharacterSkillRanks.Snapshot> wert = anpassen(server, eintrag.getKey(), eintrag.getValue());

            // Identity comparison is enough because anpassen returns the same Optional instance
            // whenever nothing changed.
            if (wert != eintrag.getValue()) {
                if (neu == null) {
                    // The copy is made on the first changed entry only, so a map without changes
                    // causes no allocation.
                    neu = new HashMap<>(buch);
                }

                neu.put(eintrag.getKey(), wert);
            }
        }

        if (neu == null) {
            return ranks;
        }

        // The changed map is handed out as an unmodifiable copy.
        return Optional.of(Map.copyOf(neu));
    }

}
