/*
 * Checks how B7CoreRegeln reads a world's settings file. spielerschaden scales a player's block
 * damage by the blockDamagePlayer percent for some damage kinds only, and wert returns a named
 * value. Each case builds a server on a temporary world with the given file content. Out-of-range,
 * zero, non-numeric, missing or unreadable files, a null player and a null server give the
 * unscaled damage or the passed default.
 */
package de.ixvenia.dtccore;

import static org.junit.jupiter.api.Assertions.assertEquals;

import de.calsator.neofab.Start;
import de.ixvenia.dtccore.api.BlockHpApi.DamageKind;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.UUID;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import org.junit.jupiter.api.Test;

class B7CoreRegelnTest {
    private static final Start START = Start.boot(Path.of("target", "test-server"), false);

    /** A player on a server whose world folder holds the settings file (null: no file). */
    private static ServerPlayer playerInWorld(String settings) throws Exception {
        Path world = Files.createDirectories(Files.createTempDirectory("i6-world").resolve("world"));
        // The content is written verbatim, so tests can include spaces, line breaks and escape
        // sequences.
        if (settings != null) Files.writeString(world.resolve("block7-world-settings.properties"), settings);
        MinecraftServer server = new MinecraftServer(world.getParent());
        return new ServerPlayer(server, server.overworld(), UUID.randomUUID(), "settings");
    }

    @Test
    void worldSettingsScalePlayerBlockDamage() throws Exception {
        ServerPlayer player = playerInWorld("blockDamagePlayer=150\nlootAbundance = 250 \n");
        // 150 percent of 7 is 10.5, which is expected as 11, while the same setting leaves ZOMBIE
        // damage at 7.
        assertEquals(11, B7CoreRegeln.spielerschaden(7, DamageKind.MELEE, player));
        assertEquals(7, B7CoreRegeln.spielerschaden(7, DamageKind.ZOMBIE, player));
        // Spaces around the key and the value are tolerated, so lootAbundance = 250 reads as 250.
        assertEquals(250, B7CoreRegeln.wert(player.level().getServer(), "lootAbundance", 100));
    }

    @Test
    void valuesOutOfBoundsAndMissingOrMalformedFilesFallBackToTheDefaults() throws Exception {
        assertEquals(7, B7CoreRegeln.spielerschaden(7, DamageKind.MELEE, playerInWorld("blockDamagePlayer=1001")));
        assertEquals(7, B7CoreRegeln.spielerschaden(7, DamageKind.MELEE, playerInWorld("blockDamagePlayer=0")));
        assertEquals(7, B7CoreRegeln.spielerschaden(7, DamageKind.MELEE, playerInWorld("blockDamagePlayer=viel")));
        assertEquals(7, B7CoreRegeln.spielerschaden(7, DamageKind.MELEE, playerInWorld(null)));
        // A malformed unicode escape makes the whole file unreadable, so even the valid
        // blockDamagePlayer=150 after it is ignored.
        assertEquals(7, B7CoreRegeln.spielerschaden(7, DamageKind.MELEE, playerInWorld("bad=\\uZZZZ\nblockDamagePlayer=150\n")));
        // 1% of a positive hit still leaves 1, and 1000% is the upper bound.
        assertEquals(1, B7CoreRegeln.spielerschaden(7, DamageKind.MELEE, playerInWorld("blockDamagePlayer=1")));
        assertEquals(70, B7CoreRegeln.spielerschaden(7, DamageKind.MELEE, playerInWorld("blockDamagePlayer=1000")));
        assertEquals(7, B7CoreRegeln.spielerschaden(7, DamageKind.MELEE, null));
        assertEquals(5, B7CoreRegeln.wert(null, "lootAbundance", 5));
    }
}
