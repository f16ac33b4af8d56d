// Stand-in for the game's PackLocationInfo: plain, only what b7_core calls.
package net.minecraft.server.packs;

import net.minecraft.network.chat.Component;
import net.minecraft.server.packs.repository.KnownPack;
import net.minecraft.server.packs.repository.PackSource;

import java.util.Optional;

/** Where a pack comes from and how it is shown. */
public record PackLocationInfo(String id, Component title, PackSource source, Optional<KnownPack> knownPackInfo) {
}
