/*
 * Reads infection values for a player: a server player's come from InfektionService, any other
 * player's from the infection effect, whose amplifier gives the value and whose ambient flag
 * counts as treated. stufe and ausdauerFaktor are derived from those two reads, so they follow the
 * same split; setzen and heilen accept only server players.
 */
package de.ixvenia.dtccore.api;

import de.calsator.neofab.neoforge.registries.DeferredHolder;
import de.ixvenia.dtccore.survival.infektion.InfektionService;

import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.player.Player;

/**
 * Zugriff auf Infektionswerte fuer Drittmods.
 * Auf dem Client wird der Wert aus dem Infektionseffekt gelesen, auf dem Server aus dem InfektionService.
 */
public final class InfektionApi {

    public static final Identifier EFFEKT = Identifier.fromNamespaceAndPath("b7_core", "infection");
    /**
     * Refers to the effect by the EFFEKT identifier in the mob effect registry.
     */
    public static final DeferredHolder<MobEffect, MobEffect> INFEKTION =
            DeferredHolder.create(Registries.MOB_EFFECT, EFFEKT);

    private InfektionApi() {
    }

    public static double prozent(Player player) {
        if (player instanceof ServerPlayer serverPlayer) {
            return InfektionService.wert(serverPlayer);
        }
        MobEffectInstance instance = player == null ? null : player.getEffect(INFEKTION);
        // A present effect never reads as zero: amplifier 0 gives 0.1, amplifier 3 gives 3.0,
        // while a null player or no effect gives 0.0.
        return instance == null ? 0.0d : Math.max(0.1d, instance.getAmplifier());
    }

    public static boolean behandelt(Player player) {
        if (player instanceof ServerPlayer serverPlayer) {
            return InfektionService.kur(serverPlayer) > 0.0d;
        }
        MobEffectInstance instance = player == null ? null : player.getEffect(INFEKTION);
        // Off the server, treatment is read from the effect's ambient flag.
        return instance != null && instance.isAmbient();
    }

    public static int stufe(Player player) {
        return InfektionService.stufe(prozent(player));
    }

    public static float ausdauerFaktor(Player player) {
        return InfektionService.ausdauerFaktor(stufe(player), behandelt(player));
    }

    public static void setzen(ServerPlayer player, double wert) {
        InfektionService.setzen(player, wert);
    }

    public static void heilen(ServerPlayer player, double amount) {
        InfektionService.heilen(player, amount);
    }
}
