// Stand-in for the game's ClientboundStopSoundPacket: plain, only what b7_core calls.
package net.minecraft.network.protocol.game;

import net.minecraft.resources.Identifier;
import net.minecraft.sounds.SoundSource;

/** Tells a client to stop a sound. */
public record ClientboundStopSoundPacket(Identifier name, SoundSource source) {
}
