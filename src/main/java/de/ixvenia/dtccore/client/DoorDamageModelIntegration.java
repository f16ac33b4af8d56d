/*
 * Replaces the baked models of doors, trapdoors, fence gates, other eligible openable blocks and
 * externally wrapped models so that damaged blocks render with a jagged hole cut through the
 * panel. At model-baking time each matching state's model is swapped for a wrapper. At render time
 * the wrapper reads the block position from DoorRenderContext, looks up the client damage entry
 * and builds a Hole: a panel axis plus rectangular cuts in block units. Each part of the original
 * model is then clipped around those cuts, and cap quads close the exposed thickness. Clipped
 * parts are cached per hole and per source part.
 */
package de.ixvenia.dtccore.client;

import de.ixvenia.dtccore.api.BlockHpApi;
import de.ixvenia.dtccore.api.DamageAssemblyDefinition;
import de.ixvenia.dtccore.blockhp.DamageStage;
import de.ixvenia.dtccore.blockhp.DoorDamageShapes;
import de.ixvenia.dtccore.blockhp.GenericOpenableDamageShapes;

import java.util.ArrayList;
import java.util.Collections;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.client.model.geom.builders.UVPair;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.block.dispatch.BlockStateModel;
import net.minecraft.client.renderer.block.dispatch.BlockStateModelPart;
import net.minecraft.client.resources.model.geometry.BakedQuad;
import net.minecraft.client.resources.model.sprite.Material;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.block.DoorBlock;
import net.minecraft.world.level.block.FenceGateBlock;
import net.minecraft.world.level.block.TrapDoorBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.DoorHingeSide;
import net.minecraft.world.level.block.state.properties.DoubleBlockHalf;
import net.neoforged.bus.api.IEventBus;
import de.calsator.neofab.neoforge.client.event.ModelEvent;

import org.joml.Vector3f;
import org.joml.Vector3fc;
import org.jspecify.annotations.Nullable;

public final class DoorDamageModelIntegration {
    /**
     * Tolerance for coordinate comparisons, in block units, where one block is 1.0 and one pixel
     * is 1/16.
     */
    private static final float EPSILON = 1.0E-5f;

    private DoorDamageModelIntegration() {}

    /**
     * Must be given the mod event bus so that wrapDoorModels runs when the model baking result is
     * modified.
     */
    public static void register(IEventBus modBus) {
        modBus.addListener(DoorDamageModelIntegration::wrapDoorModels);
    }

    private static void wrapDoorModels(ModelEvent.ModifyBakingResult event) {
        // Checks run in a fixed order: door, trapdoor, fence gate, then generic eligibility. A
        // state matching none of them keeps its original model.
        event.getBakingResult().blockStateModels().replaceAll((state, model) -> {
            if (state.getBlock() instanceof DoorBlock)
                return new DamageAwareDoorModel(state, model);
            if (state.getBlock() instanceof TrapDoorBlock)
                return new DamageAwareTrapDoorModel(state, model);
            if (state.getBlock() instanceof FenceGateBlock)
                return new DamageAwareFenceGateModel(state, model);
            return GenericOpenableDamageShapes.eligible(state)
                ? new DamageAwareGenericOpenableModel(state, model)
                : model;
        });
    }

    /**
     * Lets other code wrap its own model and decide the hole itself. The resolver is only called
     * for positions that have a damage entry.
     */
    public static BlockStateModel wrapExternal(BlockStateModel original, ExternalHoleResolver resolver) {
        return new DamageAwareExternalModel(original, resolver);
    }

    @FunctionalInterface
    public interface ExternalHoleResolver {
        /**
         * Returning null renders the block unchanged.
         */
        @Nullable Hole resolve(BlockPos pos, DamageStage stage);
    }

    /**
     * Shared base for the wrappers. Each subclass works out a Hole for the current position and
     * passes it to collectForEntry, while particle material and material flags always come from
     * the wrapped model.
     */
    private abstract static class DamageAwareModel implements BlockStateModel {
        private final BlockStateModel original;
        /**
         * Outer key is the Hole, compared by value, so equal holes share clipped parts. The inner
         * map is keyed by part identity, so each original part instance maps to exactly one
         * clipped version.
         */
        private final Map<Hole, Map<BlockStateModelPart, BlockStateModelPart>> clippedParts =
            Collections.synchronizedMap(new HashMap<>());

        private DamageAwareModel(BlockStateModel original) {
            this.original = original;
        }

        protected final void collectForEntry(
            RandomSource random,
            List<BlockStateModelPart> output,
            ClientBlockHpState.@Nullable Entry entry,
            @Nullable Hole hole
        ) {
            // A missing entry, the INTACT or DESTROYED stage, or a null hole all fall back to the
            // original parts unchanged.
            if (entry == null || entry.stage() == DamageStage.INTACT
                || entry.stage() == DamageStage.DESTROYED || hole == null) {
                original.collectParts(random, output);
                return;
            }
            final Map<BlockStateModelPart, BlockStateModelPart> cache;
            // Both map levels are synchronized so that concurrent collectParts calls don't race
            // while creating or filling a cache.
            synchronized (clippedParts) {
                cache = clippedParts.computeIfAbsent(hole, ignored -> Collections.synchronizedMap(new IdentityHashMap<>()));
            }
            // The original parts go into a scratch list first so that each one can be swapped for
            // its cached clipped counterpart before reaching the caller's output.
            List<BlockStateModelPart> source = new ArrayList<>(4);
            original.collectParts(random, source);
            for (BlockStateModelPart part : source) {
                // Only the first request for a given part and hole clips it. clipPart returns the
                // source part itself when no quad touches a cut, so untouched parts are cached
                // as-is.
                output.add(cache.computeIfAbsent(part, key -> clipPart(key, hole)));
            }
        }

        @Override
        public final Material.Baked particleMaterial() {
            return original.particleMaterial();
        }

        @Override
        public final @BakedQuad.MaterialFlags int materialFlags() {
            return original.materialFlags();
        }
    }

    private static final class DamageAwareDoorModel extends DamageAwareModel {
        private final BlockState state;

        private DamageAwareDoorModel(BlockState state, BlockStateModel original) {
            super(original);
            this.state = state;
        }

        @Override
        public void collectParts(RandomSource random, List<BlockStateModelPart> output) {
            // Without a render position, entry and assembly both stay null, so the hole is null
            // and the original model is drawn.
            BlockPos pos = DoorRenderContext.current();
            ClientLevel level = Minecraft.getInstance().level;
            ClientBlockHpState.Entry entry = pos == null ? null : ClientBlockHpState.get(pos);
            // A null client level also yields no assembly, which means no mask and no hole.
            DamageAssemblyDefinition assembly = pos == null || level == null
                ? null : BlockHpApi.assemblyDefinition(level, pos, state);
            var mask = entry == null || assembly == null ? null
                : DoorDamageShapes.holeMask(level, pos, state, assembly, entry.stage());
            collectForEntry(random, output, entry, hole(mask));
        }
    }

    private static final class DamageAwareTrapDoorModel extends DamageAwareModel {
        private final BlockState state;

        private DamageAwareTrapDoorModel(BlockState state, BlockStateModel original) {
            super(original);
            this.state = state;
        }

        @Override
        public void collectParts(RandomSource random, List<BlockStateModelPart> output) {
            BlockPos pos = DoorRenderContext.current();
            ClientBlockHpState.Entry entry = pos == null ? null : ClientBlockHpState.get(pos);
            // HEAVY selects the larger cut set and every other stage the smaller one. A hole is
            // built even for INTACT, but collectForEntry ignores it for that stage.
            collectForEntry(random, output, entry,
                entry == null ? null : trapDoorHole(state, entry.stage() == DamageStage.HEAVY));
        }
    }

    private static final class DamageAwareExternalModel extends DamageAwareModel {
        private final ExternalHoleResolver resolver;

        private DamageAwareExternalModel(BlockStateModel original, ExternalHoleResolver resolver) {
            super(original);
            this.resolver = resolver;
        }

        @Override
        public void collectParts(RandomSource random, List<BlockStateModelPart> output) {
            BlockPos pos = DoorRenderContext.current();
            ClientBlockHpState.Entry entry = pos == null ? null : ClientBlockHpState.get(pos);
            // pos is non-null here, because entry can only be non-null when pos was.
            collectForEntry(random, output, entry,
                entry == null ? null : resolver.resolve(pos, entry.stage()));
        }
    }

    private static final class DamageAwareGenericOpenableModel extends DamageAwareModel {
        private final BlockState state;

        private DamageAwareGenericOpenableModel(BlockState state, BlockStateModel original) {
            super(original);
            this.state = state;
        }

        @Override
        public void collectParts(RandomSource random, List<BlockStateModelPart> output) {
            BlockPos pos = DoorRenderContext.current();
            ClientBlockHpState.Entry entry = pos == null ? null : ClientBlockHpState.get(pos);
            // Panel axis comes from GenericOpenableDamageShapes and the cut set from panelCuts,
            // with HEAVY choosing the larger set.
            collectForEntry(random, output, entry, entry == null ? null : new Hole(
                GenericOpenableDamageShapes.panelAxis(state),
                panelCuts(entry.stage() == DamageStage.HEAVY, false)));
        }
    }

    private static final class DamageAwareFenceGateModel extends DamageAwareModel {
        private final BlockState state;

        private DamageAwareFenceGateModel(BlockState state, BlockStateModel original) {
            super(original);
            this.state = state;
        }

        @Override
        public void collectParts(RandomSource random, List<BlockStateModelPart> output) {
            BlockPos pos = DoorRenderContext.current();
            ClientBlockHpState.Entry entry = pos == null ? null : ClientBlockHpState.get(pos);
            if (entry == null) {
                collectForEntry(random, output, null, null);
                return;
            }
            boolean heavy = entry.stage() == DamageStage.HEAVY;
            // When closed, the gate's panel normal lies along its facing axis. When open, the
            // panel turns 90 degrees, so the normal becomes the axis of the facing rotated
            // clockwise.
            Direction facing = state.getValue(FenceGateBlock.FACING);
            Direction.Axis axis = state.getValue(FenceGateBlock.OPEN)
                ? facing.getClockWise().getAxis() : facing.getAxis();
            collectForEntry(random, output, entry,
                new Hole(axis, panelCuts(heavy, false)));
        }
    }

    /**
     * Converts a pixel-based mask into block units by dividing each coordinate by 16; for example,
     * minU 4 becomes 0.25. A null mask gives no hole.
     */
    private static @Nullable Hole hole(DoorDamageShapes.@Nullable HoleMask mask) {
        if (mask == null) return null;
        List<Cut> cuts = mask.cuts().stream()
            .map(cut -> new Cut((float) cut.minU() / 16f, (float) cut.maxU() / 16f,
                (float) cut.minY() / 16f, (float) cut.maxY() / 16f)).toList();
        return new Hole(mask.panelAxis(), cuts);
    }

    private static Hole doorHole(BlockState state, boolean heavy) {
        Direction normal = leafNormal(state);
        DoubleBlockHalf half = state.getValue(DoorBlock.HALF);
        return new Hole(normal.getAxis(), doorCuts(half, heavy));
    }

    /**
     * An open trapdoor stands upright with its normal along the facing axis. A closed one lies
     * flat, so its normal is Y.
     */
    private static Hole trapDoorHole(BlockState state, boolean heavy) {
        Direction.Axis panelAxis = state.getValue(TrapDoorBlock.OPEN)
            ? state.getValue(TrapDoorBlock.FACING).getAxis() : Direction.Axis.Y;
        return new Hole(panelAxis, panelCuts(heavy, false));
    }

    private static List<Cut> doorCuts(DoubleBlockHalf half, boolean heavy) {
        if (!heavy && half == DoubleBlockHalf.LOWER) {
            return cuts(
                new float[] {5, 6, 11.5f, 14.5f}, new float[] {6, 7, 10, 16},
                new float[] {7, 8.5f, 9, 16}, new float[] {8.5f, 9.5f, 10, 16},
                new float[] {9.5f, 10.5f, 11, 15}, new float[] {10.5f, 11, 12, 13.5f});
        }
        if (!heavy) {
            return cuts(
                new float[] {5, 6, 1, 4}, new float[] {6, 7, 0, 5},
                new float[] {7, 8.5f, 0, 6.5f}, new float[] {8.5f, 9.5f, 0, 5.5f},
                new float[] {9.5f, 10.5f, 0.5f, 4.5f}, new float[] {10.5f, 11, 2, 3.5f});
        }
        if (half == DoubleBlockHalf.LOWER) {
            return cuts(
                new float[] {2, 3, 10, 13}, new float[] {3, 4, 7.5f, 15},
                new float[] {4, 5.5f, 6, 16}, new float[] {5.5f, 7, 4.5f, 16},
                new float[] {7, 8.5f, 5.5f, 16}, new float[] {8.5f, 10, 4, 16},
                new float[] {10, 11.5f, 6, 16}, new float[] {11.5f, 13, 7, 14.5f},
                new float[] {13, 14, 9.5f, 12.5f});
        }
        return cuts(
            new float[] {2, 3, 2, 5}, new float[] {3, 4, 0.5f, 8},
            new float[] {4, 5.5f, 0, 9.5f}, new float[] {5.5f, 7, 0, 11.5f},
            new float[] {7, 8.5f, 0, 10.5f}, new float[] {8.5f, 10, 0, 12},
            new float[] {10, 11.5f, 0, 9.5f}, new float[] {11.5f, 13, 1, 8.5f},
            new float[] {13, 14, 3, 6});
    }

    /**
     * Each set is a row of adjacent columns, with one column's maxU equal to the next one's minU,
     * forming a stepped, roughly lens-shaped hole. The light set spans pixels 5 to 11 across, and
     * the heavy and garage sets reach further toward the edges.
     */
    private static List<Cut> panelCuts(boolean heavy, boolean garage) {
        if (garage && heavy) {
            return cuts(
                new float[] {0.5f, 1.5f, 6.5f, 10}, new float[] {1.5f, 3, 3.5f, 12.5f},
                new float[] {3, 5, 1.5f, 14.5f}, new float[] {5, 7, 2.5f, 15.5f},
                new float[] {7, 9, 0.5f, 14.5f}, new float[] {9, 11, 1.5f, 15.5f},
                new float[] {11, 13, 3, 14}, new float[] {13, 14.5f, 4.5f, 12},
                new float[] {14.5f, 15.5f, 7, 9.5f});
        }
        if (garage) {
            return cuts(
                new float[] {2.5f, 4, 7, 10.5f}, new float[] {4, 5.5f, 5, 12},
                new float[] {5.5f, 7, 3.5f, 13.5f}, new float[] {7, 9, 4.5f, 14},
                new float[] {9, 10.5f, 3, 12.5f}, new float[] {10.5f, 12, 5.5f, 11.5f},
                new float[] {12, 13.5f, 7, 9.5f});
        }
        if (heavy) {
            return cuts(
                new float[] {2.5f, 4, 6.5f, 10}, new float[] {4, 5.5f, 4, 12.5f},
                new float[] {5.5f, 7, 2.5f, 13.5f}, new float[] {7, 9, 3.5f, 14.5f},
                new float[] {9, 10.5f, 2, 13}, new float[] {10.5f, 12, 4.5f, 12},
                new float[] {12, 13.5f, 6, 9.5f});
        }
        return cuts(
            new float[] {5, 6, 7.5f, 10}, new float[] {6, 7, 6, 11},
            new float[] {7, 8.5f, 5, 12}, new float[] {8.5f, 9.5f, 6, 11.5f},
            new float[] {9.5f, 10.5f, 6.5f, 10.5f}, new float[] {10.5f, 11, 8, 9.5f});
    }

    // Each entry is {minU, maxU, minV, maxV} in pixels.
    private static List<Cut> cuts(float[]... pixels) {
        // Each pixel value is divided by 16, so {5, 6, 7.5, 10} becomes the cut 0.3125..0.375 by
        // 0.46875..0.625.
        List<Cut> result = new ArrayList<>(pixels.length);
        for (float[] pixel : pixels) {
            result.add(new Cut(pixel[0] / 16f, pixel[1] / 16f, pixel[2] / 16f, pixel[3] / 16f));
        }
        // Immutable, as Hole also copies its list.
        return List.copyOf(result);
    }

    private static Direction leafNormal(BlockState state) {
        Direction facing = state.getValue(DoorBlock.FACING);
        return state.getValue(DoorBlock.OPEN)
            ? state.getValue(DoorBlock.HINGE) == DoorHingeSide.RIGHT
                ? facing.getCounterClockWise() : facing.getClockWise()
            : facing;
    }

    /**
     * Clips the quads of all six directions plus the unculled list. clipQuads returns its input
     * list instance when nothing changed, so comparing by identity tells whether any quad was cut.
     */
    private static BlockStateModelPart clipPart(BlockStateModelPart source, Hole hole) {
        boolean changed = false;
        List<BakedQuad> sourceQuads = new ArrayList<>();
        EnumMap<Direction, List<BakedQuad>> directional = new EnumMap<>(Direction.class);
        for (Direction direction : Direction.values()) {
            List<BakedQuad> original = source.getQuads(direction);
            // All original quads, from every direction, are gathered here so that fractureCaps can
            // find the panel's faces wherever they are listed.
            sourceQuads.addAll(original);
            List<BakedQuad> clipped = clipQuads(original, hole);
            directional.put(direction, clipped);
            changed |= clipped != original;
        }
        List<BakedQuad> originalUnculled = source.getQuads(null);
        sourceQuads.addAll(originalUnculled);
        List<BakedQuad> clippedUnculled = clipQuads(originalUnculled, hole);
        changed |= clippedUnculled != originalUnculled;
        // An untouched part is returned as-is, so the cache holds the original and no ClippedPart
        // is created.
        if (!changed) return source;
        // Caps go into the unculled list, because they lie inside the block rather than on a block
        // face.
        List<BakedQuad> caps = fractureCaps(sourceQuads, hole);
        List<BakedQuad> unculled = caps.isEmpty() ? clippedUnculled : new ArrayList<>(clippedUnculled.size() + caps.size());
        if (!caps.isEmpty()) {
            unculled.addAll(clippedUnculled);
            unculled.addAll(caps);
            unculled = List.copyOf(unculled);
        }
        // directional holds an entry for every Direction, so ClippedPart.getQuads never returns
        // null for a non-null direction.
        return new ClippedPart(Map.copyOf(directional), unculled,
            source.useAmbientOcclusion(), source.particleMaterial(), source.materialFlags());
    }

    /**
     * Builds quads that close the thickness exposed at each cut's edges. Only quads facing along
     * the panel axis and forming axis-aligned rectangles count as faces. The largest one supplies
     * the texture sample and clips the cap extents.
     */
    private static List<BakedQuad> fractureCaps(List<BakedQuad> quads, Hole hole) {
        FaceBounds textureFace = null;
        float largestArea = 0.0f;
        List<FaceBounds> faces = new ArrayList<>();
        for (BakedQuad quad : quads) {
            if (quad.direction().getAxis() != hole.panelAxis()) continue;
            FaceBounds face = faceBounds(quad, hole.panelAxis());
            if (face == null) continue;
            faces.add(face);
            if (face.area() > largestArea) {
                largestArea = face.area();
                textureFace = face;
            }
        }
        if (textureFace == null) return List.of();
        float minDepth = Float.POSITIVE_INFINITY;
        float maxDepth = Float.NEGATIVE_INFINITY;
        for (FaceBounds face : faces) {
            // Faces smaller than half the largest are ignored for depth. For a slab with full-size
            // faces at depth 0 and 3/16, the caps span depths 0 to 0.1875.
            if (face.area() + EPSILON < largestArea * 0.5f) continue;
            minDepth = Math.min(minDepth, face.depth());
            maxDepth = Math.max(maxDepth, face.depth());
        }
        // With only one face depth there is no thickness, so no caps are made.
        if (maxDepth - minDepth < EPSILON) return List.of();
        // One averaged UV, taken from the centre of the texture face, is used for every corner of
        // every cap.
        long sampledUv = averageUv(textureFace.quad());
        List<BakedQuad> result = new ArrayList<>(hole.cuts().size() * 4);
        for (int index = 0; index < hole.cuts().size(); index++) {
            Cut cut = hole.cuts().get(index);
            // Each cut yields up to four boundaries, at its minU, maxU, minV and maxV edges. Start
            // and end are the cut's extent along the other axis.
            addExposedBoundary(result, textureFace, hole, index, true, true,
                cut.minU(), cut.minV(), cut.maxV(), minDepth, maxDepth, sampledUv);
            addExposedBoundary(result, textureFace, hole, index, true, false,
                cut.maxU(), cut.minV(), cut.maxV(), minDepth, maxDepth, sampledUv);
            addExposedBoundary(result, textureFace, hole, index, false, true,
                cut.minV(), cut.minU(), cut.maxU(), minDepth, maxDepth, sampledUv);
            addExposedBoundary(result, textureFace, hole, index, false, false,
                cut.maxV(), cut.minU(), cut.maxU(), minDepth, maxDepth, sampledUv);
        }
        return List.copyOf(result);
    }

    /**
     * Emits caps for one edge of one cut. Parts of the edge shared with a neighbouring cut are
     * open on both sides and get no cap. For the light set, the edge at u=6 of cut {6,7,6,11} is
     * blocked by {5,6,7.5,10} over v 7.5..10, so caps are made only for v 6..7.5 and 10..11.
     */
    private static void addExposedBoundary(List<BakedQuad> output, FaceBounds face, Hole hole,
            int cutIndex, boolean fixedU, boolean minimum, float fixed, float start, float end,
            float minDepth, float maxDepth, long sampledUv) {
        if (fixed <= EPSILON || fixed >= 1f - EPSILON) return; // Already a silhouette boundary.
        List<Range> blockers = new ArrayList<>();
        for (int otherIndex = 0; otherIndex < hole.cuts().size(); otherIndex++) {
            if (otherIndex == cutIndex) continue;
            Cut other = hole.cuts().get(otherIndex);
            if (fixedU) {
                // On a minimum edge, a neighbour touches it with its maximum, and vice versa.
                float touching = minimum ? other.maxU() : other.minU();
                if (close(touching, fixed)) blockers.add(new Range(other.minV(), other.maxV()));
            } else {
                float touching = minimum ? other.maxV() : other.minV();
                if (close(touching, fixed)) blockers.add(new Range(other.minU(), other.maxU()));
            }
        }
        float faceStart = fixedU ? face.minV() : face.minU();
        float faceEnd = fixedU ? face.maxV() : face.maxU();
        // The cap is limited to the extent of the texture face, so cuts reaching past the panel
        // are trimmed.
        float clippedStart = Math.max(start, faceStart);
        float clippedEnd = Math.min(end, faceEnd);
        if (clippedEnd - clippedStart < EPSILON) return;
        for (Range range : subtract(new Range(clippedStart, clippedEnd), blockers)) {
            Direction.Axis boundaryAxis = fixedU ? uAxis(hole.panelAxis()) : vAxis(hole.panelAxis());
            // On a cut's minimum edge, the solid material lies on the lower side, so the cap faces
            // the positive direction, into the hole, and the reverse applies on a maximum edge.
            Direction direction = axisDirection(boundaryAxis, minimum);
            output.add(capQuad(hole.panelAxis(), fixedU, fixed, range.start(), range.end(),
                minDepth, maxDepth, direction, sampledUv, face.quad()));
        }
    }

    /**
     * Removes every blocker range from input. For example, [6, 11] minus [7.5, 10] gives [6, 7.5]
     * and [10, 11]. Blockers that only touch within EPSILON leave a range whole, and the loop
     * stops early once nothing remains.
     */
    private static List<Range> subtract(Range input, List<Range> blockers) {
        List<Range> remaining = List.of(input);
        for (Range blocker : blockers) {
            List<Range> next = new ArrayList<>(remaining.size() + 1);
            for (Range range : remaining) {
                if (blocker.end() <= range.start() + EPSILON
                    || blocker.start() >= range.end() - EPSILON) {
                    next.add(range);
                    continue;
                }
                // The piece before the blocker is kept only if the blocker starts strictly inside
                // the range.
                if (blocker.start() > range.start() + EPSILON) {
                    next.add(new Range(range.start(), Math.min(blocker.start(), range.end())));
                }
                if (blocker.end() < range.end() - EPSILON) {
                    next.add(new Range(Math.max(blocker.end(), range.start()), range.end()));
                }
            }
            remaining = next;
            if (remaining.isEmpty()) break;
        }
        return remaining;
    }

    /**
     * Builds a rectangle across the panel's thickness at the fixed coordinate, running from start
     * to end, with every corner using the same sampled UV.
     */
    private static BakedQuad capQuad(Direction.Axis panelAxis, boolean fixedU, float fixed,
            float start, float end, float minDepth, float maxDepth, Direction direction,
            long packedUv, BakedQuad textureSource) {
        Vector3f nearStart = capPosition(panelAxis, minDepth, fixedU ? fixed : start, fixedU ? start : fixed);
        Vector3f farStart = capPosition(panelAxis, maxDepth, fixedU ? fixed : start, fixedU ? start : fixed);
        Vector3f farEnd = capPosition(panelAxis, maxDepth, fixedU ? fixed : end, fixedU ? end : fixed);
        Vector3f nearEnd = capPosition(panelAxis, minDepth, fixedU ? fixed : end, fixedU ? end : fixed);

        // The winding's normal is compared with the intended direction, and if it points the other
        // way, two corners are swapped to reverse the winding so that the cap faces into the hole.
        Vector3f normal = new Vector3f(farStart).sub(nearStart).cross(new Vector3f(farEnd).sub(nearStart));
        float directionDot = normal.x() * direction.getStepX()
            + normal.y() * direction.getStepY()
            + normal.z() * direction.getStepZ();
        if (directionDot < 0f) {
            Vector3f swap = farStart;
            farStart = nearEnd;
            nearEnd = swap;
        }
        return new BakedQuad(nearStart, farStart, farEnd, nearEnd,
            packedUv, packedUv, packedUv, packedUv, direction, textureSource.materialInfo());
    }

    /**
     * Maps (depth, u, v) back to block space using the same axis pairing as uAxis and vAxis: for
     * an X panel, u is z and v is y; for Y, u is x and v is z; for Z, u is x and v is y.
     */
    private static Vector3f capPosition(Direction.Axis panelAxis, float depth, float u, float v) {
        return switch (panelAxis) {
            case X -> new Vector3f(depth, v, u);
            case Y -> new Vector3f(u, depth, v);
            case Z -> new Vector3f(u, v, depth);
        };
    }

    /**
     * Projects a quad onto the panel plane. Depth is the mean of the four vertices along the panel
     * axis. Degenerate or non-rectangular quads give null.
     */
    private static @Nullable FaceBounds faceBounds(BakedQuad quad, Direction.Axis panelAxis) {
        float minU = Float.POSITIVE_INFINITY;
        float maxU = Float.NEGATIVE_INFINITY;
        float minV = Float.POSITIVE_INFINITY;
        float maxV = Float.NEGATIVE_INFINITY;
        float depth = 0f;
        float[] u = new float[4];
        float[] v = new float[4];
        for (int index = 0; index < 4; index++) {
            Vector3fc position = quad.position(index);
            u[index] = horizontalCoordinate(position, panelAxis);
            v[index] = verticalCoordinate(position, panelAxis);
            minU = Math.min(minU, u[index]);
            maxU = Math.max(maxU, u[index]);
            minV = Math.min(minV, v[index]);
            maxV = Math.max(maxV, v[index]);
            depth += normalCoordinate(position, panelAxis) * 0.25f;
        }
        if (maxU - minU < EPSILON || maxV - minV < EPSILON
            || !isAxisAlignedRectangle(u, v, minU, maxU, minV, maxV)) {
            return null;
        }
        return new FaceBounds(quad, minU, maxU, minV, maxV, depth, (maxU - minU) * (maxV - minV));
    }

    /**
     * Averages the four corner UVs, which samples the texture at the face's centre.
     */
    private static long averageUv(BakedQuad quad) {
        float u = 0f;
        float v = 0f;
        for (int index = 0; index < 4; index++) {
            u += UVPair.unpackU(quad.packedUV(index)) * 0.25f;
            v += UVPair.unpackV(quad.packedUV(index)) * 0.25f;
        }
        return UVPair.pack(u, v);
    }

    /**
     * Package-private entry point that runs fractureCaps on two given faces and a single cut.
     */
    static List<BakedQuad> fractureCapsForTest(BakedQuad front, BakedQuad back,
            Direction.Axis panelAxis, float minU, float maxU, float minV, float maxV) {
        return fractureCaps(List.of(front, back), new Hole(panelAxis,
            List.of(new Cut(minU, maxU, minV, maxV))));
    }

    /**
     * Horizontal axis within the panel: Z for an X panel, and X otherwise.
     */
    private static Direction.Axis uAxis(Direction.Axis panelAxis) {
        return panelAxis == Direction.Axis.X ? Direction.Axis.Z : Direction.Axis.X;
    }

    /**
     * Vertical axis within the panel: Z for a Y panel, and Y otherwise.
     */
    private static Direction.Axis vAxis(Direction.Axis panelAxis) {
        return panelAxis == Direction.Axis.Y ? Direction.Axis.Z : Direction.Axis.Y;
    }

    /**
     * positive=true gives the direction pointing toward increasing values on that axis.
     */
    private static Direction axisDirection(Direction.Axis axis, boolean positive) {
        return switch (axis) {
            case X -> positive ? Direction.EAST : Direction.WEST;
            case Y -> positive ? Direction.UP : Direction.DOWN;
            case Z -> positive ? Direction.SOUTH : Direction.NORTH;
        };
    }

    /**
     * Copies lazily: while every quad comes back unchanged, nothing is allocated and the same list
     * instance is returned, which clipPart relies on. At the first change, the earlier untouched
     * quads are copied over before the clipped fragments.
     */
    private static List<BakedQuad> clipQuads(List<BakedQuad> source, Hole hole) {
        if (source.isEmpty()) return source;
        List<BakedQuad> result = null;
        for (int index = 0; index < source.size(); index++) {
            BakedQuad quad = source.get(index);
            List<BakedQuad> clipped = clipQuad(quad, hole);
            if (result != null || clipped.size() != 1 || clipped.getFirst() != quad) {
                if (result == null) {
                    result = new ArrayList<>(source.size() + 8);
                    result.addAll(source.subList(0, index));
                }
                result.addAll(clipped);
            }
        }
        return result == null ? source : List.copyOf(result);
    }

    /**
     * Applies the cuts one after another to every current fragment, so later cuts also split
     * pieces left by earlier ones. Fragments that fall fully inside a cut disappear, and once none
     * remain the loop stops.
     */
    private static List<BakedQuad> clipQuad(BakedQuad quad, Hole hole) {
        List<BakedQuad> fragments = List.of(quad);
        boolean changed = false;
        for (Cut cut : hole.cuts()) {
            List<BakedQuad> next = new ArrayList<>(fragments.size() + 4);
            for (BakedQuad fragment : fragments) {
                List<BakedQuad> clipped = clipQuad(fragment, hole.panelAxis(), cut);
                changed |= clipped.size() != 1 || clipped.getFirst() != fragment;
                next.addAll(clipped);
            }
            fragments = next;
            if (fragments.isEmpty()) break;
        }
        // An unchanged quad is returned as a one-element list holding the same instance, which is
        // the identity test clipQuads uses.
        return changed ? List.copyOf(fragments) : List.of(quad);
    }

    /**
     * Handles one cut against one quad. Faces on the panel plane have the cut rectangle removed.
     * Side faces are trimmed only when they sit within the cut's range, meaning the cut reaches
     * that side.
     */
    private static List<BakedQuad> clipQuad(BakedQuad quad, Direction.Axis panelAxis, Cut cut) {
        Direction.Axis normalAxis = quad.direction().getAxis();
        Direction.Axis uAxis = uAxis(panelAxis);
        Direction.Axis vAxis = vAxis(panelAxis);
        if (normalAxis == panelAxis) {
            return clipProjectedRectangle(quad, uAxis, vAxis,
                cut.minU(), cut.maxU(), cut.minV(), cut.maxV());
        }
        if (normalAxis == uAxis) {
            float fixedU = averageCoordinate(quad, uAxis);
            if (!inside(fixedU, cut.minU(), cut.maxU())) return List.of(quad);
            // The range -1..2 covers the whole block and beyond along the panel axis, so the side
            // face loses the cut's v span across its full depth.
            return clipProjectedRectangle(quad, panelAxis, vAxis,
                -1f, 2f, cut.minV(), cut.maxV());
        }
        if (normalAxis == vAxis) {
            float fixedV = averageCoordinate(quad, vAxis);
            if (!inside(fixedV, cut.minV(), cut.maxV())) return List.of(quad);
            return clipProjectedRectangle(quad, uAxis, panelAxis,
                cut.minU(), cut.maxU(), -1f, 2f);
        }
        return List.of(quad);
    }

    /**
     * Projects the quad onto two axes and removes the overlap with the cut rectangle, producing up
     * to four strips: left and right at full height, then bottom and top between them. For a unit
     * face and the cut 0.3125..0.375 by 0.46875..0.625, the strips are u 0..0.3125, u 0.375..1,
     * and the middle column below 0.46875 and above 0.625.
     */
    private static List<BakedQuad> clipProjectedRectangle(BakedQuad quad, Direction.Axis firstAxis,
            Direction.Axis secondAxis, float cutMinFirst, float cutMaxFirst,
            float cutMinSecond, float cutMaxSecond) {
        float[] u = new float[4];
        float[] v = new float[4];
        float minU = Float.POSITIVE_INFINITY;
        float maxU = Float.NEGATIVE_INFINITY;
        float minV = Float.POSITIVE_INFINITY;
        float maxV = Float.NEGATIVE_INFINITY;
        for (int index = 0; index < 4; index++) {
            Vector3fc position = quad.position(index);
            u[index] = coordinate(position, firstAxis);
            v[index] = coordinate(position, secondAxis);
            minU = Math.min(minU, u[index]);
            maxU = Math.max(maxU, u[index]);
            minV = Math.min(minV, v[index]);
            maxV = Math.max(maxV, v[index]);
        }
        // Non-rectangular or degenerate quads are left whole, because the corner mapping below
        // needs four distinct corners.
        if (maxU - minU < EPSILON || maxV - minV < EPSILON
            || !isAxisAlignedRectangle(u, v, minU, maxU, minV, maxV)) return List.of(quad);

        float intersectionMinU = Math.max(minU, cutMinFirst);
        float intersectionMaxU = Math.min(maxU, cutMaxFirst);
        float intersectionMinV = Math.max(minV, cutMinSecond);
        float intersectionMaxV = Math.min(maxV, cutMaxSecond);
        // No overlap, or overlap thinner than EPSILON, leaves the quad unchanged.
        if (intersectionMaxU - intersectionMinU < EPSILON
            || intersectionMaxV - intersectionMinV < EPSILON) return List.of(quad);

        List<BakedQuad> result = new ArrayList<>(4);
        addSubQuad(result, quad, u, v, minU, intersectionMinU, minV, maxV,
            minU, maxU, minV, maxV);
        addSubQuad(result, quad, u, v, intersectionMaxU, maxU, minV, maxV,
            minU, maxU, minV, maxV);
        addSubQuad(result, quad, u, v, intersectionMinU, intersectionMaxU, minV, intersectionMinV,
            minU, maxU, minV, maxV);
        addSubQuad(result, quad, u, v, intersectionMinU, intersectionMaxU, intersectionMaxV, maxV,
            minU, maxU, minV, maxV);
        return List.copyOf(result);
    }

    /**
     * Package-private entry point clipping one quad with a single cut.
     */
    static List<BakedQuad> clipQuadForTest(BakedQuad quad, Direction.Axis panelAxis,
            float minU, float maxU, float minV, float maxV) {
        return clipQuad(quad, new Hole(panelAxis, List.of(new Cut(minU, maxU, minV, maxV))));
    }

    /**
     * Package-private entry point clipping one quad with the non-garage jagged cut set.
     */
    static List<BakedQuad> clipJaggedQuadForTest(BakedQuad quad, Direction.Axis panelAxis,
            boolean heavy) {
        return clipQuad(quad, new Hole(panelAxis, panelCuts(heavy, false)));
    }

    /**
     * Each vertex must sit on a min or max value in both coordinates, and the four vertices must
     * occupy four different corners. Bit 0 marks the max-u side and bit 1 the max-v side, so all
     * four bits must end up set.
     */
    private static boolean isAxisAlignedRectangle(float[] u, float[] v,
            float minU, float maxU, float minV, float maxV) {
        int corners = 0;
        for (int index = 0; index < 4; index++) {
            boolean edgeU = close(u[index], minU) || close(u[index], maxU);
            boolean edgeV = close(v[index], minV) || close(v[index], maxV);
            if (!edgeU || !edgeV) return false;
            int corner = (close(u[index], maxU) ? 1 : 0)
                | (close(v[index], maxV) ? 2 : 0);
            int bit = 1 << corner;
            if ((corners & bit) != 0) return false;
            corners |= bit;
        }
        return corners == 0b1111;
    }

    /**
     * Keeps the source's vertex order: each vertex moves to the matching corner of the target
     * rectangle. Position and UV are interpolated from the source corners, so the texture stays
     * aligned instead of being stretched over the smaller piece.
     */
    private static void addSubQuad(List<BakedQuad> output, BakedQuad source, float[] u, float[] v,
            float outMinU, float outMaxU, float outMinV, float outMaxV,
            float sourceMinU, float sourceMaxU, float sourceMinV, float sourceMaxV) {
        // Strips thinner than EPSILON are dropped, as happens when a cut touches the quad's edge.
        if (outMaxU - outMinU < EPSILON || outMaxV - outMinV < EPSILON) return;
        Vector3fc[] positions = new Vector3fc[4];
        long[] packedUv = new long[4];
        CornerData corners = corners(source, u, v, sourceMinU, sourceMaxU, sourceMinV, sourceMaxV);
        for (int index = 0; index < 4; index++) {
            float targetU = close(u[index], sourceMaxU) ? outMaxU : outMinU;
            float targetV = close(v[index], sourceMaxV) ? outMaxV : outMinV;
            // s and t are the fractions of the target corner across the source rectangle; for
            // example, targetU 0.3125 on a source spanning 0..1 gives s = 0.3125.
            float s = (targetU - sourceMinU) / (sourceMaxU - sourceMinU);
            float t = (targetV - sourceMinV) / (sourceMaxV - sourceMinV);
            positions[index] = interpolatePosition(corners, s, t);
            packedUv[index] = interpolateUv(corners, s, t);
        }
        output.add(new BakedQuad(positions[0], positions[1], positions[2], positions[3],
            packedUv[0], packedUv[1], packedUv[2], packedUv[3],
            source.direction(), source.materialInfo()));
    }

    /**
     * Reorders the source vertices by corner index: 0 is min-min, 1 is max-u, 2 is max-v and 3 is
     * max-max. This is only well defined after isAxisAlignedRectangle has passed.
     */
    private static CornerData corners(BakedQuad source, float[] u, float[] v,
            float minU, float maxU, float minV, float maxV) {
        Vector3fc[] positions = new Vector3fc[4];
        long[] packedUv = new long[4];
        for (int index = 0; index < 4; index++) {
            int corner = (close(u[index], maxU) ? 1 : 0) | (close(v[index], maxV) ? 2 : 0);
            positions[corner] = source.position(index);
            packedUv[corner] = source.packedUV(index);
        }
        return new CornerData(positions, packedUv);
    }

    /**
     * Bilinear blend of the four corners. On a planar rectangle it gives the exact point at
     * fractions s and t.
     */
    private static Vector3fc interpolatePosition(CornerData corners, float s, float t) {
        Vector3fc c00 = corners.positions()[0];
        Vector3fc c10 = corners.positions()[1];
        Vector3fc c01 = corners.positions()[2];
        Vector3fc c11 = corners.positions()[3];
        float w00 = (1f - s) * (1f - t);
        float w10 = s * (1f - t);
        float w01 = (1f - s) * t;
        float w11 = s * t;
        return new Vector3f(
            c00.x() * w00 + c10.x() * w10 + c01.x() * w01 + c11.x() * w11,
            c00.y() * w00 + c10.y() * w10 + c01.y() * w01 + c11.y() * w11,
            c00.z() * w00 + c10.z() * w10 + c01.z() * w01 + c11.z() * w11);
    }

    /**
     * Same bilinear weights as interpolatePosition, applied to the unpacked U and V separately.
     */
    private static long interpolateUv(CornerData corners, float s, float t) {
        float w00 = (1f - s) * (1f - t);
        float w10 = s * (1f - t);
        float w01 = (1f - s) * t;
        float w11 = s * t;
        long[] uv = corners.packedUv();
        float outU = UVPair.unpackU(uv[0]) * w00 + UVPair.unpackU(uv[1]) * w10
            + UVPair.unpackU(uv[2]) * w01 + UVPair.unpackU(uv[3]) * w11;
        float outV = UVPair.unpackV(uv[0]) * w00 + UVPair.unpackV(uv[1]) * w10
            + UVPair.unpackV(uv[2]) * w01 + UVPair.unpackV(uv[3]) * w11;
        return UVPair.pack(outU, outV);
    }

    private static float coordinate(Vector3fc position, Direction.Axis axis) {
        return switch (axis) {
            case X -> position.x();
            case Y -> position.y();
            case Z -> position.z();
        };
    }

    /**
     * Same as coordinate(position, uAxis(panelAxis)).
     */
    private static float horizontalCoordinate(Vector3fc position, Direction.Axis panelAxis) {
        return panelAxis == Direction.Axis.X ? position.z() : position.x();
    }

    /**
     * Same as coordinate(position, vAxis(panelAxis)).
     */
    private static float verticalCoordinate(Vector3fc position, Direction.Axis panelAxis) {
        return panelAxis == Direction.Axis.Y ? position.z() : position.y();
    }

    private static float normalCoordinate(Vector3fc position, Direction.Axis panelAxis) {
        return coordinate(position, panelAxis);
    }

    private static float averageCoordinate(BakedQuad quad, Direction.Axis axis) {
        float result = 0f;
        for (int index = 0; index < 4; index++) {
            result += coordinate(quad.position(index), axis) * 0.25f;
        }
        return result;
    }

    /**
     * Inclusive on both ends, with EPSILON slack, so a side face lying exactly on a cut's edge
     * counts as inside.
     */
    private static boolean inside(float value, float minimum, float maximum) {
        return value >= minimum - EPSILON && value <= maximum + EPSILON;
    }

    private static boolean close(float left, float right) {
        return Math.abs(left - right) < EPSILON;
    }

    /**
     * Copying the cut list makes it immutable, and record equality then compares the axis and
     * every cut by value, which is what the clipped-part cache keys on.
     */
    public record Hole(Direction.Axis panelAxis, List<Cut> cuts) {
        public Hole {
            cuts = List.copyOf(cuts);
        }
    }

    /**
     * Rectangle in block units on the panel plane. U runs along uAxis and V along vAxis of the
     * panel axis.
     */
    public record Cut(float minU, float maxU, float minV, float maxV) {}

    /**
     * Arrays indexed by the corner bits used in corners().
     */
    private record CornerData(Vector3fc[] positions, long[] packedUv) {}

    /**
     * Projected extent of a panel-facing quad, with its mean depth along the panel axis and its
     * projected area.
     */
    private record FaceBounds(BakedQuad quad, float minU, float maxU,
        float minV, float maxV, float depth, float area) {}

    private record Range(float start, float end) {}

    /**
     * Holds the clipped quads of one part, while ambient occlusion, particle material and flags
     * come from the source part.
     */
    private record ClippedPart(Map<Direction, List<BakedQuad>> directional,
                               List<BakedQuad> unculled,
                               boolean useAmbientOcclusion,
                               Material.Baked particle,
                               @BakedQuad.MaterialFlags int flags) implements BlockStateModelPart {
        @Override
        public List<BakedQuad> getQuads(@Nullable Direction direction) {
            // A null direction returns the unculled list, which also holds the fracture caps.
            return direction == null ? unculled : directional.get(direction);
        }

        @Override
        public Material.Baked particleMaterial() {
            return particle;
        }

        @Override
        public @BakedQuad.MaterialFlags int materialFlags() {
            return flags;
        }
    }
}
