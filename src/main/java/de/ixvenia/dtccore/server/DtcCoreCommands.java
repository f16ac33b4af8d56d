/*
 * Builds the operator-only /dtccore command tree and implements its handlers. They read or change
 * the tool tier on the player's main-hand stack, count tier problems across the inventory, write a
 * block-damage audit under the server directory, and print a one-line metrics report. register()
 * must run first so that onRegisterCommands is attached to the NeoForge event bus and can add the
 * tree when commands are registered. Every tier handler asks TieredToolSystem.resolve whether a
 * stack can carry a tier at all, and reads the stored value from the TOOL_TIER data component,
 * where 0 stands for no tier. Each handler reports through the command source and returns an int
 * that becomes the command's result.
 */
package de.ixvenia.dtccore.server;

import com.mojang.brigadier.arguments.IntegerArgumentType;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

import de.calsator.neofab.Bruecke;
import de.calsator.neofab.Bruecke2;
import de.calsator.neofab.neoforge.common.NeoForge;
import de.calsator.neofab.neoforge.event.RegisterCommandsEvent;
import de.ixvenia.dtccore.blockhp.BlockDamageRegistryAudit;
import de.ixvenia.dtccore.entity.CarcassEntity;
import de.ixvenia.dtccore.registry.ModDataComponents;
import de.ixvenia.dtccore.survival.scent.ScentRegistry;
import de.ixvenia.dtccore.tier.TieredToolSystem;
import de.ixvenia.dtccore.tier.ToolTier;

import java.io.IOException;
import java.nio.file.Path;
import java.util.Locale;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.monster.zombie.Zombie;
import net.minecraft.world.item.ItemStack;

public final class DtcCoreCommands {
    private DtcCoreCommands() {
    }

    public static void register() {
        Bruecke.addListener(NeoForge.EVENT_BUS, DtcCoreCommands::onRegisterCommands, RegisterCommandsEvent.class);
    }

    private static void onRegisterCommands(RegisterCommandsEvent event) {
        // The permission check sits on the root literal, so every subcommand inherits it.
        // Brigadier bounds the set argument to 1..6, so setTier never receives a value outside
        // that range.
        event.getDispatcher().register(
            Commands.literal("dtccore")
                .requires(Commands.hasPermission(Commands.LEVEL_GAMEMASTERS))
                .then(Commands.literal("metrics")
                    .executes(context -> reportMetrics(context.getSource())))
                .then(Commands.literal("tier")
                    .then(Commands.literal("show")
                        .executes(context -> showTier(context.getSource())))
                    .then(Commands.literal("set")
                        .then(Commands.argument("value", IntegerArgumentType.integer(1, 6))
                            .executes(context -> setTier(
                                context.getSource(),
                                IntegerArgumentType.getInteger(context, "value")
                            ))))
                    .then(Commands.literal("random")
                        .executes(context -> randomTier(context.getSource())))
                    .then(Commands.literal("diagnose")
                        .executes(context -> diagnoseTiers(context.getSource()))))
                .then(Commands.literal("block_damage_audit")
                    .executes(context -> writeBlockDamageAudit(context.getSource())))
        );
    }

    /**
     * An item that resolve rejects sends a failure and returns 0. A supported stack with no stored
     * tier also returns 0, but it still sends a success message.
     */
    private static int showTier(CommandSourceStack source) throws CommandSyntaxException {
        ItemStack stack = source.getPlayerOrException().getMainHandItem();
        var resolved = TieredToolSystem.resolve(stack).orElse(null);
        if (resolved == null) {
            source.sendFailure(Component.literal("Das gehaltene Item unterstützt kein DTC-Tier."));
            return 0;
        }
        // A missing component reads as 0, and the message then shows the tier as not assigned
        // instead of a number.
        int tier = Bruecke2.dc_getOrDefault(stack, ModDataComponents.TOOL_TIER, 0);
        source.sendSuccess(
            () -> Component.literal("DTC-Tier: " + (tier == 0 ? "nicht vergeben" : tier)
                + " · Familie: " + resolved.family().serializedName()),
            false
        );
        return tier;
    }

    private static int setTier(CommandSourceStack source, int number) throws CommandSyntaxException {
        ItemStack stack = source.getPlayerOrException().getMainHandItem();
        // A null result from setTier means the stack cannot hold a tier. On success the message is
        // also broadcast to other operators, because the second sendSuccess argument is true.
        if (TieredToolSystem.setTier(stack, number) == null) {
            source.sendFailure(Component.literal("Das gehaltene Item unterstützt kein DTC-Tier."));
            return 0;
        }
        source.sendSuccess(() -> Component.literal("DTC-Tier dauerhaft auf " + number + " gesetzt."), true);
        return number;
    }

    private static int randomTier(CommandSourceStack source) throws CommandSyntaxException {
        var player = source.getPlayerOrException();
        ItemStack stack = player.getMainHandItem();
        if (TieredToolSystem.resolve(stack).isEmpty()) {
            source.sendFailure(Component.literal("Das gehaltene Item unterstützt kein DTC-Tier."));
            return 0;
        }
        // Removing TOOL_TIER before assignCreativeTier means the stack enters the assignment with
        // no stored tier. The new tier is drawn from the player's own random source.
        Bruecke2.dc_remove(stack, ModDataComponents.TOOL_TIER);
        ToolTier tier = TieredToolSystem.assignCreativeTier(stack, player.getRandom());
        source.sendSuccess(() -> Component.literal("Neuer gleichverteilter Test-Tier: " + tier.number()), true);
        return tier.number();
    }

    private static int diagnoseTiers(CommandSourceStack source) throws CommandSyntaxException {
        var player = source.getPlayerOrException();
        int checked = 0;
        int missing = 0;
        int invalid = 0;
        // This walks every inventory slot. Stacks that resolve rejects, including empty ones, are
        // skipped and are not counted as checked.
        for (ItemStack stack : player.getInventory()) {
            if (TieredToolSystem.resolve(stack).isEmpty()) {
                continue;
            }
            checked++;
            int tier = Bruecke2.dc_getOrDefault(stack, ModDataComponents.TOOL_TIER, 0);
            // A tier of 0 counts as missing, and a value outside 1..6 counts as invalid. For
            // example, a stored 7 adds one to invalid and forces the command result to 0.
            if (tier == 0) {
                missing++;
            } else if (tier < 1 || tier > 6) {
                invalid++;
            }
        }
        // These copies are effectively final, which the lambda below needs in order to capture the
        // counters.
        int resultChecked = checked;
        int resultMissing = missing;
        int resultInvalid = invalid;
        source.sendSuccess(() -> Component.literal("DTC-Tierdiagnose: "
            + resultChecked + " tierfähige Stacks, "
            + resultMissing + " ohne Tier, "
            + resultInvalid + " ungültig."), false);
        // Missing tiers do not zero the result; only invalid ones do. For example, 4 tierable
        // stacks with 1 missing and 0 invalid return 4.
        return invalid == 0 ? checked : 0;
    }

    private static int writeBlockDamageAudit(CommandSourceStack source) {
        try {
            // The audit goes to dtc-audits/block-damage under the server directory. An IOException
            // from write is reported as a failure and returns 0.
            Path directory = source.getServer().getServerDirectory()
                .resolve("dtc-audits").resolve("block-damage");
            BlockDamageRegistryAudit.Summary summary = BlockDamageRegistryAudit.write(directory);
            source.sendSuccess(() -> Component.literal(
                "DTC block-damage audit: " + summary.items() + " items, "
                    + summary.reviewRequired() + " REVIEW_REQUIRED -> "
                    + directory.toAbsolutePath()
            ), false);
            return summary.items();
        } catch (IOException exception) {
            source.sendFailure(Component.literal(
                "Could not write DTC block-damage audit: " + exception.getMessage()
            ));
            return 0;
        }
    }

    private static int reportMetrics(CommandSourceStack source) {
        int carcasses = 0;
        int zombies = 0;
        // The count covers every entity in the source's level. The carcass test comes first, so an
        // entity matching both types is counted only as a carcass.
        for (Entity entity : source.getLevel().getAllEntities()) {
            if (entity instanceof CarcassEntity) {
                carcasses++;
            } else if (entity instanceof Zombie) {
                zombies++;
            }
        }
        var scent = ScentRegistry.forLevel(source.getLevel()).metrics();
        long worstNanos = 0;
        // The worst value over the recent tick-time samples starts at 0, so an empty sample array
        // reports 0 ms.
        for (long nanos : source.getServer().getTickTimesNanos()) {
            worstNanos = Math.max(worstNanos, nanos);
        }
        Runtime runtime = Runtime.getRuntime();
        // Used heap is total minus free memory at this instant, a single snapshot rather than a
        // peak.
        long usedHeap = runtime.totalMemory() - runtime.freeMemory();
        // Locale.ROOT keeps the decimal separator a period on any server locale, so the key=value
        // line parses the same everywhere. Nanoseconds are divided by 1_000_000.0 to get
        // milliseconds, so 50_000_000 ns prints as 50.000.
        String report = String.format(
                Locale.ROOT,
                "DTC_METRICS carcasses=%d zombies=%d sources=%d chunks=%d "
                        + "queries_total=%d candidates_total=%d path_requests=%d "
                        + "candidate_limit_hits=%d budget_denials=%d "
                        + "chunk_unload_removals=%d unloaded_chunk_rejections=%d "
                        + "avg_tick_ms=%.3f worst_recent_tick_ms=%.3f "
                        + "used_memory_bytes=%d",
                carcasses,
                zombies,
                scent.indexedSources(),
                scent.indexedChunks(),
                scent.totalQueries(),
                scent.totalCandidatesExamined(),
                scent.pathRequests(),
                scent.candidateLimitHits(),
                scent.candidateBudgetDenials(),
                scent.chunkUnloadRemovals(),
                scent.unloadedChunkRejections(),
                source.getServer().getAverageTickTimeNanos() / 1_000_000.0,
                worstNanos / 1_000_000.0,
                usedHeap
        );
        source.sendSuccess(() -> Component.literal(report), false);
        // The command result is the number of indexed scent sources.
        return scent.indexedSources();
    }
}
