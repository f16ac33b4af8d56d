package de.ixvenia.dtccore.client.stapel;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Legt den Stapel des aufrufenden Threads einmalig durch tiefe Rekursion an.
 */
public final class StapelVorrat {
    private static final Logger LOG = LoggerFactory.getLogger("B7 Stapelschutz");

    /**
     * Set before the descent, so a repeat call on the same thread returns at once, even after an
     * overflow.
     */
    private static final ThreadLocal<Boolean> FERTIG = new ThreadLocal<>();
    /**
     * Checked and set without a lock, so two threads finishing together may both log.
     */
    private static volatile boolean gemeldet;

    private StapelVorrat() { }

    /**
     * Steigt im aufrufenden Thread bis zu einer Million Rahmen tief ab oder bis der Stapel
     * voll ist. Jeder Thread tut das nur einmal; gemeldet wird nur der erste.
     */
    public static void sicherstellen() {
        if (FERTIG.get() != null) {
            return;
        }
        FERTIG.set(Boolean.TRUE);
        long begin = System.nanoTime();
        try {
            // Overflow is the usual end; the million-frame limit only stops the descent on very
            // large stacks.
            abwaerts(0);
        } catch (StackOverflowError vertraendlich) {
            // erwartet: der Stapel ist ausgeschoepft
        }
        if (!gemeldet) {
            gemeldet = true;
            LOG.info("Stapel fuer Shader-Uebersetzung angelegt ({}, {} us); gilt fuer jeden Uebersetzer-Thread",
                    Thread.currentThread().getName(), (System.nanoTime() - begin) / 1_000L);
        }
    }

    /**
     * Rekursiver Abstieg; die lokalen Rechenwerte fliessen ins Ergebnis ein, damit jeder
     * Rahmen tatsaechlich Stapel belegt.
     */
    private static int abwaerts(int tiefe) {
        long wert = tiefe;
        long produkt = wert * 31L;
        long gemischt = produkt ^ 0x5DEECE66DL;
        long rueck = gemischt + wert;
        long auf = rueck * 7L;
        long spur = auf - produkt;
        long gekreuzt = spur ^ gemischt;
        long zusam = gekreuzt + rueck;
        if (tiefe >= 1_000_000) {
            return tiefe;
        }
        return abwaerts(tiefe + 1) + (int) ((wert ^ produkt ^ gemischt ^ rueck ^ auf ^ spur ^ gekreuzt ^ zusam) & 1L);
    }
}
