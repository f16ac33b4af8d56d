/*
 * Client-side tooltip handling for items whose registry namespace starts with "b7_" or "dtc_". It
 * adds gray translated descriptions to six construction items. It wraps tooltip text to a width
 * taken from the screen size. When the wrapped lines are taller than the screen allows, it shows a
 * title, one page of body lines and a page label. The static hover record links the gather and
 * scroll handlers: scrolling changes its page, and the next gather reuses that page. A pre-render
 * handler clamps the tooltip's y so tall tooltips stay on screen.
 */
package de.ixvenia.dtccore.client;

import com.mojang.datafixers.util.Either;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.ChatFormatting;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.gui.screens.inventory.tooltip.ClientTooltipComponent;
import net.minecraft.client.gui.screens.inventory.tooltip.DefaultTooltipPositioner;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.FormattedText;
import net.minecraft.network.chat.Style;
import net.minecraft.resources.Identifier;
import net.minecraft.world.inventory.tooltip.TooltipComponent;
import net.minecraft.world.item.ItemStack;
import de.calsator.neofab.api.distmarker.Dist;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.bus.api.SubscribeEvent;
import de.calsator.neofab.fml.common.EventBusSubscriber;
import de.calsator.neofab.neoforge.client.ClientHooks;
import de.calsator.neofab.neoforge.client.event.RenderTooltipEvent;
import de.calsator.neofab.neoforge.client.event.ScreenEvent;
import de.calsator.neofab.neoforge.event.entity.player.ItemTooltipEvent;

@EventBusSubscriber(value = Dist.CLIENT, modid = "b7_core")
public final class ReadableItemDescriptions {
    /**
     * Fixed height for every text line, used both for wrapped lines and for the page height
     * budget.
     */
    private static final int TEXT_HEIGHT = 10;
    /**
     * 500 ms; both gather and scroll ignore a hover record older than this.
     */
    private static final long HOVER_TIMEOUT_NANOS = 500_000_000L;
    /**
     * Null whenever the last gathered tooltip did not need paging, which also disables scrolling.
     */
    private static Hover hover;

    @SubscribeEvent
    public static void addConstructionDescription(final ItemTooltipEvent event) {
        final var id = BuiltInRegistries.ITEM.getKey(event.getItemStack().getItem());
        if (!id.getNamespace().equals("b7_core")) {
            return;
        }

        // Only these six paths map to a description key; every other b7_core item gets no extra
        // lines.
        final var key = switch (id.getPath()) {
            case "construction_frame", "construction_wood", "construction_cobblestone", "construction_concrete", "construction_steel", "construction_concrete_mix" -> id.getPath();
            default -> null;
        };
        if (key == null) {
            return;
        }

        final var tooltip = event.getToolTip();
        tooltip.add(Component.translatable("tooltip.b7_core." + key).withStyle(ChatFormatting.GRAY));
        if (key.equals("construction_concrete")) {
            // Chooses the ".steel" variant when "b7_survival:forged_steel" is registered,
            // otherwise ".iron".
            final var progression = BuiltInRegistries.ITEM.containsKey(Identifier.fromNamespaceAndPath("b7_survival", "forged_steel"))
                    ? ".steel" : ".iron";
            tooltip.add(Component.translatable("tooltip.b7_core.construction_concrete" + progression).withStyle(ChatFormatting.GRAY));
        }
    }

    /**
     * LOWEST priority runs this after higher-priority listeners, so it wraps and pages the
     * components they added.
     */
    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void gather(final RenderTooltipEvent.GatherComponents event) {
        final var client = Minecraft.getInstance();
        final var screen = client.gui.screen();
        final var stack = event.getItemStack();
        final var components = event.getTooltipElements();
        if (screen == null || !isBlock7(stack) || components.isEmpty()) {
            hover = null;
            return;
        }
        final var font = ClientHooks.getTooltipFont(stack, client.font);
        // Half the screen width minus margins, kept within 32..300; a width of 400 gives
        // (400-44)/2 = 178, and a width of 100 gives 28, raised to 32.
        final var wantedWidth = Math.max(32, Math.min(300, (event.getScreenWidth() - 44) / 2));
        // A positive max width already set on the event acts as a further upper bound.
        final var maxWidth = event.getMaxWidth() > 0 ? Math.min(wantedWidth, event.getMaxWidth()) : wantedWidth;
        event.setMaxWidth(maxWidth);
        // A screen height of 240 gives 216 pixels for the whole tooltip, never less than 30.
        final var maxHeight = Math.max(30, event.getScreenHeight() - 24);
        final var lines = wrap(components, font, maxWidth);
        final var totalHeight = lines.stream().mapToInt(Line::height).sum();
        if (totalHeight <= maxHeight) {
            hover = null;
            // The event list is rewritten only when wrapping changed the line count.
            if (lines.size() != components.size()) {
                components.clear();
                lines.forEach(line -> components.add(line.content));
            }
            return;
        }

        final var mouse = client.mouseHandler;
        final var window = client.getWindow();
        final var mouseX = mouse.getScaledXPos(window);
        final var mouseY = mouse.getScaledYPos(window);
        final var now = System.nanoTime();
        // Keep the current page while the same item stays hovered at roughly the same spot
        final var requestedPage = hover != null && hover.screen == screen && ItemStack.isSameItemSameComponents(hover.stack, stack)
                && Math.abs(hover.x - mouseX) < 20.0D && Math.abs(hover.y - mouseY) < 20.0D
                && now - hover.updated < HOVER_TIMEOUT_NANOS ? hover.page : 0;
        final var title = lines.getFirst();
        final var pageLabelKey = "tooltip.b7_core.description_pages";
        // Both slots use the total line count, which the real page numbers cannot exceed, so the
        // wrapped height of this label bounds that of the real one.
        final var pageLabel = Component.translatable(pageLabelKey, lines.size(), lines.size());
        final var titleLines = Math.max(1, font.getSplitter().splitLines(pageLabel, maxWidth, Style.EMPTY).size());
        // With maxHeight 216, a 10-pixel title and a one-row label, 196 pixels remain, so 19 text
        // lines fit per page.
        final var pageHeight = Math.max(TEXT_HEIGHT, maxHeight - title.height - titleLines * TEXT_HEIGHT);
        final var pages = pages(lines.subList(1, lines.size()), pageHeight);
        // Clamps a remembered page that no longer exists when the page count has dropped.
        final var page = Math.min(requestedPage, pages.size() - 1);

        components.clear();
        components.add(title.content);
        pages.get(page).forEach(line -> components.add(line.content));
        // The label shows the page as 1-based, e.g. "2 of 3" for index 1.
        components.add(Either.left(Component.translatable(pageLabelKey, page + 1, pages.size()).withStyle(ChatFormatting.DARK_GRAY)));
        // Stores the mouse position and time of this gather, so scroll can check that the same
        // tooltip is still showing.
        hover = new Hover(screen, stack, page, pages.size(), mouseX, mouseY, now);
    }

    @SubscribeEvent
    public static void keepOnScreen(final RenderTooltipEvent.Pre event) {
        // Tooltips placed by a custom positioner are left where it put them.
        if (!isBlock7(event.getItemStack()) || event.getTooltipPositioner() != DefaultTooltipPositioner.INSTANCE) {
            return;
        }
        final var height = event.getComponents().stream().mapToInt(component -> component.getHeight(event.getFont())).sum();
        final var topPadding = 20;
        // If height is 200 on a 240-pixel screen, y is clamped to 20..44. If the tooltip is taller
        // than the screen, the upper bound stays at 20, which pins it to the top.
        event.setY(Math.clamp(event.getY(), topPadding, Math.max(topPadding, event.getScreenHeight() - height + 4)));
    }

    private static boolean isBlock7(final ItemStack stack) {
        final var namespace = BuiltInRegistries.ITEM.getKey(stack.getItem()).getNamespace();
        return namespace.startsWith("b7_") || namespace.startsWith("dtc_");
    }

    private static List<Line> wrap(final List<Either<FormattedText, TooltipComponent>> components, final Font font, final int width) {
        final var result = new ArrayList<Line>();
        for (final var component : components) {
            component.ifLeft(text -> {
                // Text that fits and has no newline keeps its original component; everything else
                // is split into separate lines.
                if (font.width(text) <= width && !text.getString().contains("\n")) {
                    result.add(new Line(component, TEXT_HEIGHT));
                    return;
                }
                font.getSplitter().splitLines(text, width, Style.EMPTY).forEach(line -> result.add(new Line(Either.left(line), TEXT_HEIGHT)));
            }).ifRight(image -> result.add(new Line(component, ClientTooltipComponent.create(image).getHeight(font))));
        }
        return result;
    }

    /**
     * Greedy split. A line starts a new page only when the current page already holds something,
     * so a line taller than maxHeight still gets a page of its own. Heights 10,10,10 with a limit
     * of 25 give [10,10],[10]. Empty input gives one empty page, so the result is never empty.
     */
    private static List<List<Line>> pages(final List<Line> lines, final int maxHeight) {
        final var pages = new ArrayList<List<Line>>();
        var current = new ArrayList<Line>();
        var height = 0;
        for (final var line : lines) {
            if (!current.isEmpty() && height + line.height > maxHeight) {
                pages.add(current);
                current = new ArrayList<>();
                height = 0;
            }
            current.add(line);
            height += line.height;
        }
        pages.add(current);
        return pages;
    }

    @SubscribeEvent
    public static void scroll(final ScreenEvent.MouseScrolled.Pre event) {
        // Needs the mouse within 1 pixel of the last gather position, stricter than the 20-pixel
        // tolerance gather uses to keep a page.
        if (hover == null || event.getScreen() != hover.screen || System.nanoTime() - hover.updated >= HOVER_TIMEOUT_NANOS
                || Math.abs(event.getMouseX() - hover.x) > 1.0D || Math.abs(event.getMouseY() - hover.y) > 1.0D
                || event.getScrollDeltaY() == 0.0D) {
            return;
        }
        // Scrolling down (negative delta) goes to the next page, scrolling up to the previous one.
        final var direction = event.getScrollDeltaY() < 0.0D ? 1 : -1;
        // atPage keeps the old timestamp, so scrolling alone does not extend the timeout.
        hover = hover.atPage(Math.clamp(hover.page + direction, 0, hover.pages - 1));
        // Cancelling stops the screen itself from handling this scroll.
        event.setCanceled(true);
    }

    private record Line(Either<FormattedText, TooltipComponent> content, int height) {
    }

    private record Hover(Screen screen, ItemStack stack, int page, int pages, double x, double y, long updated) {
        Hover atPage(final int page) {
            return new Hover(screen, stack, page, pages, x, y, updated);
        }
    }
}
