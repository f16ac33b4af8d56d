/*
 * Chooses a random ToolTier from six integer weights loaded from data-pack JSON. A reload listener
 * decodes each file under the tier_distributions directory into a Definition. It then copies the
 * survival entry's weights into two shared volatile fields, or restores the built-in table if that
 * entry is absent. roll reads those fields on every call, so new weights apply after the next
 * reload.
 */
package de.ixvenia.dtccore.tier;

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
import net.minecraft.util.RandomSource;
import net.minecraft.util.profiling.ProfilerFiller;

import org.slf4j.Logger;

@EventBusSubscriber(modid = "b7_core")
public final class TierDistribution
{
    private static final Logger LOGGER = LogUtils.getLogger();
    private static final Identifier SURVIVAL = DtcCore.id("survival");
    /**
     * One weight per tier in ToolTier declaration order; they sum to 100, which matches the value
     * totalWeight is reset to alongside them.
     */
    private static final int[] DEFAULT_WEIGHTS = {35, 25, 18, 12, 7, 3};
    private static final FileToIdConverter RESOURCE_LISTER = FileToIdConverter.json("b7_core/tier_distributions");
    private static final ListenerKey<ReloadListener> LISTENER_KEY = ListenerKey.create(DtcCore.id("tier_distributions"));
    private static volatile int[] weights = DEFAULT_WEIGHTS.clone();
    private static volatile int totalWeight = 100;

    private TierDistribution()
    {
    }

    @SubscribeEvent
    public static void onAddServerReloadListeners(AddServerReloadListenersEvent event)
    {
        event.addRetainedListener(LISTENER_KEY, new ReloadListener());
    }

    public static ToolTier roll(RandomSource random)
    {
        int[] current = weights;
        // Draws from 0 to totalWeight minus one, then subtracts weights in turn until the
        // remainder goes negative. With the defaults, a draw of 40 becomes 5 after 35, then -20
        // after 25, selecting index 1, TIER_2.
        int roll = random.nextInt(totalWeight);

        for (int index = 0; index < current.length; index++)
        {
            roll -= current[index];
            if (roll < 0)
            {
                // Relies on each weight's index matching ToolTier declaration order, so reordering
                // the tiers reassigns the weights.
                return ToolTier.values()[index];
            }
        }

        return ToolTier.TIER_6;
    }

    public static int[] weights()
    {
        // Returns a copy, so callers cannot alter the array that roll reads.
        return weights.clone();
    }

    private static final class ReloadListener extends SimpleJsonResourceReloadListener<Definition>
    {
        private ReloadListener()
        {
            super(Definition.CODEC, RESOURCE_LISTER);
        }

        @Override
        protected void apply(
            Map<Identifier, Definition> preparations,
            ResourceManager resourceManager,
            ProfilerFiller profiler
        )
        {
            Definition definition = preparations.get(SURVIVAL);
            if (definition == null)
            {
                weights = DEFAULT_WEIGHTS.clone();
                totalWeight = 100;
                LOGGER.warn(
                    "Missing {}; using safe Survival Tier weights {}",
                    SURVIVAL,
                    java.util.Arrays.toString(DEFAULT_WEIGHTS)
                );
                return;
            }

            // The decoded list holds six values from 1 to 1,000,000, so the total lies between 6
            // and 6,000,000 and fits in an int.
            int[] compiled = definition.weights().stream().mapToInt(Integer::intValue).toArray();
            int total = definition.weights().stream().mapToInt(Integer::intValue).sum();
            weights = compiled;
            totalWeight = total;
            LOGGER.info("Loaded Survival Tier weights {} (total={})", definition.weights(), total);
        }
    }

    public record Definition(java.util.List<Integer> weights)
    {
        /**
         * Rejects any weight outside 1 to 1,000,000 and any list whose length differs from the
         * ToolTier count, so a malformed file fails to decode rather than yielding a Definition.
         */
        private static final Codec<java.util.List<Integer>> WEIGHTS_CODEC = Codec.intRange(1, 1_000_000)
            .listOf()
            .validate(values -> values.size() == ToolTier.values().length
                ? DataResult.success(values)
                : DataResult.error(() -> "Exactly six positive Tier weights are required"));

        public static final Codec<Definition> CODEC = RecordCodecBuilder.create(instance -> instance.group(
            WEIGHTS_CODEC.fieldOf("weights").forGetter(Definition::weights)
        ).apply(instance, Definition::new));

        public Definition
        {
            weights = java.util.List.copyOf(weights);
        }
    }
}
