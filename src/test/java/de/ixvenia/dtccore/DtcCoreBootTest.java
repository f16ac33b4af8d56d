/*
 * Boots the test server and checks that the mod's registry entries exist across items, blocks,
 * entities, components, attachments, effects, sounds, tabs and loot modifiers. A joined player
 * must have both mod payload channels. Two console commands must each print exactly one line with
 * their expected prefix, and an unknown command must not print a line starting with DTC.
 */
package de.ixvenia.dtccore;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import de.calsator.neofab.Start;
import de.calsator.neofab.neoforge.network.registration.NetworkRegistry;
import de.calsator.neofab.neoforge.registries.NeoForgeRegistries;
import de.ixvenia.dtccore.network.ChunkBlockHpPayload;
import de.ixvenia.dtccore.network.SkinningStatePayload;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.phys.Vec3;
import org.junit.jupiter.api.Test;

class DtcCoreBootTest {
    @Test
    void bootRegistersEntriesPayloadsAndCommands() {
        Start start = Start.boot(Path.of("target", "test-server"), false);
        assertTrue(BuiltInRegistries.ITEM.containsKey(DtcCore.id("repair_hammer")));
        assertTrue(BuiltInRegistries.ITEM.containsKey(DtcCore.id("construction_concrete_mix")));
        assertTrue(BuiltInRegistries.ITEM.containsKey(Identifier.parse("b7_core:dollars")));
        assertTrue(BuiltInRegistries.BLOCK.containsKey(DtcCore.id("butchering_table")));
        assertTrue(BuiltInRegistries.ENTITY_TYPE.containsKey(DtcCore.id("animal_carcass")));
        assertTrue(BuiltInRegistries.registry(Registries.DATA_COMPONENT_TYPE).containsKey(DtcCore.id("tool_tier")));
        assertTrue(BuiltInRegistries.registry(NeoForgeRegistries.Keys.ATTACHMENT_TYPES).containsKey(DtcCore.id("block_damage")));
        assertTrue(BuiltInRegistries.registry(Registries.MOB_EFFECT).containsKey(DtcCore.id("food_poisoning")));
        assertTrue(BuiltInRegistries.registry(Registries.SOUND_EVENT).containsKey(DtcCore.id("skinning_start")));
        assertTrue(BuiltInRegistries.registry(Registries.CREATIVE_MODE_TAB).containsKey(DtcCore.id("b7_core")));
        assertTrue(BuiltInRegistries.registry(NeoForgeRegistries.Keys.GLOBAL_LOOT_MODIFIER_SERIALIZERS).containsKey(DtcCore.id("tier_roll")));

        // Joining is needed for the channel checks, and the player's name is reused by the
        // b7infektion command below.
        ServerPlayer player = start.join("boot_player", 0.5, 100, 0.5);
        assertTrue(NetworkRegistry.hasChannel(player.connection, SkinningStatePayload.TYPE.id()));
        assertTrue(NetworkRegistry.hasChannel(player.connection, ChunkBlockHpPayload.TYPE.id()));

        List<String> output = new ArrayList<>();
        // The console source has owner permission level and collects every reply into output, so
        // the line count shows exactly how many messages each command sent.
        CommandSourceStack console = new CommandSourceStack(start.server, start.server.overworld(), Vec3.ZERO, null,
                Commands.LEVEL_OWNERS, message -> output.add(message.getString()));
        start.server.getCommands().performPrefixedCommand(console, "dtccore metrics");
        start.server.getCommands().performPrefixedCommand(console, "b7infektion boot_player");
        // Exactly one line per command; output itself serves as the failure message.
        assertEquals(2, output.size(), output.toString());
        assertTrue(output.get(0).startsWith("DTC_METRICS"), output.get(0));
        assertTrue(output.get(1).startsWith("B7Infektion boot_player"), output.get(1));
        // An unknown command must still produce a third line, which must not start with DTC; if
        // none arrived, output.get(2) throws.
        start.server.getCommands().performPrefixedCommand(console, "nosuchcommand");
        assertFalse(output.get(2).startsWith("DTC"));
    }
}
