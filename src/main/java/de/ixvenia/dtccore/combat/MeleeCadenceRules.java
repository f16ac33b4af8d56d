/*
 * Assigns each listed melee reference to one of five rhythm roles and turns a rank into a cadence
 * bonus of five percent per step. REMOTE_SUPPORT is the exception: its bonus and its validity
 * check are handed to CombatDeviceRules' tempo table. rankOfBonus and validBonus reverse the
 * mapping and accept only amounts that exactly equal a computed rank bonus.
 */
package de.ixvenia.dtccore.combat;

import de.ixvenia.dtccore.api.skill.CharacterSkillRanks.Role;
import de.ixvenia.dtccore.blockhp.MeleeReference;
import de.ixvenia.dtccore.blockhp.MeleeReferences;

import java.util.Optional;

/** Maps melee references to cadence roles and ranks to cadence bonuses. */
public final class MeleeCadenceRules {
	private MeleeCadenceRules() {}

	/** Closed whitelist of melee references per cadence role. */
	public static Optional<Role> role(MeleeReference reference) {
		// References are compared by identity; a null reference matches none of them and yields an
		// empty result.
		if (reference == MeleeReferences.STONE_SPEAR
				|| reference == MeleeReferences.IRON_SPEAR
				|| reference == MeleeReferences.STEEL_SPEAR) return Optional.of(Role.PRECISE_RHYTHM);
		if (reference == MeleeReferences.WOODEN_CLUB
				|| reference == MeleeReferences.BASEBALL_BAT
				|| reference == MeleeReferences.STEEL_CLUB
				|| reference == MeleeReferences.STONE_SLEDGEHAMMER
				|| reference == MeleeReferences.IRON_SLEDGEHAMMER
				|| reference == MeleeReferences.STEEL_SLEDGEHAMMER) {
			return Optional.of(Role.DRIVEN_RHYTHM);
		}
		if (reference == MeleeReferences.FISTS || reference == MeleeReferences.KNUCKLE_WRAPS
				|| reference == MeleeReferences.IRON_KNUCKLES
				|| reference == MeleeReferences.STEEL_KNUCKLES) return Optional.of(Role.ENDURING_RHYTHM);
		if (reference == MeleeReferences.BONE_KNIFE
				|| reference == MeleeReferences.HUNTING_KNIFE
				|| reference == MeleeReferences.MACHETE) return Optional.of(Role.NIMBLE_RHYTHM);
		if (reference == MeleeReferences.PIPE_BATON
				|| reference == MeleeReferences.STUN_BATON) return Optional.of(Role.TECHNICAL_RHYTHM);
		return Optional.empty();
	}

	/** Five percent per rank; ranks outside 0..5 are rejected. */
	public static double bonus(int rank) {
		if (rank < 0 || rank > 5) throw new IllegalArgumentException("Invalid cadence rank");
		// Example: rank 3 gives 3 * 0.05. rankOfBonus recomputes this with the same expression, so
		// floating-point rounding still matches exactly.
		return rank * 0.05;
	}

	public static double bonus(Role role, int rank) {
		// REMOTE_SUPPORT uses the device tempo table instead of five-percent steps, so rank 2
		// gives 0.25 rather than 0.10.
		if (role == Role.REMOTE_SUPPORT) return CombatDeviceRules.tempoBonus(rank);
		if (!tempoRole(role)) throw new IllegalArgumentException("Invalid cadence role");
		return bonus(rank);
	}

	static boolean validBonus(Role role, double amount) {
		if (role == Role.REMOTE_SUPPORT) return CombatDeviceRules.validTempo(amount);
		// Requiring a rank above zero means an amount of 0.0, or any amount off the five-percent
		// grid, is invalid.
		return tempoRole(role) && rankOfBonus(amount) > 0;
	}

	static int rankOfBonus(double amount) {
		if (!Double.isFinite(amount)) return 0;
		// Returns 0 for non-finite amounts and for anything not exactly equal to bonus(1) through
		// bonus(5).
		for (int rank = 1; rank <= 5; rank++) if (Double.compare(amount, bonus(rank)) == 0) return rank;
		return 0;
	}

	/**
	 * The five rhythm roles plus REMOTE_SUPPORT; a null role returns false. MeleeCadenceService
	 * builds one modifier id for each role accepted here.
	 */
	static boolean tempoRole(Role role) {
		return role == Role.PRECISE_RHYTHM || role == Role.DRIVEN_RHYTHM
				|| role == Role.ENDURING_RHYTHM || role == Role.NIMBLE_RHYTHM
				|| role == Role.TECHNICAL_RHYTHM || role == Role.REMOTE_SUPPORT;
	}
}
