/*
 * Decides which players a mob in the managed_zombies entity-type tag may target. When a target is
 * about to change, a player target without evidence is vetoed. Each managed mob rechecks every
 * fifth tick, staggered by entity id: during a blood-moon hunt it is given the nearest eligible
 * player, and otherwise a player target that no longer has evidence is dropped. Player damage
 * records hurt evidence in the mob's PERCEPTION_MEMORY attachment and may publish a blood trace.
 * evaluate combines hunt state, memory and line of sight into a PerceptionEvidence.
 */
package de.ixvenia.dtccore.survival.perception;

import de.calsator.neofab.Bruecke;
import de.calsator.neofab.Bruecke2;
import de.calsator.neofab.neoforge.common.NeoForge;
import de.calsator.neofab.neoforge.event.entity.living.LivingChangeTargetEvent;
import de.calsator.neofab.neoforge.event.entity.living.LivingDamageEvent;
import de.calsator.neofab.neoforge.event.server.ServerStoppingEvent;
import de.calsator.neofab.neoforge.event.tick.EntityTickEvent;
import de.ixvenia.dtccore.DtcCore;
import de.ixvenia.dtccore.config.ServerConfig;
import de.ixvenia.dtccore.registry.ModAttachments;
import de.ixvenia.dtccore.survival.scent.DtcScentPublishers;

import java.util.ArrayList;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.tags.TagKey;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.GameType;

/**
 * Live target-selection gate for managed zombies.
 */
public final class ZombiePerceptionService {
	public static final TagKey<EntityType<?>> MANAGED_ZOMBIES = TagKey.create(Registries.ENTITY_TYPE,
			DtcCore.id("managed_zombies"));
	private static final int TARGET_RECHECK_INTERVAL_TICKS = 5;
	private static final int BLOOD_MOON_PLAYER_REFRESH_TICKS = 20;
	/**
	 * Keyed by level instance identity; entries are removed only when the server stops.
	 */
	private static final Map<ServerLevel, EligiblePlayers> BLOOD_MOON_PLAYERS = new IdentityHashMap<>();

	private ZombiePerceptionService() {
	}

	public static void register() {
		Bruecke.addListener(NeoForge.EVENT_BUS, ZombiePerceptionService::onTargetChange, LivingChangeTargetEvent.class);
		Bruecke.addListener(NeoForge.EVENT_BUS, ZombiePerceptionService::onDamage, LivingDamageEvent.Post.class);
		Bruecke.addListener(NeoForge.EVENT_BUS, ZombiePerceptionService::onEntityTick, EntityTickEvent.Post.class);
		Bruecke.addListener(NeoForge.EVENT_BUS, ZombiePerceptionService::onServerStopping, ServerStoppingEvent.class);
	}

	public static boolean isManaged(Mob mob) {
		return BuiltInRegistries.ENTITY_TYPE.wrapAsHolder(mob.getType()).is(MANAGED_ZOMBIES);
	}

	private static void onTargetChange(LivingChangeTargetEvent event) {
		// Only player targets are gated; clearing a target or choosing a non-player target passes
		// unchanged.
		if (!(event.getEntity() instanceof Mob mob)
				|| !(event.getNewAboutToBeSetTarget() instanceof Player player)
				|| !(mob.level() instanceof ServerLevel level)
				|| !isManaged(mob) || !ServerConfig.evidenceTargetingEnabled()) {
			return;
		}
		// When a target producer has already picked a player, missing evidence
		// clears the pending target.
		if (!evaluate(mob, player, level).permitsLiveTarget()) {
			event.setNewAboutToBeSetTarget(null);
		}
	}

	private static void onEntityTick(EntityTickEvent.Post event) {
		if (!(event.getEntity() instanceof Mob mob)
				|| !(mob.level() instanceof ServerLevel level) || !isManaged(mob)
				|| !ServerConfig.evidenceTargetingEnabled()
				|| Math.floorMod(mob.tickCount + mob.getId(), TARGET_RECHECK_INTERVAL_TICKS) != 0) {
			return;
		}
		// During a hunt the tick path skips evidence checks entirely and only keeps or assigns a
		// target.
		if (BloodMoonBridge.isHuntActive(level)) {
			ensureBloodMoonTarget(mob, level);
			return;
		}
		// Non-player targets are left untouched.
		if (mob.getTarget() instanceof Player player && !evaluate(mob, player, level).permitsLiveTarget()) {
			mob.setTarget(null);
		}
	}

	private static void onDamage(LivingDamageEvent.Post event) {
		// Damage that removed no health is ignored.
		if (event.getHealthDamage() <= 0.0F
				|| !(event.getEntity() instanceof Mob mob)
				|| !(event.getSource().getEntity() instanceof Player player)
				|| !(mob.level() instanceof ServerLevel level) || !isManaged(mob)) {
			return;
		}
		PerceptionMemory memory = Bruecke2.anhang_getData(mob, ModAttachments.PERCEPTION_MEMORY);
		// Hurt data belongs only to this mob; the blood trace is published at
		// most once per alarm interval.
		if (memory.recordHurt(player.getUUID(), level.getGameTime(), player.getX(), player.getY(), player.getZ())) {
			DtcScentPublishers.publishBloodTrace(level, player.position(), 0.9);
		}
	}

	private static PerceptionEvidence evaluate(Mob mob, Player player, ServerLevel level) {
		// Dead and spectating players never qualify, even during a hunt.
		if (!player.isAlive() || player.isSpectator()) {
			return PerceptionEvidence.NONE;
		}
		// During a blood-moon hunt only eligible players are valid targets.
		if (BloodMoonBridge.isHuntActive(level)) {
			return isEligibleBloodMoonPlayer(player)
					? PerceptionEvidence.BLOOD_MOON_HUNT
					: PerceptionEvidence.NONE;
		}
		long now = level.getGameTime();
		PerceptionMemory memory = Bruecke2.anhang_getData(mob, ModAttachments.PERCEPTION_MEMORY);
		// Hurt evidence is read before recordSeen runs, because recordSeen for a different player
		// clears the hurt tick.
		boolean recentlyHurt = memory.recentlyHurtBy(
				player.getUUID(), now, ServerConfig.evidenceHurtMemoryTicks());
		double sightRange = ServerConfig.evidenceSightRange();
		// Squared distances avoid a square root: a range of 16 compares against 256.
		boolean directSight = mob.distanceToSqr(player) <= sightRange * sightRange
				&& mob.hasLineOfSight(player);
		if (directSight) {
			// Recording the sighting first lets recentlySaw below also be true on the same tick.
			memory.recordSeen(player.getUUID(), now, player.getX(), player.getY(), player.getZ());
		}
		boolean sightMemory = memory.recentlySaw(
				player.getUUID(), now, ServerConfig.evidenceSightMemoryTicks());
		// The hunt flag is false because the hunt case has already returned above.
		return PerceptionEvidence.resolve(false, recentlyHurt, directSight, sightMemory);
	}

	private static void onServerStopping(ServerStoppingEvent event) {
		BLOOD_MOON_PLAYERS.clear();
		// Clears only the bridge's cached sample; a bridge disabled after a failure stays
		// disabled.
		BloodMoonBridge.reset();
	}

	private static void ensureBloodMoonTarget(Mob mob, ServerLevel level) {
		// An eligible target in the same level is kept, so the mob does not switch to a closer
		// player.
		if (mob.getTarget() instanceof Player currentTarget
				&& currentTarget.level() == level && isEligibleBloodMoonPlayer(currentTarget)) {
			return;
		}
		EligiblePlayers cache = BLOOD_MOON_PLAYERS.computeIfAbsent(level, ignored -> new EligiblePlayers());
		cache.refresh(level);
		// nearestTo returns null when the list is empty, which clears the mob's target.
		mob.setTarget(cache.nearestTo(mob));
	}

	private static boolean isEligibleBloodMoonPlayer(Player player) {
		if (!(player instanceof ServerPlayer serverPlayer) || !player.isAlive() || player.isSpectator()) {
			return false;
		}
		GameType gameType = serverPlayer.gameMode();
		// Creative and spectator players are excluded; only survival and adventure players
		// qualify.
		return gameType == GameType.SURVIVAL || gameType == GameType.ADVENTURE;
	}

	/**
	 * Eligible players of one level, shared by all mobs in that level and rebuilt at most once per
	 * 20 game ticks.
	 */
	private static final class EligiblePlayers {
		private final List<ServerPlayer> players = new ArrayList<>();
		private long lastRefreshTick = Long.MIN_VALUE;

		private void refresh(ServerLevel level) {
			long now = level.getGameTime();
			long elapsed = now - lastRefreshTick;
			// Example: after a rebuild at tick 200, calls at tick 210 reuse the list and tick 220
			// rebuilds it. The sentinel or a backwards clock gives a negative elapsed value, which
			// also rebuilds.
			if (elapsed >= 0L && elapsed < BLOOD_MOON_PLAYER_REFRESH_TICKS) {
				return;
			}
			lastRefreshTick = now;
			players.clear();
			for (ServerPlayer player : level.players()) {
				if (isEligibleBloodMoonPlayer(player)) {
					players.add(player);
				}
			}
		}

		private Player nearestTo(Mob mob) {
			ServerPlayer best = null;
			double bestDistance = Double.POSITIVE_INFINITY;
			for (ServerPlayer candidate : players) {
				double distance = mob.distanceToSqr(candidate);
				// UUID order is independent of level.players() iteration order,
				// keeping equal-distance tie-breaks reproducible.
				if (distance < bestDistance || (distance == bestDistance && best != null
						&& candidate.getUUID().compareTo(best.getUUID()) < 0)) {
					best = candidate;
					bestDistance = distance;
				}
			}
			// Null when no eligible player was cached.
			return best;
		}
	}
}
