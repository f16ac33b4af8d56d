// Stand-in for the game's ServerGamePacketListenerImpl: plain, only what b7_core calls.
package net.minecraft.server.network;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import net.minecraft.network.protocol.PacketUtils;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.network.protocol.game.ServerboundSetCreativeModeSlotPacket;
import net.minecraft.server.level.ServerPlayer;

// A player's connection. Nothing goes over a wire: game packets and loader payloads sent to the
// player are kept in lists a test can read.
public class ServerGamePacketListenerImpl {
    public ServerPlayer player;
    private final List<Object> sentPackets = new ArrayList<>();
    public final List<CustomPacketPayload> sentPayloads = new ArrayList<>();

    public ServerGamePacketListenerImpl(ServerPlayer player) {
        this.player = player;
    }

    public void send(Object packet) {
        sentPackets.add(packet);
    }

    public List<Object> sentPackets() {
        return Collections.unmodifiableList(sentPackets);
    }

    // A creative client puts a stack into a slot of its inventory menu; only a player with
    // infinite materials may, and only into a slot the menu has (1 to 45; 0 is the crafting result).
    public void handleSetCreativeModeSlot(ServerboundSetCreativeModeSlotPacket packet) {
        PacketUtils.ensureRunningOnSameThread(packet, this, player.level());
        if (!player.hasInfiniteMaterials()) return;
        int slot = packet.slotNum();
        // A negative slot is simply ignored here, while the game drops the stack into the world;
        // the stub also skips the game's checks on the stack's count and item.
        if (slot >= 1 && slot <= 45) player.inventoryMenu.getSlot(slot).set(packet.itemStack());
    }
}
