// Stand-in for the loader's IPayloadContext: plain, only what b7_core calls.
package de.calsator.neofab.neoforge.network.handling;

import java.util.concurrent.CompletableFuture;
import net.minecraft.world.entity.player.Player;

// What a payload handler learns about the receipt: the player on the receiving side.
public interface IPayloadContext {
    // On the server the sending player, on the client the local player.
    Player player();

    // The stand-in handles payloads on the game thread already, so the work runs at once.
    default CompletableFuture<Void> enqueueWork(Runnable task) {
        // A task that throws propagates from this call here, while NeoForge completes the returned
        // future exceptionally.
        task.run();
        return CompletableFuture.completedFuture(null);
    }

    static IPayloadContext of(Player player) {
        return () -> player;
    }
}
