// Stand-in for the game's ChunkAccess: plain, only what b7_core calls.
package net.minecraft.world.level.chunk;

import java.util.HashMap;
import java.util.Map;
import java.util.function.Supplier;

import de.calsator.neofab.neoforge.attachment.AttachmentType;
import net.minecraft.core.BlockPos;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.status.ChunkStatus;
import net.minecraft.world.level.levelgen.Heightmap;

/** A 16 x 16 column of blocks; carries the loader's attachments. */
public abstract class ChunkAccess implements BlockGetter {
    protected final ChunkPos chunkPos;
    // Loader attachments of this chunk: type -> value.
    private final Map<AttachmentType<?>, Object> attachments = new HashMap<>();

    protected ChunkAccess(ChunkPos chunkPos) {
        this.chunkPos = chunkPos;
    }

    @Override
    public abstract BlockState getBlockState(BlockPos pos);

    /** Writes the state and returns the one it replaced (a level chunk gives null when nothing changed). */
    public abstract BlockState setBlockState(BlockPos pos, BlockState state, int flags);

    public ChunkPos getPos() {
        return chunkPos;
    }

    public int getMinY() {
        // Fixed overworld bounds here; in the game the level's dimension sets them.
        return -64;
    }

    public int getMaxY() {
        return 319;
    }

    public abstract ChunkStatus getPersistedStatus();

    /** The stand-in saves nothing, so there is no dirty flag to keep. */
    public void markUnsaved() {
    }

    /** One above the highest block of the column that blocks motion (leaves skipped for the NO_LEAVES type); min y when none. */
    public int getHeight(Heightmap.Types type, int localX, int localZ) {
        int x = chunkPos.getMinBlockX() + (localX & 15);
        int z = chunkPos.getMinBlockZ() + (localZ & 15);
        for (int y = getMaxY(); y >= getMinY(); y--) {
            BlockPos pos = new BlockPos(x, y, z);
            BlockState state = getBlockState(pos);
            // Unlike the game, which reads stored heightmaps whose motion-blocking types also stop
            // at fluids, this scans down the column and passes liquids, since they have no
            // collision here.
            if (state.isAir() || state.getCollisionShape(this, pos).isEmpty()) continue;
            if (type == Heightmap.Types.MOTION_BLOCKING_NO_LEAVES && state.is(net.minecraft.tags.BlockTags.LEAVES)) continue;
            return y + 1;
        }
        return getMinY();
    }

    // ---- loader attachments ----

    @SuppressWarnings("unchecked")
    public <T> T getData(AttachmentType<T> type) {
        return (T) attachments.computeIfAbsent(type, t -> type.createDefault());
    }

    public <T> T getData(Supplier<AttachmentType<T>> type) {
        return getData(type.get());
    }

    @SuppressWarnings("unchecked")
    public <T> T setData(AttachmentType<T> type, T value) {
        return (T) attachments.put(type, value);
    }

    @SuppressWarnings("unchecked")
    public <T> T removeData(AttachmentType<T> type) {
        return (T) attachments.remove(type);
    }

    @SuppressWarnings("unchecked")
    public <T> T getExistingDataOrNull(AttachmentType<T> type) {
        return (T) attachments.get(type);
    }

    // The host's chunk save: the saved form of every attachment that is saved.
    @SuppressWarnings("unchecked")
    public Map<AttachmentType<?>, Object> saveAttachments() {
        Map<AttachmentType<?>, Object> saved = new HashMap<>();
        attachments.forEach((type, value) -> {
            Object data = ((AttachmentType<Object>) type).save(value);
            if (data != null) saved.put(type, data);
        });
        return saved;
    }

    // The host's chunk load: the attachments become what was saved.
    public void loadAttachments(Map<AttachmentType<?>, Object> saved) {
        attachments.clear();
        saved.forEach((type, data) -> attachments.put(type, type.load(data)));
    }

    public <T> T getExistingDataOrNull(Supplier<AttachmentType<T>> type) {
        return getExistingDataOrNull(type.get());
    }
}
