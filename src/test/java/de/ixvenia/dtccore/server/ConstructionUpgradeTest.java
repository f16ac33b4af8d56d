/*
 * Checks hammer right-clicks on construction blocks, using the `withHammer`, `rightClick` and
 * `count` helpers from BlockRepairServiceTest. One hit carrying the next stage's material shows
 * progress; a second hit after the swing interval turns construction_wood into
 * construction_cobblestone, takes the material, wears the hammer, raises the block's HP profile
 * and posts a ConstructionUpgradeEvent. The second test shows that having no material, hitting
 * inside the swing interval, or hitting a damaged block leaves the wood in place; the damaged
 * block goes to the repair service instead. The action-bar key of the last packet sent tells which
 * message the player saw.
 */
package de.ixvenia.dtccore.server;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import de.calsator.neofab.Start;
import de.calsator.neofab.neoforge.common.NeoForge;
import de.ixvenia.dtccore.DtcCore;
import de.ixvenia.dtccore.api.BlockHpApi;
import de.ixvenia.dtccore.api.ConstructionUpgradeEvent;
import de.ixvenia.dtccore.blockhp.BlockHpProfiles;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.contents.TranslatableContents;
import net.minecraft.network.protocol.game.ClientboundSetActionBarTextPacket;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.Block;
import org.junit.jupiter.api.Test;

class ConstructionUpgradeTest {
    /**
     * Package-visible so other tests in this package can reuse the same booted server and
     * overworld.
     */
    static final Start START = Start.boot(Path.of("target", "test-server"), false);
    static final ServerLevel LEVEL = START.server.overworld();

    static Block block(String path) {
        return BuiltInRegistries.BLOCK.getValue(DtcCore.id(path));
    }

    /**
     * Assumes the very last packet sent was an action-bar text with translatable contents; any
     * other packet makes the casts throw.
     */
    static String lastOverlayKey(ServerPlayer player) {
        var text = ((ClientboundSetActionBarTextPacket) player.connection.sentPackets().getLast()).text();
        return ((TranslatableContents) text.getContents()).getKey();
    }

    @Test
    void hammerHitsWithTheStageMaterialUpgradeTheBlockAndPostTheEvent() {
        List<ConstructionUpgradeEvent> events = new ArrayList<>();
        // The listener collects every upgrade event posted on the shared bus, so the test picks
        // out its own by player below.
        NeoForge.EVENT_BUS.addListener(ConstructionUpgradeEvent.class, events::add);
        BlockPos pos = new BlockPos(4002, 64, 300);
        LEVEL.setBlock(pos, block("construction_wood").defaultBlockState(), 3);
        ServerPlayer player = BlockRepairServiceTest.withHammer("builder", pos);
        ItemStack hammer = player.getMainHandItem();
        player.getInventory().add(new ItemStack(Items.COBBLESTONE, 12));

        // The first hit is cancelled, so the vanilla use action does not also run, and it only
        // shows progress.
        assertTrue(BlockRepairServiceTest.rightClick(player, pos).isCanceled());
        assertEquals("hud.b7_core.construction.progress", lastOverlayKey(player));
        // Twelve ticks lets the swing interval pass, so the next click counts as the second hit.
        START.tick(12);
        BlockRepairServiceTest.rightClick(player, pos);
        assertTrue(LEVEL.getBlockState(pos).is(block("construction_cobblestone")));
        // Of the 12 cobblestone given, 10 are taken by the upgrade and 2 remain.
        assertEquals(2, BlockRepairServiceTest.count(player, Items.COBBLESTONE));
        assertEquals(1, hammer.getDamageValue());
        // The upgraded block's HP profile resolves to 1500 maximum HP at this position.
        assertEquals(1500, BlockHpProfiles.resolve(LEVEL.getBlockState(pos), LEVEL, pos).maxHp());
        ConstructionUpgradeEvent event = events.stream().filter(e -> e.player() == player).findFirst().orElseThrow();
        assertEquals(pos, event.position());
        assertEquals(DtcCore.id("construction_cobblestone"), event.upgradedBlock());
    }

    @Test
    void withoutTheMaterialOrFasterThanTheSwingNothingAdvances() {
        BlockPos pos = new BlockPos(4002, 64, 310);
        Block wood = block("construction_wood");
        LEVEL.setBlock(pos, wood.defaultBlockState(), 3);
        ServerPlayer player = BlockRepairServiceTest.withHammer("poor_builder", pos);
        // Without cobblestone the click is still cancelled, but it only shows the material
        // message.
        assertTrue(BlockRepairServiceTest.rightClick(player, pos).isCanceled());
        assertEquals("hud.b7_core.construction.material", lastOverlayKey(player));
        assertTrue(LEVEL.getBlockState(pos).is(wood));

        // A second hit inside the swing interval is ignored, a damaged block is left to the repair.
        player.getInventory().add(new ItemStack(Items.COBBLESTONE, 10));
        BlockRepairServiceTest.rightClick(player, pos);
        START.tick(5);
        // Only 5 ticks after the first hit, this click falls inside the swing interval and is
        // ignored, so the wood stays.
        BlockRepairServiceTest.rightClick(player, pos);
        assertTrue(LEVEL.getBlockState(pos).is(wood));
        // Damaging the block by 10 and giving a wood block makes the next hit a repair, not an
        // upgrade.
        BlockHpApi.damage(LEVEL, pos, 10, 1, BlockHpApi.DamageKind.MELEE, null);
        player.getInventory().add(new ItemStack(wood));
        START.tick(12);
        BlockRepairServiceTest.rightClick(player, pos);
        assertTrue(LEVEL.getBlockState(pos).is(wood));
        // The hit started a repair session, which is cancelled so it cannot run into later tests.
        assertTrue(BlockRepairService.isActive(player));
        BlockRepairService.cancelForPlayer(player);
    }
}
