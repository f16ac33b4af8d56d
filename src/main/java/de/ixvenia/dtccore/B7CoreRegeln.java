package de.ixvenia.dtccore;

import com.mojang.logging.LogUtils;

import de.calsator.neofab.Bruecke2;
import de.calsator.neofab.neoforge.server.ServerLifecycleHooks;
import de.ixvenia.dtccore.api.BlockHpApi;

import it.unimi.dsi.fastutil.objects.ObjectArrayList;

import java.io.BufferedReader;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.NoSuchFileException;
import java.nio.file.Path;
import java.util.Collections;
import java.util.Map;
import java.util.Properties;
import java.util.WeakHashMap;

import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.RandomSource;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.storage.LevelResource;
import net.minecraft.world.level.storage.loot.LootContext;
import net.minecraft.world.level.storage.loot.parameters.LootContextParams;

import org.slf4j.Logger;

/**
 * Zentrale b7_core-Weltregeln je Server. Die Datei liegt im Wurzelverzeichnis der Welt
 * und wird pro Server einmal gelesen.
 */
public final class B7CoreRegeln {
    private static final Logger LOGGER = LogUtils.getLogger();
    private static final String DATEI = "block7-world-settings.properties";
    /**
     * Weak keys let the settings of a stopped server be collected. The synchronized map makes
     * computeIfAbsent load the file at most once per live server.
     */
    private static final Map<MinecraftServer, Properties> WELTEN =
        Collections.synchronizedMap(new WeakHashMap<>());
    /**
     * One counter per server, held in a one-element array so it can be incremented in place.
     */
    private static final Map<MinecraftServer, int[]> MELDUNGEN =
        Collections.synchronizedMap(new WeakHashMap<>());

    private B7CoreRegeln() {
    }

    /** Liest eine ganzzahlige Regel fail-open; ohne Server oder Datei gilt Vanilla. */
    public static int wert(MinecraftServer server, String key, int fallback) {
        // With no server there is no world file, so the caller's fallback applies.
        if (server == null) {
            return fallback;
        }

        // The file is read only on first use. Later edits take effect only with a new server
        // instance. A failed read caches empty or partial settings.
        Properties properties = WELTEN.computeIfAbsent(server, B7CoreRegeln::lade);
        String rohwert = properties.getProperty(key);
        if (rohwert == null) {
            return fallback;
        }
        try {
            // Surrounding whitespace is allowed ("12 " gives 12); non-numeric text falls back.
            return Integer.parseInt(rohwert.trim());
        } catch (NumberFormatException ignored) {
            return fallback;
        }
    }

    /** Liest die Regeldatei der Welt als UTF-8. */
    private static Properties lade(MinecraftServer server) {
        Properties properties = new Properties();
        Path path = server.getWorldPath(LevelResource.ROOT).resolve(DATEI);
        try (BufferedReader reader = Files.newBufferedReader(path, StandardCharsets.UTF_8)) {
            properties.load(reader);
        } catch (NoSuchFileException ignored) {
            // Datei fehlt => Vanillawerte.
        } catch (IOException | IllegalArgumentException exception) {
            LOGGER.warn("B7_COREREGELN nicht lesbar: {}", path, exception);
        }
        // Logs the raw values, before the 1..1000 range check.
        LOGGER.info("B7_COREREGELN spieler_blockschaden={}% beutemenge={}%",
            properties.getProperty("blockDamagePlayer", "100"),
            properties.getProperty("lootAbundance", "100"));
        return properties;
    }

    private static int prozent(MinecraftServer server, String key) {
        int wert = wert(server, key, 100);
        // Values outside 1..1000, including 0 and negatives, become 100 and are not clamped.
        return wert >= 1 && wert <= 1000 ? wert : 100;
    }

    /** Skaliert nur Blockschaden von Spielern; Zombieschaden bleibt unverändert. */
    public static int spielerschaden(int schaden, BlockHpApi.DamageKind art, ServerPlayer angreifer) {
        if (angreifer == null || art == BlockHpApi.DamageKind.ZOMBIE || schaden <= 0) {
            return schaden;
        }
        try {
            int prozent = prozent(angreifer.level().getServer(), "blockDamagePlayer");
            if (prozent == 100) {
                return schaden;
            }
            // For example, 7 damage at 150% gives 10.5, which rounds to 11. At 1% it gives 0.07,
            // which rounds to 0 and is raised to 1, so positive damage never reaches zero.
            long multipliziert = Math.round((double) schaden * prozent / 100.0);
            return (int) Math.max(1L, Math.min(Integer.MAX_VALUE, multipliziert));
        } catch (RuntimeException ignored) {
            return schaden;
        }
    }

    /**
     * Multiplikative Beute-Skalierung für Beute mit Ursprung, aber ohne Block, Schadensquelle
     * oder Werkzeug. Bruchteile werden zufällig aufgerundet.
     */
    public static void beute(ObjectArrayList<ItemStack> beute, LootContext kontext) {
        try {
            if (beute == null || beute.isEmpty() || kontext == null) {
                return;
            }
            MinecraftServer server = kontext.getLevel().getServer();
            int prozent = prozent(server, "lootAbundance");
            // Scales only loot with an origin and no block state, damage source or tool.
            if (prozent == 100 || !kontext.hasParameter(LootContextParams.ORIGIN)
                || kontext.hasParameter(LootContextParams.BLOCK_STATE)
                || kontext.hasParameter(LootContextParams.DAMAGE_SOURCE)
                || kontext.hasParameter(LootContextParams.TOOL)) {
                return;
            }

            RandomSource random = kontext.getRandom();
            ObjectArrayList<ItemStack> resultat = new ObjectArrayList<>();
            int basis = 0;
            int ausgabe = 0;
            // Null and empty entries are dropped, because the list is rebuilt.
            for (ItemStack eintrag : beute) {
                if (eintrag == null || eintrag.isEmpty()) {
                    continue;
                }
                basis += eintrag.getCount();
                // For example, count 3 at 150% targets 4.5: 4 items, plus a fifth with probability
                // 0.5, so the expected count matches.
                double ziel = eintrag.getCount() * (double) prozent / 100.0;
                int menge = (int) Math.floor(ziel);
                if (random.nextDouble() < ziel - menge) {
                    menge++;
                }
                ausgabe += menge;
                // The max(1, …) keeps the split loop finite even for a zero max stack size.
                int maximum = Math.max(1, eintrag.getMaxStackSize());
                while (menge > 0) {
                    int stapel = Math.min(menge, maximum);
                    resultat.add(eintrag.copyWithCount(stapel));
                    menge -= stapel;
                }
            }
            // Fills the caller's list in place, because the caller keeps its own reference.
            beute.clear();
            beute.addAll(resultat);

            // Only the first five scaled loot results per server are logged.
            int[] gemeldet = MELDUNGEN.computeIfAbsent(server, ignored -> new int[1]);
            if (gemeldet[0] < 5) {
                gemeldet[0]++;
                LOGGER.info("B7_COREREGELN beute tabelle={} {}% stueck {} -> {}",
                    Bruecke2.lootTableId(kontext), prozent, basis, ausgabe);
            }
        } catch (RuntimeException ignored) {
            // Fail-open: Beuteerzeugung darf nie wegen einer Regel scheitern.
        }
    }

    // Tageslichtstunden, Sonnenaufgang und Sonnenuntergang in Minuten seit Mitternacht.
    private static final int[][] LICHT = {
        {12, 360, 1080},
        {14, 300, 1140},
        {16, 240, 1200},
        {18, 240, 1320}
    };

    /**
     * Bildet die festen 24000 Ticks des Vanilla-Tages auf ein Tag/Nacht-Band mit der
     * eingestellten Tageslichtdauer ab.
     */
    public static long linear(long zeit) {
        MinecraftServer server = ServerLifecycleHooks.getCurrentServer();
        if (server == null) {
            return zeit;
        }
        // Only 14, 16 and 18 change the time. 12 and any unlisted value return it unchanged.
        int stunden = wert(server, "daylightHours", 12);
        int[] profil = null;
        for (int[] einträge : LICHT) {
            if (einträge[0] == stunden) {
                profil = einträge;
            }
        }
        if (profil == null || profil[0] == 12) {
            return zeit;
        }

        // Sunrise and sunset as stored day times (tick 0 is 6:00, minute 360). For 16 hours the
        // sun rises at -2000 (4:00) and sets at 14000 (20:00), so the arc is 16000 ticks.
        long aufgang = (profil[1] - 360L) * 24_000L / 1_440L;
        long sommerbogen = (profil[2] - 360L) * 24_000L / 1_440L - aufgang;
        // floorDiv and floorMod count days from sunrise and keep negative times in the right day.
        long tag = Math.floorDiv(zeit - aufgang, 24_000L);
        long seitAufgang = Math.floorMod(zeit - aufgang, 24_000L);
        // Sunrise to sunset fills the sky's ticks 0..11999. For 16 hours noon is 8000 ticks after
        // sunrise, which is 8000 * 12000 / 16000 = tick 6000.
        double höhe = seitAufgang < sommerbogen
            ? seitAufgang * 12_000.0 / sommerbogen
            // Die Nacht füllt die zweite Tageshälfte linear auf.
            : 12_000.0 + (seitAufgang - sommerbogen) * 12_000.0 / (24_000.0 - sommerbogen);
        return tag * 24_000L + Math.round(höhe);
    }
}
