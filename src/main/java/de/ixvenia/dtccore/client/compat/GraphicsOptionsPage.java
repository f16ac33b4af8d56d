/*
 * Adds a "DTC" page to the Sodium video settings with a single enum option that chooses the
 * block-atlas texture budget level. The option reads and writes the level only through
 * TextureBudgetSettings, which holds it in memory and persists it itself, so the storage handler
 * has nothing to do. TextureBudgetApplier reads that stored level whenever it processes atlas
 * sprites. The option is therefore flagged as needing an asset reload before a change becomes
 * visible.
 */
package de.ixvenia.dtccore.client.compat;

import de.ixvenia.dtccore.DtcCore;
import de.ixvenia.dtccore.client.texture.TextureBudgetLevel;
import de.ixvenia.dtccore.client.texture.TextureBudgetSettings;

import net.caffeinemc.mods.sodium.api.config.ConfigEntryPoint;
import net.caffeinemc.mods.sodium.api.config.ConfigEntryPointForge;
import net.caffeinemc.mods.sodium.api.config.option.OptionFlag;
import net.caffeinemc.mods.sodium.api.config.option.OptionImpact;
import net.caffeinemc.mods.sodium.api.config.structure.ConfigBuilder;
import net.minecraft.network.chat.Component;

/**
 * The id passed to the entry-point annotation matches the "b7_core" prefix used by every
 * translation key on this page.
 */
@ConfigEntryPointForge("b7_core")
public final class GraphicsOptionsPage implements ConfigEntryPoint {

    @Override
    public void registerConfigLate(ConfigBuilder builder) {
        // Options are built late, inside the builder chain, so everything is registered under this
        // mod in one expression.
        builder.registerOwnModOptions()
                .setName("DTC")
                .addPage(builder.createOptionPage()
                        .setName(Component.translatable("b7_core.options.graphics.page"))
                        .addOptionGroup(builder.createOptionGroup()
                                .addOption(builder.createEnumOption(DtcCore.id("texture_budget"), TextureBudgetLevel.class)
                                        .setName(Component.translatable("b7_core.options.texture_budget"))
                                        .setTooltip(level -> Component.translatable(
                                                "b7_core.options.texture_budget." + level.key() + ".tooltip"))
                                        .setElementNameProvider(level -> Component.translatable(
                                                "b7_core.options.texture_budget." + level.key()))
                                        .setDefaultValue(TextureBudgetLevel.DEFAULT)
                                        .setBinding(TextureBudgetSettings::setLevel, TextureBudgetSettings::level)
                                        // setLevel speichert bereits selbst, hier ist nichts mehr zu tun.
                                        .setStorageHandler(() -> {
                                        })
                                        .setImpact(OptionImpact.MEDIUM)
                                        .setFlags(OptionFlag.REQUIRES_ASSET_RELOAD))));
    }
}
