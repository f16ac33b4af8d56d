// Stand-in for the game's RegistryFriendlyByteBuf: plain, only what b7_core calls.
package net.minecraft.network;

import io.netty.buffer.ByteBuf;
import net.minecraft.core.RegistryAccess;

/** A FriendlyByteBuf that also carries the registries. */
public class RegistryFriendlyByteBuf extends FriendlyByteBuf {
    /**
     * Stored but never exposed; the game's class offers it through registryAccess().
     */
    private final RegistryAccess registryAccess;

    public RegistryFriendlyByteBuf(ByteBuf source, RegistryAccess registryAccess) {
        super(source);
        this.registryAccess = registryAccess;
    }

}
