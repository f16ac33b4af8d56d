/*
 * Turns audible sounds into short-lived NOISE scents. Sounds attached to a player need a volume of
 * at least 0.20 and are throttled per player to one scent per 8 game ticks. Positional sounds need
 * a volume of at least 0.60, a BLOCKS or PLAYERS source, and finite coordinates. Both paths pass
 * through publish, which maps volume to scent strength and range. register attaches the three
 * listeners, and server stop empties the per-player cooldown map.
 */
package de.ixvenia.dtccore.survival.perception;

import de.calsator.neofab.Bruecke;
import de.calsator.neofab.neoforge.common.NeoForge;
import de.calsator.neofab.neoforge.event.PlayLevelSoundEvent;
import de.calsator.neofab.neoforge.event.server.ServerStoppingEvent;
import de.ixvenia.dtccore.api.ScentApi;
import de.ixvenia.dtccore.config.ServerConfig;
import de.ixvenia.dtccore.survival.scent.ScentType;

import java.util.Map;
import java.util.WeakHashMap;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.phys.Vec3;

/**
 * Publishes only positive, audible world/player actions as noise scents.
 */
public final class NoisePublisher {
	/**
	 * Example: after a scent at tick 100, a sound at tick 105 (difference 5) is skipped, while one
	 * at tick 108 (difference 8) publishes.
	 */
	private static final int PLAYER_SOUND_COOLDOWN_TICKS = 8;
	private static final long NOISE_LIFETIME_TICKS = 50L;
	/**
	 * Weak keys let entries for player objects that are no longer referenced elsewhere be dropped
	 * without an explicit removal.
	 */
	private static final Map<ServerPlayer, Long> LAST_PLAYER_SOUND = new WeakHashMap<>();

	private NoisePublisher() {
	}

	public static void register() {
		Bruecke.addListener(NeoForge.EVENT_BUS, NoisePublisher::onSoundAtEntity, PlayLevelSoundEvent.AtEntity.class);
		Bruecke.addListener(NeoForge.EVENT_BUS, NoisePublisher::onSoundAtPosition, PlayLevelSoundEvent.AtPosition.class);
		Bruecke.addListener(NeoForge.EVENT_BUS, NoisePublisher::onServerStopping, ServerStoppingEvent.class);
	}

	private static void onSoundAtEntity(PlayLevelSoundEvent.AtEntity event) {
		// The isFinite test is needed because NaN < 0.20 is false, so a NaN volume would otherwise
		// pass the threshold check.
		if (!(event.getLevel() instanceof ServerLevel level)
				|| !(event.getEntity() instanceof ServerPlayer player)
				|| !Float.isFinite(event.getNewVolume()) || event.getNewVolume() < 0.20F
				|| !ServerConfig.scentSystemEnabled()) {
			return;
		}
		long gameTime = level.getGameTime();
		Long lastTime = LAST_PLAYER_SOUND.get(player);
		// A negative difference, meaning game time moved backwards, is treated as an expired
		// cooldown.
		if (lastTime != null && gameTime - lastTime >= 0L && gameTime - lastTime < PLAYER_SOUND_COOLDOWN_TICKS) {
			return;
		}
		// The timestamp is stored only when a scent is published, so suppressed sounds do not
		// extend the cooldown.
		LAST_PLAYER_SOUND.put(player, gameTime);
		publish(level, player.position(), event.getNewVolume());
	}

	private static void onSoundAtPosition(PlayLevelSoundEvent.AtPosition event) {
		if (!(event.getLevel() instanceof ServerLevel level)
				|| !Float.isFinite(event.getNewVolume()) || event.getNewVolume() < 0.60F
				|| !isWorldAction(event.getSource())
				|| !endlich(event.getPosition()) || !ServerConfig.scentSystemEnabled()) {
			return;
		}
		publish(level, event.getPosition(), event.getNewVolume());
	}

	/**
	 * Rejects a null position or any NaN or infinite component before it reaches
	 * BlockPos.containing and ScentApi.
	 */
	private static boolean endlich(Vec3 position) {
		return position != null && Double.isFinite(position.x) && Double.isFinite(position.y)
				&& Double.isFinite(position.z);
	}

	private static boolean isWorldAction(SoundSource source) {
		return source == SoundSource.BLOCKS || source == SoundSource.PLAYERS;
	}

	private static void publish(ServerLevel level, Vec3 position, float newVolume) {
		// Example: volume 1.0 gives loudness 1.0, strength 0.80 and range min(configured max,
		// 18.0); volume 10 is clamped to 4.0, giving strength 1.85 and range min(max, 48.0).
		double loudness = Math.min(4.0, Math.max(0.2, newVolume));
		double distance = Math.min(ServerConfig.maximumScentRange(), 8.0 + loudness * 10.0);
		// The last argument is whether the block containing the position can see the sky.
		ScentApi.add(level, ScentType.NOISE, position, 0.45 + loudness * 0.35, distance, NOISE_LIFETIME_TICKS,
				level.canSeeSky(BlockPos.containing(position)));
	}

	private static void onServerStopping(ServerStoppingEvent event) {
		LAST_PLAYER_SOUND.clear();
	}

}
