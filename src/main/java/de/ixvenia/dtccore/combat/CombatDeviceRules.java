/*
 * Classifies held items by registry id as motor glaives, which map to the REMOTE_SUPPORT tempo
 * role, and holds per-rank tables for a tempo bonus and an entity damage share. Every rank lookup
 * passes through checked, which throws for ranks below zero or above REMOTE_SUPPORT's maximum
 * rank. validTempo lets callers confirm that a stored amount is exactly one of the nonzero tempo
 * entries. append adds a rank-scaled share of a basis to an existing value and keeps the total at
 * or below CAP.
 */
package de.ixvenia.dtccore.combat;

import de.ixvenia.dtccore.api.skill.CharacterSkillRanks.Role;

import java.util.Optional;
import java.util.Set;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.world.item.ItemStack;

/** Rank-based rules for combat devices that are not melee cadence references. */
public final class CombatDeviceRules {
	public static final Set<String> MOTOR_GLAIVES = Set.of("b7_gear:chainsaw",
			"b7_gear:circular_saw_glaive");
	/**
	 * Indexed by rank 0..5; rank 0 adds nothing, and ranks 4 and 5 both give 0.4.
	 */
	private static final double[] ENTITY_SHARE = {0.0, 0.1, 0.2, 0.3, 0.4, 0.4};
	/**
	 * Indexed by rank like ENTITY_SHARE; rank 0 gives no tempo bonus.
	 */
	private static final double[] TEMPO = {0.0, 0.125, 0.25, 0.375, 0.5, 0.5};
	private static final double CAP = 2048.0;

	private CombatDeviceRules() {}

	public static boolean motorGlaive(String itemId) {
		return itemId != null && MOTOR_GLAIVES.contains(itemId);
	}

	public static boolean motorGlaive(ItemStack stack) {
		return stack != null && !stack.isEmpty() && motorGlaive(BuiltInRegistries.ITEM
				.getKey(stack.getItem()).toString());
	}

	/** Matches by item id only; durability and components are not considered. */
	public static Optional<Role> tempoRole(ItemStack stack) {
		return motorGlaive(stack) ? Optional.of(Role.REMOTE_SUPPORT) : Optional.empty();
	}

	public static double entityShare(int rank) { return ENTITY_SHARE[checked(rank)]; }

	public static double tempoBonus(int rank) { return TEMPO[checked(rank)]; }

	static boolean validTempo(double amount) {
		if (!Double.isFinite(amount)) return false;
		// The scan starts at rank 1, so an amount of 0.0 is never valid, and Double.compare
		// requires an exact match with a table entry.
		for (int rank = 1; rank < TEMPO.length; rank++) if (Double.compare(amount, TEMPO[rank]) == 0) return true;
		return false;
	}

	/** Appends the rank's share of the native basis only when the total stays finite and within CAP. */
	public static float append(float existing, double nativeBasis, int rank) {
		double share = entityShare(rank);
		// If any input is non-finite or not positive, or the rank's share is zero, the existing
		// value comes back unchanged.
		if (!Float.isFinite(existing) || existing <= 0.0F || !Double.isFinite(nativeBasis)
				|| nativeBasis <= 0.0 || share <= 0.0) return existing;
		// Example: existing 10, basis 20, rank 2 gives 10 + 20 * 0.2 = 14; a total above 2048
		// returns the existing value instead.
		double total = existing + nativeBasis * share;
		return Double.isFinite(total) && total <= CAP ? (float) total : existing;
	}

	private static int checked(int rank) {
		if (rank < 0 || rank > Role.REMOTE_SUPPORT.maxRank()) {
			throw new IllegalArgumentException("combat device rank");
		}
		return rank;
	}
}
