/*
 * Marks which world-generated blocks may give a natural harvest. During generation, oreWritten and
 * litterWritten record newly placed coal ore, iron ore and paper litter in the chunk's harvest
 * attachment. A later write over a recorded position marks that cell spent. On the server thread,
 * claim spends a cell when a block is broken, provided its stored state text still matches the
 * live block. spentStillCurrent then confirms that the same chunk and the same spent cell are
 * still in place. Every update to the attachment runs inside a lock on the chunk.
 */
package de.ixvenia.dtccore.harvest;

import de.ixvenia.dtccore.registry.ModAttachments;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.WorldGenRegion;
import net.minecraft.world.level.WorldGenLevel;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.ChunkAccess;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.chunk.ProtoChunk;
import net.minecraft.world.level.chunk.status.ChunkStatus;

public final class NaturalHarvestOrigins {
    private NaturalHarvestOrigins() {
    }

    public static NaturalHarvestRules.Material material(BlockState state) {
        if (state.is(Blocks.COAL_ORE) || state.is(Blocks.DEEPSLATE_COAL_ORE)) {
            return NaturalHarvestRules.Material.COAL;
        }
        if (state.is(Blocks.IRON_ORE) || state.is(Blocks.DEEPSLATE_IRON_ORE)) {
            return NaturalHarvestRules.Material.RAW_IRON;
        }
        // Any block with a block entity other than these ores is never a harvest source.
        if (state.hasBlockEntity()) {
            return null;
        }
        // Papierstreu der Dekorationsmod wird ueber den Registry-Namen erkannt.
        return switch (BuiltInRegistries.BLOCK.getKey(state.getBlock()).toString()) {
            case "doomsday_decoration:wastepaper_1",
                    "doomsday_decoration:wastepaper_2",
                    "doomsday_decoration:newspaper",
                    "doomsday_decoration:carton" -> NaturalHarvestRules.Material.PAPER;
            default -> null;
        };
    }

    /** Verbraucht die ueberschriebene Position und erfasst neu geschriebenes Kohle- oder Eisenerz. */
    public static void oreWritten(WorldGenLevel level, BlockPos position, BlockState before, BlockState after) {
        if (level instanceof WorldGenRegion region) {
            // Shifting by 4 gives the chunk coordinate, flooring for negatives. Example: x = 17
            // gives 1 and x = -1 gives -1.
            ChunkAccess chunk = region.getChunk(position.getX() >> 4, position.getZ() >> 4);
            // The overwritten position is spent before any new ore is recorded, so ore placed over
            // a recorded cell does not restore it.
            replaced(chunk, position, before, after);
        }
        NaturalHarvestRules.Material material = material(after);
        if (material == NaturalHarvestRules.Material.COAL || material == NaturalHarvestRules.Material.RAW_IRON) {
            record(level, position, before, after);
        }
    }

    public static void litterWritten(WorldGenLevel level, BlockPos position,
                                     BlockState before, BlockState after) {
        if (material(after) == NaturalHarvestRules.Material.PAPER) {
            record(level, position, before, after);
        }
    }

    private static void record(WorldGenLevel level, BlockPos position, BlockState before, BlockState after) {
        // Only a real block change inside the region's centre chunk is recorded. Writes that spill
        // into neighbouring chunks are ignored.
        if (!(level instanceof WorldGenRegion region) || before.is(after.getBlock())
                || (position.getX() >> 4) != region.getCenter().x()
                || (position.getZ() >> 4) != region.getCenter().z()) {
            return;
        }
        ChunkAccess chunk = region.getChunk(region.getCenter().x(), region.getCenter().z());
        // Recording stops once the chunk's stored status reaches FEATURES. It also requires the
        // chunk to hold exactly the written state at a height inside its range.
        if (!(chunk instanceof ProtoChunk) || chunk.getPersistedStatus().isOrAfter(ChunkStatus.FEATURES)
                || chunk.getBlockState(position) != after
                || !inside(chunk, position)) {
            return;
        }
        // The lock makes the read, change and write of the attachment a single step for every
        // caller that locks the same chunk.
        synchronized (chunk) {
            NaturalHarvestData old = chunk.getExistingDataOrNull(ModAttachments.NATURAL_HARVEST.get());
            if (old == null) {
                old = NaturalHarvestData.EMPTY;
            }
            NaturalHarvestData next = old.record(position.asLong(), after.toString());
            // Skips the write when the cell list is full or the position is already known.
            if (next != old) {
                chunk.setData(ModAttachments.NATURAL_HARVEST.get(), next);
            }
        }
    }

    /** Markiert eine erfasste Position als verbraucht, sobald ihr Blockzustand ersetzt wird. */
    public static void replaced(ChunkAccess chunk, BlockPos position, BlockState before, BlockState after) {
        // If the state did not change, nothing is spent.
        if (before == after || !inside(chunk, position)) {
            return;
        }
        synchronized (chunk) {
            NaturalHarvestData old = chunk.getExistingDataOrNull(ModAttachments.NATURAL_HARVEST.get());
            if (old == null) {
                return;
            }
            NaturalHarvestData next = old.consume(position.asLong());
            if (next != old) {
                chunk.setData(ModAttachments.NATURAL_HARVEST.get(), next);
            }
        }
    }

    /** Verbraucht die Ernteerlaubnis einer Position atomar, sofern der erfasste Zustand noch passt. */
    static Origin claim(ServerLevel level, BlockPos position, BlockState state) {
        // Claims happen only on the server thread and only for blocks that map to a material.
        if (!level.getServer().isSameThread() || material(state) == null) {
            return null;
        }
        LevelChunk chunk = level.getChunkSource().getChunkNow(position.getX() >> 4, position.getZ() >> 4);
        if (chunk == null || chunk.getBlockState(position) != state) {
            return null;
        }
        synchronized (chunk) {
            NaturalHarvestData data = chunk.getExistingDataOrNull(ModAttachments.NATURAL_HARVEST.get());
            NaturalHarvestData.Cell cell = data == null ? null : data.find(position.asLong());
            // A missing, already spent or state-mismatched cell gives no claim. A cell is spent at
            // most once.
            if (cell == null || cell.spent() || !cell.state().equals(state.toString())) {
                return null;
            }
            NaturalHarvestData next = data.consume(position.asLong());
            chunk.setData(ModAttachments.NATURAL_HARVEST.get(), next);
            // The Origin keeps the exact spent cell object for the identity check in
            // spentStillCurrent.
            return new Origin(chunk, position.immutable(), state, next.find(position.asLong()));
        }
    }

    static boolean spentStillCurrent(ServerLevel level, Origin origin) {
        // The loaded chunk must be the same object the claim used. A reloaded chunk fails.
        if (!level.getServer().isSameThread()
                || level.getChunkSource().getChunkNow(origin.position.getX() >> 4, origin.position.getZ() >> 4)
                != origin.chunk) {
            return false;
        }
        NaturalHarvestData data = origin.chunk.getExistingDataOrNull(ModAttachments.NATURAL_HARVEST.get());
        // Identity comparison: any later replacement of the attachment or the cell makes this
        // false.
        return data != null && data.find(origin.position.asLong()) == origin.spent && origin.spent.spent();
    }

    private static boolean inside(ChunkAccess chunk, BlockPos position) {
        // Y bounds are inclusive on both ends.
        return (position.getX() >> 4) == chunk.getPos().x()
                && (position.getZ() >> 4) == chunk.getPos().z()
                && position.getY() >= chunk.getMinY()
                && position.getY() <= chunk.getMaxY();
    }

    record Origin(LevelChunk chunk, BlockPos position, BlockState state, NaturalHarvestData.Cell spent) {
    }
}
