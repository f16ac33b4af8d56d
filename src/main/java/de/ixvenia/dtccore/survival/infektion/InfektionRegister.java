/*
 * Registers the infection status effect, a new InfektionEffekt, under the identifier
 * InfektionApi.EFFEKT in the mob effect registry when the registry event for mod b7_core fires.
 */
package de.ixvenia.dtccore.survival.infektion;

import net.neoforged.bus.api.SubscribeEvent;
import de.calsator.neofab.fml.common.EventBusSubscriber;
import de.calsator.neofab.neoforge.registries.RegisterEvent;
import de.ixvenia.dtccore.api.InfektionApi;

import net.minecraft.core.registries.Registries;

/**
 * Meldet den Statuseffekt der Infektion an.
 */
@EventBusSubscriber(modid = "b7_core")
public final class InfektionRegister {
    private InfektionRegister() {
    }

    @SubscribeEvent
    static void anmelden(RegisterEvent event) {
        event.register(Registries.MOB_EFFECT, (register) -> register.register(InfektionApi.EFFEKT, new InfektionEffekt()));
    }
}
