/*
 * Reads and updates the protection bits kept in a player's DANGER_STATE attachment through the
 * Bruecke2 attachment helpers.
 */
package de.ixvenia.dtccore.api;

import de.calsator.neofab.Bruecke2;
import de.ixvenia.dtccore.registry.ModAttachments;
import de.ixvenia.dtccore.survival.hazard.HazardService;

import java.util.Objects;

import net.minecraft.server.level.ServerPlayer;

public final class ProtectionApi {
    private ProtectionApi() {
    }

    public static boolean has(final ServerPlayer player, final ProtectionType type) {
        return Bruecke2.anhang_getData(player, ModAttachments.DANGER_STATE)
            .hasProtection(Objects.requireNonNull(type, "type"));
    }

    public static boolean grant(final ServerPlayer player, final ProtectionType type) {
        Objects.requireNonNull(player, "player");
        Objects.requireNonNull(type, "type");

        var data = Bruecke2.anhang_getData(player, ModAttachments.DANGER_STATE);
        // Granting a protection the player already holds returns false without writing or syncing.
        if (data.hasProtection(type)) return false;
        // The attachment value is replaced with the result of grant(type), and syncNow runs only
        // after such a real change.
        Bruecke2.anhang_setData(player, ModAttachments.DANGER_STATE, data.grant(type));
        HazardService.syncNow(player);
        return true;
    }

    public static int protectionMask(final ServerPlayer player) {
        return Bruecke2.anhang_getData(player, ModAttachments.DANGER_STATE).protectionMask();
    }
}
