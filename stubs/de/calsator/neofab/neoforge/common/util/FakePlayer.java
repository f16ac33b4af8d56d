// Stand-in for the loader's FakePlayer: plain, only what b7_core calls.
package de.calsator.neofab.neoforge.common.util;

import java.util.UUID;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;

// A server player that no client controls (machines, automation).
public class FakePlayer extends ServerPlayer {
    public FakePlayer(ServerLevel level, UUID uuid, String name) {
        super(level.getServer(), level, uuid, name);
    }

    /**
     * This is the only override, so unlike the loader's fake player this one still ticks, can take
     * damage and can die as any server player does.
     */
    @Override
    public boolean isFakePlayer() {
        return true;
    }
}
