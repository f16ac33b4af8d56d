/*
 * Boots the test server with a client, checks that the mipmap compatibility pack is the only
 * resource pack the client offers, then sets the texture budget through the graphics options page.
 * Reading the saved properties file back shows that applying the option writes it to disk at once.
 */
package de.ixvenia.dtccore.client;

import static org.junit.jupiter.api.Assertions.assertEquals;

import de.calsator.neofab.Start;
import de.ixvenia.dtccore.DtcCore;
import de.ixvenia.dtccore.client.compat.GraphicsOptionsPage;
import de.ixvenia.dtccore.client.texture.TextureBudgetLevel;
import java.io.IOException;
import java.io.Reader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Properties;
import net.caffeinemc.mods.sodium.api.config.structure.ConfigBuilder;
import net.minecraft.server.packs.repository.Pack;
import org.junit.jupiter.api.Test;

class PacksAndOptionsClientTest {
    @Test
    @SuppressWarnings("unchecked")
    void mipmapPackIsOfferedAndTextureBudgetIsSaved() throws IOException {
        // With true the returned Start carries a client, whose resource pack list is read on the
        // next line.
        Start start = Start.boot(Path.of("target", "test-server"), true);
        assertEquals(List.of("mod/b7_core:resourcepacks/mipmap_compat"), start.client.resourcePacks.stream().map(Pack::getId).toList());

        ConfigBuilder builder = new ConfigBuilder();
        new GraphicsOptionsPage().registerConfigLate(builder);
        var option = (ConfigBuilder.EnumOptionBuilder<TextureBudgetLevel>) builder.option(DtcCore.id("texture_budget"));
        option.apply(TextureBudgetLevel.LOW);
        assertEquals(TextureBudgetLevel.LOW, option.value());
        Properties saved = new Properties();
        try (Reader reader = Files.newBufferedReader(Path.of("target", "test-server", "config", "b7_core-graphics.properties"))) {
            saved.load(reader);
        }
        // The enum value LOW is stored as the lower-case string under the key textureBudget.
        assertEquals("low", saved.getProperty("textureBudget"));
        // Putting DEFAULT back keeps LOW out of the shared config file under target/test-server
        // for any later boot of the same directory.
        option.apply(TextureBudgetLevel.DEFAULT);
    }
}
