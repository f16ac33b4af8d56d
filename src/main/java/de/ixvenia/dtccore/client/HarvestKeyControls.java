/*
 * Tracks the physical harvest hold key from keyboard, mouse and screen-release events and turns it
 * into harvest requests for the server. Each event feeds physicalInput, which updates
 * PHYSICAL_KEY, lets the ground-package controls claim the press first, and otherwise targets the
 * carcass or table under the HUD. tick runs every client tick and resends the latch state from the
 * current key state and target. INPUT decides through update whether anything goes out: a target
 * id, TABLE_TARGET or NONE. When the harvest key shares a binding with the inventory key and is
 * claimed, the inventory press is swallowed.
 */
package de.ixvenia.dtccore.client;

import com.mojang.blaze3d.platform.InputConstants;

import de.calsator.neofab.Bruecke;
import de.calsator.neofab.neoforge.client.event.InputEvent;
import de.calsator.neofab.neoforge.client.event.RegisterKeyMappingsEvent;
import de.calsator.neofab.neoforge.client.event.ScreenEvent;
import de.calsator.neofab.neoforge.client.network.ClientPacketDistributor;
import de.ixvenia.dtccore.DtcCore;
import de.ixvenia.dtccore.core.HoldInputLatch;
import de.ixvenia.dtccore.core.HoldKeyState;
import de.ixvenia.dtccore.entity.CarcassEntity;
import de.ixvenia.dtccore.network.HarvestKeyPayload;

import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;
import net.minecraft.core.BlockPos;

import org.jspecify.annotations.Nullable;

/** Physical hold-key handling for harvesting. */
public final class HarvestKeyControls {
    private HarvestKeyControls() {
    }

    static final KeyMapping.Category CATEGORY =
            new KeyMapping.Category(DtcCore.id("core"));
    static final KeyMapping HARVEST = new KeyMapping("key.b7_core.harvest",
            InputConstants.Type.KEYBOARD, 8, CATEGORY);
    /**
     * INPUT turns down/allowed/target updates into what to send, and PHYSICAL_KEY tracks whether
     * the key is down and whether a harvest use has claimed it.
     */
    private static final HoldInputLatch INPUT = new HoldInputLatch();
    private static final HoldKeyState PHYSICAL_KEY = new HoldKeyState();

    static void registerKeys(RegisterKeyMappingsEvent event) {
        event.registerCategory(CATEGORY);
        event.register(HARVEST);
    }

    /**
     * Only events matching the harvest binding are handled; the ground-package controls see the
     * same input so both stay in step.
     */
    static void onKey(InputEvent.Key event) {
        if (HARVEST.matches(event.getKeyEvent())) {
            physicalInput(event.getAction());
            GroundPackageControls.rememberKeyboardInput(event.getKeyEvent(),
                    event.getAction());
            suppressConflictingInventory(event.getAction(),
                    Minecraft.getInstance().options.keyInventory.matches(event.getKeyEvent()));
        }
    }

    /** Handles the key release while a screen is open. */
    static void onScreenKeyReleased(ScreenEvent.KeyReleased.Pre event) {
        // A release inside a screen would leave the mapping down, so it is cleared by hand and
        // reported as a release.
        if (HARVEST.matches(event.getKeyEvent())) {
            KeyMapping.set(InputConstants.getKey(event.getKeyEvent()), false);
            physicalInput(InputConstants.RELEASE);
        }
    }

    /** Handles the release of a mouse-bound key before the button event is processed. */
    static void onMouseReleasePre(InputEvent.MouseButton.Pre event) {
        // Only a release of the exact mouse button bound to harvest is handled; clearing that
        // button's mapping keeps the key from staying down.
        if (event.getAction() == InputConstants.RELEASE
                && Bruecke.keyMappingKey(HARVEST).getType() == InputConstants.Type.MOUSE
                && Bruecke.keyMappingKey(HARVEST).getValue() == event.getButton()) {
            KeyMapping.set(InputConstants.Type.MOUSE.getOrCreate(event.getButton()), false);
            physicalInput(InputConstants.RELEASE);
        }
    }

    static void stageEnded() {
        INPUT.stageEnded();
    }

    static void stageStarted() {
        INPUT.stageStarted();
    }

    static boolean requiresRelease(int code) {
        return INPUT.requiresRelease(code);
    }

    static void onMouse(InputEvent.MouseButton.Post event) {
        if (Bruecke.keyMappingKey(HARVEST).getType() == InputConstants.Type.MOUSE
                && Bruecke.keyMappingKey(HARVEST).getValue() == event.getButton()) {
            physicalInput(event.getAction());
            InputConstants.Key inventoryKey =
                    Bruecke.keyMappingKey(Minecraft.getInstance().options.keyInventory);
            suppressConflictingInventory(event.getAction(),
                    inventoryKey.getType() == InputConstants.Type.MOUSE
                            && inventoryKey.getValue() == event.getButton());
        }
    }

    /**
     * Suppression applies only to presses and repeats on a shared binding while play is possible
     * and the key is claimed. It drains every queued inventory click and clears the down state so
     * the inventory does not open during harvesting.
     */
    private static void suppressConflictingInventory(int action, boolean sharedWithInventory) {
        if (action == InputConstants.RELEASE || !sharedWithInventory || !canPlay()
                || !PHYSICAL_KEY.claimed()) return;
        KeyMapping inventory = Minecraft.getInstance().options.keyInventory;
        while (inventory.consumeClick()) {
        }
        inventory.setDown(false);
    }

    private static void physicalInput(int action) {
        // If the ground-package controls take the input, the key is claimed, its down state is
        // cleared and the latch is sent an idle update.
        PHYSICAL_KEY.input(action, canWork());
        if (GroundPackageControls.input(action, canWork())) {
            PHYSICAL_KEY.claim();
            PHYSICAL_KEY.down(false);
            sendRequest(INPUT.update(false, false, -1), null);
        } else if (action == InputConstants.PRESS && PHYSICAL_KEY.down(canWork())) {
            CarcassEntity target = CarcassHoldHud.target();
            BlockPos table = target == null ? CarcassHoldHud.tableTarget() : null;
            if (target != null || table != null) PHYSICAL_KEY.claim();
            sendRequest(INPUT.update(true, true,
                            target != null ? target.getId() : table != null ? HoldInputLatch.TABLE_TARGET : -1),
                    table);
        } else if (action == InputConstants.RELEASE
                && INPUT.update(false, false, -1) == HoldInputLatch.RELEASE
                && Minecraft.getInstance().getConnection() != null) {
            ClientPacketDistributor.sendToServer(new HarvestKeyPayload(-1));
        }
    }

    private static boolean canWork() {
        return canPlay() && Bruecke.keyMappingAktiv(HARVEST);
    }

    /**
     * Play requires a living, non-spectator player in a level, a connection, no open screen and a
     * focused window.
     */
    private static boolean canPlay() {
        Minecraft minecraft = Minecraft.getInstance();
        return minecraft.player != null && minecraft.level != null
                && minecraft.getConnection() != null && minecraft.player.isAlive()
                && !minecraft.player.isSpectator() && minecraft.gui.screen() == null
                && minecraft.isWindowActive();
    }

    static void tick() {
        Minecraft minecraft = Minecraft.getInstance();
        // Queued harvest clicks are drained each tick, since the hold state is read from
        // PHYSICAL_KEY rather than from clicks.
        while (HARVEST.consumeClick()) {
        }
        // Without a player or connection, both states reset, so a held key does not carry over
        // into the next session.
        if (minecraft.player == null || minecraft.getConnection() == null) {
            INPUT.reset();
            PHYSICAL_KEY.reset();
            return;
        }
        CarcassEntity target = CarcassHoldHud.target();
        BlockPos table = target == null ? CarcassHoldHud.tableTarget() : null;
        // Work is also disallowed while the ground-package controls block other interactions,
        // which makes the latch treat the key as up.
        boolean allowed = canWork() && !GroundPackageControls.blocksOtherInteraction();
        sendRequest(INPUT.update(PHYSICAL_KEY.down(allowed), allowed,
                        target != null ? target.getId() : table != null ? HoldInputLatch.TABLE_TARGET : -1),
                table);
    }

    // -3 targets the table at the given position, -2 sends nothing, anything else is sent as is.
    private static void sendRequest(int entity, @Nullable BlockPos table) {
        // Without a connection nothing is sent, not even the stage end.
        if (Minecraft.getInstance().getConnection() == null) return;
        if (entity == HoldInputLatch.TABLE_TARGET) {
            if (table != null) ClientPacketDistributor.sendToServer(HarvestKeyPayload.table(table));
            // After a table request the latch's current stage ends, even when no table position
            // was available to send.
            INPUT.stageEnded();
        } else if (entity != HoldInputLatch.NONE) {
            ClientPacketDistributor.sendToServer(new HarvestKeyPayload(entity));
        }
    }
}
