/*
 * Client copy of the server's danger state, replaced whole by each DangerStatePayload. Between
 * packets, remainingTicks extrapolates from the received value using the display rate and the
 * local player's tickCount since receipt. clear restores the defaults the fields start with.
 * showHazardHud stays false until the first payload arrives.
 */
package de.ixvenia.dtccore.client;

import de.ixvenia.dtccore.api.DangerZone;
import de.ixvenia.dtccore.api.ProtectionType;
import de.ixvenia.dtccore.network.DangerStatePayload;

import net.minecraft.client.Minecraft;
import net.minecraft.client.player.LocalPlayer;

public final class ClientDangerState {
    private static int protectionMask;
    private static DangerZone activeZone = DangerZone.START_FOREST;
    private static int receivedRemaining = 3_600;
    private static int maximumTicks = 3_600;
    private static int ratePerSecond;
    private static int lowWarningTicks = 600;
    private static int receivedClientTick;
    private static boolean sheltered;
    private static boolean initialized;

    private ClientDangerState() {
    }

    public static void accept(DangerStatePayload payload) {
        protectionMask = payload.protectionMask();
        activeZone = payload.activeZone();
        receivedRemaining = payload.remainingTicks();
        maximumTicks = payload.maximumTicks();
        ratePerSecond = payload.displayRatePerSecond();
        sheltered = payload.sheltered();
        lowWarningTicks = payload.lowWarningTicks();
        // The player's tickCount at receipt; remainingTicks measures elapsed time from here.
        receivedClientTick = clientTick();
        initialized = true;
    }

    public static int protectionMask() {
        return protectionMask;
    }

    public static boolean hasProtection(ProtectionType type) {
        return (protectionMask & type.bit()) != 0;
    }

    public static DangerZone activeZone() {
        return activeZone;
    }

    public static boolean sheltered() {
        return sheltered;
    }

    /**
     * The rate is per second, so elapsed ticks are divided by 20. For example, 1000 remaining,
     * rate -5 and 40 ticks elapsed gives 1000 + (-200 / 20) = 990, clamped to [0, maximumTicks]. A
     * tickCount below the stored one (a new player entity) counts as zero elapsed.
     */
    public static int remainingTicks() {
        int elapsed = Math.max(0, clientTick() - receivedClientTick);
        int predicted = receivedRemaining + ratePerSecond * elapsed / 20;
        return Math.clamp(predicted, 0, maximumTicks);
    }

    public static boolean lowWarning() {
        return remainingTicks() <= lowWarningTicks;
    }

    public static boolean showHazardHud() {
        if (!initialized || !activeZone.hazardous()) {
            return false;
        }
        // A hazardous zone with no required protection never shows the HUD.
        ProtectionType required = activeZone.requiredProtection();
        return required != null && !hasProtection(required);
    }

    public static void clear() {
        protectionMask = 0;
        activeZone = DangerZone.START_FOREST;
        receivedRemaining = 3_600;
        maximumTicks = 3_600;
        ratePerSecond = 0;
        lowWarningTicks = 600;
        receivedClientTick = 0;
        sheltered = false;
        initialized = false;
    }

    private static int clientTick() {
        LocalPlayer player = Minecraft.getInstance().player;
        return player == null ? 0 : player.tickCount;
    }
}
