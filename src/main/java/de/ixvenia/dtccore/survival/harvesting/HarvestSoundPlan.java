/*
 * Maps each harvest action to a list of sound chunks and a per-chunk duration in ticks. Actions
 * without chunks yield empty lists and zero counts. Playback walks one action's chunks in a cycle
 * as elapsed work time is reported, and the chunk count from the tick table drives its wraparound.
 */
package de.ixvenia.dtccore.survival.harvesting;

import de.calsator.neofab.neoforge.registries.DeferredHolder;
import de.ixvenia.dtccore.registry.ModSounds;

import java.util.List;

import net.minecraft.sounds.SoundEvent;

/** Per-action sound chunks and their tick timings. */
public final class HarvestSoundPlan {
	/**
	 * Each array holds one duration per chunk in ticks; their sum is the nominal stage length, for
	 * example 38 + 54 + 50 = 142 for skinning.
	 */
	private static final int[] SKIN_TICKS = {38, 54, 50};
	private static final int[] BUTCHER_TICKS = {52, 37, 69};
	private static final int[] BONE_TICKS = {52, 32, 50};

	private HarvestSoundPlan() {
	}

	public static boolean hasChunks(final HarvestAction action) {
		return action == HarvestAction.SKIN || action == HarvestAction.BUTCHER
				|| action == HarvestAction.QUARTER || action == HarvestAction.DEBONE;
	}

	public static List<DeferredHolder<SoundEvent, SoundEvent>> chunks(final HarvestAction action) {
		return switch (action) {
			case SKIN -> ModSounds.HARVEST_SKIN;
			case BUTCHER, QUARTER, GUT -> ModSounds.HARVEST_BUTCHER;
			case DEBONE -> ModSounds.HARVEST_BONE;
			case NONE, WASH, REPAIR -> List.of();
		};
	}

	public static int chunkTicks(final HarvestAction action, final int index) {
		final int[] ticks = ticks(action);
		// The index wraps in both directions: for skinning, index 4 gives 54 and index -1 gives
		// 50. Actions with no table get a 20-tick default.
		return ticks.length == 0 ? 20 : ticks[Math.floorMod(index, ticks.length)];
	}

	public static int chunkCount(final HarvestAction action) {
		return ticks(action).length;
	}

	public static int nominalStageTicks(final HarvestAction action) {
		int sum = 0;
		for (final int tick : ticks(action)) sum += tick;
		return sum;
	}

	private static int[] ticks(final HarvestAction action) {
		return switch (action) {
			case SKIN -> SKIN_TICKS;
			case BUTCHER, QUARTER, GUT -> BUTCHER_TICKS;
			case DEBONE -> BONE_TICKS;
			case NONE, WASH, REPAIR -> new int[0];
		};
	}

	/** Tracks which sound chunk of a running action plays next. */
	public static final class Playback {
		private final HarvestAction action;
		private final int durationTicks;
		private int nextTick;
		private int nextChunk;
		private boolean stopped;

		public Playback(final HarvestAction action, final int durationTicks) {
			// The check guarantees a non-empty tick table, so the modulo in poll never divides by
			// zero.
			if (!hasChunks(action) || durationTicks <= 0) {
				throw new IllegalArgumentException("Recorded work requires a supported action and positive duration");
			}
			this.action = action;
			this.durationTicks = durationTicks;
		}

		/** Returns the current chunk when its interval elapsed, otherwise -1. */
		public int poll(final int elapsed) {
			// A chunk comes back only when it is due, elapsed time is non-negative, playback has
			// not stopped, and the time is still inside the duration.
			if (this.stopped || elapsed < this.nextTick || elapsed < 0 || elapsed >= this.durationTicks) return -1;
			final int current = this.nextChunk;
			// The sum is computed as a long and capped so it cannot overflow int. For skinning,
			// poll(0) returns 0 and schedules 38, poll(38) returns 1 and schedules 92, and
			// poll(92) returns 2.
			this.nextTick = (int)Math.min(Integer.MAX_VALUE,
					elapsed + (long)chunkTicks(this.action, current));
			// After the last chunk, playback returns to chunk 0.
			this.nextChunk = (current + 1) % chunkCount(this.action);
			return current;
		}

		/**
		 * Returns true only on the first call; after that, poll always answers -1.
		 */
		public boolean stop() {
			if (this.stopped) return false;
			this.stopped = true;
			return true;
		}
	}
}
