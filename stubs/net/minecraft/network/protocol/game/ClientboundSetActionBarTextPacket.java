// Stand-in for the game's ClientboundSetActionBarTextPacket: plain, only what b7_core calls.
package net.minecraft.network.protocol.game;

import net.minecraft.network.chat.Component;

// Shows a text above the client's hotbar.
public record ClientboundSetActionBarTextPacket(Component text) {
}
