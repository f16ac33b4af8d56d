/*
 * Maps a clicked block part to the assembly it belongs to, and to the shape used for ballistic
 * hits at a given damage stage. Both lookups first consult a per-block-id registry of resolvers or
 * shape providers, read under the class lock. They then fall back to built-in handling for doors,
 * trapdoors, fence gates, vertical portcullis-style openables and other generic openables. Last
 * come a single-block assembly or no shape. Doors pair a lower half with a mirrored neighbour into
 * a double door and pick the master by fixed coordinate order, so either leaf resolves to the same
 * assembly.
 */
package de.ixvenia.dtccore.blockhp;

import de.ixvenia.dtccore.DtcCore;
import de.ixvenia.dtccore.api.BallisticShapeProvider;
import de.ixvenia.dtccore.api.DamageAssemblyDefinition;
import de.ixvenia.dtccore.api.DamageAssemblyResolver;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.block.DoorBlock;
import net.minecraft.world.level.block.FenceGateBlock;
import net.minecraft.world.level.block.TrapDoorBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.block.state.properties.DoorHingeSide;
import net.minecraft.world.level.block.state.properties.DoubleBlockHalf;
import net.minecraft.world.phys.shapes.VoxelShape;

import org.jspecify.annotations.Nullable;

public final class DamageAssemblies {
    /**
     * Every built-in assembly uses this remaining-material profile.
     */
    public static final Identifier SOLID_PROFILE = DtcCore.id("remaining_material");
    public static final Identifier NONE_HOLE = DtcCore.id("none");
    public static final Identifier SINGLE_DOOR_HOLE = DtcCore.id("single_door_jagged");
    public static final Identifier DOUBLE_DOOR_HOLE = DtcCore.id("double_door_center_seam");
    public static final Identifier TRAPDOOR_HOLE = DtcCore.id("trapdoor_jagged");
    public static final Identifier FENCE_GATE_HOLE = DtcCore.id("fence_gate_jagged");
    public static final Identifier GENERIC_OPENABLE_HOLE = DtcCore.id("generic_openable_jagged");
    /**
     * Both registries are read and written only while holding the DamageAssemblies class monitor,
     * which the static synchronized methods also lock.
     */
    private static final Map<Identifier, DamageAssemblyResolver> RESOLVERS = new HashMap<>();
    private static final Map<Identifier, BallisticShapeProvider> SHAPE_PROVIDERS = new HashMap<>();

    private DamageAssemblies() {
    }

    /**
     * Registers a resolver for a block.
     *
     * @param blockId registry identifier of the block
     * @param resolver resolver that maps one clicked part to its assembly definition
     */
    public static synchronized void registerResolver(Identifier blockId, DamageAssemblyResolver resolver) {
        if (blockId == null || resolver == null) {
            throw new IllegalArgumentException("resolver");
        }
        // Registration is first-wins: registering the same instance again does nothing, while a
        // different one throws and leaves the first in place.
        DamageAssemblyResolver previous = RESOLVERS.putIfAbsent(blockId, resolver);
        if (previous != null && previous != resolver) {
            throw new IllegalStateException("A damage assembly resolver is already registered for " + blockId);
        }
    }

    /**
     * Registers a ballistic shape provider for a block.
     *
     * @param blockId registry identifier of the block
     * @param provider ballistic shape provider
     */
    public static synchronized void registerBallisticShapeProvider(
            Identifier blockId,
            BallisticShapeProvider provider
    ) {
        if (blockId == null || provider == null) {
            throw new IllegalArgumentException("provider");
        }
        // Same first-wins rule as for resolvers.
        BallisticShapeProvider previous = SHAPE_PROVIDERS.putIfAbsent(blockId, provider);
        if (previous != null && previous != provider) {
            throw new IllegalStateException("A ballistic shape provider is already registered for " + blockId);
        }
    }

    public static DamageAssemblyDefinition resolve(BlockGetter level, BlockPos partPos, BlockState partState) {
        Identifier blockId = BuiltInRegistries.BLOCK.getKey(partState.getBlock());
        DamageAssemblyResolver resolver;
        // Only the map lookup happens under the lock; the resolver itself runs outside it.
        synchronized (DamageAssemblies.class) {
            resolver = RESOLVERS.get(blockId);
        }
        if (resolver != null) {
            DamageAssemblyDefinition resolved = resolver.resolve(level, partPos, partState);
            // A registered resolver may return null to defer to the built-in rules below.
            if (resolved != null) {
                return resolved;
            }
        }
        // Doors can span two or four blocks, so they need neighbour inspection rather than a fixed
        // single-part definition.
        if (partState.getBlock() instanceof DoorBlock) {
            return door(level, partPos, partState);
        }
        if (partState.getBlock() instanceof TrapDoorBlock) {
            return new DamageAssemblyDefinition(
                    partPos,
                    List.of(partPos),
                    DamageAssemblyDefinition.Kind.TRAPDOOR,
                    horizontalFacing(partState),
                    1,
                    1,
                    1,
                    0,
                    TRAPDOOR_HOLE,
                    SOLID_PROFILE,
                    1
            );
        }
        if (partState.getBlock() instanceof FenceGateBlock) {
            return new DamageAssemblyDefinition(
                    partPos,
                    List.of(partPos),
                    DamageAssemblyDefinition.Kind.FENCE_GATE,
                    horizontalFacing(partState),
                    1,
                    1,
                    1,
                    0,
                    FENCE_GATE_HOLE,
                    SOLID_PROFILE,
                    1
            );
        }
        // Checked before the generic openable case, so a matching vertical openable resolves as a
        // whole column rather than one part.
        if (GenericOpenableDamageShapes.verticalPortcullis(partState)) {
            return verticalPortcullis(level, partPos, partState);
        }
        if (GenericOpenableDamageShapes.eligible(partState)) {
            return new DamageAssemblyDefinition(
                    partPos,
                    List.of(partPos),
                    DamageAssemblyDefinition.Kind.CUSTOM,
                    horizontalFacing(partState),
                    1,
                    1,
                    1,
                    0,
                    GENERIC_OPENABLE_HOLE,
                    SOLID_PROFILE,
                    1
            );
        }
        // Any other block becomes a one-part assembly, facing its horizontal facing or north.
        return single(partPos, horizontalFacing(partState));
    }

    /** Resolves a vertical portcullis as one openable assembly. */
    private static DamageAssemblyDefinition verticalPortcullis(
            BlockGetter level,
            BlockPos partPos,
            BlockState partState
    ) {
        // The first loop climbs while the block and facing still match, stopping at a part=top
        // state or after 32 steps; the last matching position becomes the master. The second loop
        // walks down from the master collecting parts. E.g. clicking the middle of a three-high
        // column whose top is one block up gives the master at that top, then parts top, middle
        // and bottom, so the height is 3.
        BlockPos master = partPos;
        BlockPos cursor = partPos;
        for (int offset = 0; offset < 32; offset++) {
            BlockState candidate = level.getBlockState(cursor);
            if (!sameVerticalOpenable(candidate, partState)) break;
            master = cursor;
            if (hasPartValue(candidate, "top")) break;
            cursor = cursor.above();
        }
        List<BlockPos> parts = new ArrayList<>();
        cursor = master;
        for (int offset = 0; offset < 32; offset++) {
            BlockState candidate = level.getBlockState(cursor);
            if (!sameVerticalOpenable(candidate, partState)) break;
            // A second top below the master belongs to another column, so it ends this one.
            if (!cursor.equals(master) && hasPartValue(candidate, "top")) break;
            parts.add(cursor.immutable());
            cursor = cursor.below();
        }
        // Parts are only empty when the clicked state itself fails the match, leaving the master
        // at the clicked position; this keeps at least one part.
        if (parts.isEmpty()) parts.add(master.immutable());
        return new DamageAssemblyDefinition(
                master,
                parts,
                DamageAssemblyDefinition.Kind.CUSTOM,
                horizontalFacing(partState),
                1,
                parts.size(),
                1,
                0,
                GENERIC_OPENABLE_HOLE,
                SOLID_PROFILE,
                1
        );
    }

    private static boolean sameVerticalOpenable(BlockState candidate, BlockState reference) {
        // Blocks of the same kind with a different facing are treated as separate assemblies.
        return candidate.getBlock() == reference.getBlock()
                && candidate.hasProperty(BlockStateProperties.HORIZONTAL_FACING)
                && candidate.getValue(BlockStateProperties.HORIZONTAL_FACING)
                        == reference.getValue(BlockStateProperties.HORIZONTAL_FACING);
    }

    private static boolean hasPartValue(BlockState state, String expected) {
        // Matches any property literally named part, ignoring case in the value, so blocks from
        // any source that define such a property are covered.
        return state.getValues().anyMatch(value ->
                "part".equals(value.property().getName())
                        && expected.equalsIgnoreCase(value.valueName()));
    }

    public static @Nullable VoxelShape ballisticShape(
            BlockGetter level,
            BlockPos partPos,
            BlockState partState,
            DamageAssemblyDefinition assembly,
            DamageStage stage
    ) {
        // Same registry-first order as resolve, with the provider also called outside the lock.
        Identifier blockId = BuiltInRegistries.BLOCK.getKey(partState.getBlock());
        BallisticShapeProvider provider;
        synchronized (DamageAssemblies.class) {
            provider = SHAPE_PROVIDERS.get(blockId);
        }
        if (provider != null) {
            return provider.shape(level, partPos, partState, assembly, stage);
        }
        if (partState.getBlock() instanceof DoorBlock) {
            // Door shapes depend on the whole assembly, since a double door's leaves are shaped
            // together.
            return DoorDamageShapes.forAssembly(level, partPos, partState, assembly, stage);
        }
        if (partState.getBlock() instanceof TrapDoorBlock) {
            return TrapDoorDamageShapes.forState(partState, stage);
        }
        if (partState.getBlock() instanceof FenceGateBlock) {
            // Fence gates and generic openables start from the block's current shape and cut the
            // stage's damage out of it; trapdoors derive their shape from the state alone.
            return FenceGateDamageShapes.subtract(partState.getShape(level, partPos), partState, stage);
        }
        if (GenericOpenableDamageShapes.eligible(partState)) {
            return GenericOpenableDamageShapes.subtract(partState.getShape(level, partPos), partState, stage);
        }
        // Null means this block has no stage-specific ballistic shape.
        return null;
    }

    private static DamageAssemblyDefinition door(BlockGetter level, BlockPos partPos, BlockState partState) {
        // Both halves are normalised to the lower half, so clicking either leads to the same
        // assembly.
        BlockPos lowerPos = partState.getValue(DoorBlock.HALF) == DoubleBlockHalf.UPPER
                ? partPos.below()
                : partPos;
        BlockState lower = level.getBlockState(lowerPos);
        // If the lower position does not hold the same door as its lower half, the result is a
        // single door built from the clicked state.
        if (!sameDoorBlock(lower, partState) || lower.getValue(DoorBlock.HALF) != DoubleBlockHalf.LOWER) {
            return singleDoor(lowerPos, partState);
        }
        Direction facing = lower.getValue(DoorBlock.FACING);
        DoorHingeSide hinge = lower.getValue(DoorBlock.HINGE);
        // The mate sits on the side away from the hinge; e.g. facing north with a left hinge looks
        // east, since north turned clockwise is east.
        Direction mateDirection = hinge == DoorHingeSide.LEFT
                ? facing.getClockWise()
                : facing.getCounterClockWise();
        BlockPos mateLowerPos = lowerPos.relative(mateDirection);
        BlockState mate = level.getBlockState(mateLowerPos);
        // Without a mirrored neighbour the door stays a single two-high assembly.
        if (!isReciprocalMate(lower, mate, mateDirection)) {
            return singleDoor(lowerPos, lower);
        }
        BlockPos left = hinge == DoorHingeSide.LEFT ? lowerPos : mateLowerPos;
        BlockPos right = hinge == DoorHingeSide.RIGHT ? lowerPos : mateLowerPos;
        // The smaller position by X, then Z, then Y is the master, so both leaves pick the same
        // one.
        BlockPos master = compare(left, right) <= 0 ? left : right;
        return new DamageAssemblyDefinition(
                master,
                List.of(left, left.above(), right, right.above()),
                DamageAssemblyDefinition.Kind.DOUBLE_DOOR,
                facing,
                2,
                2,
                2,
                0,
                DOUBLE_DOOR_HOLE,
                SOLID_PROFILE,
                1
        );
    }

    private static boolean isReciprocalMate(BlockState source, BlockState mate, Direction sourceToMate) {
        // A mate must be the same door block, a lower half, the same facing and the opposite
        // hinge.
        if (mate.getBlock() != source.getBlock()
                || !(mate.getBlock() instanceof DoorBlock)
                || mate.getValue(DoorBlock.HALF) != DoubleBlockHalf.LOWER
                || mate.getValue(DoorBlock.FACING) != source.getValue(DoorBlock.FACING)
                || mate.getValue(DoorBlock.HINGE) == source.getValue(DoorBlock.HINGE)) {
            return false;
        }
        // The mate's own mate direction must point back; e.g. source facing north with a left
        // hinge looks east, and a mate facing north with a right hinge looks west, the opposite,
        // so they pair.
        Direction reverse = mate.getValue(DoorBlock.HINGE) == DoorHingeSide.LEFT
                ? mate.getValue(DoorBlock.FACING).getClockWise()
                : mate.getValue(DoorBlock.FACING).getCounterClockWise();
        return reverse == sourceToMate.getOpposite();
    }

    private static boolean sameDoorBlock(BlockState left, BlockState right) {
        return left.getBlock() == right.getBlock() && left.getBlock() instanceof DoorBlock;
    }

    private static DamageAssemblyDefinition singleDoor(BlockPos lower, BlockState state) {
        return new DamageAssemblyDefinition(
                lower,
                List.of(lower, lower.above()),
                DamageAssemblyDefinition.Kind.SINGLE_DOOR,
                state.getValue(DoorBlock.FACING),
                1,
                2,
                1,
                0,
                SINGLE_DOOR_HOLE,
                SOLID_PROFILE,
                1
        );
    }

    private static DamageAssemblyDefinition single(BlockPos pos, Direction rotation) {
        return new DamageAssemblyDefinition(
                pos,
                List.of(pos),
                DamageAssemblyDefinition.Kind.SINGLE_BLOCK,
                rotation,
                1,
                1,
                1,
                0,
                NONE_HOLE,
                SOLID_PROFILE,
                1
        );
    }

    private static Direction horizontalFacing(BlockState state) {
        // Blocks without a horizontal facing default to north.
        return state.hasProperty(BlockStateProperties.HORIZONTAL_FACING)
                ? state.getValue(BlockStateProperties.HORIZONTAL_FACING)
                : Direction.NORTH;
    }

    private static int compare(BlockPos left, BlockPos right) {
        // Orders positions by X, then Z, then Y.
        int value = Integer.compare(left.getX(), right.getX());
        if (value == 0) value = Integer.compare(left.getZ(), right.getZ());
        if (value == 0) value = Integer.compare(left.getY(), right.getY());
        return value;
    }
}
