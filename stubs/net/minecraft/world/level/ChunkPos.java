// Stand-in for the game's ChunkPos: plain, only what b7_core calls.
package net.minecraft.world.level;

import net.minecraft.core.BlockPos;

public record ChunkPos(int x, int z) {
    public static ChunkPos containing(BlockPos pos) {
        return new ChunkPos(pos.getX() >> 4, pos.getZ() >> 4);
    }

    public static ChunkPos unpack(long packed) {
        return new ChunkPos((int) packed, (int) (packed >>> 32));
    }

    public long pack() {
        return (x & 0xFFFFFFFFL) | ((long) z << 32);
    }

    public int getMinBlockX() {
        return x << 4;
    }

    public int getMinBlockZ() {
        return z << 4;
    }

    public int getMaxBlockX() {
        return (x << 4) + 15;
    }

    public int getMaxBlockZ() {
        return (z << 4) + 15;
    }
}
