// Stand-in for the loader's Zusatz: plain, only what b7_core calls.
package de.calsator.neofab.zusatz;

import de.calsator.neofab.neoforge.attachment.AttachmentType;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.tags.TagKey;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.chunk.ChunkAccess;

// Helpers of the relocated loader: chunk attachments (delegating to the chunk's own methods)
// and a shared tag.
public class Zusatz {
    public static final TagKey<Block> STORAGE_BLOCKS =
            TagKey.create(Registries.BLOCK, Identifier.fromNamespaceAndPath("c", "storage_blocks"));

    public static <T> T getData(ChunkAccess chunk, AttachmentType<T> type) {
        return chunk.getData(type);
    }

    public static <T> T getExistingDataOrNull(ChunkAccess chunk, AttachmentType<T> type) {
        return chunk.getExistingDataOrNull(type);
    }

    public static <T> void removeData(ChunkAccess chunk, AttachmentType<T> type) {
        chunk.removeData(type);
    }
}
