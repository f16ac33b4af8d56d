/*
 * Draws vanilla animal carcasses through progressive skinning stages. The constructor bakes every
 * supported model layer into Entry objects indexed by age and variant, and submit picks one from
 * the render state's entity type and variant strings, works out body, wool and pattern colors, and
 * hands them to that Entry. Each Geometry keeps three separately baked copies of one layer: one
 * drawn with the animal texture, one with a shared exposed-tissue texture, and one that draws the
 * face at the last stage. StagePlans say which named parts switch from outer texture to tissue at
 * stages 1 to 3, and stage 4 shows tissue everywhere. Part visibility is mutable state on the
 * baked trees and is set inside each model's setupAnim from the stage passed at submission.
 */
package de.ixvenia.dtccore.client;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.math.Axis;

import de.ixvenia.dtccore.DtcCore;

import java.util.ArrayList;
import java.util.List;
import java.util.function.IntConsumer;

import net.minecraft.client.model.Model;
import net.minecraft.client.model.geom.ModelLayerLocation;
import net.minecraft.client.model.geom.ModelLayers;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.rendertype.RenderType;
import net.minecraft.client.renderer.rendertype.RenderTypes;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.resources.Identifier;

final class VanillaAnimalCarcassModels {
	private static final Identifier EXPOSED_TISSUE_TEXTURE = DtcCore.id("textures/entity/carcass/exposed_tissue.png");
	private static final RenderType EXPOSED_TISSUE_RENDER_TYPE = RenderTypes.entityCutout(EXPOSED_TISSUE_TEXTURE);
	/**
	 * Multiplied into the incoming color for the face model drawn at stage 4.
	 */
	private static final int FACIAL_TISSUE_TINT = 0xFFE86B61;
	/**
	 * Replaces plain white as the tissue multiplier once the state is gutted, butchered or
	 * quartered.
	 */
	private static final int OPENED_TISSUE_TINT = 0xFFE3B0AA;
	/**
	 * Each StagePart turns its named child into tissue from its stage on. For a quadruped, stage 1
	 * opens the right hind leg, stage 2 both hind legs and stage 3 all four legs. The first
	 * argument lists the name paths drawn as face at stage 4.
	 */
	private static final StagePlan QUADRUPED = new StagePlan(face("head"),
			new StagePart("right_hind_leg", 1),
			new StagePart("left_hind_leg", 2),
			new StagePart("right_front_leg", 3),
			new StagePart("left_front_leg", 3));
	private static final StagePlan EQUINE = new StagePlan(face("head_parts"),
			new StagePart("right_hind_leg", 1),
			new StagePart("left_hind_leg", 2),
			new StagePart("right_front_leg", 3),
			new StagePart("left_front_leg", 3),
			new StagePart("tail", 1));
	private static final StagePlan CHICKEN = new StagePlan(face("head"),
			new StagePart("right_leg", 1),
			new StagePart("left_leg", 2),
			new StagePart("right_wing", 3),
			new StagePart("left_wing", 3));
	/**
	 * A two-name face path is followed child by child, body then head, rather than searched for.
	 */
	private static final StagePlan RABBIT = new StagePlan(face("body", "head"),
			new StagePart("tail", 1),
			new StagePart("backlegs", 2),
			new StagePart("frontlegs", 3));
	/**
	 * Two single-name face paths, each resolved on its own; a path that cannot be found is
	 * dropped.
	 */
	private static final StagePlan COD = new StagePlan(faces(facePath("head"), facePath("nose")),
			new StagePart("tail_fin", 1),
			new StagePart("right_fin", 2),
			new StagePart("left_fin", 2),
			new StagePart("top_fin", 3));
	private static final StagePlan SALMON = new StagePlan(face("head"),
			new StagePart("body_back", 1),
			new StagePart("right_fin", 2),
			new StagePart("left_fin", 2),
			new StagePart("back_fin", 3),
			new StagePart("top_front_fin", 3),
			new StagePart("top_back_fin", 3));
	private static final StagePlan TROPICAL_FISH = new StagePlan(face("body"),
			new StagePart("tail", 1),
			new StagePart("right_fin", 2),
			new StagePart("left_fin", 2),
			new StagePart("top_fin", 3),
			new StagePart("bottom_fin", 3));
	/**
	 * Stages may repeat and need not follow list order: the right fins open at stage 1 and the
	 * left fins at stage 2.
	 */
	private static final StagePlan PUFFER_FISH = new StagePlan(faces(facePath("body"), facePath("right_eye"), facePath("left_eye")),
			new StagePart("right_fin", 1),
			new StagePart("left_fin", 2),
			new StagePart("right_blue_fin", 1),
			new StagePart("left_blue_fin", 2),
			new StagePart("back_fin", 3),
			new StagePart("top_front_fin", 3),
			new StagePart("top_middle_fin", 3),
			new StagePart("top_back_fin", 3));
	private static final StagePlan CAMEL = new StagePlan(face("body", "head"),
			new StagePart("right_hind_leg", 1),
			new StagePart("left_hind_leg", 2),
			new StagePart("right_front_leg", 3),
			new StagePart("left_front_leg", 3));

	/**
	 * Entry tables are indexed [age][variant], where age 0 is adult and 1 is baby, and the variant
	 * index is whatever select's helper methods return.
	 */
	private final Entry[][] cow = new Entry[2][3];
	private final Entry[][] mooshroom = new Entry[2][2];
	private final Entry[][] pig = new Entry[2][3];
	private final Entry[] sheep = new Entry[2];
	private final Entry[] goat = new Entry[2];
	private final Entry[][] chicken = new Entry[2][3];
	private final Entry[][] rabbit = new Entry[2][7];
	/**
	 * Cod has one size and no baby form, so a single Entry serves every cod.
	 */
	private final Entry cod;
	private final Entry[] salmon = new Entry[3];
	private final Entry[] tropicalFish = new Entry[2];
	private final Entry[] pufferfish = new Entry[3];
	private final Entry[][] horse = new Entry[2][7];
	/**
	 * One layer per age, shared by all seven horse coats; the texture is picked from
	 * horseMarkingTypes at submit time.
	 */
	private final OuterLayer[] horseMarkingLayers = new OuterLayer[2];
	/**
	 * Indexed [age][marking] in the order horseMarking returns: white, white field, white dots,
	 * black dots.
	 */
	private final RenderType[][] horseMarkingTypes = new RenderType[2][4];
	private final OuterLayer[] tropicalPatternLayers = new OuterLayer[2];
	/**
	 * Indexed [size][pattern]: size 0 uses the tropical_a textures and size 1 the tropical_b ones,
	 * and pattern n holds texture pattern_(n+1).
	 */
	private final RenderType[][] tropicalPatternTypes = new RenderType[2][6];
	private final Entry[] donkey = new Entry[2];
	private final Entry[] mule = new Entry[2];
	private final Entry[][] llama = new Entry[2][4];
	private final Entry[] traderLlama = new Entry[2];
	private final Entry[] camel = new Entry[2];
	private final Entry[] hoglin = new Entry[2];

	/**
	 * Bakes every layer up front. One Geometry may be shared by several entries because part
	 * visibility is set again for each draw.
	 */
	VanillaAnimalCarcassModels(EntityRendererProvider.Context context) {
		// Row 0 holds adult geometry and row 1 baby geometry, with temperate, warm and cold
		// columns.
		Geometry[][] cowModels = {
				{geometry(context, ModelLayers.COW, QUADRUPED), geometry(context, ModelLayers.WARM_COW, QUADRUPED), geometry(context, ModelLayers.COLD_COW, QUADRUPED)},
				{geometry(context, ModelLayers.COW_BABY, QUADRUPED), geometry(context, ModelLayers.WARM_COW_BABY, QUADRUPED), geometry(context, ModelLayers.COLD_COW_BABY, QUADRUPED)}
		};
		for (int age = 0; age < 2; age++) {
			boolean baby = age == 1;
			// ageClearance lowers the lift for babies, so a baby temperate cow is raised 0.40 ×
			// 0.67 = 0.268 instead of 0.40.
			cow[age][0] = entry(cowModels[age][0], ageClearance(baby, 0.40F), ageTexture("entity/cow/cow_temperate", baby));
			cow[age][1] = entry(cowModels[age][1], ageClearance(baby, 0.40F), ageTexture("entity/cow/cow_warm", baby));
			cow[age][2] = entry(cowModels[age][2], ageClearance(baby, 0.42F), ageTexture("entity/cow/cow_cold", baby));
			// Both mooshroom colors reuse the temperate cow geometry and differ only in texture.
			mooshroom[age][0] = entry(cowModels[age][0], ageClearance(baby, 0.40F), ageTexture("entity/cow/mooshroom_red", baby));
			mooshroom[age][1] = entry(cowModels[age][0], ageClearance(baby, 0.40F), ageTexture("entity/cow/mooshroom_brown", baby));
		}
		Geometry[] pigModels = {geometry(context, ModelLayers.PIG, QUADRUPED), geometry(context, ModelLayers.PIG_BABY, QUADRUPED)};
		Geometry coldPig = geometry(context, ModelLayers.COLD_PIG, QUADRUPED);
		for (int age = 0; age < 2; age++) {
			boolean baby = age == 1;
			pig[age][0] = entry(pigModels[age], ageClearance(baby, 0.33F), ageTexture("entity/pig/pig_temperate", baby));
			pig[age][1] = entry(pigModels[age], ageClearance(baby, 0.33F), ageTexture("entity/pig/pig_warm", baby));
			// Adult cold pigs get their own layer, while baby cold pigs use the shared baby
			// geometry with the cold baby texture.
			pig[age][2] = entry(baby ? pigModels[age] : coldPig, ageClearance(baby, 0.36F), ageTexture("entity/pig/pig_cold", baby));
		}
		for (int age = 0; age < 2; age++) {
			boolean baby = age == 1;
			Geometry sheepModel = geometry(context, baby ? ModelLayers.SHEEP_BABY : ModelLayers.SHEEP, QUADRUPED);
			// Wool is a separate layer drawn over the body as the coat, and submit tints it for
			// each sheep.
			OuterLayer wool = new OuterLayer(context, baby ? ModelLayers.SHEEP_BABY_WOOL : ModelLayers.SHEEP_WOOL, QUADRUPED,
					renderType(ageTexture("entity/sheep/sheep_wool", baby)));
			sheep[age] = entry(sheepModel, ageClearance(baby, 0.39F), ageTexture("entity/sheep/sheep", baby), wool);
			goat[age] = entry(geometry(context, baby ? ModelLayers.GOAT_BABY : ModelLayers.GOAT, QUADRUPED), ageClearance(baby, 0.34F),
					ageTexture("entity/goat/goat", baby));
		}
		Geometry[] chickenModels = {geometry(context, ModelLayers.CHICKEN, CHICKEN), geometry(context, ModelLayers.CHICKEN_BABY, CHICKEN)};
		Geometry coldChicken = geometry(context, ModelLayers.COLD_CHICKEN, CHICKEN);
		for (int age = 0; age < 2; age++) {
			boolean baby = age == 1;
			chicken[age][0] = entry(chickenModels[age], ageClearance(baby, 0.25F), ageTexture("entity/chicken/chicken_temperate", baby));
			chicken[age][1] = entry(chickenModels[age], ageClearance(baby, 0.25F), ageTexture("entity/chicken/chicken_warm", baby));
			chicken[age][2] = entry(baby ? chickenModels[age] : coldChicken, ageClearance(baby, 0.27F), ageTexture("entity/chicken/chicken_cold", baby));
		}
		// Order must match rabbitVariant: index 6 holds the caerbannog texture, which
		// rabbitVariant reaches from the variant "evil".
		String[] rabbitNames = {"brown", "white", "black", "white_splotched", "gold", "salt", "caerbannog"};
		for (int age = 0; age < 2; age++) {
			boolean baby = age == 1;
			Geometry rabbitModel = geometry(context, baby ? ModelLayers.RABBIT_BABY : ModelLayers.RABBIT, RABBIT);
			for (int variant = 0; variant < rabbitNames.length; variant++) {
				rabbit[age][variant] = entry(rabbitModel, ageClearance(baby, 0.24F), ageTexture("entity/rabbit/rabbit_" + rabbitNames[variant], baby));
			}
		}
		// Fish have no baby textures, so they take fixed clearances rather than ageClearance.
		cod = entry(geometry(context, ModelLayers.COD, COD), 0.18F, texture("entity/fish/cod"));
		salmon[0] = entry(geometry(context, ModelLayers.SALMON_SMALL, SALMON), 0.18F, texture("entity/fish/salmon"));
		salmon[1] = entry(geometry(context, ModelLayers.SALMON, SALMON), 0.21F, texture("entity/fish/salmon"));
		salmon[2] = entry(geometry(context, ModelLayers.SALMON_LARGE, SALMON), 0.24F, texture("entity/fish/salmon"));
		// The type given here is not the one drawn, because the tropical fish detail always goes
		// through the overload that takes a type from tropicalPatternTypes.
		tropicalPatternLayers[0] = new OuterLayer(context, ModelLayers.TROPICAL_FISH_SMALL_PATTERN, TROPICAL_FISH, renderType(texture("entity/fish/tropical_a_pattern_1")));
		tropicalPatternLayers[1] = new OuterLayer(context, ModelLayers.TROPICAL_FISH_LARGE_PATTERN, TROPICAL_FISH, renderType(texture("entity/fish/tropical_b_pattern_1")));
		for (int size = 0; size < 2; ++size) {
			for (int pattern = 0; pattern < 6; ++pattern) {
				// Translucent render types let the pattern texture's alpha blend over the body.
				tropicalPatternTypes[size][pattern] = translucentType(texture("entity/fish/tropical_" + (size == 0 ? "a" : "b") + "_pattern_" + (pattern + 1)));
			}
		}
		tropicalFish[0] = entryWithDetail(geometry(context, ModelLayers.TROPICAL_FISH_SMALL, TROPICAL_FISH), 0.18F, texture("entity/fish/tropical_a"),
				tropicalPatternLayers[0]);
		tropicalFish[1] = entryWithDetail(geometry(context, ModelLayers.TROPICAL_FISH_LARGE, TROPICAL_FISH), 0.21F, texture("entity/fish/tropical_b"),
				tropicalPatternLayers[1]);
		pufferfish[0] = entry(geometry(context, ModelLayers.PUFFERFISH_SMALL, PUFFER_FISH), 0.18F, texture("entity/fish/pufferfish"));
		pufferfish[1] = entry(geometry(context, ModelLayers.PUFFERFISH_MEDIUM, PUFFER_FISH), 0.24F, texture("entity/fish/pufferfish"));
		pufferfish[2] = entry(geometry(context, ModelLayers.PUFFERFISH_BIG, PUFFER_FISH), 0.34F, texture("entity/fish/pufferfish"));
		// Order must match horseVariant; index 6 is the darkbrown texture, reached from variants
		// starting with "dark_brown".
		String[] horseNames = {"white", "creamy", "chestnut", "brown", "black", "gray", "darkbrown"};
		for (int age = 0; age < 2; age++) {
			boolean baby = age == 1;
			Geometry horseModel = geometry(context, baby ? ModelLayers.HORSE_BABY : ModelLayers.HORSE, EQUINE);
			// Bakes the same layer as the body again, so the marking overlay keeps its own
			// visibility flags.
			horseMarkingLayers[age] = new OuterLayer(context, baby ? ModelLayers.HORSE_BABY : ModelLayers.HORSE, EQUINE,
					translucentType(ageTexture("entity/horse/horse_markings_white", baby)));
			String[] markings = {"white", "whitefield", "whitedots", "blackdots"};
			for (int mark = 0; mark < 4; ++mark) {
				horseMarkingTypes[age][mark] = translucentType(ageTexture("entity/horse/horse_markings_" + markings[mark], baby));
			}
			for (int variant = 0; variant < horseNames.length; variant++) {
				horse[age][variant] = entryWithDetail(horseModel, ageClearance(baby, 0.47F), ageTexture("entity/horse/horse_" + horseNames[variant], baby),
						horseMarkingLayers[age]);
			}
			donkey[age] = entry(geometry(context, baby ? ModelLayers.DONKEY_BABY : ModelLayers.DONKEY, EQUINE), ageClearance(baby, 0.45F),
					ageTexture("entity/horse/donkey", baby));
			mule[age] = entry(geometry(context, baby ? ModelLayers.MULE_BABY : ModelLayers.MULE, EQUINE), ageClearance(baby, 0.46F),
					ageTexture("entity/horse/mule", baby));
		}
		// Order must match llamaVariant, where unmatched variants use index 0, creamy.
		String[] llamaNames = {"creamy", "white", "brown", "gray"};
		for (int age = 0; age < 2; age++) {
			boolean baby = age == 1;
			Geometry llamaModel = geometry(context, baby ? ModelLayers.LLAMA_BABY : ModelLayers.LLAMA, QUADRUPED);
			for (int variant = 0; variant < llamaNames.length; variant++) {
				llama[age][variant] = entry(llamaModel, ageClearance(baby, 0.39F), ageTexture("entity/llama/llama_" + llamaNames[variant], baby));
			}
			// Trader llamas use the creamy texture for every variant.
			traderLlama[age] = entry(geometry(context, baby ? ModelLayers.TRADER_LLAMA_BABY : ModelLayers.TRADER_LLAMA, QUADRUPED),
					ageClearance(baby, 0.39F), ageTexture("entity/llama/llama_creamy", baby));
			camel[age] = entry(geometry(context, baby ? ModelLayers.CAMEL_BABY : ModelLayers.CAMEL, CAMEL), ageClearance(baby, 0.54F),
					ageTexture("entity/camel/camel", baby));
			hoglin[age] = entry(geometry(context, baby ? ModelLayers.HOGLIN_BABY : ModelLayers.HOGLIN, QUADRUPED), ageClearance(baby, 0.46F),
					ageTexture("entity/hoglin/hoglin", baby));
		}
	}

	/**
	 * Returns false without drawing when the entity type has no Entry; otherwise it queues the
	 * body and any overlays and returns true.
	 */
	boolean submit(CarcassRenderState state, PoseStack poses, SubmitNodeCollector collector, int color) {
		Entry entry = select(state);
		if (entry == null) {
			return false;
		}
		int woolColor = 0;
		// Sheep variants start with the wool color and end in ":sheared" once shorn. A sheared
		// sheep keeps woolColor at zero, so no wool is drawn.
		if ("minecraft:sheep".equals(state.entityType) && !state.variant.endsWith(":sheared")) {
			woolColor = multiplyColor(color, sheepColor(state.variant));
		}
		// Only tropical fish replace the body tint; every other species draws its texture with the
		// incoming color.
		int baseColor = color;
		RenderType detailTexture = null;
		int detailLayerColor = 0;
		if ("minecraft:tropical_fish".equals(state.entityType)) {
			// For "flopper:orange:black" this picks the large textures, tints the body with the
			// orange value and the pattern with the black value, and uses pattern index 0.
			int fishSize = isLargeTropicalFish(state.variant) ? 1 : 0;
			baseColor = multiplyColor(color, tropicalBaseColor(state.variant));
			detailLayerColor = multiplyColor(color, tropicalPatternColor(state.variant));
			detailTexture = tropicalPatternTypes[fishSize][tropicalPattern(state.variant)];
		} else if ("minecraft:horse".equals(state.entityType)) {
			// A negative marking means none, which leaves detailTexture null and skips the
			// overlay.
			int marking = horseMarking(state.variant);
			if (marking >= 0) {
				detailLayerColor = color;
				detailTexture = horseMarkingTypes[state.isBaby ? 1 : 0][marking];
			}
		}
		// color goes in again as the tissue tint, so tissue and face follow the caller's color
		// rather than the tropical body color.
		entry.submit(state, poses, collector, baseColor, color, woolColor, detailTexture, detailLayerColor);
		return true;
	}

	/**
	 * Unknown entity types yield null. Every helper returns an index within its table, falling
	 * back to 0 (1 for salmon) when nothing matches.
	 */
	private Entry select(CarcassRenderState state) {
		int age = state.isBaby ? 1 : 0;
		return switch (state.entityType) {
			case "minecraft:cow" -> cow[age][climateVariant(state.variant)];
			case "minecraft:mooshroom" -> mooshroom[age][state.variant.endsWith("brown") ? 1 : 0];
			case "minecraft:pig" -> pig[age][climateVariant(state.variant)];
			case "minecraft:sheep" -> sheep[age];
			case "minecraft:goat" -> goat[age];
			case "minecraft:chicken" -> chicken[age][climateVariant(state.variant)];
			case "minecraft:rabbit" -> rabbit[age][rabbitVariant(state.variant)];
			case "minecraft:cod" -> cod;
			case "minecraft:salmon" -> salmon[salmonVariant(state.variant)];
			case "minecraft:tropical_fish" -> tropicalFish[isLargeTropicalFish(state.variant) ? 1 : 0];
			case "minecraft:pufferfish" -> pufferfish[pufferVariant(state.variant)];
			case "minecraft:horse" -> horse[age][horseVariant(state.variant)];
			case "minecraft:donkey" -> donkey[age];
			case "minecraft:mule" -> mule[age];
			case "minecraft:llama" -> llama[age][llamaVariant(state.variant)];
			case "minecraft:trader_llama" -> traderLlama[age];
			case "minecraft:camel" -> camel[age];
			case "minecraft:hoglin" -> hoglin[age];
			default -> null;
		};
	}

	/**
	 * Accepts both an id ending in ":warm" or ":cold" and the bare word, so "minecraft:cold" and
	 * "cold" both give 2.
	 */
	private static int climateVariant(String variant) {
		if (variant.endsWith(":warm") || variant.equals("warm")) {
			return 1;
		}
		if (variant.endsWith(":cold") || variant.equals("cold")) {
			return 2;
		}
		return 0;
	}

	private static int rabbitVariant(String variant) {
		return switch (variant) {
			case "white" -> 1;
			case "black" -> 2;
			case "white_splotched" -> 3;
			case "gold" -> 4;
			case "salt" -> 5;
			case "evil" -> 6;
			default -> 0;
		};
	}

	/**
	 * Any string other than small or large gives 1, the middle-size Entry.
	 */
	private static int salmonVariant(String variant) {
		return switch (variant) {
			case "small" -> 0;
			case "large" -> 2;
			default -> 1;
		};
	}

	/**
	 * Reads the digit after the last colon: "…:2" gives the big model, "…:1" the medium one, and
	 * anything else the small one.
	 */
	private static int pufferVariant(String variant) {
		if (variant.endsWith(":2")) {
			return 2;
		}
		return variant.endsWith(":1") ? 1 : 0;
	}

	/**
	 * Variants are matched by their leading pattern name. These six prefixes pick the large model
	 * and textures, and every other prefix picks the small ones.
	 */
	private static boolean isLargeTropicalFish(String variant) {
		return variant.startsWith("flopper:") || variant.startsWith("stripey:") || variant.startsWith("glitter:")
				|| variant.startsWith("blockfish:") || variant.startsWith("betty:") || variant.startsWith("clayfish:");
	}

	/**
	 * Reads the coat from the start of the variant string, while horseMarking reads the marking
	 * from its end.
	 */
	private static int horseVariant(String variant) {
		if (variant.startsWith("creamy")) {
			return 1;
		}
		if (variant.startsWith("chestnut")) {
			return 2;
		}
		if (variant.startsWith("brown")) {
			return 3;
		}
		if (variant.startsWith("black")) {
			return 4;
		}
		if (variant.startsWith("gray")) {
			return 5;
		}
		if (variant.startsWith("dark_brown")) {
			return 6;
		}
		return 0;
	}

	/**
	 * Returns an index into horseMarkingTypes, or -1 when the variant ends in none of the listed
	 * markings.
	 */
	private static int horseMarking(String variant) {
		if (variant.endsWith(":white")) {
			return 0;
		}
		if (variant.endsWith(":white_field")) {
			return 1;
		}
		if (variant.endsWith(":white_dots")) {
			return 2;
		}
		if (variant.endsWith(":black_dots")) {
			return 3;
		}
		return -1;
	}

	/**
	 * Each index pairs one small-fish prefix with one large-fish prefix, since both sizes have six
	 * patterns. "stripey:" gives 1, which with the large textures selects tropical_b_pattern_2;
	 * unlisted prefixes give 0.
	 */
	private static int tropicalPattern(String variant) {
		if (variant.startsWith("sunstreak:") || variant.startsWith("stripey:")) {
			return 1;
		}
		if (variant.startsWith("snooper:") || variant.startsWith("glitter:")) {
			return 2;
		}
		if (variant.startsWith("dasher:") || variant.startsWith("blockfish:")) {
			return 3;
		}
		if (variant.startsWith("brinely:") || variant.startsWith("betty:")) {
			return 4;
		}
		if (variant.startsWith("spotty:") || variant.startsWith("clayfish:")) {
			return 5;
		}
		return 0;
	}

	private static int tropicalBaseColor(String variant) {
		return dyeColorBetweenColons(variant);
	}

	private static int tropicalPatternColor(String variant) {
		return dyeColorAtEnd(variant);
	}

	/**
	 * Colons on both sides make a dye name count only as a whole field, so ":light_gray:" cannot
	 * satisfy the ":gray:" test. When no listed name appears, 0xFFF9FFFE is returned.
	 */
	private static int dyeColorBetweenColons(String variant) {
		if (variant.contains(":orange:")) {
			return 0xFFF9801D;
		}
		if (variant.contains(":magenta:")) {
			return 0xFFC74EBD;
		}
		if (variant.contains(":light_blue:")) {
			return 0xFF3AB3DA;
		}
		if (variant.contains(":yellow:")) {
			return 0xFFFED83D;
		}
		if (variant.contains(":lime:")) {
			return 0xFF80C71F;
		}
		if (variant.contains(":pink:")) {
			return 0xFFF38BAA;
		}
		if (variant.contains(":light_gray:")) {
			return 0xFF9D9D97;
		}
		if (variant.contains(":gray:")) {
			return 0xFF474F52;
		}
		if (variant.contains(":cyan:")) {
			return 0xFF169C9C;
		}
		if (variant.contains(":purple:")) {
			return 0xFF8932B8;
		}
		if (variant.contains(":blue:")) {
			return 0xFF3C44AA;
		}
		if (variant.contains(":brown:")) {
			return 0xFF835432;
		}
		if (variant.contains(":green:")) {
			return 0xFF5E7C16;
		}
		if (variant.contains(":red:")) {
			return 0xFFB02E26;
		}
		if (variant.contains(":black:")) {
			return 0xFF1D1D21;
		}
		return 0xFFF9FFFE;
	}

	/**
	 * Same table as dyeColorBetweenColons, matched on the last field instead, so the pattern tint
	 * comes from the final dye name.
	 */
	private static int dyeColorAtEnd(String variant) {
		if (variant.endsWith(":orange")) {
			return 0xFFF9801D;
		}
		if (variant.endsWith(":magenta")) {
			return 0xFFC74EBD;
		}
		if (variant.endsWith(":light_blue")) {
			return 0xFF3AB3DA;
		}
		if (variant.endsWith(":yellow")) {
			return 0xFFFED83D;
		}
		if (variant.endsWith(":lime")) {
			return 0xFF80C71F;
		}
		if (variant.endsWith(":pink")) {
			return 0xFFF38BAA;
		}
		if (variant.endsWith(":light_gray")) {
			return 0xFF9D9D97;
		}
		if (variant.endsWith(":gray")) {
			return 0xFF474F52;
		}
		if (variant.endsWith(":cyan")) {
			return 0xFF169C9C;
		}
		if (variant.endsWith(":purple")) {
			return 0xFF8932B8;
		}
		if (variant.endsWith(":blue")) {
			return 0xFF3C44AA;
		}
		if (variant.endsWith(":brown")) {
			return 0xFF835432;
		}
		if (variant.endsWith(":green")) {
			return 0xFF5E7C16;
		}
		if (variant.endsWith(":red")) {
			return 0xFFB02E26;
		}
		if (variant.endsWith(":black")) {
			return 0xFF1D1D21;
		}
		return 0xFFF9FFFE;
	}

	private static int llamaVariant(String variant) {
		return switch (variant) {
			case "white" -> 1;
			case "brown" -> 2;
			case "gray" -> 3;
			default -> 0;
		};
	}

	/**
	 * Reads the wool dye from the start of the variant. A name not listed here, such as white,
	 * falls back to 0xFFF9FFFE.
	 */
	private static int sheepColor(String variant) {
		if (variant.startsWith("orange:")) {
			return 0xFFF9801D;
		}
		if (variant.startsWith("magenta:")) {
			return 0xFFC74EBD;
		}
		if (variant.startsWith("light_blue:")) {
			return 0xFF3AB3DA;
		}
		if (variant.startsWith("yellow:")) {
			return 0xFFFED83D;
		}
		if (variant.startsWith("lime:")) {
			return 0xFF80C71F;
		}
		if (variant.startsWith("pink:")) {
			return 0xFFF38BAA;
		}
		if (variant.startsWith("light_gray:")) {
			return 0xFF9D9D97;
		}
		if (variant.startsWith("gray:")) {
			return 0xFF474F52;
		}
		if (variant.startsWith("cyan:")) {
			return 0xFF169C9C;
		}
		if (variant.startsWith("purple:")) {
			return 0xFF8932B8;
		}
		if (variant.startsWith("blue:")) {
			return 0xFF3C44AA;
		}
		if (variant.startsWith("brown:")) {
			return 0xFF835432;
		}
		if (variant.startsWith("green:")) {
			return 0xFF5E7C16;
		}
		if (variant.startsWith("red:")) {
			return 0xFFB02E26;
		}
		if (variant.startsWith("black:")) {
			return 0xFF1D1D21;
		}
		return 0xFFF9FFFE;
	}

	private static Geometry geometry(EntityRendererProvider.Context context, ModelLayerLocation location, StagePlan plan) {
		return new Geometry(context, location, plan);
	}

	/**
	 * These builders differ only in which overlay slot they fill: a coat draws with its own render
	 * type, and a detail with one chosen at each submit.
	 */
	private static Entry entry(Geometry geometry, float clearance, Identifier texture) {
		return new Entry(geometry, renderType(texture), clearance, null, null);
	}

	private static Entry entry(Geometry geometry, float clearance, Identifier texture, OuterLayer wool) {
		return new Entry(geometry, renderType(texture), clearance, wool, null);
	}

	private static Entry entryWithDetail(Geometry geometry, float clearance, Identifier texture, OuterLayer detail) {
		return new Entry(geometry, renderType(texture), clearance, null, detail);
	}

	private static RenderType renderType(Identifier texture) {
		return RenderTypes.entityCutout(texture);
	}

	private static RenderType translucentType(Identifier texture) {
		return RenderTypes.entityTranslucent(texture);
	}

	/**
	 * Resolves under the minecraft namespace, so "entity/cow/cow_cold" becomes
	 * textures/entity/cow/cow_cold.png.
	 */
	private static Identifier texture(String path) {
		return Identifier.fromNamespaceAndPath("minecraft", "textures/" + path + ".png");
	}

	/**
	 * Babies append _baby, for example entity/sheep/sheep_baby.
	 */
	private static Identifier ageTexture(String path, boolean baby) {
		return texture(path + (baby ? "_baby" : ""));
	}

	/**
	 * An adult camel's 0.54 becomes 0.54 × 0.67 ≈ 0.362 for a baby.
	 */
	private static float ageClearance(boolean baby, float adultClearance) {
		return baby ? adultClearance * 0.67F : adultClearance;
	}

	/**
	 * Multiplies two ARGB colors channel by channel, scaling back into 0 to 255 with truncating
	 * division. 0xFF808080 times itself gives 128 × 128 / 255 = 64 per color channel, which is
	 * 0xFF404040, while alpha stays 255. The unsigned shift keeps the alpha value from sign
	 * extension.
	 */
	private static int multiplyColor(int first, int second) {
		return ((first >>> 24) * (second >>> 24) / 255) << 24
				| (((first >>> 16) & 0xFF) * ((second >>> 16) & 0xFF) / 255) << 16
				| (((first >>> 8) & 0xFF) * ((second >>> 8) & 0xFF) / 255) << 8
				| ((first & 0xFF) * (second & 0xFF) / 255);
	}

	/**
	 * face wraps its names as one path walked child by child. faces takes several independent
	 * paths, each built with facePath.
	 */
	private static String[][] face(String... names) {
		return faces(names);
	}

	private static String[] facePath(String... names) {
		return names;
	}

	private static String[][] faces(String[]... paths) {
		return paths;
	}

	/**
	 * Carcasses that share a tree are all submitted before the frame draws any of them, so the
	 * flags are set from each submission's stage when its model is drawn.
	 */
	private static Model<Integer> stagedModel(ModelPart root, IntConsumer configure) {
		// Wraps a baked tree in an anonymous Model whose setupAnim receives the skinning stage.
		// configure runs after super.setupAnim, so its flags are the last set before drawing.
		return new Model<>(root, RenderTypes::entityCutout) {
			@Override
			public void setupAnim(Integer stage) {
				super.setupAnim(stage);
				configure.accept(stage);
			}
		};
	}

	private static void setAll(List<ModelPart> parts, boolean visible) {
		for (ModelPart part : parts) {
			part.visible = visible;
		}
	}

	/**
	 * visible hides a part together with its children, while skipDraw keeps a part's transform and
	 * children but leaves out its own cubes.
	 */
	private static void setSkipDraw(List<ModelPart> parts, boolean skipDraw) {
		for (ModelPart part : parts) {
			part.skipDraw = skipDraw;
		}
	}

	/**
	 * One drawable carcass: a geometry with its texture, a height lift, and up to two overlays
	 * that follow the same stage.
	 */
	private static final class Entry {
		private final Geometry geometry;
		private final RenderType renderType;
		private final float clearance;
		/**
		 * coat draws with its own render type and a color from the caller; it is null for species
		 * without one.
		 */
		private final OuterLayer coat;
		private final OuterLayer detail;

		private Entry(Geometry geometry, RenderType renderType, float clearance, OuterLayer coat, OuterLayer detail) {
			this.geometry = geometry;
			this.renderType = renderType;
			this.clearance = clearance;
			this.coat = coat;
			this.detail = detail;
		}

		/**
		 * A zero coatColor or detailLayerColor skips that overlay. submit leaves them at zero
		 * for sheared sheep, species without a coat and unmarked horses.
		 */
		private void submit(CarcassRenderState state, PoseStack poses, SubmitNodeCollector collector, int baseColor, int tissueTint,
				int coatColor, RenderType detailTexture, int detailLayerColor) {
			// Everything between push and pop stays local to this carcass, so the caller's stack
			// is unchanged afterwards.
			poses.pushPose();
			// The lift is applied before rotating, so it runs along world up.
			poses.translate(0.0F, this.clearance, 0.0F);
			// Turns the model by the body's yaw, then rolls it 90° about Z so it lies on its side.
			poses.rotate(Axis.YP.rotationDegrees(180.0F - state.bodyRotation));
			poses.rotate(Axis.ZP.rotationDegrees(90.0F));
			// Flips X and Y as entity renderers do for baked models, then shifts by -1.501 along
			// the flipped Y axis.
			poses.scale(-1.0F, -1.0F, 1.0F);
			poses.translate(0.0F, -1.501F, 0.0F);
			// Body and overlays get the same pose, so the overlays line up with the body.
			this.geometry.submit(state, poses, collector, this.renderType, baseColor, tissueTint);
			if (this.coat != null && coatColor != 0) {
				this.coat.submit(state, poses, collector, coatColor);
			}
			if (this.detail != null && detailTexture != null && detailLayerColor != 0) {
				this.detail.submit(state, poses, collector, detailTexture, detailLayerColor);
			}
			poses.popPose();
		}
	}

	/**
	 * Pairs the tissue part at the end of a face path with the same path in the feature tree, so
	 * stage 4 can hide that tissue and draw the feature copy instead.
	 */
	private static final class FeatureToggle {
		private final ModelPart tissuePart;
		private final List<ModelPart> featurePath;

		private FeatureToggle(ModelPart tissuePart, List<ModelPart> featurePath) {
			this.tissuePart = tissuePart;
			this.featurePath = featurePath;
		}
	}

	private static final class Geometry {
		private final ModelPart outerRoot;
		private final ModelPart tissueRoot;
		private final ModelPart featureRoot;
		private final Model<Integer> outerModel;
		private final Model<Integer> tissueModel;
		private final Model<Integer> featureModel;
		private final List<ModelPart> outerParts;
		private final List<ModelPart> tissueParts;
		private final List<ModelPart> featureParts;
		private final PartToggle[] toggles;
		private final FeatureToggle[] featureToggles;

		private Geometry(EntityRendererProvider.Context context, ModelLayerLocation location, StagePlan plan) {
			// Three bakes give three trees whose visibility flags are set independently. The
			// outer, tissue and face models draw the same shape in one frame with different parts
			// shown.
			outerRoot = context.bakeLayer(location);
			tissueRoot = context.bakeLayer(location);
			featureRoot = context.bakeLayer(location);
			outerModel = stagedModel(outerRoot, this::configure);
			tissueModel = stagedModel(tissueRoot, this::configure);
			featureModel = stagedModel(featureRoot, this::configure);
			outerParts = outerRoot.getAllParts();
			tissueParts = tissueRoot.getAllParts();
			featureParts = featureRoot.getAllParts();
			List<PartToggle> foundToggles = new ArrayList<>();
			for (StagePart part : plan.parts) {
				// A plan part is used only when the layer has that direct child in both trees.
				// Others are dropped, so one plan can serve models that lack some parts.
				if (outerRoot.hasChild(part.name) && tissueRoot.hasChild(part.name)) {
					foundToggles.add(new PartToggle(
							outerRoot.getChild(part.name).getAllParts(),
							tissueRoot.getChild(part.name).getAllParts(),
							part.stage));
				}
			}
			toggles = foundToggles.toArray(PartToggle[]::new);
			List<FeatureToggle> foundFeatures = new ArrayList<>();
			for (String[] path : plan.facialPaths) {
				List<ModelPart> tissuePath = findPath(tissueRoot, path);
				List<ModelPart> featurePath = findPath(featureRoot, path);
				if (tissuePath != null && featurePath != null) {
					// Only the last tissue part is kept, because configureFacialFeatures hides
					// just its subtree; the whole feature path is needed to show the ancestors as
					// transforms.
					foundFeatures.add(new FeatureToggle(tissuePath.getLast(), featurePath));
				}
			}
			featureToggles = foundFeatures.toArray(FeatureToggle[]::new);
		}

		private void submit(CarcassRenderState state, PoseStack poses, SubmitNodeCollector collector, RenderType outerTexture,
				int baseColor, int tissueTint) {
			// Clamps the stage into 0 to 4, so -1 draws as 0 and 6 draws as 4.
			int stage = Math.max(0, Math.min(4, state.skinningStage));
			// Outer skin is drawn through stage 3, and from stage 4 only tissue and face remain.
			if (stage < 4) {
				collector.submitModel(outerModel, stage, poses, outerTexture, state.lightCoords, OverlayTexture.NO_OVERLAY,
						baseColor, null, state.outlineColor);
			}
			if (stage > 0) {
				// White leaves tissueTint unchanged under multiplyColor; once the carcass is
				// opened, the tissue is multiplied by OPENED_TISSUE_TINT.
				int tint = state.gutted || state.butchered || state.quartered ? OPENED_TISSUE_TINT : 0xFFFFFFFF;
				collector.submitModel(tissueModel, stage, poses, EXPOSED_TISSUE_RENDER_TYPE, state.lightCoords,
						OverlayTexture.NO_OVERLAY, multiplyColor(tissueTint, tint), null, state.outlineColor);
			}
			// The face uses the animal texture tinted by FACIAL_TISSUE_TINT, and is skipped when
			// none of the plan's face paths were found.
			if (stage >= 4 && featureToggles.length > 0) {
				collector.submitModel(featureModel, stage, poses, outerTexture, state.lightCoords, OverlayTexture.NO_OVERLAY,
						multiplyColor(tissueTint, FACIAL_TISSUE_TINT), null, state.outlineColor);
			}
		}

		/**
		 * Each of the three models calls this from setupAnim with the same stage, so every call
		 * sets all three trees and the model being drawn sees the right parts.
		 */
		private void configure(int stage) {
			if (stage <= 0) {
				setAll(outerParts, true);
				setAll(tissueParts, false);
				setAll(featureParts, false);
				return;
			}
			// At stage 4 the whole tissue tree is shown, and configureFacialFeatures then cuts the
			// face parts out of it.
			if (stage >= 4) {
				setAll(outerParts, false);
				setAll(tissueParts, true);
				configureFacialFeatures();
				return;
			}
			setAll(outerParts, true);
			setAll(tissueParts, false);
			setAll(featureParts, false);
			// The root was hidden with everything else, and a hidden root hides all its children,
			// so it is shown again for the toggled parts to draw.
			tissueRoot.visible = true;
			for (PartToggle toggle : toggles) {
				// At stage 2 on a quadruped, both hind legs match (stages 1 and 2) and swap from
				// outer to tissue, while the front legs wait for stage 3.
				if (stage >= toggle.stage) {
					setAll(toggle.outerParts, false);
					setAll(toggle.tissueParts, true);
				}
			}
		}

		/**
		 * Leaves only the face paths drawable in the feature tree. The root and intermediate parts
		 * are visible with skipDraw, so their transforms apply without their cubes, and the last
		 * part of each path is drawn with its whole subtree.
		 */
		private void configureFacialFeatures() {
			setAll(featureParts, false);
			setSkipDraw(featureParts, false);
			featureRoot.visible = true;
			featureRoot.skipDraw = true;
			for (FeatureToggle toggle : featureToggles) {
				// Takes the face out of the tissue tree, leaving that region to the feature model.
				setAll(toggle.tissuePart.getAllParts(), false);
				for (int index = 0; index < toggle.featurePath.size(); index++) {
					ModelPart part = toggle.featurePath.get(index);
					part.visible = true;
					part.skipDraw = index < toggle.featurePath.size() - 1;
				}
				ModelPart feature = toggle.featurePath.getLast();
				setAll(feature.getAllParts(), true);
				setSkipDraw(feature.getAllParts(), false);
			}
		}

		/**
		 * Returns the parts from root down to the target, root first, or null if a name is
		 * missing. A single-name path falls back to a deeper search, and then the list holds root,
		 * the parts between root and the match, and the match.
		 */
		private static List<ModelPart> findPath(ModelPart root, String[] names) {
			List<ModelPart> path = new ArrayList<>();
			path.add(root);
			ModelPart part = root;
			for (String name : names) {
				if (part.hasChild(name)) {
					part = part.getChild(name);
				} else if (names.length == 1) {
					part = findDescendant(part, name);
					if (part == null) {
						return null;
					}
					// A deeper match replaces the path built so far. The ancestors are rebuilt as
					// every part other than root and the match whose subtree contains the match,
					// in getAllParts order.
					path.clear();
					path.add(root);
					for (ModelPart ancestor : root.getAllParts()) {
						if (ancestor != root && ancestor != part && ancestor.getAllParts().contains(part)) {
							path.add(ancestor);
						}
					}
				} else {
					return null;
				}
				path.add(part);
			}
			return path;
		}

		/**
		 * Checks root's direct children first, then each descendant's children, returning the
		 * first match in getAllParts order.
		 */
		private static ModelPart findDescendant(ModelPart root, String name) {
			if (root.hasChild(name)) {
				return root.getChild(name);
			}
			for (ModelPart part : root.getAllParts()) {
				if (part != root && part.hasChild(name)) {
					return part.getChild(name);
				}
			}
			return null;
		}
	}

	/**
	 * A separately baked copy of a layer drawn over the body, such as wool, horse markings or fish
	 * patterns. It follows the outer skin's stages but has no tissue counterpart.
	 */
	private static final class OuterLayer {
		private final ModelPart root;
		private final Model<Integer> model;
		private final List<ModelPart> allParts;
		private final OuterToggle[] toggles;
		private final RenderType renderType;

		private OuterLayer(EntityRendererProvider.Context context, ModelLayerLocation location, StagePlan plan, RenderType renderType) {
			root = context.bakeLayer(location);
			model = stagedModel(root, this::configure);
			allParts = root.getAllParts();
			this.renderType = renderType;
			List<OuterToggle> foundToggles = new ArrayList<>();
			for (StagePart part : plan.parts) {
				if (root.hasChild(part.name)) {
					foundToggles.add(new OuterToggle(root.getChild(part.name).getAllParts(), part.stage));
				}
			}
			toggles = foundToggles.toArray(OuterToggle[]::new);
		}

		/**
		 * Draws with the render type given at construction, and draws nothing from stage 4 on,
		 * like the outer skin.
		 */
		private void submit(CarcassRenderState state, PoseStack poses, SubmitNodeCollector collector, int color) {
			int stage = Math.max(0, Math.min(4, state.skinningStage));
			if (stage < 4) {
				collector.submitModel(model, stage, poses, renderType, state.lightCoords, OverlayTexture.NO_OVERLAY, color, null,
						state.outlineColor);
			}
		}

		/**
		 * Takes the render type from the caller, so one baked tree can carry any of several
		 * textures.
		 */
		private void submit(CarcassRenderState state, PoseStack poses, SubmitNodeCollector collector, RenderType renderType, int color) {
			int stage = Math.max(0, Math.min(4, state.skinningStage));
			if (stage < 4) {
				collector.submitModel(model, stage, poses, renderType, state.lightCoords, OverlayTexture.NO_OVERLAY, color, null,
						state.outlineColor);
			}
		}

		/**
		 * Hides the whole layer at stage 4. At stages 1 to 3 it hides the parts whose stage has
		 * been reached, where the tissue model shows instead.
		 */
		private void configure(int stage) {
			setAll(allParts, stage < 4);
			if (stage > 0 && stage < 4) {
				for (OuterToggle toggle : toggles) {
					if (stage >= toggle.stage) {
						setAll(toggle.parts, false);
					}
				}
			}
		}
	}

	private static final class OuterToggle {
		private final List<ModelPart> parts;
		private final int stage;

		private OuterToggle(List<ModelPart> parts, int stage) {
			this.parts = parts;
			this.stage = stage;
		}
	}

	/**
	 * outerParts and tissueParts are the same named child's subtree taken from two trees, and they
	 * are switched together.
	 */
	private static final class PartToggle {
		private final List<ModelPart> outerParts;
		private final List<ModelPart> tissueParts;
		private final int stage;

		private PartToggle(List<ModelPart> outerParts, List<ModelPart> tissueParts, int stage) {
			this.outerParts = outerParts;
			this.tissueParts = tissueParts;
			this.stage = stage;
		}
	}

	/**
	 * stage is the first skinning stage at which this part shows tissue.
	 */
	private static final class StagePart {
		private final String name;
		private final int stage;

		private StagePart(String name, int stage) {
			this.name = name;
			this.stage = stage;
		}
	}

	/**
	 * facialPaths holds the name paths for the stage-4 face, and parts holds the per-part stages.
	 */
	private static final class StagePlan {
		private final String[][] facialPaths;
		private final StagePart[] parts;

		private StagePlan(String[][] facialPaths, StagePart... parts) {
			this.facialPaths = facialPaths;
			this.parts = parts;
		}
	}
}
