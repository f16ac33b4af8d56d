/*
 * Runs the dtccore block_damage_audit command without and then with permission level 2. It checks
 * the reported item count and the three audit files under dtc-audits/block-damage in the server
 * directory. run builds an overworld source at the origin that collects its chat messages as
 * strings, and returns the command's result.
 */
package de.ixvenia.dtccore.server;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import de.calsator.neofab.Start;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.network.chat.Component;
import net.minecraft.world.phys.Vec3;
import org.junit.jupiter.api.Test;

class BlockDamageAuditCommandTest {
    static int run(Start start, int permission, List<String> output) {
        CommandSourceStack source = new CommandSourceStack(start.server, start.server.overworld(), Vec3.ZERO, null,
                permission, (Component message) -> output.add(message.getString()));
        return start.server.getCommands().performPrefixedCommand(source, "dtccore block_damage_audit");
    }

    @Test
    void operatorsWriteTheBlockDamageAuditUnderTheServerFolder() throws Exception {
        Start start = Start.boot(Path.of("target", "test-server"), false);
        Path audit = start.server.getServerDirectory().resolve("dtc-audits").resolve("block-damage");
        List<String> output = new ArrayList<>();
        // At permission 0 the command returns 0 and produces no audit.
        assertEquals(0, run(start, 0, output));
        // The markdown file is deleted first, so the read below proves this run wrote it.
        Files.deleteIfExists(audit.resolve("block-damage-balance.md"));
        int items = run(start, 2, output);
        assertTrue(items > 0);
        // The last message carries the same item count the command returned.
        assertTrue(output.getLast().startsWith("DTC block-damage audit: " + items + " items"), output.getLast());
        for (String file : List.of("weapon-block-damage-matrix.json", "weapon-block-damage-matrix.csv", "block-damage-balance.md")) {
            assertFalse(Files.readString(audit.resolve(file)).isBlank(), file);
        }
    }
}
