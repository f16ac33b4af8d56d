package de.ixvenia.dtccore.port201;

import io.netty.buffer.ByteBuf;

import net.minecraft.core.RegistryAccess;
import net.minecraft.network.FriendlyByteBuf;

/**
 * A {@link FriendlyByteBuf} that can hand out a {@link RegistryAccess} for packet context.
 */
public class RegistryFriendlyByteBuf extends FriendlyByteBuf {
    private final RegistryAccess registryAccess;

    public RegistryFriendlyByteBuf(ByteBuf wrapped, RegistryAccess registryAccess) {
        super(wrapped);
        this.registryAccess = registryAccess;
    }

    /** Wraps a buffer, reusing it if it already is a {@link RegistryFriendlyByteBuf}. */
    public static RegistryFriendlyByteBuf wrap(ByteBuf buf) {
        // Wrapping an existing instance again would drop its captured registry access, so it is
        // returned unchanged.
        return buf instanceof RegistryFriendlyByteBuf friendly
                ? friendly
                : new RegistryFriendlyByteBuf(buf, null);
    }

    /**
     * The registry access for this buffer, falling back to the active game registries when none was
     * captured.
     */
    public RegistryAccess registryAccess() {
        // Null means none was captured. The fallback is resolved on every call and can still be
        // null when no game is active.
        return this.registryAccess != null ? this.registryAccess : PortSides.registryAccess();
    }
}
