/*
 * Blocks server-side block breaks and entity placements wherever the area-protection API denies
 * them, by cancelling the event before it takes effect. register hooks both handlers onto the
 * event bus, and nothing is vetoed until it has run. A break is checked against the hit block and
 * every part of the damage assembly resolved for it. A placement is checked at its own position
 * and, for multi-block placements, at each replaced position. Both handlers leave
 * already-cancelled events and non-server levels alone, and the class keeps no state.
 */
package de.ixvenia.dtccore.protection;

import de.ixvenia.dtccore.api.AreaProtectionApi;
import de.ixvenia.dtccore.api.DamageAssemblyDefinition;
import de.ixvenia.dtccore.blockhp.DamageAssemblies;

import java.util.List;
import java.util.function.Predicate;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.neoforged.bus.api.EventPriority;
import de.calsator.neofab.neoforge.common.NeoForge;
import de.calsator.neofab.neoforge.common.util.BlockSnapshot;
import de.calsator.neofab.neoforge.event.level.BlockEvent;
import de.calsator.neofab.neoforge.event.level.block.BreakBlockEvent;

import org.jspecify.annotations.Nullable;

/**
 * Enforces {@link AreaProtectionApi} vetoes for block breaks ({@link BreakBlockEvent}) and
 * entity placements ({@link BlockEvent.EntityPlaceEvent}) on the server.
 */
public final class AreaProtectionEvents {
    private AreaProtectionEvents() {
    }

    public static void register() {
        // HIGH priority lets these vetoes run before listeners at normal or lower priority react
        // to the same event.
        NeoForge.EVENT_BUS.addListener(EventPriority.HIGH, AreaProtectionEvents::onBreak);
        NeoForge.EVENT_BUS.addListener(EventPriority.HIGH, AreaProtectionEvents::onPlace);
    }

    /** True if {@code operation} is denied at the hit block or at any part of {@code assembly}. */
    public static boolean isAssemblyDenied(
        ServerLevel level,
        BlockPos hit,
        DamageAssemblyDefinition assembly,
        AreaProtectionApi.Operation operation,
        @Nullable Entity actor
    ) {
        // The predicate captures level, operation and actor, so anyDenied only has to walk
        // positions; actor may be null when no entity is involved.
        return anyDenied(hit, assembly.parts(), pos -> AreaProtectionApi.isDenied(level, pos, operation, actor));
    }

    /** Tests {@code hit} first, then every other part. */
    static boolean anyDenied(BlockPos hit, List<BlockPos> parts, Predicate<BlockPos> denied) {
        // The hit block is tested first so a denied hit returns at once without scanning parts;
        // later parts equal to hit are skipped so it is never tested twice. Example: parts [A,
        // hit, B] with only B denied tests hit, A, then B and returns true. With empty parts the
        // result is just the hit test.
        if (denied.test(hit)) {
            return true;
        }
        for (BlockPos part : parts) {
            if (!part.equals(hit) && denied.test(part)) {
                return true;
            }
        }
        return false;
    }

    private static void onBreak(BreakBlockEvent event) {
        // A cancelled event is left untouched, and the ServerLevel pattern both filters out client
        // levels and supplies the level the API needs.
        if (event.isCanceled() || !(event.getLevel() instanceof ServerLevel level)) {
            return;
        }

        // Resolving the assembly means breaking one block is refused when any part of its assembly
        // lies in a denied area, not just the block itself.
        DamageAssemblyDefinition assembly = DamageAssemblies.resolve(level, event.getPos(), event.getState());
        if (isAssemblyDenied(level, event.getPos(), assembly, AreaProtectionApi.Operation.BREAK, event.getPlayer())) {
            event.setCanceled(true);
            // The client is flagged for notification so it learns the break was cancelled.
            event.setNotifyClient(true);
        }
    }

    private static void onPlace(BlockEvent.EntityPlaceEvent event) {
        if (event.isCanceled() || !(event.getLevel() instanceof ServerLevel level)) {
            return;
        }

        // The entity doing the placing is passed as actor; a denied primary position cancels at
        // once and skips the multi-place scan.
        if (AreaProtectionApi.isDenied(level, event.getPos(), AreaProtectionApi.Operation.PLACE, event.getEntity())) {
            event.setCanceled(true);
            return;
        }

        // A multi-place is denied as a whole if any replaced position is denied.
        if (event instanceof BlockEvent.EntityMultiPlaceEvent multi) {
            // The first denied replaced position cancels the whole placement and returns, so the
            // remaining snapshots are not checked.
            for (BlockSnapshot snapshot : multi.getReplacedBlockSnapshots()) {
                if (AreaProtectionApi.isDenied(level, snapshot.getPos(), AreaProtectionApi.Operation.PLACE, event.getEntity())) {
                    event.setCanceled(true);
                    return;
                }
            }
        }
    }
}
