/*
 * Plays butchering sound chunks at a table position as the server sends them, and stops them on
 * request or once they run past their deadline. Sessions are held in a TableSoundSessions keyed by
 * session id, dimension and packed table position. It is given a callback that stops a sound
 * through the sound manager. A local tick counter that advances only while unpaused drives expiry.
 * The sessions and the counter are reset on logout, whenever level or player is missing, and when
 * the level object changes.
 */
package de.ixvenia.dtccore.client;

import de.calsator.neofab.neoforge.client.event.ClientPlayerNetworkEvent;
import de.ixvenia.dtccore.network.TableWorkSoundPayload;
import de.ixvenia.dtccore.registry.ModSounds;
import de.ixvenia.dtccore.survival.harvesting.HarvestAction;
import de.ixvenia.dtccore.survival.harvesting.HarvestSoundPlan;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.resources.sounds.SimpleSoundInstance;
import net.minecraft.client.resources.sounds.SoundInstance;
import net.minecraft.sounds.SoundSource;

import org.jspecify.annotations.Nullable;

/** Plays table butchering sound chunks sent by the server. */
public final class ClientTableWorkSounds {
    private static final TableSoundSessions<SoundInstance> SOUNDS = new TableSoundSessions<>(
            sound -> Minecraft.getInstance().getSoundManager().stop(sound));
    private static @Nullable ClientLevel observedLevel;
    private static long clientTick;
    private ClientTableWorkSounds() {}

    public static void accept(TableWorkSoundPayload payload) {
        var minecraft = Minecraft.getInstance();
        if (!syncLevel(minecraft)) return;
        var key = new TableSoundSessions.Key(payload.sessionId(), payload.dimension(),
                payload.tablePos().asLong());
        // Chunk index -1 stops the session's sound.
        if (payload.chunkIndex() == TableWorkSoundPayload.STOP) {
            // Stop is handled before the dimension check, so a stop still applies while the client
            // is in another dimension.
            SOUNDS.stop(key);
            return;
        }
        // Chunks for a dimension other than the one loaded on the client are dropped without
        // playing.
        if (!minecraft.level.dimension().identifier().toString().equals(payload.dimension())) return;
        var sound = new SimpleSoundInstance(
                ModSounds.HARVEST_BUTCHER.get(payload.chunkIndex()).get(), SoundSource.BLOCKS,
                0.85F, 1.0F, SoundInstance.createUnseededRandom(), payload.tablePos());
        // Deadline is the current local tick plus the chunk's length in ticks plus 20 ticks of
        // slack; e.g. tick 100 and a 60-tick chunk expire at 180.
        SOUNDS.replace(key, sound, clientTick + HarvestSoundPlan.chunkTicks(HarvestAction.BUTCHER,
                payload.chunkIndex()) + 20L);
        minecraft.getSoundManager().play(sound);
    }

    public static void tick() {
        var minecraft = Minecraft.getInstance();
        if (!syncLevel(minecraft)) return;
        if (minecraft.isPaused()) return;
        // Pre-increment so expire sees the new tick; paused ticks are not counted, so deadlines
        // stretch across a pause.
        SOUNDS.expire(++clientTick);
    }

    public static void onLogout(ClientPlayerNetworkEvent.LoggingOut event) { clear(); }

    private static boolean syncLevel(Minecraft minecraft) {
        if (minecraft.level == null || minecraft.player == null) {
            clear();
            return false;
        }
        // A different level object, such as after a dimension change, discards old sessions and
        // restarts the tick counter at zero.
        if (observedLevel != minecraft.level) {
            clear();
            observedLevel = minecraft.level;
        }
        return true;
    }

    private static void clear() {
        SOUNDS.clear();
        observedLevel = null;
        clientTick = 0L;
    }
}
