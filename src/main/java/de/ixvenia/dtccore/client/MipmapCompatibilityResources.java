/*
 * Registers a built-in client resource pack read from `PACK_PATH` inside this mod's own jar. The
 * pack is marked as known, with the mod's version, and configured as required, placed at the top
 * and fixed in position. Events for server data are ignored.
 */
package de.ixvenia.dtccore.client;

import de.calsator.neofab.fml.ModList;
import de.calsator.neofab.neoforge.event.AddPackFindersEvent;
import de.calsator.neofab.neoforge.resource.JarContentsPackResources;
import de.calsator.neofab.neoforgespi.language.IModInfo;
import de.ixvenia.dtccore.DtcCore;

import java.util.Optional;

import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.server.packs.PackLocationInfo;
import net.minecraft.server.packs.PackSelectionConfig;
import net.minecraft.server.packs.PackType;
import net.minecraft.server.packs.repository.KnownPack;
import net.minecraft.server.packs.repository.Pack;
import net.minecraft.server.packs.repository.PackSource;

final class MipmapCompatibilityResources {
    static final String PACK_PATH = "resourcepacks/mipmap_compat";

    private MipmapCompatibilityResources() {}

    static void addPackFinders(AddPackFindersEvent event) {
        if (event.getPackType() != PackType.CLIENT_RESOURCES) return;
        // Fails hard if the `b7_core` container cannot be found, instead of silently skipping the
        // pack.
        IModInfo modInfo = ModList.get().getModContainerById("b7_core")
                .orElseThrow(() -> new IllegalStateException("DTC Core mod container is unavailable"))
                .getModInfo();
        Identifier packLocation = DtcCore.id(PACK_PATH);
        // The pack id is "mod/" followed by the identifier's string form.
        String packId = "mod/" + packLocation;
        PackLocationInfo locationInfo = new PackLocationInfo(packId,
                Component.literal("DTC lossless mipmap compatibility"), PackSource.BUILT_IN,
                Optional.of(new KnownPack("neoforge", packId, modInfo.getVersion().toString())));
        JarContentsPackResources.JarContentsResourcesSupplier supplier = new JarContentsPackResources.JarContentsResourcesSupplier(modInfo.getOwningFile().getFile().getContents(), PACK_PATH);
        Pack pack = Pack.readMetaAndCreate(locationInfo, supplier, PackType.CLIENT_RESOURCES,
                new PackSelectionConfig(true, Pack.Position.TOP, true));
        // `readMetaAndCreate` returns null when the pack metadata cannot be read, and that case is
        // turned into an exception.
        if (pack == null)
            throw new IllegalStateException("DTC mipmap compatibility pack metadata is invalid");
        // The same `Pack` instance is handed out on every repository scan.
        event.addRepositorySource(packConsumer -> packConsumer.accept(pack));
    }
}
