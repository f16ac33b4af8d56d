/*
 * Shows short-lived rows at the bottom right for items the server confirmed and for character XP.
 * Rows come from notice payloads and from polling the local player's lifetime XP each tick. They
 * go into an ItemNoticeQueue whose match rule pairs two XP rows, or two item rows whose stacks
 * share item and components. render remembers the rows it drew. The next tick hands them to the
 * queue with a flag that is true only if rows were drawn, the game is unpaused, the HUD is shown
 * and no screen is open. Any runtime or linkage error clears the queue instead of propagating.
 */
package de.ixvenia.dtccore.client;

import de.calsator.neofab.neoforge.client.event.ClientPlayerNetworkEvent;
import de.ixvenia.dtccore.api.skill.ClientCharacterLevel;
import de.ixvenia.dtccore.network.ConfirmedExperienceNoticePayload;
import de.ixvenia.dtccore.network.ConfirmedItemNoticePayload;

import java.util.List;
import java.util.UUID;

import net.minecraft.client.DeltaTracker;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.network.chat.Component;
import net.minecraft.world.item.ItemStack;

import org.jspecify.annotations.Nullable;

/** Presentation-only server-confirmed item additions and character-XP rows. */
public final class ConfirmedItemNoticeHud {
    private static final int CAPACITY = 64;
    private static final int VISIBLE = 3;
    /**
     * 80 ticks is four seconds at the normal 20 ticks per second.
     */
    private static final long TTL_TICKS = 80L;
    private static final int HEIGHT = 24;
    private static final ItemNoticeQueue<Content> NOTICES = new ItemNoticeQueue<>(CAPACITY,
            TTL_TICKS, (first, second) -> first.item() == null && second.item() == null
            || first.item() != null && second.item() != null
            && ItemStack.isSameItemSameComponents(first.item(), second.item()));
    private static @Nullable ClientLevel observedLevel;
    private static List<ItemNoticeQueue.Notice<Content>> renderedRows = List.of();
    /**
     * -1 means no baseline yet, so the first XP read only records a value and never produces a
     * row.
     */
    private static long lastLifetimeXp = -1L;
    private static @Nullable UUID lastXpPlayer;
    private ConfirmedItemNoticeHud() {}

    public static void accept(ConfirmedItemNoticePayload payload) {
        try {
            if (!syncLevel(Minecraft.getInstance())) return;
            // The stack is copied with count 1 so it serves as an item identity, and the gained
            // amount travels separately.
            NOTICES.offer(new Content(payload.prototype().copyWithCount(1)), payload.amount());
        } catch (LinkageError | RuntimeException ignored) {
            clear();
        }
    }

    public static void accept(ConfirmedExperienceNoticePayload payload) {
        try {
            if (!syncLevel(Minecraft.getInstance())) return;
            NOTICES.offer(new Content(null), payload.amount());
        } catch (LinkageError | RuntimeException ignored) {
            clear();
        }
    }

    public static void tick() {
        try {
            var minecraft = Minecraft.getInstance();
            if (!syncLevel(minecraft)) return;
            characterXpNotice(minecraft);
            var displayed = renderedRows;
            // Reset before reporting, so a tick with no render in between reports nothing as
            // displayed.
            renderedRows = List.of();
            NOTICES.onPresentationTick(!displayed.isEmpty() && !minecraft.isPaused()
                    && !minecraft.gui.hud.isHidden() && minecraft.gui.screen() == null, displayed);
        } catch (LinkageError | RuntimeException ignored) {
            clear();
        }
    }

    public static void onLogout(ClientPlayerNetworkEvent.LoggingOut event) {
        clear();
        // Only logout forgets the XP baseline; clear() on a level change keeps it, so XP gained
        // across a dimension change still shows.
        lastLifetimeXp = -1L;
        lastXpPlayer = null;
    }

    /** Turns positive lifetime-XP increases of the local player into a notice row. */
    private static void characterXpNotice(Minecraft minecraft) {
        if (minecraft.player == null) return;
        var view = ClientCharacterLevel.read(minecraft.player);
        if (view.isEmpty()) return;
        long xp = view.get().lifetimeXp();
        var player = minecraft.player.getUUID();
        // Needs a baseline, the same player and a real increase. Example: baseline 1200, now 1250
        // gives a +50 row. The difference is capped at one billion so the int cast cannot
        // overflow.
        if (lastLifetimeXp >= 0L && player.equals(lastXpPlayer) && xp > lastLifetimeXp) {
            NOTICES.offer(new Content(null), (int) Math.min(xp - lastLifetimeXp, 1_000_000_000L));
        }
        lastLifetimeXp = xp;
        lastXpPlayer = player;
    }

    public static void render(GuiGraphicsExtractor graphics, DeltaTracker deltaTracker) {
        try {
            var minecraft = Minecraft.getInstance();
            if (!syncLevel(minecraft) || minecraft.gui.hud.isHidden() || minecraft.gui.screen() != null) return;
            int anchorRight = graphics.guiWidth() - 4;
            int hotbarRight = graphics.guiWidth() / 2 + 91;
            // Usable width runs from 8 px right of the hotbar to 4 px from the screen edge; at gui
            // width 480 that is 476 - 339 = 137.
            int width = anchorRight - (hotbarRight + 8);
            int available = Math.max(0, (graphics.guiHeight() - 40) / 13);
            // One row per 13 px above a 40-px margin, capped at VISIBLE + 1, so at most four rows
            // show.
            available = Math.min(available, VISIBLE + 1);
            // Nothing is drawn below 60 px of width, the minimum that fits the icon and some text.
            if (width < 72 - 12 || available == 0) return;
            var visible = NOTICES.visible(available);
            var displayed = visible.size();
            if (displayed == 0) return;
            for (int index = 0; index < displayed; index++) {
                var notice = visible.get(index);
                // Rows stack upward 13 px apart, starting 14 px above the bottom.
                int baseline = graphics.guiHeight() - 14 - index * 13;
                var item = notice.prototype().item();
                Component amount = item == null ? Component.literal("+" + notice.amount())
                        : amountLabel(notice);
                int amountWidth = minecraft.font.width(amount);
                // Room left for the name after the 12-px icon, a 3-px and a 4-px gap and the
                // amount, never under 10 px; only the first wrapped line is drawn.
                int nameWidth = Math.max(10, width - 12 - 3 - amountWidth - 4);
                var name = item == null ? NoticeText.xpName()
                        : item.getHoverName();
                var lines = minecraft.font.split(name, nameWidth);
                int visibleWidth = lines.isEmpty() ? 0 : minecraft.font.width(lines.getFirst());
                // The group is right-aligned to anchorRight in the order icon, amount, name, so
                // its left edge depends on the measured text widths.
                int groupLeft = anchorRight - visibleWidth - 4 - amountWidth - 3 - 12;
                if (item != null) {
                    graphics.pose().pushMatrix();
                    graphics.pose().translate(groupLeft, baseline - 1);
                    // Scaling by 0.75 shrinks the 16-px item to 12 px, matching the icon slot used
                    // in the width math.
                    graphics.pose().scale(0.75F, 0.75F);
                    graphics.fakeItem(item, 0, 0);
                    graphics.pose().popMatrix();
                } else {
                    graphics.text(minecraft.font, NoticeText.xpIcon(),
                            groupLeft - 2, baseline + 1, 0xFFFFD66B, true);
                }
                graphics.text(minecraft.font, amount, groupLeft + 15, baseline + 1,
                        item == null ? 0xFFFFD66B : 0xFFA4F0B4, true);
                if (!lines.isEmpty()) graphics.text(minecraft.font, lines.getFirst(),
                        groupLeft + 15 + amountWidth + 4, baseline + 1, 0xFFE0E0E0, true);
            }
            // Set only after the loop completes, so an exception mid-render never reports a
            // partial set as displayed.
            renderedRows = visible;
        } catch (LinkageError | RuntimeException ignored) {
            clear();
        }
    }

    private static Component amountLabel(ItemNoticeQueue.Notice<Content> notice) {
        return NoticeText.amountLabel(notice.amount(),
                notice.prototype().item());
    }

    private static boolean syncLevel(Minecraft minecraft) {
        if (minecraft.level == null || minecraft.player == null) {
            clear();
            return false;
        }
        if (observedLevel != minecraft.level) {
            clear();
            observedLevel = minecraft.level;
        }
        return true;
    }

    private static void clear() {
        NOTICES.clear();
        observedLevel = null;
        renderedRows = List.of();
    }

    /** A null item marks the character-XP row. */
    private record Content(@Nullable ItemStack item) {}
}
