/*
 * Sends danger-state payloads to a joined client. It checks that the HUD shows zone, countdown and
 * exposure, and that the inventory screen's post-render draws the protection panel. It also checks
 * that the required protection hides the zone panel and that leaving the world clears the state.
 * The test boots its own server and client.
 */
package de.ixvenia.dtccore.client;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import de.calsator.neofab.Start;
import de.calsator.neofab.neoforge.client.event.ScreenEvent;
import de.calsator.neofab.neoforge.common.NeoForge;
import de.calsator.neofab.neoforge.network.PacketDistributor;
import de.ixvenia.dtccore.api.DangerZone;
import de.ixvenia.dtccore.api.ProtectionType;
import de.ixvenia.dtccore.network.DangerStatePayload;
import java.nio.file.Path;
import java.util.List;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.screens.inventory.InventoryScreen;
import net.minecraft.server.level.ServerPlayer;
import org.junit.jupiter.api.Test;

class HazardDisplayClientTest {
    @Test
    void dangerStateShowsInHudAndInventoryUntilLogout() {
        Start start = Start.boot(Path.of("target", "test-server"), true);
        ServerPlayer player = start.client.join("hazard_display", 8500.5, 100, 0.5);
        // The first field 0 means no protection bits. 1200 ticks at 20 per second are 60 s, drawn
        // as "1:00".
        PacketDistributor.sendToPlayer(player, new DangerStatePayload(0, DangerZone.DESERT, 1200, 3600, -20, false, 600));
        List<String> text = start.client.drawHud().graphics().drawnText();
        assertTrue(text.containsAll(List.of("zone.b7_core.desert", "1:00", "hud.b7_core.hazard.exposed")), text.toString());
        // The countdown runs on between payloads.
        start.client.tick(40);
        // 40 ticks are 2 s, so the countdown runs from 1:00 to 0:58 with no new payload.
        assertTrue(start.client.drawHud().graphics().drawnText().contains("0:58"));

        Minecraft minecraft = Minecraft.getInstance();
        InventoryScreen screen = new InventoryScreen(minecraft.player);
        screen.init(Start.Client.GUI_WIDTH, Start.Client.GUI_HEIGHT);
        GuiGraphicsExtractor graphics = new GuiGraphicsExtractor(Start.Client.GUI_WIDTH, Start.Client.GUI_HEIGHT);
        // Posts the screen's post-render event directly, so only the mod's handler draws into this
        // graphics object.
        NeoForge.EVENT_BUS.post(new ScreenEvent.Render.Post(screen, graphics, 0, 0, 0.0F));
        assertTrue(graphics.drawnText().contains("gui.b7_core.area_protection"), graphics.drawnText().toString());

        // The required protection hides the zone panel; leaving the world forgets the state.
        PacketDistributor.sendToPlayer(player, new DangerStatePayload(ProtectionType.HEAT_PROTECTION.bit(), DangerZone.DESERT,
                1200, 3600, 10, false, 600));
        assertFalse(start.client.drawHud().graphics().drawnText().contains("zone.b7_core.desert"));
        // Sends an unprotected state again, so the logout check starts with the hazard HUD
        // showing.
        PacketDistributor.sendToPlayer(player, new DangerStatePayload(0, DangerZone.DESERT, 1200, 3600, -20, false, 600));
        start.client.leave();
        assertFalse(ClientDangerState.showHazardHud());
    }
}
