/*
 * Sorts registry items into tool families and material classes, then applies per-stack tiers to
 * attributes, durability, tooltips, anvil repair cost, exhaustion and attack timing. On a tag
 * update, rebuild scans the item registry and publishes an immutable item-to-ResolvedTool map
 * through a volatile field. Every lookup here reads that map, so nothing resolves until the first
 * rebuild has run. A stack's tier lives in the TOOL_TIER component, where 0 or absent means
 * unassigned. Pickup and crafting roll a tier; login and equipment changes give unassigned stacks
 * tier 3 and rewrite matching brawling swing patches.
 */
package de.ixvenia.dtccore.tier;

import com.mojang.logging.LogUtils;

import de.ixvenia.dtccore.DtcCore;
import de.ixvenia.dtccore.archery.RangedQuality;
import de.ixvenia.dtccore.blockhp.BlockAttackTimings;
import de.ixvenia.dtccore.blockhp.BlockDamageProfile;
import de.ixvenia.dtccore.blockhp.BlockDamageProfiles;
import de.ixvenia.dtccore.blockhp.BlockMaterial;
import de.ixvenia.dtccore.blockhp.MeleeReference;
import de.ixvenia.dtccore.blockhp.MeleeReferences;
import de.ixvenia.dtccore.item.TieredBrawlingItem;
import de.ixvenia.dtccore.registry.ModDataComponents;
import de.ixvenia.dtccore.registry.ModItems;

import java.util.IdentityHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;

import net.minecraft.ChatFormatting;
import net.minecraft.core.component.DataComponents;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.tags.TagKey;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.EquipmentSlotGroup;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.item.BowItem;
import net.minecraft.world.item.CrossbowItem;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.SwingAnimationType;
import net.minecraft.world.item.component.AttackRange;
import net.minecraft.world.item.component.ItemAttributeModifiers;
import net.minecraft.world.item.component.SwingAnimation;
import net.minecraft.world.level.block.state.BlockState;
import de.calsator.neofab.neoforge.common.NeoForge;
import de.calsator.neofab.neoforge.event.AnvilUpdateEvent;
import de.calsator.neofab.neoforge.event.ItemAttributeModifierEvent;
import de.calsator.neofab.neoforge.event.TagsUpdatedEvent;
import de.calsator.neofab.neoforge.event.entity.living.LivingEquipmentChangeEvent;
import de.calsator.neofab.neoforge.event.entity.player.ItemEntityPickupEvent;
import de.calsator.neofab.neoforge.event.entity.player.ItemTooltipEvent;
import de.calsator.neofab.neoforge.event.entity.player.PlayerEvent;

import org.slf4j.Logger;

public final class TieredToolSystem {
	private static final Logger LOGGER = LogUtils.getLogger();
	/**
	 * Id of the tier damage modifier on main-hand attack damage; both the plain path and the
	 * reference path add it under this id.
	 */
	private static final Identifier ENTITY_DAMAGE_MODIFIER = DtcCore.id("tier_entity_damage_multiplier");
	private static final Identifier ATTACK_SPEED_MODIFIER = DtcCore.id("tier_attack_speed_multiplier");
	/**
	 * Id of a skill modifier from another namespace; survivorSkillsAttackSpeedMultiplier
	 * recomputes attack speed without it to measure its effect.
	 */
	private static final Identifier SURVIVOR_SKILLS_ATTACK_SPEED_MODIFIER = Identifier.fromNamespaceAndPath("pathweaver_progression", "skill/battle_tempo");
	/**
	 * Replaced whole by rebuild and never mutated, and volatile so every thread sees the newest
	 * snapshot; it stays empty until the first qualifying tag update.
	 */
	private static volatile Map<Item, ResolvedTool> resolved = Map.of();
	/**
	 * Items in this tag are skipped by rebuild entirely, so they never get an entry, even through
	 * the profile or bow/crossbow fallbacks.
	 */
	private static final TagKey<Item> FOREIGN_QUALITY_EXCLUDED = TagKey.create(Registries.ITEM, DtcCore.id("tier_tools/excluded_foreign_quality"));

	private TieredToolSystem() {}

	public static void register() {
		NeoForge.EVENT_BUS.addListener(TieredToolSystem::onTagsUpdated);
		NeoForge.EVENT_BUS.addListener(TieredToolSystem::onAttributeModifiers);
		NeoForge.EVENT_BUS.addListener(TieredToolSystem::onTooltip);
		NeoForge.EVENT_BUS.addListener(TieredToolSystem::onPickup);
		NeoForge.EVENT_BUS.addListener(TieredToolSystem::onCrafted);
		NeoForge.EVENT_BUS.addListener(TieredToolSystem::onLogin);
		NeoForge.EVENT_BUS.addListener(TieredToolSystem::onEquipmentChange);
		NeoForge.EVENT_BUS.addListener(TieredToolSystem::onAnvilUpdate);
	}

	/**
	 * The registry entry always carries TIER_3, and a nonzero stored tier replaces it. An
	 * unassigned stack (component 0 or absent) gets the base, so callers see tier 3 for it; a
	 * stack storing 5 yields a copy with tier 5 and the same family and material class.
	 */
	public static Optional<ResolvedTool> resolve(ItemStack stack) {
		if (stack.isEmpty()) return Optional.empty();
		ResolvedTool base = resolved.get(stack.getItem());
		if (base == null) return Optional.empty();
		int number = stack.getOrDefault(ModDataComponents.TOOL_TIER, 0);
		return Optional.of(number == 0 ? base : new ResolvedTool(base.family(), ToolTier.byNumber(number), base.materialClass()));
	}

	/**
	 * Item-level lookup ignores stack components, so it always reports the tier-3 base entry.
	 */
	public static Optional<ResolvedTool> resolve(Item item) {
		return Optional.ofNullable(resolved.get(item));
	}

	/**
	 * Callers get the current immutable snapshot; a later rebuild swaps the field, so a held
	 * reference keeps the old mapping.
	 */
	public static Map<Item, ResolvedTool> resolvedTools() {
		return resolved;
	}

	/**
	 * NaN marks a stack that is not a tier tool, so callers can tell it apart from any real
	 * multiplier. A missing component defaults to the base tier number, and the family's
	 * suitability for the material picks the suitable or unsuitable multiplier of that tier.
	 */
	public static double blockDamageMultiplier(ItemStack stack, BlockMaterial material) {
		ResolvedTool base = stack.isEmpty() ? null : resolved.get(stack.getItem());
		if (base == null) return Double.NaN;
		int number = stack.getOrDefault(ModDataComponents.TOOL_TIER, base.tier().number());
		ToolTier tier = ToolTier.byNumber(number);
		return base.family().suitableFor(material) ? tier.suitableBlockMultiplier() : tier.unsuitableBlockMultiplier();
	}

	/**
	 * Ignores the stack's tier; the factor depends only on the material class and family. Unknown
	 * items give NaN here, whereas baseMaterialMultiplier gives 1.0.
	 */
	public static double materialClassMultiplier(ItemStack stack) {
		ResolvedTool base = stack.isEmpty() ? null : resolved.get(stack.getItem());
		return base == null ? Double.NaN : base.materialClass().blockFactor(base.family());
	}

	/**
	 * A melee reference for this swing takes precedence and skips the tier cadence; it receives
	 * the profile's power-to-normal rate ratio as a bound. Otherwise the profile rate is scaled by
	 * cadence. For example, 60 per minute at cadence 1.1 gives 66. Unassigned tier items still get
	 * tier 3's cadence, and only items outside the map keep the raw profile rate.
	 */
	public static double attacksPerMinute(BlockDamageProfile profile, ItemStack stack, boolean powerAttack) {
		MeleeReference reference = MeleeReferences.forSwing(profile, stack).orElse(null);
		if (reference != null) {
			double maximumRatio = profile.powerAttacksPerMinute() / profile.attacksPerMinute();
			return reference.attacksPerMinute(powerAttack, maximumRatio);
		}
		double base = powerAttack ? profile.powerAttacksPerMinute() : profile.attacksPerMinute();
		return resolve(stack).map(resolved -> base * resolved.tier().cadenceMultiplier()).orElse(base);
	}

	/**
	 * Returns 1 for a null entity, for a missing attack speed attribute, or when the skill
	 * modifier is absent. Otherwise it divides the full attack speed by the same value computed
	 * without that modifier.
	 */
	public static double survivorSkillsAttackSpeedMultiplier(LivingEntity livingEntity) {
		if (livingEntity == null) return 1.0;
		AttributeInstance attribute = livingEntity.getAttribute(Attributes.ATTACK_SPEED);
		if (attribute == null || attribute.getModifier(SURVIVOR_SKILLS_ATTACK_SPEED_MODIFIER) == null) return 1.0;
		// Both sides go through the same helper, so the ratio isolates the skill modifier under
		// one formula; a null exclusion keeps every modifier.
		final double current = calculateAttributeValue(attribute, null);
		final double base = calculateAttributeValue(attribute, SURVIVOR_SKILLS_ATTACK_SPEED_MODIFIER);
		return boundedAttackSpeedRatio(current, base);
	}

	// Ratio of current to skill-free attack speed, clamped to [0.25, 4]; falls back to 1 for invalid values.
	static double boundedAttackSpeedRatio(double current, double base) {
		// A near-zero or non-finite base would give a meaningless ratio. For example, current 5
		// over base 4 gives 1.25, and 20 over 4 gives 5, which is clamped to 4.
		if (!Double.isFinite(current) || !Double.isFinite(base) || base <= 1.0E-9) return 1.0;
		return Math.clamp(current / base, 0.25, 4.0);
	}

	/**
	 * Applies modifiers in three passes: flat additions, then multiples of the added base, then
	 * compounding totals, skipping the excluded id. For example, base 4 with +1 add, +0.5
	 * multiplied base and +0.1 total gives 5, then 7.5, then 8.25.
	 */
	private static double calculateAttributeValue(AttributeInstance attribute, Identifier excludedModifier) {
		double value = attribute.getBaseValue();
		for (AttributeModifier modifier : attribute.getModifiers()) {
			if (!excluded(modifier, excludedModifier) && modifier.operation() == AttributeModifier.Operation.ADD_VALUE) {
				value += modifier.amount();
			}
		}
		// Snapshot of the base plus additions, so each multiplied-base modifier scales this same
		// sum rather than the others' results.
		final double baseWithAdditions = value;
		for (AttributeModifier modifier : attribute.getModifiers()) {
			if (!excluded(modifier, excludedModifier) && modifier.operation() == AttributeModifier.Operation.ADD_MULTIPLIED_BASE) {
				value += baseWithAdditions * modifier.amount();
			}
		}
		// Each total multiplier compounds on the running value, so two +0.1 modifiers give ×1.21,
		// not ×1.2.
		for (AttributeModifier modifier : attribute.getModifiers()) {
			if (!excluded(modifier, excludedModifier) && modifier.operation() == AttributeModifier.Operation.ADD_MULTIPLIED_TOTAL) {
				value *= 1.0 + modifier.amount();
			}
		}
		return value;
	}

	/**
	 * A null id excludes nothing.
	 */
	private static boolean excluded(AttributeModifier modifier, Identifier excludedModifier) {
		return excludedModifier != null && modifier.id().equals(excludedModifier);
	}

	/**
	 * Scales the profile's exhaustion by the tier multiplier. Unassigned tier items use tier 3's
	 * multiplier, and items outside the map keep the profile value.
	 */
	public static double exhaustion(BlockDamageProfile profile, ItemStack stack, boolean powerAttack) {
		double base = profile.attackExhaustion(powerAttack);
		return resolve(stack).map(resolved -> base * resolved.tier().exhaustionMultiplier()).orElse(base);
	}

	private static void onTagsUpdated(TagsUpdatedEvent event) {
		// Rebuilds only when the event's static-data flag is set, so other tag syncs leave the map
		// untouched.
		if (event.shouldUpdateStaticData()) rebuild();
	}

	/**
	 * Synchronized so concurrent rebuilds cannot interleave; the work goes into a local map that
	 * readers never see until the final publish. A family comes from a unique family tag, then
	 * from the data profile's weapon class, then from the item's Java type. Any item that gets a
	 * family receives a tier-3 entry with its material class.
	 */
	private static synchronized void rebuild() {
		// Items are registry singletons, so reference identity is the right key while the map is
		// being built.
		Map<Item, ResolvedTool> next = new IdentityHashMap<>();
		int invalid = 0;
		for (Item item : BuiltInRegistries.ITEM) {
			ToolFamily family = null;
			if (!item.builtInRegistryHolder().is(FOREIGN_QUALITY_EXCLUDED)) {
				for (ToolFamily candidate : ToolFamily.values()) {
					if (!item.builtInRegistryHolder().is(candidate.tag())) continue;
					// A second matching family tag clears the family, counts one invalid mapping
					// and stops the tag scan. The fallbacks below can still assign a family from
					// the profile or the Java type.
					if (family != null) {
						LOGGER.error("Tier item {} is in multiple family tags: {} and {}", BuiltInRegistries.ITEM.getKey(item), family, candidate);
						family = null;
						invalid++;
						break;
					}
					family = candidate;
				}
				if (family == null) {
					// The profile fallback skips the hand and ammunition weapon classes; any other
					// unknown class becomes MELEE via familyForProfile.
					BlockDamageProfile profile = BlockDamageProfiles.resolvedDataProfiles().get(item);
					if (profile != null && !"hand".equals(profile.weaponClass()) && !"ammunition".equals(profile.weaponClass())) {
						family = familyForProfile(profile.weaponClass());
					}
				}
				if (family == null) {
					// Last resort by Java type, used when neither tags nor a profile gave a
					// family.
					if (item instanceof BowItem) family = ToolFamily.BOW;
					else if (item instanceof CrossbowItem) family = ToolFamily.CROSSBOW;
				}
				if (family != null) next.put(item, new ResolvedTool(family, ToolTier.TIER_3, materialClass(item)));
			}
		}
		// The volatile write publishes the finished snapshot in one step, so readers see either
		// the whole old map or the whole new one.
		resolved = Map.copyOf(next);
		// The invalid count covers only family-tag conflicts; material-tag conflicts are logged in
		// materialClass but not counted.
		LOGGER.info("Resolved {} canonical/special Tier tools; invalid mappings={}", next.size(), invalid);
	}

	/**
	 * Several strings share a family (both hammer classes map to HAMMER, and the three tool
	 * classes map to TOOL). Any unlisted string falls to MELEE rather than failing.
	 */
	private static ToolFamily familyForProfile(String weaponClass) {
		return switch (weaponClass) {
			case "sledgehammer" -> ToolFamily.SLEDGEHAMMER;
			case "normal_hammer", "repair_hammer" -> ToolFamily.HAMMER;
			case "crowbar" -> ToolFamily.CROWBAR;
			case "wrench" -> ToolFamily.WRENCH;
			case "saw" -> ToolFamily.SAW;
			case "bow" -> ToolFamily.BOW;
			case "crossbow" -> ToolFamily.CROSSBOW;
			case "firearm" -> ToolFamily.FIREARM;
			case "shotgun" -> ToolFamily.SHOTGUN;
			case "explosive" -> ToolFamily.EXPLOSIVE;
			case "tool", "utility_tool", "generic_tool" -> ToolFamily.TOOL;
			case "blade" -> ToolFamily.BLADE;
			case "blunt" -> ToolFamily.BLUNT;
			case "axe" -> ToolFamily.AXE;
			case "pickaxe" -> ToolFamily.PICKAXE;
			case "shovel" -> ToolFamily.SHOVEL;
			default -> ToolFamily.MELEE;
		};
	}

	/**
	 * With a melee reference, the item's flat damage and speed are rebuilt from the reference, and
	 * only the tier damage multiplier is layered on. Without one, tier items get
	 * ADD_MULTIPLIED_TOTAL modifiers whose amount is the multiplier minus 1; for example, 1.2
	 * becomes 0.2, which scales the final damage by 1.2. Stacks outside the map with a reference
	 * use multiplier 1.
	 */
	private static void onAttributeModifiers(ItemAttributeModifierEvent event) {
		ItemStack stack = event.getItemStack();
		ResolvedTool resolvedTool = resolve(stack).orElse(null);
		MeleeReference reference = stack.isEmpty() ? null : MeleeReferences.forStack(stack).orElse(null);
		if (reference != null) {
			referenceAttributes(event, reference, resolvedTool == null ? 1.0 : resolvedTool.tier().entityDamageMultiplier());
		} else if (resolvedTool != null) {
			event.addModifier(Attributes.ATTACK_DAMAGE, new AttributeModifier(ENTITY_DAMAGE_MODIFIER, resolvedTool.tier().entityDamageMultiplier() - 1.0, AttributeModifier.Operation.ADD_MULTIPLIED_TOTAL), EquipmentSlotGroup.MAINHAND);
			event.addModifier(Attributes.ATTACK_SPEED, new AttributeModifier(ATTACK_SPEED_MODIFIER, resolvedTool.tier().cadenceMultiplier() - 1.0, AttributeModifier.Operation.ADD_MULTIPLIED_TOTAL), EquipmentSlotGroup.MAINHAND);
		}
	}

	/**
	 * Removes every flat attack damage and speed entry, including the item's own base ones, then
	 * re-adds them under the base ids from the reference values. Flat damage and speed therefore
	 * come from the reference alone.
	 */
	private static void referenceAttributes(ItemAttributeModifierEvent event, MeleeReference reference, double entityDamageMultiplier) {
		event.removeIf(entry -> (entry.attribute().value() == Attributes.ATTACK_DAMAGE.value() || entry.attribute().value() == Attributes.ATTACK_SPEED.value())
			&& entry.modifier().operation() == AttributeModifier.Operation.ADD_VALUE);
		event.addModifier(Attributes.ATTACK_DAMAGE, new AttributeModifier(Item.BASE_ATTACK_DAMAGE_ID, referenceAttackDamageBonus(reference), AttributeModifier.Operation.ADD_VALUE), EquipmentSlotGroup.MAINHAND);
		// A neutral multiplier adds no modifier instead of one with amount 0.
		if (entityDamageMultiplier != 1.0) {
			event.addModifier(Attributes.ATTACK_DAMAGE, new AttributeModifier(ENTITY_DAMAGE_MODIFIER, entityDamageMultiplier - 1.0, AttributeModifier.Operation.ADD_MULTIPLIED_TOTAL), EquipmentSlotGroup.MAINHAND);
		}
		event.addModifier(Attributes.ATTACK_SPEED, new AttributeModifier(Item.BASE_ATTACK_SPEED_ID, referenceAttackSpeedBonus(reference), AttributeModifier.Operation.ADD_VALUE), EquipmentSlotGroup.MAINHAND);
	}

	/**
	 * The bonus is the reference's entityDamage(1.0, false) less 1, so a base of 1.0 plus this
	 * bonus equals that value; a reference of 7 gives 6.
	 */
	static double referenceAttackDamageBonus(MeleeReference reference) {
		return reference.entityDamage(1.0, false) - 1.0;
	}

	/**
	 * The bonus is the reference's attacks per second less 4, so a base of 4 plus this bonus lands
	 * on the reference rate; 1.6 per second gives -2.4.
	 */
	static double referenceAttackSpeedBonus(MeleeReference reference) {
		return reference.attacksPerSecond() - 4.0;
	}

	/**
	 * Unassigned stacks show only base name, material, an unassigned line and family; assigned
	 * stacks get the full stat block.
	 */
	private static void onTooltip(ItemTooltipEvent event) {
		ItemStack stack = event.getItemStack();
		ResolvedTool resolvedTool = resolve(stack).orElse(null);
		if (resolvedTool == null) return;
		// Reads the raw component rather than resolve's tier, because resolve reports tier 3 for
		// unassigned stacks too.
		int number = stack.getOrDefault(ModDataComponents.TOOL_TIER, 0);
		event.getToolTip().add(Component.translatable("tooltip.b7_core.base_item", Component.translatable(stack.getItem().getDescriptionId())).withStyle(ChatFormatting.DARK_GRAY));
		event.getToolTip().add(Component.translatable("tooltip.b7_core.material." + materialKey(stack)).withStyle(ChatFormatting.GRAY));
		if (number == 0) {
			event.getToolTip().add(Component.translatable("tooltip.b7_core.tier_unassigned").withStyle(ChatFormatting.GRAY));
			event.getToolTip().add(Component.translatable("tooltip.b7_core.family." + resolvedTool.family().serializedName()).withStyle(ChatFormatting.GRAY));
			return;
		}
		ToolTier tier = resolvedTool.tier();
		BlockDamageProfile profile = BlockDamageProfiles.resolveManagedMelee(stack);
		BlockAttackTimings.SwingProfile timings = BlockAttackTimings.resolve(profile, stack, 1, false);
		// Shows damage against the family's best-suited material: base × primary material
		// multiplier × material class factor × suitable tier multiplier. For example, 10 × 1.5 ×
		// 1.0 × 1.2 gives 18.
		double blockDamage = profile.baseBlockDamage() * primaryMaterialMultiplier(profile, resolvedTool.family()) * resolvedTool.materialClass().blockFactor(resolvedTool.family()) * tier.suitableBlockMultiplier();
		int maxDurability = stack.getMaxDamage();
		// Items without durability show 0 remaining, and remaining never drops below 0.
		int remainingDurability = maxDurability <= 0 ? 0 : Math.max(0, maxDurability - stack.getDamageValue());
		event.getToolTip().add(Component.translatable("tooltip.b7_core.tier", tier.number()).withStyle(tier.chatColor()));
		event.getToolTip().add(Component.translatable("tooltip.b7_core.family." + resolvedTool.family().serializedName()).withStyle(ChatFormatting.GRAY));
		// Ranged families show a quality factor instead of a computed entity damage.
		if (resolvedTool.family().ranged()) {
			event.getToolTip().add(Component.translatable("tooltip.b7_core.entity_damage_factor", format(RangedQuality.forWeapon(tier, stack))).withStyle(ChatFormatting.DARK_GREEN));
		} else {
			event.getToolTip().add(Component.translatable("tooltip.b7_core.entity_damage", format(entityDamage(stack, tier))).withStyle(ChatFormatting.DARK_GREEN));
		}
		event.getToolTip().add(Component.translatable("tooltip.b7_core.block_damage", format(blockDamage)).withStyle(ChatFormatting.DARK_GREEN));
		// Brawling items use their own rate formula; every other family uses the resolved swing
		// timings.
		double attackRate = resolvedTool.family() == ToolFamily.BRAWLING ? brawlingAttacksPerMinute(stack, tier) : timings.attacksPerMinute();
		event.getToolTip().add(Component.translatable("tooltip.b7_core.attack_rate", format(attackRate)).withStyle(ChatFormatting.BLUE));
		AttackRange attackRange = stack.get(DataComponents.ATTACK_RANGE);
		// An explicit attack range component wins. Otherwise ranged families show the profile's
		// effective range, and melee falls back to 3.0.
		double range = attackRange == null ? (resolvedTool.family().ranged() ? BlockDamageProfiles.resolve(stack).effectiveRange() : 3.0) : attackRange.maxReach();
		event.getToolTip().add(Component.translatable("tooltip.b7_core.range", format(range)).withStyle(ChatFormatting.BLUE));
		event.getToolTip().add(Component.translatable("tooltip.b7_core.durability", remainingDurability, maxDurability).withStyle(ChatFormatting.GRAY));
		event.getToolTip().add(Component.translatable("tooltip.b7_core.exhaustion", format(exhaustion(profile, stack, false))).withStyle(ChatFormatting.DARK_AQUA));
		event.getToolTip().add(Component.translatable("tooltip.b7_core.efficiency." + resolvedTool.family().specialization()).withStyle(ChatFormatting.YELLOW));
		event.getToolTip().add(Component.translatable("tooltip.b7_core.unsuitable." + resolvedTool.family().specialization()).withStyle(ChatFormatting.RED));
		event.getToolTip().add(Component.translatable("tooltip.b7_core.repair_material." + materialKey(stack)).withStyle(ChatFormatting.GRAY));
		event.getToolTip().add(Component.translatable("tooltip.b7_core.repair_cost", format(tier.repairCostMultiplier())).withStyle(ChatFormatting.GRAY));
	}

	/**
	 * Picks the profile multiplier for the material the family is built for; TOOL takes the best
	 * of four. The switch has no default, so a new ToolFamily constant must be listed here before
	 * the code compiles.
	 */
	private static double primaryMaterialMultiplier(BlockDamageProfile profile, ToolFamily family) {
		return switch (family) {
			case TOOL -> Math.max(profile.earthMultiplier(), Math.max(profile.woodMultiplier(), Math.max(profile.stoneMultiplier(), profile.metalMultiplier())));
			case PICKAXE, HAMMER, SLEDGEHAMMER -> Math.max(profile.stoneMultiplier(), profile.metalMultiplier());
			case AXE, SAW -> profile.woodMultiplier();
			case SHOVEL, HOE -> profile.earthMultiplier();
			case CROWBAR, WRENCH -> profile.metalMultiplier();
			case SWORD, BRAWLING, SPEAR, MELEE, BLADE, BLUNT, BOW, CROSSBOW, FIREARM, SHOTGUN, EXPLOSIVE -> profile.organicMultiplier();
		};
	}

	/**
	 * The block state is not consulted; unknown items get a neutral 1.0.
	 */
	public static double baseMaterialMultiplier(ItemStack stack, BlockState state) {
		ResolvedTool base = stack.isEmpty() ? null : resolved.get(stack.getItem());
		return base == null ? 1.0 : base.materialClass().blockFactor(base.family());
	}

	public static double shovelTargetDamage(ItemStack stack, boolean powerAttack, double configuredThreshold) {
		ResolvedTool resolvedTool = resolve(stack).orElse(null);
		if (resolvedTool == null) return 0.0;
		return shovelTargetDamageFor(resolvedTool.materialClass(), resolvedTool.tier(), powerAttack, configuredThreshold);
	}

	/**
	 * Target damage is 52 × the shovel factor of the material class × the tier's suitable
	 * multiplier, scaled by the threshold on a power attack and capped at 400. For example, factor
	 * 1.0 and multiplier 1.5 give 78, and a power attack with threshold 2 gives 156.
	 */
	static double shovelTargetDamageFor(ToolMaterialClass materialClass, ToolTier tier, boolean powerAttack, double configuredThreshold) {
		double targetHitPoints = 52.0 * materialClass.blockFactor(ToolFamily.SHOVEL);
		double raw = targetHitPoints * tier.suitableBlockMultiplier();
		if (powerAttack) raw *= configuredThreshold;
		return Math.min(400.0, raw);
	}

	/**
	 * Non-tier stacks return null untouched, and an existing tier is kept and returned. Only
	 * unassigned stacks roll from TierDistribution, and setTier then also rescales durability.
	 */
	public static ToolTier assignSurvivalTier(ItemStack stack, RandomSource random) {
		ResolvedTool resolvedTool = stack.isEmpty() ? null : resolved.get(stack.getItem());
		if (resolvedTool == null) return null;
		int existing = stack.getOrDefault(ModDataComponents.TOOL_TIER, 0);
		if (existing != 0) return ToolTier.byNumber(existing);
		return setTier(stack, TierDistribution.roll(random).number());
	}

	/**
	 * Like assignSurvivalTier but uniform: nextInt(6) + 1 gives each tier 1 to 6 equal odds.
	 */
	public static ToolTier assignCreativeTier(ItemStack stack, RandomSource random) {
		ResolvedTool resolvedTool = stack.isEmpty() ? null : resolved.get(stack.getItem());
		if (resolvedTool == null) return null;
		int existing = stack.getOrDefault(ModDataComponents.TOOL_TIER, 0);
		return existing == 0 ? setTier(stack, random.nextInt(6) + 1) : ToolTier.byNumber(existing);
	}

	/**
	 * Stores tier 3 on unassigned stacks, the same tier resolve already reports for them, and
	 * applies that tier's durability scaling.
	 */
	public static ToolTier migrateLegacyTier(ItemStack stack) {
		ResolvedTool resolvedTool = stack.isEmpty() ? null : resolved.get(stack.getItem());
		if (resolvedTool == null) return null;
		int existing = stack.getOrDefault(ModDataComponents.TOOL_TIER, 0);
		return existing == 0 ? setTier(stack, 3) : ToolTier.byNumber(existing);
	}

	/**
	 * Returns null without changes for a tier outside 1 to 6, an empty stack or an unmapped item.
	 * Writing the component first means brawlingCycleTicks below already sees the new tier.
	 */
	public static ToolTier setTier(ItemStack stack, int tierNumber) {
		if (tierNumber < 1 || tierNumber > 6 || stack.isEmpty() || !resolved.containsKey(stack.getItem())) return null;
		ToolTier tier = ToolTier.byNumber(tierNumber);
		int previousStoredMaximum = stack.getMaxDamage();
		int previousDamage = stack.getDamageValue();
		// Scales from the item's default durability, not the stack's current maximum, so repeated
		// tier changes never compound.
		int baseDurability = stack.getItem().getDefaultInstance().getMaxDamage();
		stack.set(ModDataComponents.TOOL_TIER, tierNumber);
		if (baseDurability > 0) {
			// For example, base 250 at multiplier 1.5 gives 375, and the result is never below 1.
			int updatedMaximum = Math.max(1, (int) Math.round(baseDurability * tier.durabilityMultiplier()));
			stack.set(DataComponents.MAX_DAMAGE, updatedMaximum);
			// Keeps wear proportional: 100 damage on max 250 becomes 150 on max 375. The cap at
			// max − 1 means rescaling alone can never break the item, and undamaged stacks stay at
			// 0.
			if (previousStoredMaximum > 0 && previousDamage > 0) stack.setDamageValue(Math.min(updatedMaximum - 1, (int) Math.round((double) previousDamage * updatedMaximum / previousStoredMaximum)));
		}
		// Brawling items get a swing cycle derived from the new tier's attack rate.
		if (stack.getItem() instanceof TieredBrawlingItem) stack.set(DataComponents.ATTACK_ANIMATION, new SwingAnimation(SwingAnimationType.NONE, brawlingCycleTicks(stack, tier)));
		return tier;
	}

	/**
	 * The base rate depends on the item: hand wraps 110, iron knuckles 95, any other stack 85.
	 */
	public static double brawlingAttacksPerMinute(ItemStack stack, ToolTier tier) {
		double baseApm = stack.is(ModItems.HAND_WRAPS.get()) ? 110.0 : stack.is(ModItems.IRON_KNUCKLES.get()) ? 95.0 : 85.0;
		MeleeReference reference = stack.isEmpty() ? null : MeleeReferences.forStack(stack).orElse(null);
		return brawlingAttacksPerMinute(reference, tier, baseApm);
	}

	static double brawlingAttacksPerMinute(MeleeReference reference, ToolTier tier, double baseApm) {
		// A reference rate ignores the tier cadence entirely.
		return reference == null ? baseApm * tier.cadenceMultiplier() : reference.attacksPerMinute();
	}

	public static int brawlingCycleTicks(ItemStack stack, ToolTier tier) {
		// 1200 ticks per minute divided by the rate gives ticks per attack, rounded up, with a
		// floor of 10. For example, 110 per minute gives 10.9, which becomes 11.
		return Math.max(10, (int) Math.ceil(1200.0 / brawlingAttacksPerMinute(stack, tier)));
	}

	/**
	 * Maps the stack to an item key (null for other items) and passes the prototype swing and the
	 * patched swing; the patched value is null when the stack carries no patch for the component.
	 * Nothing changes unless legacyBrawlingSwingReplacement returns a swing.
	 */
	public static boolean normalizeLegacyBrawlingSwing(ServerPlayer player, ItemStack stack) {
		if (!brawlingMigrationPlayer(player) || stack.isEmpty()) return false;
		Optional<SwingAnimation> migrated = legacyBrawlingSwingReplacement(
			stack.is(ModItems.HAND_WRAPS.get()) ? "b7_core:hand_wraps" : stack.is(ModItems.IRON_KNUCKLES.get()) ? "b7_core:iron_knuckles" : stack.is(ModItems.NETHERITE_KNUCKLES.get()) ? "b7_core:netherite_knuckles" : null,
			stack.getCount(),
			stack.getOrDefault(ModDataComponents.TOOL_TIER, 0),
			stack.getPrototype().get(DataComponents.ATTACK_ANIMATION),
			stack.getComponentsPatch().isPatched(DataComponents.ATTACK_ANIMATION) ? Optional.ofNullable(stack.getComponentsPatch().getPatch(DataComponents.ATTACK_ANIMATION)) : null
		);
		if (migrated.isEmpty()) return false;
		stack.set(DataComponents.ATTACK_ANIMATION, migrated.orElseThrow());
		return true;
	}

	/**
	 * Returns how many inventory stacks were rewritten, and 0 when the player fails the checks.
	 */
	public static int normalizeLegacyBrawlingInventory(ServerPlayer player) {
		if (!brawlingMigrationPlayer(player)) return 0;
		int changed = 0;
		for (ItemStack stack : player.getInventory()) if (normalizeLegacyBrawlingSwing(player, stack)) changed++;
		return changed;
	}

	/**
	 * Accepts only a live player on the server thread that is the very instance the player list
	 * currently holds for its UUID, so stale player objects are rejected.
	 */
	private static boolean brawlingMigrationPlayer(ServerPlayer player) {
		return player != null
			&& player.level().getServer().isSameThread()
			&& !player.isRemoved()
			&& player.level().getServer().getPlayerList().getPlayer(player.getUUID()) == player;
	}

	// Returns the default swing when the stack still carries the swing patch an older tier layout wrote for it.
	static Optional<SwingAnimation> legacyBrawlingSwingReplacement(
		String itemKey,
		int stackCount,
		int tierNumber,
		SwingAnimation defaultSwing,
		Optional<SwingAnimation> patchedSwing
	) {
		SwingAnimation defaultAnimation = new SwingAnimation(SwingAnimationType.NONE, 12);
		// Declines for an unknown item, a stack count other than one, a tier outside 1 to 6, a
		// prototype swing that is not the expected default, a missing patch, or a patch that
		// already equals the default.
		if (itemKey == null || stackCount != 1 || tierNumber < 1 || tierNumber > 6 || !defaultAnimation.equals(defaultSwing) || patchedSwing == null || patchedSwing.isEmpty() || defaultAnimation.equals(patchedSwing.orElseThrow())) return Optional.empty();
		// Per-item, per-tier tick table; only a patch that exactly matches its entry is replaced.
		// For example, iron knuckles at tier 3 give 13, so a NONE/13 patch becomes the default and
		// a NONE/11 patch is left alone.
		int old = switch (itemKey) {
			case "b7_core:hand_wraps" -> switch (tierNumber) { case 1, 2 -> 12; case 3, 4, 5 -> 11; default -> 10; };
			case "b7_core:iron_knuckles" -> tierNumber <= 2 ? 14 : tierNumber <= 4 ? 13 : 12;
			case "b7_core:netherite_knuckles" -> tierNumber == 1 ? 16 : tierNumber <= 3 ? 15 : tierNumber <= 5 ? 14 : 13;
			default -> -1;
		};
		return old > 0 && new SwingAnimation(SwingAnimationType.NONE, old).equals(patchedSwing.orElseThrow())
			? Optional.of(defaultAnimation) : Optional.empty();
	}

	/**
	 * Same behaviour as assignSurvivalTier.
	 */
	public static ToolTier assignRandomTier(ItemStack stack, RandomSource random) {
		return assignSurvivalTier(stack, random);
	}

	/**
	 * Tags the ground stack before pickup completes, so the stack enters the inventory already
	 * tiered.
	 */
	private static void onPickup(ItemEntityPickupEvent.Pre event) {
		assignSurvivalTier(event.getItemEntity().getItem(), event.getPlayer().getRandom());
	}

	private static void onCrafted(PlayerEvent.ItemCraftedEvent event) {
		// Rolls only on the server, so the tier is decided once on the authoritative side.
		if (event.getEntity().level().isClientSide()) return;
		assignSurvivalTier(event.getCrafting(), event.getEntity().getRandom());
	}

	/**
	 * Every inventory stack of a joining server player gets tier 3 if unassigned and a swing-patch
	 * check.
	 */
	private static void onLogin(PlayerEvent.PlayerLoggedInEvent event) {
		if (event.getEntity() instanceof ServerPlayer player) for (ItemStack stack : player.getInventory()) {
			migrateLegacyTier(stack);
			normalizeLegacyBrawlingSwing(player, stack);
		}
	}

	/**
	 * Only the incoming stack is migrated; the outgoing one is left as it was.
	 */
	private static void onEquipmentChange(LivingEquipmentChangeEvent event) {
		if (event.getEntity() instanceof ServerPlayer player) {
			migrateLegacyTier(event.getTo());
			normalizeLegacyBrawlingSwing(player, event.getTo());
		}
	}

	/**
	 * The output inherits the left item's tier, or 3 when none is stored, and setTier also
	 * rescales its durability. For a material repair, the cost is scaled by the left tier's repair
	 * multiplier, rounded up, with a minimum of 1. For example, cost 2 at multiplier 1.5 gives 3,
	 * and a right stack of 2 then cancels the event.
	 */
	private static void onAnvilUpdate(AnvilUpdateEvent event) {
		ResolvedTool left = resolve(event.getLeft()).orElse(null);
		ItemStack output = event.getOutput();
		if (left == null || output.isEmpty()) return;
		setTier(output, event.getLeft().getOrDefault(ModDataComponents.TOOL_TIER, 3));
		ItemStack right = event.getRight();
		// Applies only to repairs with a material cost whose right stack is a valid repair item
		// for the left.
		if (event.getMaterialCost() > 0 && !right.isEmpty() && event.getLeft().isValidRepairItem(right)) {
			int adjusted = Math.max(1, (int) Math.ceil(event.getMaterialCost() * left.tier().repairCostMultiplier()));
			if (adjusted > right.getCount()) {
				event.setCanceled(true);
			} else {
				event.setMaterialCost(adjusted);
			}
		}
	}

	/**
	 * Non-tier stacks report ITEM_SPECIFIC, the same key used by resolved items without a material
	 * tag.
	 */
	public static String materialKey(ItemStack stack) {
		ResolvedTool base = stack.isEmpty() ? null : resolved.get(stack.getItem());
		return base == null ? ToolMaterialClass.ITEM_SPECIFIC.serializedName() : base.materialClass().serializedName();
	}

	/**
	 * Computes main-hand attack damage from the stack's attribute modifier component on a base of
	 * 1.0, then scales it by the tier multiplier.
	 */
	private static double entityDamage(ItemStack stack, ToolTier tier) {
		ItemAttributeModifiers modifiers = stack.getOrDefault(DataComponents.ATTRIBUTE_MODIFIERS, ItemAttributeModifiers.EMPTY);
		return modifiers.compute(Attributes.ATTACK_DAMAGE, 1.0, EquipmentSlot.MAINHAND) * tier.entityDamageMultiplier();
	}

	/**
	 * Locale.ROOT keeps a dot decimal separator whatever the player's locale.
	 */
	private static String format(double value) {
		return String.format(Locale.ROOT, "%.2f", value);
	}

	/**
	 * The first matching material tag wins. A second match logs an error and returns
	 * ITEM_SPECIFIC, and ITEM_SPECIFIC's own tag is never checked.
	 */
	private static ToolMaterialClass materialClass(Item item) {
		ToolMaterialClass found = ToolMaterialClass.ITEM_SPECIFIC;
		for (ToolMaterialClass candidate : ToolMaterialClass.values()) {
			if (candidate == ToolMaterialClass.ITEM_SPECIFIC || !item.builtInRegistryHolder().is(candidate.tag())) continue;
			if (found != ToolMaterialClass.ITEM_SPECIFIC) {
				LOGGER.error("Tier item {} is in multiple material tags: {} and {}", BuiltInRegistries.ITEM.getKey(item), found, candidate);
				return ToolMaterialClass.ITEM_SPECIFIC;
			}
			found = candidate;
		}
		return found;
	}

	/**
	 * Registry entries always carry TIER_3; resolve(ItemStack) substitutes the stored tier when
	 * one is assigned.
	 */
	public record ResolvedTool(ToolFamily family, ToolTier tier, ToolMaterialClass materialClass) {
	}
}
