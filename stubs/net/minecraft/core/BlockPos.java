// Stand-in for the game's BlockPos: plain, only what b7_core calls.
package net.minecraft.core;

import net.minecraft.world.phys.Vec3;

/** An immutable block position; MutableBlockPos is the changeable kind. */
public class BlockPos extends Vec3i {
    // asLong packs x (26 bits), z (26 bits) and y (12 bits), as x << 38 | z << 12 | y.
    private static final int XZ_BITS = 26;
    private static final int Y_BITS = 12;
    private static final long XZ_MASK = (1L << XZ_BITS) - 1;
    private static final long Y_MASK = (1L << Y_BITS) - 1;
    private static final int X_OFFSET = XZ_BITS + Y_BITS;
    private static final int Z_OFFSET = Y_BITS;

    public BlockPos(int x, int y, int z) {
        super(x, y, z);
    }

    public static long asLong(int x, int y, int z) {
        return ((long) x & XZ_MASK) << X_OFFSET | ((long) z & XZ_MASK) << Z_OFFSET | (long) y & Y_MASK;
    }

    public static int getX(long packed) {
        return (int) (packed << (64 - X_OFFSET - XZ_BITS) >> (64 - XZ_BITS));
    }

    public static int getY(long packed) {
        return (int) (packed << (64 - Y_BITS) >> (64 - Y_BITS));
    }

    public static int getZ(long packed) {
        return (int) (packed << (64 - Z_OFFSET - XZ_BITS) >> (64 - XZ_BITS));
    }

    public static BlockPos of(long packed) {
        return new BlockPos(getX(packed), getY(packed), getZ(packed));
    }

    public static BlockPos containing(double x, double y, double z) {
        return new BlockPos((int) Math.floor(x), (int) Math.floor(y), (int) Math.floor(z));
    }

    public static BlockPos containing(Vec3 position) {
        return containing(position.x, position.y, position.z);
    }

    public long asLong() {
        return asLong(getX(), getY(), getZ());
    }

    public BlockPos immutable() {
        return this;
    }

    /**
     * This stub always builds a new position, even for zero steps, where the game returns this for
     * zero steps; the relative methods above and below with distance 0 also get a new position
     * here.
     */
    public BlockPos offset(int dx, int dy, int dz) {
        return new BlockPos(getX() + dx, getY() + dy, getZ() + dz);
    }

    public BlockPos relative(Direction direction) {
        return offset(direction.getStepX(), direction.getStepY(), direction.getStepZ());
    }

    public BlockPos relative(Direction direction, int distance) {
        return offset(direction.getStepX() * distance, direction.getStepY() * distance, direction.getStepZ() * distance);
    }

    public BlockPos above() {
        return relative(Direction.UP);
    }

    public BlockPos above(int distance) {
        return relative(Direction.UP, distance);
    }

    public BlockPos below() {
        return relative(Direction.DOWN);
    }

    public BlockPos east() {
        return relative(Direction.EAST);
    }

    /** The middle of the block. */
    public Vec3 getCenter() {
        return new Vec3(getX() + 0.5, getY() + 0.5, getZ() + 0.5);
    }

    /** A position that is moved in place, as a cursor over many blocks. */
    public static class MutableBlockPos extends BlockPos {
        public MutableBlockPos() {
            super(0, 0, 0);
        }

        public MutableBlockPos set(int x, int y, int z) {
            this.x = x;
            this.y = y;
            this.z = z;
            return this;
        }

        @Override
        public BlockPos immutable() {
            return new BlockPos(getX(), getY(), getZ());
        }
    }
}
