/*
 * Builds and draws a carcass model for each visual family, cut into four equal slices along Z so
 * that butchering can show progress slice by slice. createLayer turns a family's Shape into a mesh
 * in which every slice exists three times: an outer hide box, an inset tissue box and a further
 * inset bone box. The head, front features and front legs hang under slice 0, and the tail, growth
 * and rear legs hang under slice 3. The constructor looks those parts up by name. submit then
 * picks one of the three stages for each slice from the exposed count and the carcass state, and
 * adds the cavity part when asked.
 */
package de.ixvenia.dtccore.client;

import com.mojang.blaze3d.vertex.PoseStack;

import de.ixvenia.dtccore.DtcCore;
import de.ixvenia.dtccore.survival.carcass.CarcassState;
import de.ixvenia.dtccore.survival.carcass.CarcassVisualFamily;

import net.minecraft.client.model.Model;
import net.minecraft.client.model.geom.ModelLayerLocation;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.model.geom.PartPose;
import net.minecraft.client.model.geom.builders.CubeDeformation;
import net.minecraft.client.model.geom.builders.CubeListBuilder;
import net.minecraft.client.model.geom.builders.LayerDefinition;
import net.minecraft.client.model.geom.builders.MeshDefinition;
import net.minecraft.client.model.geom.builders.PartDefinition;
import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.client.renderer.rendertype.RenderType;
import net.minecraft.client.renderer.rendertype.RenderTypes;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.util.Unit;

/**
 * The child names built in createLayer ("outer_N", "tissue_N", "bone_N", "cavity") are shared with
 * the constructor, so renaming them on one side only breaks the lookup.
 */
final class SegmentedCarcassModel {
    /**
     * Number of slices; the part names, the loops and submit's clamp of the exposed count all
     * depend on it.
     */
    private static final int SEGMENTS = 4;
    /**
     * A negative deformation shrinks the tissue box by 0.55 on every side so it sits inside the
     * hide; bone shrinks further, by 0.9.
     */
    private static final CubeDeformation TISSUE_INSET = new CubeDeformation(-0.55F);
    private static final CubeDeformation BONE_INSET = new CubeDeformation(-0.9F);

    /**
     * Indexed by slice number 0 to 3, front to rear; the three arrays hold the same slice in
     * different stages.
     */
    private final Model.Simple[] outer = new Model.Simple[SEGMENTS];
    private final Model.Simple[] tissue = new Model.Simple[SEGMENTS];
    private final Model.Simple[] bone = new Model.Simple[SEGMENTS];
    private final Model.Simple cavity;

    /**
     * Expects a root baked from createLayer's definition, with parts under exactly the names
     * created there.
     */
    SegmentedCarcassModel(final ModelPart root) {
        for (int segment = 0; segment < SEGMENTS; segment++) {
            this.outer[segment] = simple(root.getChild("outer_" + segment));
            this.tissue[segment] = simple(root.getChild("tissue_" + segment));
            this.bone[segment] = simple(root.getChild("bone_" + segment));
        }
        this.cavity = simple(root.getChild("cavity"));
    }

    /**
     * Gives one layer per family: a family serialized as "x" gets "carcass/x" with variant "main",
     * so each family's definition is addressed separately.
     */
    static ModelLayerLocation layer(final CarcassVisualFamily family) {
        return new ModelLayerLocation(DtcCore.id("carcass/" + family.serializedName()), "main");
    }

    static LayerDefinition createLayer(final CarcassVisualFamily family) {
        // shape throws for UNKNOWN, so no layer can be built for that family.
        final Shape shape = shape(family);
        final MeshDefinition mesh = new MeshDefinition();
        final PartDefinition root = mesh.getRoot();
        // Slices run from -length/2 to +length/2. For BOVINE, length 18 gives a slice length of
        // 4.5 and a start of -9, so the slice boxes begin at z -9, -4.5, 0 and 4.5.
        final float segmentLength = shape.length / SEGMENTS;
        final float startZ = -shape.length / 2.0F;

        for (int segment = 0; segment < SEGMENTS; segment++) {
            final float z = startZ + segment * segmentLength;
            // The three boxes of a slice share position and size and differ only in inset and
            // texture region (0,0 hide, 0,16 tissue, 16,16 bone), so swapping stages keeps the
            // slice in place.
            final PartDefinition outer = root.addOrReplaceChild("outer_" + segment, CubeListBuilder.create()
                    .texOffs(0, 0)
                    .addBox(-shape.width / 2.0F, -shape.height / 2.0F, z, shape.width, shape.height, segmentLength),
                    PartPose.ZERO);
            final PartDefinition tissue = root.addOrReplaceChild("tissue_" + segment, CubeListBuilder.create()
                    .texOffs(0, 16)
                    .addBox(-shape.width / 2.0F, -shape.height / 2.0F, z, shape.width, shape.height, segmentLength, TISSUE_INSET),
                    PartPose.ZERO);
            final PartDefinition bone = root.addOrReplaceChild("bone_" + segment, CubeListBuilder.create()
                    .texOffs(16, 16)
                    .addBox(-shape.width / 2.0F, -shape.height / 2.0F, z, shape.width, shape.height, segmentLength, BONE_INSET),
                    PartPose.ZERO);

            // Head and front parts become children of slice 0's three parts, so they change stage
            // together with that slice.
            if (segment == 0) {
                addHead(outer, tissue, bone, shape, startZ);
                addFamilyFrontGeometry(family, outer, tissue, bone, shape, startZ);
                if (hasFourLegs(family)) {
                    // Front legs sit 34 percent into slice 0, e.g. -9 + 4.5 * 0.34 = -7.47 for
                    // BOVINE.
                    addLegPair(outer, tissue, bone, shape, startZ + segmentLength * 0.34F, "front");
                }
            }
            if (segment == SEGMENTS - 1) {
                addRearGeometry(family, outer, tissue, bone, shape);
                if (hasFourLegs(family)) {
                    // Rear legs sit 72 percent of a slice in front of the rear end, e.g. 9 - 4.5 *
                    // 0.72 = 5.76 for BOVINE.
                    addLegPair(outer, tissue, bone, shape, shape.length / 2.0F - segmentLength * 0.72F, "rear");
                }
            }
        }

        // The cavity is a 0.45-wide panel on the -X side, pushed 0.01 past the body's side, top
        // and bottom so it lies over the hide surface there. It spans the two middle slices, from
        // -segmentLength to +segmentLength (-4.5 to 4.5 for BOVINE).
        root.addOrReplaceChild("cavity", CubeListBuilder.create()
                .texOffs(24, 16)
                .addBox(-shape.width / 2.0F - 0.01F, -shape.height / 2.0F - 0.01F, -segmentLength,
                        0.45F, shape.height + 0.02F, segmentLength * 2.0F),
                PartPose.ZERO);
        // All texture offsets used here assume this 32 by 32 texture.
        return LayerDefinition.create(mesh, 32, 32);
    }

    void submit(final SubmitNodeCollector collector, final PoseStack pose, final RenderType type, final int light,
            final int outlineColor, final int tissueSegments, final boolean showCavity, final CarcassState state) {
        // Clamps the exposed count to 0..4. For example, 2 draws slices 0 and 1 as tissue and
        // slices 2 and 3 as hide, while -1 becomes 0 and 7 becomes 4.
        final int exposed = Math.max(0, Math.min(SEGMENTS, tissueSegments));
        final int tint = freshnessColor(state);
        for (int segment = 0; segment < SEGMENTS; segment++) {
            final Model.Simple model;
            // SKELETONIZED overrides the exposed count, so a skeleton shows bone in every slice.
            if (state == CarcassState.SKELETONIZED) {
                model = this.bone[segment];
            } else if (segment < exposed) {
                model = this.tissue[segment];
            } else {
                model = this.outer[segment];
            }
            // Each slice is submitted separately with the same pose, light, tint and outline, so
            // all four share one transform.
            collector.submitModel(model, Unit.INSTANCE, pose, type, light, OverlayTexture.NO_OVERLAY, tint, null, outlineColor);
        }
        // A skeleton never shows the cavity, even when showCavity is true.
        if (showCavity && state != CarcassState.SKELETONIZED) {
            collector.submitModel(this.cavity, Unit.INSTANCE, pose, type, light,
                    OverlayTexture.NO_OVERLAY, tint, null, outlineColor);
        }
    }

    private static Model.Simple simple(final ModelPart part) {
        // Fixes the render type stored in the Model.Simple; submit still passes its own type on
        // every call.
        return new Model.Simple(part, RenderTypes::entityCutout);
    }

    private static void addHead(final PartDefinition outer, final PartDefinition tissue, final PartDefinition bone,
            final Shape shape, final float startZ) {
        // The head lies wholly in front of the body, from startZ - headLength up to startZ,
        // centred on X and Y; the BOVINE head spans z -15 to -9.
        final float z = startZ - shape.headLength;
        outer.addOrReplaceChild("head", CubeListBuilder.create()
                .texOffs(0, 0)
                .addBox(-shape.headWidth / 2.0F, -shape.headHeight / 2.0F, z,
                        shape.headWidth, shape.headHeight, shape.headLength),
                PartPose.ZERO);
        tissue.addOrReplaceChild("head", CubeListBuilder.create()
                .texOffs(0, 16)
                .addBox(-shape.headWidth / 2.0F, -shape.headHeight / 2.0F, z,
                        shape.headWidth, shape.headHeight, shape.headLength, TISSUE_INSET),
                PartPose.ZERO);
        bone.addOrReplaceChild("head", CubeListBuilder.create()
                .texOffs(16, 16)
                .addBox(-shape.headWidth / 2.0F, -shape.headHeight / 2.0F, z,
                        shape.headWidth, shape.headHeight, shape.headLength, BONE_INSET),
                PartPose.ZERO);
    }

    private static void addFamilyFrontGeometry(final CarcassVisualFamily family, final PartDefinition outer,
            final PartDefinition tissue, final PartDefinition bone, final Shape shape, final float startZ) {
        // Features are anchored 0.5 behind the head's front face; for CAPRINE, a start of -7.5 and
        // a head length of 5 give headZ -12.
        final float headZ = startZ - shape.headLength + 0.5F;
        switch (family) {
            case CAPRINE           -> {
                // Horns get all three stages, so they stay visible once slice 0 shows bone.
                addPairedFeature(outer, "horn", shape.headWidth / 2.0F, headZ,
                        0.7F, 3.0F, 0.7F, 16, 16);
                addPairedFeature(tissue, "horn", shape.headWidth / 2.0F, headZ,
                        0.7F, 3.0F, 0.7F, 16, 16);
                addPairedFeature(bone, "horn", shape.headWidth / 2.0F, headZ,
                        0.7F, 3.0F, 0.7F, 16, 16);
            }
            case EQUINE, CAMELID -> {
                // Ears have no bone variant, so they vanish once slice 0 shows bone; the tissue
                // ear is 0.5 shorter and thinner than the hide ear.
                final float earHeight = family == CarcassVisualFamily.CAMELID ? 3.5F : 3.0F;
                addPairedFeature(outer, "ear", shape.headWidth / 2.5F, headZ,
                        1.0F, earHeight, 1.0F, 0, 0);
                addPairedFeature(tissue, "ear", shape.headWidth / 2.5F, headZ,
                        0.7F, earHeight - 0.5F, 0.7F, 0, 16);
            }
            case RABBIT -> {
                addPairedFeature(outer, "ear", shape.headWidth / 2.5F, headZ,
                        1.2F, 4.5F, 1.0F, 0, 0);
                addPairedFeature(tissue, "ear", shape.headWidth / 2.5F, headZ,
                        0.8F, 3.8F, 0.7F, 0, 16);
                addPairedFeature(bone, "ear", shape.headWidth / 2.5F, headZ,
                        0.4F, 3.0F, 0.4F, 16, 16);
            }
            case BIRD -> {
                // The hide beak starts 2 units in front of headZ; the tissue beak is smaller and
                // uses the bone texture region (16,16).
                outer.addOrReplaceChild("beak", CubeListBuilder.create()
                        .texOffs(0, 0)
                        .addBox(-1.2F, -0.8F, headZ - 2.0F, 2.4F, 1.6F, 2.0F),
                        PartPose.ZERO);
                tissue.addOrReplaceChild("beak", CubeListBuilder.create()
                        .texOffs(16, 16)
                        .addBox(-0.8F, -0.5F, headZ - 1.5F, 1.6F, 1.0F, 1.5F),
                        PartPose.ZERO);
            }
            // Spikes exist only on the hide, so they vanish as soon as slice 0 shows tissue.
            case PUFFER_FISH -> addPairedFeature(outer, "spike", shape.headWidth / 2.0F, headZ,
                    0.5F, 2.0F, 0.5F, 0, 0);
            default -> {
            }
        }
    }

    private static void addRearGeometry(final CarcassVisualFamily family, final PartDefinition outer,
            final PartDefinition tissue, final PartDefinition bone, final Shape shape) {
        // Rear features start at the body's rear face, +length/2, and extend further back.
        final float rearZ = shape.length / 2.0F;
        switch (family) {
            case SMALL_FISH, LARGE_FISH, PUFFER_FISH -> {
                // The hide tail is 1.3 times the body height, so it reaches 0.15 of the height
                // past the top and bottom; the tissue tail is narrower, and the bone tail is a
                // thin fin 0.7 wide.
                outer.addOrReplaceChild("tail", CubeListBuilder.create()
                        .texOffs(0, 0)
                        .addBox(-shape.width / 2.0F, -shape.height * 0.65F, rearZ,
                                shape.width, shape.height * 1.3F, 1.0F),
                        PartPose.ZERO);
                tissue.addOrReplaceChild("tail", CubeListBuilder.create()
                        .texOffs(0, 16)
                        .addBox(-shape.width * 0.38F, -shape.height * 0.5F, rearZ,
                                shape.width * 0.76F, shape.height, 0.7F),
                        PartPose.ZERO);
                bone.addOrReplaceChild("tail", CubeListBuilder.create()
                        .texOffs(16, 16)
                        .addBox(-0.35F, -shape.height * 0.42F, rearZ,
                                0.7F, shape.height * 0.84F, 0.5F),
                        PartPose.ZERO);
            }
            case FUNGAL_BOVINE -> {
                // The growth sits 3 units beyond the -Y face over the last 4 units of the body and
                // exists only on the hide, so it disappears when slice 3 shows tissue.
                outer.addOrReplaceChild("fungal_growth", CubeListBuilder.create()
                        .texOffs(0, 0)
                        .addBox(-2.0F, -shape.height / 2.0F - 3.0F, rearZ - 4.0F,
                                4.0F, 3.0F, 4.0F),
                        PartPose.ZERO);
            }
            default -> {
            }
        }
    }

    private static boolean hasFourLegs(final CarcassVisualFamily family) {
        // There is no default branch, so adding a family constant makes this switch fail to
        // compile until the new family is classified.
        return switch (family) {
            case BOVINE, FUNGAL_BOVINE, PORCINE, OVINE, CAPRINE, EQUINE, CAMELID, RABBIT -> true;
            case BIRD, SMALL_FISH, LARGE_FISH, PUFFER_FISH, UNKNOWN -> false;
        };
    }

    private static void addLegPair(final PartDefinition outer, final PartDefinition tissue,
            final PartDefinition bone, final Shape shape, final float z, final String namePrefix) {
        // Each size has a floor so that small bodies keep visible legs: BOVINE gives height 6.6,
        // width 2.4 and depth 2.7, while RABBIT hits the floors of 4, 1.6 and 1.8.
        final float legHeight = Math.max(4.0F, shape.height * 0.66F);
        final float legWidth = Math.max(1.6F, shape.width * 0.24F);
        final float legDepth = Math.max(1.8F, shape.length * 0.15F);
        // Both legs hang on the +X half, with their tops 0.55 inside the +Y face so they extend
        // past it. The far leg is moved toward the centre by 72 percent of a leg width and
        // staggered along Z against the near leg.
        final float nearX = shape.width / 2.0F - legWidth;
        final float topY = shape.height / 2.0F - 0.55F;

        addSideLeg(outer, namePrefix + "_near", nearX, topY, z - legDepth * 0.42F, legWidth, legHeight,
                legDepth, 0, 0, true);
        addSideLeg(outer, namePrefix + "_far", nearX - legWidth * 0.72F, topY - 0.35F, z + legDepth * 0.46F,
                legWidth, legHeight, legDepth, 0, 0, true);
        // Tissue and bone legs are thinner, shorter and moved inward so they stay inside the hide
        // leg; only hide legs get hooves.
        addSideLeg(tissue, namePrefix + "_near", nearX - 0.30F, topY + 0.20F, z - legDepth * 0.34F,
                legWidth - 0.4F, legHeight - 0.50F, legDepth - 0.30F, 0, 16, false);
        addSideLeg(tissue, namePrefix + "_far", nearX - legWidth * 0.72F - 0.30F, topY - 0.15F,
                z + legDepth * 0.54F, legWidth - 0.4F, legHeight - 0.50F, legDepth - 0.30F, 0, 16, false);
        // Bone sizes have their own floors: a RABBIT leg width of 1.6 - 1.10 = 0.5 is raised to
        // 0.65.
        addSideLeg(bone, namePrefix + "_near", nearX - 0.75F, topY + 0.55F, z - legDepth * 0.20F,
                Math.max(0.65F, legWidth - 1.10F), legHeight - 1.20F, Math.max(0.75F, legDepth - 1.05F),
                16, 16, false);
        addSideLeg(bone, namePrefix + "_far", nearX - legWidth * 0.72F - 0.75F, topY + 0.20F,
                z + legDepth * 0.68F, Math.max(0.65F, legWidth - 1.10F), legHeight - 1.20F,
                Math.max(0.75F, legDepth - 1.05F), 16, 16, false);
    }

    private static void addSideLeg(final PartDefinition parent, final String name, final float x, final float y,
            final float z, final float width, final float height, final float depth, final int u, final int v,
            final boolean hoof) {
        final PartDefinition leg = parent.addOrReplaceChild(name, CubeListBuilder.create()
                .texOffs(u, v)
                .addBox(x, y, z, width, height, depth),
                PartPose.ZERO);
        // The hoof overhangs the leg by 0.18 on each side and begins 0.55 before the leg's end.
        // Its height is capped at 1.55, so BOVINE (6.6 * 0.28 = 1.85) gets 1.55 and reaches 1.0
        // past the leg, while RABBIT gets 1.12.
        if (hoof) {
            leg.addOrReplaceChild("hoof", CubeListBuilder.create()
                    .texOffs(0, 0)
                    .addBox(x - 0.18F, y + height - 0.55F, z - 0.18F,
                            width + 0.36F, Math.min(1.55F, height * 0.28F), depth + 0.36F),
                    PartPose.ZERO);
        }
    }

    private static void addPairedFeature(final PartDefinition parent, final String name, final float inset,
            final float z, final float width, final float height, final float depth, final int u, final int v) {
        // Builds a mirrored pair: the left box spans x from inset - width to inset, the right box
        // from -inset to -inset + width, and both rise from y 0 to -height. For CAPRINE horns,
        // inset 3 and width 0.7 give 2.3 to 3 and -3 to -2.3, flush with the head's sides.
        parent.addOrReplaceChild(name + "_left", CubeListBuilder.create()
                .texOffs(u, v)
                .addBox(inset - width, -height, z, width, height, depth),
                PartPose.ZERO);
        parent.addOrReplaceChild(name + "_right", CubeListBuilder.create()
                .texOffs(u, v)
                .addBox(-inset, -height, z, width, height, depth),
                PartPose.ZERO);
    }

    private static int freshnessColor(final CarcassState state) {
        // The switch is exhaustive, so every state needs an entry; each maps to one opaque ARGB
        // tint, with FRESH as plain white.
        return switch (state) {
            case FRESH -> 0xFFFFFFFF;
            case STALE -> 0xFFE0D2B0;
            case SPOILED -> 0xFF8F8068;
            case SKELETONIZED -> 0xFFD4C7AA;
        };
    }

    private static Shape shape(final CarcassVisualFamily family) {
        // Sizes are given in model units as (width, height, length, headWidth, headHeight,
        // headLength); UNKNOWN has no shape and throws.
        return switch (family) {
            case BOVINE, FUNGAL_BOVINE -> new Shape(10.0F, 10.0F, 18.0F, 8.0F, 8.0F, 6.0F);
            case PORCINE -> new Shape(9.0F, 9.0F, 16.0F, 7.0F, 7.0F, 5.0F);
            case OVINE -> new Shape(9.0F, 9.5F, 15.0F, 6.5F, 7.0F, 5.0F);
            case CAPRINE -> new Shape(7.5F, 8.0F, 15.0F, 6.0F, 6.5F, 5.0F);
            case EQUINE -> new Shape(9.0F, 10.0F, 19.0F, 6.5F, 8.0F, 8.0F);
            case CAMELID -> new Shape(9.5F, 11.0F, 20.0F, 6.5F, 8.5F, 7.5F);
            case RABBIT -> new Shape(6.0F, 6.0F, 9.0F, 5.0F, 5.0F, 4.0F);
            case BIRD -> new Shape(7.0F, 6.0F, 9.0F, 4.5F, 4.5F, 3.5F);
            case SMALL_FISH -> new Shape(5.0F, 5.0F, 13.0F, 4.0F, 4.0F, 3.0F);
            case LARGE_FISH -> new Shape(6.0F, 6.0F, 17.0F, 5.0F, 5.0F, 4.0F);
            case PUFFER_FISH -> new Shape(8.0F, 8.0F, 9.0F, 6.0F, 6.0F, 3.0F);
            case UNKNOWN -> throw new IllegalArgumentException("Unsupported carcass visual family");
        };
    }

    private record Shape(float width, float height, float length, float headWidth, float headHeight, float headLength) {
    }
}
