/*
 * Keeps the server's active hazard tuning as a single Definition that is replaced whole on each
 * data reload. A listener added through the server reload event decodes the JSON files under
 * b7_core/danger_rules and publishes only the one whose id is PRODUCTION_ID, falling back to
 * SAFE_DEFAULT when that id is absent. Readers call current() and get whichever Definition was
 * published last. The timer size and the drain and recovery rates are pinned by both the codec and
 * the constructor, so data can tune only the other fields.
 */
package de.ixvenia.dtccore.survival.hazard;

import com.mojang.logging.LogUtils;
import com.mojang.serialization.Codec;
import com.mojang.serialization.DataResult;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import net.neoforged.bus.api.SubscribeEvent;
import de.calsator.neofab.fml.common.EventBusSubscriber;
import de.calsator.neofab.neoforge.event.AddServerReloadListenersEvent;
import de.calsator.neofab.neoforge.resource.ListenerKey;
import de.ixvenia.dtccore.DtcCore;

import java.util.Map;

import net.minecraft.resources.FileToIdConverter;
import net.minecraft.resources.Identifier;
import net.minecraft.server.packs.resources.ResourceManager;
import net.minecraft.server.packs.resources.SimpleJsonResourceReloadListener;
import net.minecraft.util.profiling.ProfilerFiller;

import org.slf4j.Logger;

@EventBusSubscriber(modid = "b7_core")
public final class DangerRules {
    private static final Logger LOGGER = LogUtils.getLogger();

    /**
     * Only the file with this id is applied. Any other file in the directory is decoded but
     * ignored.
     */
    private static final Identifier PRODUCTION_ID = DtcCore.id("phase_6");

    /**
     * Maps each JSON file in this resource directory to an id made of its namespace and its path
     * with the prefix and ".json" removed.
     */
    private static final FileToIdConverter RESOURCES = FileToIdConverter.json("b7_core/danger_rules");

    private static final ListenerKey<ReloadListener> LISTENER_KEY =
            ListenerKey.create(DtcCore.id("danger_rules"));

    /**
     * In component order: max 3600, drain 20, recovery 10, damage every 80 ticks, 1.0 health
     * points, shelter cache 40, 3 zone confirmations, low warning 600, correction sync 100. Each
     * value lies inside the codec ranges.
     */
    private static final Definition SAFE_DEFAULT = new Definition(
            3_600, 20, 10, 80, 1.0F, 40, 3, 600, 100);

    /**
     * volatile, so a Definition assigned in apply is seen by any thread that reads current()
     * afterwards.
     */
    private static volatile Definition current = SAFE_DEFAULT;

    private DangerRules() {
    }

    @SubscribeEvent
    public static void onAddServerReloadListeners(AddServerReloadListenersEvent event) {
        // A new listener instance is added under LISTENER_KEY each time the event fires.
        event.addRetainedListener(LISTENER_KEY, new ReloadListener());
    }

    /**
     * Callers should read this once per operation so that every field they use comes from the same
     * Definition.
     */
    public static Definition current() {
        return current;
    }

    public record Definition(
            int maximumTimerTicks,
            int outdoorDrainTicks,
            int recoveryTicks,
            int damageIntervalTicks,
            float damageHealthPoints,
            int shelterCacheTicks,
            int zoneConfirmations,
            int lowWarningTicks,
            int correctionSyncTicks
    ) {
        /**
         * Every field uses fieldOf, so a file missing any key fails to decode, unlike the optional
         * fields of DangerPlayerData. The single-point ranges pin the max timer to 3600, drain to
         * 20 and recovery to 10.
         */
        public static final Codec<Definition> CODEC = RecordCodecBuilder.create((instance) -> instance.group(
                Codec.intRange(3_600, 3_600).fieldOf("maximum_timer_ticks")
                        .forGetter(Definition::maximumTimerTicks),
                Codec.intRange(20, 20).fieldOf("outdoor_drain_ticks")
                        .forGetter(Definition::outdoorDrainTicks),
                Codec.intRange(10, 10).fieldOf("recovery_ticks")
                        .forGetter(Definition::recoveryTicks),
                Codec.intRange(20, 1_200).fieldOf("damage_interval_ticks")
                        .forGetter(Definition::damageIntervalTicks),
                Codec.FLOAT.validate((value) -> value > 0.0F && value <= 20.0F
                        ? DataResult.success(value)
                        : DataResult.error(() -> "damage_health_points must be in (0,20]"))
                        .fieldOf("damage_health_points")
                        .forGetter(Definition::damageHealthPoints),
                Codec.intRange(20, 200).fieldOf("shelter_cache_ticks")
                        .forGetter(Definition::shelterCacheTicks),
                Codec.intRange(2, 8).fieldOf("zone_confirmations")
                        .forGetter(Definition::zoneConfirmations),
                Codec.intRange(0, 3_600).fieldOf("low_warning_ticks")
                        .forGetter(Definition::lowWarningTicks),
                Codec.intRange(40, 400).fieldOf("correction_sync_ticks")
                        .forGetter(Definition::correctionSyncTicks)
        ).apply(instance, Definition::new));

        /**
         * Repeats the pins for Definitions built in code. DangerPlayerData clamps to its own
         * MAX_TIMER_TICKS of 3600, so a different maximum here would disagree with the stored
         * bound.
         */
        public Definition {
            if (maximumTimerTicks != 3_600) {
                throw new IllegalArgumentException("maximum timer contract");
            }
            if (outdoorDrainTicks != 20 || recoveryTicks != 10) {
                throw new IllegalArgumentException("timer rate contract");
            }
        }
    }

    private static final class ReloadListener
            extends SimpleJsonResourceReloadListener<Definition> {
        private ReloadListener() {
            super(Definition.CODEC, RESOURCES);
        }

        @Override
        protected void apply(
                Map<Identifier, Definition> preparations,
                ResourceManager resourceManager,
                ProfilerFiller profiler
        ) {
            // When the map has no entry for PRODUCTION_ID the default is published again, so a
            // reload never leaves earlier values in place.
            current = preparations.getOrDefault(PRODUCTION_ID, SAFE_DEFAULT);
            if (!preparations.containsKey(PRODUCTION_ID)) {
                LOGGER.warn("Missing {}; using strict Phase-6 danger defaults", PRODUCTION_ID);
            }
            LOGGER.info(
                    "Loaded Phase-6 danger rules: max={} drain={} recovery={} damage={} every={} ticks",
                    current.maximumTimerTicks(),
                    current.outdoorDrainTicks(),
                    current.recoveryTicks(),
                    current.damageHealthPoints(),
                    current.damageIntervalTicks()
            );
        }
    }
}
