/*
 * Drives the server side of the brawling light-attack windup. `send` encodes a
 * BrawlingLightStartPayload as the client would send it, handles it on the server, and reports
 * whether the player's arm started swinging. A swing means a windup started; no swing means the
 * payload was refused, either because a windup is still pending or because the hand, sequence or
 * weapon rules reject it. The tests show that logout, respawn, a dimension change or the player's
 * server stopping each clear the pending windup. They also show that hand wraps gate repeats on a
 * 12-tick cycle.
 */
package de.ixvenia.dtccore.server;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import de.calsator.neofab.Start;
import de.calsator.neofab.neoforge.common.NeoForge;
import de.calsator.neofab.neoforge.event.entity.player.PlayerEvent;
import de.calsator.neofab.neoforge.event.server.ServerStoppedEvent;
import de.calsator.neofab.neoforge.network.registration.NetworkRegistry;
import de.ixvenia.dtccore.network.BrawlingLightStartPayload;
import de.ixvenia.dtccore.registry.ModItems;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.UUID;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import org.junit.jupiter.api.Test;

class BrawlingLightWindupServiceTest {
    /**
     * One server shared by all tests; the server-stop test builds a second one so it can tell the
     * two apart.
     */
    private static final Start START = Start.boot(Path.of("target", "test-server"), false);

    /** The client sends the start payload; true when the server swung the player's arm. */
    private static boolean send(ServerPlayer player, InteractionHand hand, int sequence) {
        // Clearing the flag first means the return value reflects only this payload and not an
        // earlier swing.
        player.swinging = false;
        // Going through transmit and handleOnServer runs the payload codec in both directions, so
        // encoding errors fail here too.
        NetworkRegistry.handleOnServer(player, NetworkRegistry.transmit(NetworkRegistry.Direction.TO_SERVER,
                new BrawlingLightStartPayload(hand, sequence), player.level().registryAccess()));
        return player.swinging;
    }

    private static ServerPlayer wrapped(String name, double z) {
        // The main hand holds hand wraps and the off hand stays empty, which makes the off hand
        // the expected swinging hand.
        ServerPlayer player = START.join(name, 6000.5, 64, z);
        player.setItemInHand(InteractionHand.MAIN_HAND, new ItemStack(ModItems.HAND_WRAPS.get()));
        return player;
    }

    @Test
    void payloadStartsTheWindupAndLeavingClearsIt() {
        ServerPlayer player = wrapped("windup", 60.5);
        // The first payload starts the windup and swings the off hand.
        assertTrue(send(player, InteractionHand.OFF_HAND, 1));
        assertEquals(InteractionHand.OFF_HAND, player.swingingArm);
        // A second payload while that windup is pending is refused.
        assertFalse(send(player, InteractionHand.OFF_HAND, 2));
        // Logout clears the pending windup, so the next payload is accepted; respawn and a
        // dimension change below do the same.
        NeoForge.EVENT_BUS.post(new PlayerEvent.PlayerLoggedOutEvent(player));
        assertTrue(send(player, InteractionHand.OFF_HAND, 3));
        NeoForge.EVENT_BUS.post(new PlayerEvent.PlayerRespawnEvent(player));
        assertTrue(send(player, InteractionHand.OFF_HAND, 4));
        NeoForge.EVENT_BUS.post(new PlayerEvent.PlayerChangedDimensionEvent(player));
        assertTrue(send(player, InteractionHand.OFF_HAND, 5));
        // With no clearing event in between, the windup started by sequence 5 still blocks
        // sequence 6.
        assertFalse(send(player, InteractionHand.OFF_HAND, 6));
    }

    @Test
    void serverStopClearsTheWindupsOfThatServer() throws Exception {
        // A separate server in a temporary directory gives a stop event that belongs to a
        // different server from the shared one. The player is added both to its player list and to
        // its overworld.
        MinecraftServer other = new MinecraftServer(Files.createTempDirectory("i6-stop"));
        ServerPlayer player = new ServerPlayer(other, other.overworld(), UUID.randomUUID(), "windup_stop");
        other.getPlayerList().placeNewPlayer(player);
        other.overworld().addFreshEntity(player);
        player.setItemInHand(InteractionHand.MAIN_HAND, new ItemStack(ModItems.HAND_WRAPS.get()));
        assertTrue(send(player, InteractionHand.OFF_HAND, 1));
        assertFalse(send(player, InteractionHand.OFF_HAND, 2));
        // Only windups tied to this server are dropped, so sequence 3 is accepted right after.
        NeoForge.EVENT_BUS.post(new ServerStoppedEvent(other));
        assertTrue(send(player, InteractionHand.OFF_HAND, 3));
    }

    @Test
    void cycleSequenceHandAndWeaponRules() {
        ServerPlayer player = wrapped("windup_cycle", 65.5);
        assertTrue(send(player, InteractionHand.OFF_HAND, 10));
        // Hand wraps: 100 attacks a minute give a 12-tick cycle.
        START.tick(11);
        // Eleven ticks is one short of the 12-tick cycle, so sequence 11 is refused.
        assertFalse(send(player, InteractionHand.OFF_HAND, 11));
        START.tick(1);
        // At 12 ticks the cycle has passed, but repeating sequence 10 is still refused.
        assertFalse(send(player, InteractionHand.OFF_HAND, 10));
        // A main-hand payload is refused while the empty off hand is the swinging hand.
        assertFalse(send(player, InteractionHand.MAIN_HAND, 11));
        // The refused payloads did not use up sequence 11, so it is accepted here for the off
        // hand.
        assertTrue(send(player, InteractionHand.OFF_HAND, 11));
        START.tick(12);
        // An off hand that holds something else makes the main hand the swinging one.
        player.setItemInHand(InteractionHand.OFF_HAND, new ItemStack(Items.STICK));
        assertFalse(send(player, InteractionHand.OFF_HAND, 12));
        assertTrue(send(player, InteractionHand.MAIN_HAND, 12));
        START.tick(12);
        // With a stick in both hands no brawling weapon is held, so even the main hand is refused.
        player.setItemInHand(InteractionHand.MAIN_HAND, new ItemStack(Items.STICK));
        assertFalse(send(player, InteractionHand.MAIN_HAND, 13));
    }
}
