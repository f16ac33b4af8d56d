/*
 * Boots a client and checks two tooltip features through the event bus. The first is the hint,
 * yield and description lines that handlers append to item tooltips. The second is paging of long
 * tooltips with the mouse wheel. The tooltip helper seeds the hover name and returns each line's
 * text, which in this setup is the translation key followed by its arguments in brackets. The
 * gather helper builds a synthetic tooltip of a title plus n lines, and the paging handler
 * rewrites that list in place. The current page persists between gather calls until a scroll
 * changes it.
 */
package de.ixvenia.dtccore.client;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.mojang.datafixers.util.Either;
import de.calsator.neofab.Start;
import de.calsator.neofab.neoforge.client.event.RenderTooltipEvent;
import de.calsator.neofab.neoforge.client.event.ScreenEvent;
import de.calsator.neofab.neoforge.common.NeoForge;
import de.calsator.neofab.neoforge.event.entity.player.ItemTooltipEvent;
import de.ixvenia.dtccore.DtcCore;
import de.ixvenia.dtccore.registry.ModItems;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.gui.screens.inventory.InventoryScreen;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.FormattedText;
import net.minecraft.world.inventory.tooltip.TooltipComponent;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class TooltipsClientTest {
    private static Start start;

    @BeforeAll
    static void boot() {
        start = Start.boot(Path.of("target", "test-server"), true);
    }

    /**
     * The list starts with the hover name, so the handlers' lines begin at index 1.
     */
    private static List<String> tooltip(ItemStack stack) {
        List<Component> lines = new ArrayList<>(List.of(stack.getHoverName()));
        NeoForge.EVENT_BUS.post(new ItemTooltipEvent(stack, Minecraft.getInstance().player, lines));
        return lines.stream().map(Component::getString).toList();
    }

    @Test
    void tooltipsGetHintsYieldsAndDescriptions() {
        start.client.join("tooltips", 8200.5, 100, 0.5);
        assertTrue(tooltip(new ItemStack(ModItems.METAL_SCRAP.get())).contains("tooltip.b7_core.metal_scrap.smelt"));
        // The butchering yield line carries arguments, so only its key prefix is matched.
        assertTrue(tooltip(new ItemStack(Items.IRON_SWORD)).stream()
                .anyMatch(line -> line.startsWith("tooltip.b7_core.butchering_yield[")));
        ItemStack concrete = new ItemStack(BuiltInRegistries.ITEM.getValue(DtcCore.id("construction_concrete")));
        // Indices 1 and 2 are the first two added lines, right after the hover name.
        assertEquals(List.of("tooltip.b7_core.construction_concrete", "tooltip.b7_core.construction_concrete.iron"),
                tooltip(concrete).subList(1, 3));
        // The repair hammer must get neither construction lines nor a butchering yield.
        assertTrue(tooltip(new ItemStack(ModItems.REPAIR_HAMMER.get())).stream().noneMatch(line ->
                line.startsWith("tooltip.b7_core.construction") || line.startsWith("tooltip.b7_core.butchering_yield")));
    }

    /**
     * The last argument, -1, is passed as it stands. The GUI width and height from Start.Client
     * decide how much of the tooltip fits.
     */
    private static List<Either<FormattedText, TooltipComponent>> gather(ItemStack stack, int lines) {
        List<Either<FormattedText, TooltipComponent>> elements = new ArrayList<>();
        elements.add(Either.left(Component.literal("title")));
        for (int i = 0; i < lines; i++) elements.add(Either.left(Component.literal("line " + i)));
        NeoForge.EVENT_BUS.post(new RenderTooltipEvent.GatherComponents(stack, Start.Client.GUI_WIDTH, Start.Client.GUI_HEIGHT, elements, -1));
        return elements;
    }

    /**
     * A TooltipComponent element (the right side) yields an empty string, because only text lines
     * are appended.
     */
    private static String text(Either<FormattedText, TooltipComponent> element) {
        StringBuilder text = new StringBuilder();
        element.ifLeft(line -> text.append(line.getString()));
        return text.toString();
    }

    @Test
    void longTooltipsArePagedByTheMouseWheel() {
        start.client.join("pages", 8210.5, 100, 0.5);
        Minecraft minecraft = Minecraft.getInstance();
        Screen screen = new InventoryScreen(minecraft.player);
        // The scroll events below are posted for this screen at the same 100, 100 position where
        // the mouse is placed.
        screen.init(Start.Client.GUI_WIDTH, Start.Client.GUI_HEIGHT);
        minecraft.gui.setScreen(screen);
        minecraft.mouseHandler.setPos(100, 100);
        ItemStack frame = new ItemStack(BuiltInRegistries.ITEM.getValue(DtcCore.id("construction_frame")));

        List<Either<FormattedText, TooltipComponent>> page = gather(frame, 30);
        assertEquals("title", text(page.getFirst()));
        assertEquals("line 0", text(page.get(1)));
        assertEquals("tooltip.b7_core.description_pages[1, 2]", text(page.getLast()));
        // A vertical delta of -1 moves to the next page. A canceled event shows the handler took
        // the wheel.
        ScreenEvent.MouseScrolled.Pre scroll = new ScreenEvent.MouseScrolled.Pre(screen, 100, 100, 0, -1);
        assertTrue(NeoForge.EVENT_BUS.post(scroll).isCanceled());
        // Gathering the same item again now shows page 2 of 2, so the page chosen by the scroll is
        // kept between gathers.
        page = gather(frame, 30);
        assertEquals("title", text(page.getFirst()));
        assertEquals("tooltip.b7_core.description_pages[2, 2]", text(page.getLast()));

        // A tooltip that fits is left whole and the wheel scrolls the screen.
        assertEquals(6, gather(frame, 5).size());
        assertFalse(NeoForge.EVENT_BUS.post(new ScreenEvent.MouseScrolled.Pre(screen, 100, 100, 0, -1)).isCanceled());
    }
}
