/*
 * Checks the mod's HUD layers on the booted client. It covers their order after the crosshair, the
 * rules for block HP text, the carcass hold prompt that replaces the crosshair, and the ground
 * package taking the centre from block HP. It also covers when the block outline is cancelled and
 * the tier pips drawn on tiered item stacks. Most tests set Minecraft's hitResult by hand rather
 * than ray tracing, since the HUD reads its target from that field.
 */
package de.ixvenia.dtccore.client;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import de.calsator.neofab.Start;
import de.calsator.neofab.neoforge.client.IItemDecorator;
import de.calsator.neofab.neoforge.client.event.ExtractBlockOutlineRenderStateEvent;
import de.calsator.neofab.neoforge.common.NeoForge;
import de.calsator.neofab.neoforge.network.PacketDistributor;
import de.ixvenia.dtccore.DtcCore;
import de.ixvenia.dtccore.entity.CarcassEntity;
import de.ixvenia.dtccore.network.BlockHpDeltaPayload;
import de.ixvenia.dtccore.registry.ModDataComponents;
import de.ixvenia.dtccore.registry.ModEntities;
import de.ixvenia.dtccore.tier.ToolTier;
import java.nio.file.Path;
import java.util.List;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.EntityHitResult;
import net.minecraft.world.phys.Vec3;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class HudLayersClientTest {
    /**
     * The vanilla crosshair layer, used both for the layer order and for the check that it is
     * hidden.
     */
    private static final Identifier CROSSHAIR = Identifier.withDefaultNamespace("crosshair");
    private static Start start;

    @BeforeAll
    static void boot() {
        start = Start.boot(Path.of("target", "test-server"), true);
    }

    /** The client looks at the block, whose HP the server sent. */
    private static void lookAtDamagedBlock(ServerPlayer player, BlockPos pos) {
        // Current 30 of max 40, drawn as "30 / 40" while the block is aimed at.
        PacketDistributor.sendToPlayer(player, new BlockHpDeltaPayload(pos, 30, 40, 0, 0, 0, (byte) 0, (byte) 1, false));
        Minecraft.getInstance().hitResult = new BlockHitResult(Vec3.atCenterOf(pos), Direction.NORTH, pos, false);
    }

    @Test
    void hudLayersDrawAboveTheCrosshair() {
        ServerPlayer player = start.client.join("hud", 8100.5, 100, 0.5);
        lookAtDamagedBlock(player, new BlockPos(8100, 101, 2));
        Start.Client.Frame frame = start.client.drawHud();
        // The exact order of the frame: the crosshair first, then the mod's layers above it.
        assertEquals(List.of(CROSSHAIR, DtcCore.id("skinning_progress"), DtcCore.id("block_hp_hud"),
                DtcCore.id("ground_package"), DtcCore.id("confirmed_item_notice"), DtcCore.id("danger_hud")), frame.layers());
        assertTrue(frame.graphics().drawnText().contains("30 / 40"), frame.graphics().drawnText().toString());
    }

    @Test
    void blockHpShowsDetailUnlessFlaggedAndBrieflyAfterAFullReset() {
        ServerPlayer player = start.client.join("hp_rules", 8105.5, 100, 0.5);
        BlockPos pos = new BlockPos(8105, 101, 2);
        Minecraft.getInstance().hitResult = new BlockHitResult(Vec3.atCenterOf(pos), Direction.NORTH, pos, false);
        // With bit 29 set in the sixth field, only the current value "30" is drawn, without the
        // max.
        PacketDistributor.sendToPlayer(player, new BlockHpDeltaPayload(pos, 30, 40, 0, 0, 1 << 29, (byte) 0, (byte) 1, false));
        List<String> text = start.client.drawHud().graphics().drawnText();
        assertTrue(text.contains("30") && !text.contains("30 / 40"), text.toString());
        // A removed record at full HP (40 of 40) still shows its detail for a short time.
        PacketDistributor.sendToPlayer(player, new BlockHpDeltaPayload(pos, 40, 40, 0, 0, 0, (byte) 0, (byte) 0, true));
        assertTrue(start.client.drawHud().graphics().drawnText().contains("40 / 40"));
        // A removed record below max shows neither value, so only a removal at full HP shows
        // anything.
        PacketDistributor.sendToPlayer(player, new BlockHpDeltaPayload(pos, 12, 40, 0, 0, 0, (byte) 0, (byte) 0, true));
        text = start.client.drawHud().graphics().drawnText();
        assertFalse(text.contains("40 / 40") || text.contains("12 / 40"), text.toString());
    }

    @Test
    void holdPromptOverCarcassHidesTheCrosshair() {
        start.client.join("prompt", 8110.5, 100, 0.5);
        Minecraft minecraft = Minecraft.getInstance();
        CarcassEntity carcass = new CarcassEntity(ModEntities.ANIMAL_CARCASS.get(), minecraft.level);
        // 1.5 blocks from the player at z 0.5 is within reach; moving to z 6.0, 5.5 blocks away,
        // puts it out of reach below.
        carcass.setPos(8110.5, 100, 2.0);
        minecraft.level.addFreshEntity(carcass);
        minecraft.hitResult = new EntityHitResult(carcass, carcass.position());
        Start.Client.Frame frame = start.client.drawHud();
        assertFalse(frame.layers().contains(CROSSHAIR));
        // The prompt names the harvest key as "key.keyboard.8".
        assertTrue(frame.graphics().drawnText().contains("key.keyboard.8"), frame.graphics().drawnText().toString());
        // Out of reach, nothing covers the crosshair.
        carcass.setPos(8110.5, 100, 6.0);
        frame = start.client.drawHud();
        assertTrue(frame.layers().contains(CROSSHAIR));
        assertFalse(frame.graphics().drawnText().contains("key.keyboard.8"));
    }

    @Test
    void aimedGroundPackageTakesTheCentreFromBlockHp() {
        ServerPlayer player = start.client.join("package", 8120.5, 100, 0.5);
        lookAtDamagedBlock(player, new BlockPos(8120, 101, 3));
        Minecraft minecraft = Minecraft.getInstance();
        // The package sits in view while the damaged block is still the hit result; its text wins
        // and the HP text is gone.
        ItemEntity item = new ItemEntity(minecraft.level, 8120.5, 101.3, 1.8, new ItemStack(Items.COBBLESTONE, 7));
        minecraft.level.addFreshEntity(item);
        List<String> text = start.client.drawHud().graphics().drawnText();
        assertTrue(text.contains("hud.b7_core.ground_package.contents[item.minecraft.cobblestone, 7]"), text.toString());
        assertTrue(text.contains("hud.b7_core.ground_package.pickup[key.keyboard.8]"), text.toString());
        assertFalse(text.contains("30 / 40"));
    }

    @Test
    void blockOutlineOnlyWithABlockItemInHand() {
        start.client.join("outline", 8130.5, 100, 0.5);
        Minecraft minecraft = Minecraft.getInstance();
        // With empty hands, the outline event is cancelled.
        assertTrue(NeoForge.EVENT_BUS.post(new ExtractBlockOutlineRenderStateEvent()).isCanceled());
        minecraft.player.setItemInHand(InteractionHand.OFF_HAND, new ItemStack(Items.DIRT));
        // A block item in the off hand is enough to let the outline through.
        assertFalse(NeoForge.EVENT_BUS.post(new ExtractBlockOutlineRenderStateEvent()).isCanceled());
        minecraft.player.setItemInHand(InteractionHand.MAIN_HAND, new ItemStack(Items.IRON_SWORD));
        // A non-block item in the main hand cancels it again, even with dirt still in the off
        // hand.
        assertTrue(NeoForge.EVENT_BUS.post(new ExtractBlockOutlineRenderStateEvent()).isCanceled());
    }

    @Test
    void tierPipsDecorateTieredStacks() {
        ItemStack sword = new ItemStack(Items.IRON_SWORD);
        sword.set(ModDataComponents.TOOL_TIER.get(), 2);
        List<IItemDecorator> decorators = start.client.itemDecorations.getDecorators(Items.IRON_SWORD);
        assertEquals(1, decorators.size());
        GuiGraphicsExtractor graphics = new GuiGraphicsExtractor(Start.Client.GUI_WIDTH, Start.Client.GUI_HEIGHT);
        // The decorator returns false after drawing.
        assertFalse(decorators.getFirst().render(graphics, Minecraft.getInstance().font, sword, 10, 20));
        int tierColor = ToolTier.byNumber(2).argbColor();
        // The first fill is skipped; the next six are the pips. Tier 2 gives two pips in the
        // tier's colour and four in 0xFF353535.
        assertEquals(List.of(tierColor, tierColor, 0xFF353535, 0xFF353535, 0xFF353535, 0xFF353535),
                graphics.fills().subList(1, 7).stream().map(GuiGraphicsExtractor.Fill::color).toList());
        GuiGraphicsExtractor plain = new GuiGraphicsExtractor(Start.Client.GUI_WIDTH, Start.Client.GUI_HEIGHT);
        decorators.getFirst().render(plain, Minecraft.getInstance().font, new ItemStack(Items.IRON_SWORD), 10, 20);
        // A sword with no tier component gets no fills at all.
        assertTrue(plain.fills().isEmpty());
    }
}
