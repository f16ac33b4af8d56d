/*
 * Keeps the texture budget level in a volatile cache that is filled lazily from
 * config/b7_core-graphics.properties. setLevel updates the cache first and then writes the file
 * through a temporary sibling that is moved over the target. Reading falls back to DEFAULT for a
 * missing file, an unreadable file, a missing key or an unknown value. Write failures are only
 * logged, so the in-memory level still applies for the running session.
 */
package de.ixvenia.dtccore.client.texture;

import com.mojang.logging.LogUtils;

import de.calsator.neofab.fml.loading.FMLPaths;

import java.io.IOException;
import java.io.Reader;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.Properties;

import org.slf4j.Logger;

/**
 * Liest und speichert die Texturstufe in {@code config/b7_core-graphics.properties};
 * eingestellt wird sie ueber {@link de.ixvenia.dtccore.client.compat.GraphicsOptionsPage}.
 */
public final class TextureBudgetSettings {
    private static final Logger LOGGER = LogUtils.getLogger();

    /** Dateiname im Konfigurationsordner. */
    static final String FILE_NAME = "b7_core-graphics.properties";

    static final String KEY = "textureBudget";

    /**
     * Null until the first call to level or setLevel.
     */
    private static volatile TextureBudgetLevel cached;

    private TextureBudgetSettings() {
    }

    /** Aktuelle Stufe, beim ersten Aufruf aus der Datei gelesen. */
    public static TextureBudgetLevel level() {
        // Copied into a local so the check and the return see one value. Concurrent first calls
        // may each read the file, and the last assignment wins.
        TextureBudgetLevel zwischen = cached;
        if (zwischen == null) {
            zwischen = read(file());
            cached = zwischen;
        }
        return zwischen;
    }

    /** Merkt sich die Stufe und speichert sie in der Datei. */
    public static void setLevel(TextureBudgetLevel level) {
        // The cache is set before writing, so a failed save still changes the level in use.
        cached = level;
        write(file(), level);
    }

    /** Datei im Konfigurationsordner; ohne FML-Pfade im Ordner {@code config}. */
    static Path file() {
        // Falls back to a "config" folder relative to the working directory when the FML config
        // path cannot be obtained.
        Path folder;
        try {
            folder = FMLPaths.CONFIGDIR.get();
        } catch (RuntimeException e) {
            folder = Path.of("config");
        }
        return folder.resolve(FILE_NAME);
    }

    static TextureBudgetLevel read(Path levelFile) {
        // A missing file is normal on first start and gives DEFAULT without a warning.
        if (!Files.isRegularFile(levelFile)) {
            return TextureBudgetLevel.DEFAULT;
        }
        Properties properties = new Properties();
        try (Reader reader = Files.newBufferedReader(levelFile, StandardCharsets.UTF_8)) {
            // Properties.load throws IllegalArgumentException on a malformed unicode escape, which
            // is why it is caught next to IOException.
            properties.load(reader);
        } catch (IOException | IllegalArgumentException malFalsch) {
            LOGGER.warn("DTC graphics settings unreadable, using {}: {}",
                    TextureBudgetLevel.DEFAULT.key(), levelFile, malFalsch);
            return TextureBudgetLevel.DEFAULT;
        }
        // Surrounding whitespace is dropped, so " low " gives LOW, while "ultra" falls through
        // byKey to DEFAULT.
        return TextureBudgetLevel.byKey(properties.getProperty(KEY, TextureBudgetLevel.DEFAULT.key()).trim());
    }

    static void write(Path levelFile, TextureBudgetLevel level) {
        Properties inhalt = new Properties();
        inhalt.setProperty(KEY, level.key());
        try {
            // The parent always exists here because file() resolves the name inside a folder.
            Files.createDirectories(levelFile.getParent());
            // Erst in eine Nachbardatei schreiben und dann ersetzen, damit keine halbe Datei zurueckbleibt.
            Path temp = levelFile.resolveSibling(FILE_NAME + ".tmp");
            try (Writer writer = Files.newBufferedWriter(temp, StandardCharsets.UTF_8)) {
                // The header line lists the four accepted keys for anyone editing the file by
                // hand.
                inhalt.store(writer, "DTC Grafik: textureBudget = high | balanced | low | potato");
            }
            Files.move(temp, levelFile, StandardCopyOption.REPLACE_EXISTING);
        } catch (IOException e) {
            // Errors are logged and not thrown, so a failed save never interrupts the settings
            // screen.
            LOGGER.warn("DTC graphics settings could not be saved: {}", levelFile, e);
        }
    }
}
