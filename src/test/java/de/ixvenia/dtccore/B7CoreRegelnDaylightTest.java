/*
 * Checks B7CoreRegeln.linear, the mapping from day time to sun time, against world settings.
 * sunTimes writes a daylightHours setting into a fresh temporary world, makes a new server on it
 * the current server, maps each given time and restores the previous server. The tests cover 16,
 * 18 and 14 hours, settings that leave times unchanged, and the case with no current server.
 */
package de.ixvenia.dtccore;

import static org.junit.jupiter.api.Assertions.assertEquals;

import de.calsator.neofab.Start;
import de.calsator.neofab.neoforge.server.ServerLifecycleHooks;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.stream.LongStream;
import net.minecraft.server.MinecraftServer;
import org.junit.jupiter.api.Test;

/** The day time the level reads for the sun (LevelDaylightHoursMixin) follows daylightHours. */
class B7CoreRegelnDaylightTest {
    /**
     * Booted once when the class loads, before any test builds its own MinecraftServer.
     */
    private static final Start START = Start.boot(Path.of("target", "test-server"), false);

    /** The times LevelDaylightHoursMixin hands on for these day times, on a server with the daylight setting. */
    private static long[] sunTimes(String daylightHours, long... dayTimes) throws Exception {
        // The server is given the parent folder, and the settings file goes into its world
        // subfolder.
        Path world = Files.createDirectories(Files.createTempDirectory("i9-world").resolve("world"));
        if (daylightHours != null) {
            // A null setting writes no file at all, which covers the case with no setting.
            Files.writeString(world.resolve("block7-world-settings.properties"), "daylightHours=" + daylightHours);
        }
        MinecraftServer running = ServerLifecycleHooks.getCurrentServer();
        // The temporary server is current only inside the try; finally restores whatever was
        // current before, even null.
        ServerLifecycleHooks.setCurrentServer(new MinecraftServer(world.getParent()));
        try {
            long[] mapped = new long[dayTimes.length];
            for (int i = 0; i < dayTimes.length; i++) mapped[i] = B7CoreRegeln.linear(dayTimes[i]);
            return mapped;
        } finally {
            ServerLifecycleHooks.setCurrentServer(running);
        }
    }

    @Test
    void sixteenDaylightHoursKeepTheSunUpLonger() throws Exception {
        // Sunrise moves from 6:00 to 4:00 (22000, the next sky day) and sunset from 18:00 to 20:00 (14000);
        // noon and midnight stay.
        assertEquals("[1500, 6000, 10500, 12000, 18000, 24000]",
                Arrays.toString(sunTimes("16", 0, 6000, 12000, 14000, 18000, 22000)));
        // 16000 of the day's 24000 ticks show the sky's daylight half (vanilla: 12000).
        long[] day = sunTimes("16", LongStream.range(0, 24_000).toArray());
        // floorMod folds negative and wrapped times into 0 to 23999. A mapped time below 12000
        // counts as daylight, and 16000 of the 24000 inputs must land there.
        assertEquals(16_000, Arrays.stream(day).filter(time -> Math.floorMod(time, 24_000) < 12_000).count());
    }

    @Test
    void otherSettingsAndTimes() throws Exception {
        // 18 hours: 4:00 to 22:00 (16000); midnight is a third into the night.
        assertEquals("[9333, 12000, 16000, -8000]", Arrays.toString(sunTimes(" 18 ", 12000, 16000, 18000, -6000)));
        assertEquals("[12000]", Arrays.toString(sunTimes("14", 13000)));
        // 12 hours, a value without a profile, no setting and no server leave the time as it is.
        assertEquals("[12000, 12000, 12000]", Arrays.toString(new long[] {
                sunTimes("12", 12000)[0], sunTimes("13", 12000)[0], sunTimes(null, 12000)[0]}));
        MinecraftServer running = ServerLifecycleHooks.getCurrentServer();
        // With no current server, linear has no settings to read and must return its input
        // unchanged.
        ServerLifecycleHooks.setCurrentServer(null);
        try {
            assertEquals(12000, B7CoreRegeln.linear(12000));
        } finally {
            ServerLifecycleHooks.setCurrentServer(running);
        }
    }
}
