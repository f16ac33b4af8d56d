/*
 * Checks that server-to-client payloads sent through PacketDistributor reach the client-side state
 * holders and the HUD. It covers skinning sessions, table work sounds, block HP deltas and
 * whole-chunk replacement, managed swing animations, and item and experience notices. One server
 * and client boot before all tests. Each test joins its own player at its own coordinates, so no
 * two tests share a position.
 */
package de.ixvenia.dtccore.client;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import de.calsator.neofab.Start;
import de.calsator.neofab.neoforge.network.PacketDistributor;
import de.ixvenia.dtccore.network.BlockHpDeltaPayload;
import de.ixvenia.dtccore.network.ChunkBlockHpPayload;
import de.ixvenia.dtccore.network.ConfirmedExperienceNoticePayload;
import de.ixvenia.dtccore.network.ConfirmedItemNoticePayload;
import de.ixvenia.dtccore.network.ManagedSwingAnimationPayload;
import de.ixvenia.dtccore.network.SkinningStatePayload;
import de.ixvenia.dtccore.network.TableWorkSoundPayload;
import de.ixvenia.dtccore.survival.carcass.CarcassState;
import de.ixvenia.dtccore.survival.harvesting.HarvestAction;
import java.nio.file.Path;
import java.util.List;
import java.util.UUID;
import net.minecraft.client.Minecraft;
import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.EntityTypes;
import net.minecraft.world.entity.monster.zombie.Zombie;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.ChunkPos;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class ClientPayloadsClientTest {
    /**
     * Shared by every test in the class and set once in boot.
     */
    private static Start start;

    @BeforeAll
    static void boot() {
        start = Start.boot(Path.of("target", "test-server"), true);
    }

    private static BlockHpDeltaPayload hp(BlockPos pos, int current, boolean removed) {
        // Builds a delta with max HP 40 and the given current HP; all other fields are fixed, so
        // only position, current HP and removed vary.
        return new BlockHpDeltaPayload(pos, current, 40, 0, 0, 0, (byte) 0, (byte) 1, removed);
    }

    @Test
    void serverPayloadsReachTheClientStates() {
        ServerPlayer player = start.client.join("payloads", 8000.5, 100, 0.5);
        Minecraft minecraft = Minecraft.getInstance();
        UUID carcass = UUID.randomUUID();
        // A START carrying a carcass id makes the client treat the carcass as the skinning target.
        PacketDistributor.sendToPlayer(player, new SkinningStatePayload(7L, carcass, 10, 40, SkinningStatePayload.START,
                HarvestAction.SKIN, "minecraft:stone", CarcassState.FRESH));
        assertTrue(ClientSkinningState.isCarcassTarget());
        assertEquals(carcass, ClientSkinningState.carcassId());

        // Takes a baseline so the check counts only the sound this payload adds.
        int sounds = minecraft.getSoundManager().playingSounds().size();
        BlockPos table = new BlockPos(8002, 100, 0);
        PacketDistributor.sendToPlayer(player, new TableWorkSoundPayload(3L, "minecraft:overworld", table, 1));
        assertEquals(sounds + 1, minecraft.getSoundManager().playingSounds().size());
        // A STOP with the same session id 3 and table position removes exactly that one sound.
        PacketDistributor.sendToPlayer(player, new TableWorkSoundPayload(3L, "minecraft:overworld", table, TableWorkSoundPayload.STOP));
        assertEquals(sounds, minecraft.getSoundManager().playingSounds().size());

        BlockPos wall = new BlockPos(8003, 100, 0);
        PacketDistributor.sendToPlayer(player, hp(wall, 30, false));
        assertEquals(30, ClientBlockHpState.get(wall).currentHp());
        BlockPos other = new BlockPos(8003, 101, 0);
        // The wall at y 100 and the new position at y 101 lie in the same chunk. The chunk payload
        // replaces every record in that chunk, so the wall's record, which is absent from the
        // list, is dropped.
        PacketDistributor.sendToPlayer(player, new ChunkBlockHpPayload(ChunkPos.containing(other), List.of(hp(other, 12, false))));
        assertEquals(12, ClientBlockHpState.get(other).currentHp());
        assertNull(ClientBlockHpState.get(wall), "the chunk payload replaces the chunk's records");

        // The zombie exists only on the client level; the swing payload finds it by entity id.
        Zombie zombie = new Zombie(EntityTypes.ZOMBIE, minecraft.level);
        minecraft.level.addFreshEntity(zombie);
        PacketDistributor.sendToPlayer(player, new ManagedSwingAnimationPayload(zombie.getId(), 12, 1));
        // Right after receipt, the controller reports the payload's duration of 12 ticks.
        assertEquals(12, ClientBlockAttackController.activeAnimationTicks(zombie));

        PacketDistributor.sendToPlayer(player, new ConfirmedItemNoticePayload(new ItemStack(Items.COBBLESTONE, 5), 5));
        PacketDistributor.sendToPlayer(player, new ConfirmedExperienceNoticePayload(9));
        // Notices are drawn as "+count" in the HUD text of a single frame.
        List<String> text = start.client.drawHud().graphics().drawnText();
        assertTrue(text.contains("+5"), text.toString());
        assertTrue(text.contains("+9"), text.toString());
    }

    @Test
    void remoteSwingDurationEndsWithItsExpiry() {
        ServerPlayer player = start.client.join("swing", 8010.5, 100, 0.5);
        Minecraft minecraft = Minecraft.getInstance();
        Zombie zombie = new Zombie(EntityTypes.ZOMBIE, minecraft.level);
        minecraft.level.addFreshEntity(zombie);
        PacketDistributor.sendToPlayer(player, new ManagedSwingAnimationPayload(zombie.getId(), 12, 5));
        start.client.tick(14);
        assertEquals(12, ClientBlockAttackController.activeAnimationTicks(zombie));
        // One more tick, fifteen in all, passes the swing's expiry, and the reported ticks drop to
        // 0.
        start.client.tick(1);
        assertEquals(0, ClientBlockAttackController.activeAnimationTicks(zombie), "an expired remote swing keeps its duration");
    }

    private static SkinningStatePayload skinning(long session, byte state, HarvestAction action) {
        // Uses a nil carcass id and air as the item, so only session, state and action vary
        // between calls.
        return new SkinningStatePayload(session, new UUID(0L, 0L), 5, 40, state, action, "minecraft:air", CarcassState.FRESH);
    }

    @Test
    void skinningStateFollowsOnlyItsOwnSession() {
        ServerPlayer player = start.client.join("session", 8020.5, 100, 0.5);
        // A WASH start makes the state active, with no tool line.
        PacketDistributor.sendToPlayer(player, skinning(21L, SkinningStatePayload.START, HarvestAction.WASH));
        assertTrue(ClientSkinningState.isActive());
        assertFalse(ClientSkinningState.hasToolLine());
        // Session 22 is not the running session 21, so its UPDATE and STOP are ignored: the action
        // stays WASH and the state stays active.
        PacketDistributor.sendToPlayer(player, skinning(22L, SkinningStatePayload.UPDATE, HarvestAction.REPAIR));
        PacketDistributor.sendToPlayer(player, skinning(22L, SkinningStatePayload.STOP, HarvestAction.WASH));
        assertEquals(HarvestAction.WASH, ClientSkinningState.action());
        assertTrue(ClientSkinningState.isActive());
        // Without a carcass target, the standard progress frame is drawn.
        assertTrue(start.client.drawHud().graphics().drawnText().stream()
                .anyMatch(line -> line.startsWith("hud.b7_core.interaction_progress[action.b7_core.wash, ")));
        // COMPLETE from the running session 21 ends it.
        PacketDistributor.sendToPlayer(player, skinning(21L, SkinningStatePayload.COMPLETE, HarvestAction.WASH));
        assertFalse(ClientSkinningState.isActive());
        // A new start replaces whatever ran before.
        PacketDistributor.sendToPlayer(player, skinning(23L, SkinningStatePayload.START, HarvestAction.BUTCHER));
        assertTrue(ClientSkinningState.isTableButchering());
        // A new START replaces the butchering session without any STOP in between.
        PacketDistributor.sendToPlayer(player, skinning(24L, SkinningStatePayload.START, HarvestAction.REPAIR));
        assertFalse(ClientSkinningState.isTableButchering());
    }

    @Test
    void equalItemNoticesMergeIntoOneRow() {
        ServerPlayer player = start.client.join("notices", 8030.5, 100, 0.5);
        // Two flint notices of 5 and 3 merge into one row showing "+8", so "+5" is never drawn.
        // Coal keeps its own row, "+2".
        PacketDistributor.sendToPlayer(player, new ConfirmedItemNoticePayload(new ItemStack(Items.FLINT), 5));
        PacketDistributor.sendToPlayer(player, new ConfirmedItemNoticePayload(new ItemStack(Items.FLINT, 3), 3));
        PacketDistributor.sendToPlayer(player, new ConfirmedItemNoticePayload(new ItemStack(Items.COAL), 2));
        List<String> text = start.client.drawHud().graphics().drawnText();
        assertTrue(text.containsAll(List.of("+8", "+2")), text.toString());
        assertFalse(text.contains("+5"), text.toString());
    }
}
