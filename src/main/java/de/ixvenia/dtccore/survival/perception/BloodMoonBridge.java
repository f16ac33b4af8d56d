/*
 * Reports whether a blood-moon hunt is running in the overworld by calling classes of two optional
 * mods through method handles that are resolved once, on first use. isHuntActive runs initialize,
 * then reuses or refreshes a sample keyed by the server tick count. sample reads the static
 * server-state object, checks its horde-night flag, and then checks the calendar's sky phase for
 * the overworld clock time. Any resolution or invocation failure leaves available false, so later
 * calls return false without sampling; reset clears only the cached sample, not availability.
 */
package de.ixvenia.dtccore.survival.perception;

import de.calsator.neofab.fml.ModList;

import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.Level;

import org.jspecify.annotations.Nullable;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class BloodMoonBridge {
	private static final Logger LOGGER = LoggerFactory.getLogger("DTC Core/BloodMoonBridge");
	private static final String UNDEAD_MOD_ID = "undeadnights";
	private static final String UNDEAD_MAIN_CLASS = "net.petemc.undeadnights.UndeadNights";
	private static final String UNDEAD_STATE_CLASS = "net.petemc.undeadnights.util.StateSaverAndLoader";
	private static final String CALENDAR_CLASS = "de.ixvenia.dtczombie.DtcBloodMoonCalendar";
	/**
	 * With a value of 1, a sample is reused only for repeated calls within the same server tick: a
	 * sample taken at tick 100 is reused at tick 100 (elapsed 0), but tick 101 (elapsed 1) samples
	 * again.
	 */
	private static final int SAMPLE_INTERVAL_TICKS = 1;

	private static boolean initialized;
	private static boolean available;
	/**
	 * Long.MIN_VALUE marks "never sampled": serverTick minus it overflows to a negative number, so
	 * the check below fails and the first call always samples.
	 */
	private static long lastSampleTick = Long.MIN_VALUE;
	private static boolean sampledActive;
	private static @Nullable MethodHandle stateGetter;
	private static @Nullable MethodHandle hordeNightGetter;
	private static @Nullable MethodHandle bloodSkyCheck;

	private BloodMoonBridge() {
	}

	public static boolean isHuntActive(ServerLevel level) {
		if (level.dimension() != Level.OVERWORLD) {
			return false;
		}
		initialize();
		if (!available) {
			return false;
		}
		long serverTick = level.getServer().getTickCount();
		long elapsed = serverTick - lastSampleTick;
		// A negative elapsed value, from the sentinel or from a tick count that moved backwards,
		// forces a fresh sample.
		if (elapsed >= 0L && elapsed < SAMPLE_INTERVAL_TICKS) {
			return sampledActive;
		}
		lastSampleTick = serverTick;
		sampledActive = sample(level);
		return sampledActive;
	}

	public static void reset() {
		lastSampleTick = Long.MIN_VALUE;
		sampledActive = false;
	}

	/**
	 * The initialized flag is set before any lookup, so resolution is attempted at most once per
	 * process, and a failed attempt is not retried.
	 */
	private static synchronized void initialize() {
		if (initialized) {
			return;
		}
		initialized = true;
		String version = ModList.get().getModContainerById(UNDEAD_MOD_ID)
				.map(container -> container.getModInfo().getVersion().toString()).orElse("");
		// Both mods must be loaded; otherwise the handles stay null and available stays false.
		if (!ModList.get().isLoaded(UNDEAD_MOD_ID) || !ModList.get().isLoaded("b7_zombies")) {
			LOGGER.info("Blood-moon target bridge disabled: required owners unavailable");
			return;
		}
		try {
			ClassLoader loader = BloodMoonBridge.class.getClassLoader();
			// Passing false loads each class without running its static initializers.
			Class<?> mainClass = Class.forName(UNDEAD_MAIN_CLASS, false, loader);
			Class<?> stateClass = Class.forName(UNDEAD_STATE_CLASS, false, loader);
			Class<?> calendarClass = Class.forName(CALENDAR_CLASS, false, loader);
			// publicLookup resolves only public members, so the field and both methods must be
			// public.
			var lookup = MethodHandles.publicLookup();
			stateGetter = lookup.findStaticGetter(mainClass, "serverState", stateClass);
			hordeNightGetter = lookup.findVirtual(stateClass, "getHordeNight", MethodType.methodType(boolean.class));
			bloodSkyCheck = lookup.findStatic(calendarClass, "isBloodSkyPhase",
					MethodType.methodType(boolean.class, long.class));
			// available becomes true only after all three handles have resolved.
			available = true;
			LOGGER.info("Blood-moon target bridge accepted dynamically compatible Undead Nights {}", version);
		} catch (ReflectiveOperationException | LinkageError error) {
			available = false;
			LOGGER.warn("Blood-moon target bridge failed closed", error);
		}
	}

	private static boolean sample(ServerLevel level) {
		// Local copies ensure that the null check and the invocations use the same handles.
		MethodHandle getState = stateGetter;
		MethodHandle getHordeNight = hordeNightGetter;
		MethodHandle isBloodSky = bloodSkyCheck;
		if (getState == null || getHordeNight == null || isBloodSky == null) {
			return false;
		}
		try {
			Object state = getState.invoke();
			// The sky-phase check runs only when the state exists and its horde-night flag is
			// true.
			if (state == null || !(boolean) getHordeNight.invoke(state)) {
				return false;
			}
			long clockTime = level.getServer().overworld().getOverworldClockTime();
			return (boolean) isBloodSky.invoke(clockTime);
		} catch (Throwable error) {
			// initialized stays true and reset does not touch available, so one invocation failure
			// disables the bridge for the rest of the process.
			available = false;
			sampledActive = false;
			LOGGER.warn("Blood-moon state sampling failed closed", error);
			return false;
		}
	}
}
