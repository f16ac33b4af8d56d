/*
 * Keeps each server player's attack-speed attribute in step with the cadence bonus for the held
 * item. Tick, equipment, login and logout events call refresh, or on logout synchronize. refresh
 * resolves the item's role, reads the rank from a progression snapshot, and calls synchronize.
 * synchronize leaves at most one transient cadence modifier and removes the others. Readers then
 * use the modifiers: multiplier returns 1 plus the valid amount for the held melee stack.
 * filterNativeDelay recomputes the attack delay without any cadence modifier that does not belong
 * to the held item. A LEGACY_TEMPO modifier on the attribute blocks every cadence modifier.
 */
package de.ixvenia.dtccore.combat;

import de.calsator.neofab.Bruecke;
import net.neoforged.bus.api.EventPriority;
import de.calsator.neofab.neoforge.common.NeoForge;
import de.calsator.neofab.neoforge.event.entity.living.LivingEquipmentChangeEvent;
import de.calsator.neofab.neoforge.event.entity.player.PlayerEvent;
import de.calsator.neofab.neoforge.event.tick.PlayerTickEvent;
import de.ixvenia.dtccore.DtcCore;
import de.ixvenia.dtccore.api.CharacterProgressionApi;
import de.ixvenia.dtccore.api.skill.CharacterSkillRanks.Role;
import de.ixvenia.dtccore.api.skill.CharacterSkillRanks.Snapshot;
import de.ixvenia.dtccore.blockhp.MeleeReference;
import de.ixvenia.dtccore.blockhp.MeleeReferences;

import java.util.EnumMap;
import java.util.Map;
import java.util.Optional;

import net.minecraft.resources.Identifier;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;

/** Projects skill-rank cadence bonuses as transient attack-speed modifiers. */
public final class MeleeCadenceService {
	/**
	 * One modifier id for each role that MeleeCadenceRules.tempoRole accepts; synchronize and
	 * filteredDelay treat exactly these ids as cadence modifiers.
	 */
	private static final Map<Role, Identifier> IDS = ids();
	/** Modifier from an older implementation; while present, no cadence modifier is applied. */
	private static final Identifier LEGACY_TEMPO = Identifier.fromNamespaceAndPath(
			"pathweaver_progression", "skill/battle_tempo");

	private MeleeCadenceService() {}

	public static void register() {
		// The tick listener runs at lowest priority, so the projection is recomputed after other
		// listeners for the same tick have run.
		Bruecke.addListener(NeoForge.EVENT_BUS, EventPriority.LOWEST,
				MeleeCadenceService::onTick, PlayerTickEvent.Post.class);
		Bruecke.addListener(NeoForge.EVENT_BUS, MeleeCadenceService::onEquipment,
				LivingEquipmentChangeEvent.class);
		Bruecke.addListener(NeoForge.EVENT_BUS, MeleeCadenceService::onLogin,
				PlayerEvent.PlayerLoggedInEvent.class);
		Bruecke.addListener(NeoForge.EVENT_BUS, MeleeCadenceService::onLogout,
				PlayerEvent.PlayerLoggedOutEvent.class);
	}

	private static Map<Role, Identifier> ids() {
		EnumMap<Role, Identifier> ids = new EnumMap<>(Role.class);
		for (Role role : Role.values()) {
			if (!MeleeCadenceRules.tempoRole(role)) continue;
			// The id path uses the role id after its first colon; with no colon, indexOf returns
			// -1 and the whole id is used.
			ids.put(role, DtcCore.id("skill_cadence/" + role.id()
					.substring(role.id().indexOf(':') + 1)));
		}
		return Map.copyOf(ids);
	}

	private static void onTick(PlayerTickEvent.Post event) {
		if (event.getEntity() instanceof ServerPlayer player) refresh(player);
	}

	private static void onEquipment(LivingEquipmentChangeEvent event) {
		if (event.getEntity() instanceof ServerPlayer player) refresh(player);
	}

	private static void onLogin(PlayerEvent.PlayerLoggedInEvent event) {
		if (event.getEntity() instanceof ServerPlayer player) refresh(player);
	}

	private static void onLogout(PlayerEvent.PlayerLoggedOutEvent event) {
		// Only the server thread is required here, not that the player is still listed.
		if (event.getEntity() instanceof ServerPlayer player
				&& player.level().getServer().isSameThread()) {
			AttributeInstance attribute = player.getAttribute(Attributes.ATTACK_SPEED);
			// Passing role null with rank 0 removes every cadence modifier.
			if (attribute != null) synchronize(attribute, null, 0);
		}
	}

	private static boolean current(ServerPlayer player) {
		MinecraftServer server = player.level().getServer();
		// The player list must map the UUID to this exact instance, so an outdated ServerPlayer
		// object the list no longer holds is never updated.
		return server != null && server.isSameThread() && !player.isRemoved()
				&& server.getPlayerList().getPlayer(player.getUUID()) == player;
	}

	private static boolean eligible(Player player) {
		// Dead, spectating or auto-spin-attacking players get no cadence role, which makes refresh
		// remove their modifiers.
		return player.isAlive() && !player.isSpectator() && !player.isAutoSpinAttack();
	}

	private static Role role(ItemStack stack) {
		return MeleeCadenceRules.role(MeleeReferences.forStack(stack).orElse(null)).orElse(null);
	}

	/**
	 * Unlike role, this also maps a non-melee motor glaive to REMOTE_SUPPORT.
	 */
	private static Role tempoOwner(ItemStack stack) {
		MeleeReference reference = MeleeReferences.forStack(stack).orElse(null);
		if (reference != null) return MeleeCadenceRules.role(reference).orElse(null);
		return CombatDeviceRules.tempoRole(stack).orElse(null);
	}

	public static void refresh(ServerPlayer player) {
		if (!current(player)) return;
		AttributeInstance attribute = player.getAttribute(Attributes.ATTACK_SPEED);
		if (attribute == null) return;

		ItemStack held = player.getMainHandItem();
		// The copy keeps the pre-lookup contents, so ItemStack.matches can detect an in-place
		// change made while the snapshot was fetched.
		ItemStack before = held.copy();
		Role role = eligible(player) ? tempoOwner(held) : null;
		int rank = 0;
		// The rank is only used if player and held stack are unchanged after the snapshot lookup.
		if (role != null && attribute.getModifier(LEGACY_TEMPO) == null) {
			Optional<Snapshot> snapshot = CharacterProgressionApi.skillRanksSnapshot(
					player.level().getServer(), player.getUUID());
			if (snapshot.isPresent() && current(player) && eligible(player)
					&& player.getMainHandItem() == held && ItemStack.matches(held, before)) {
				rank = snapshot.orElseThrow().rank(role);
			}
		}
		// Even with rank 0 this still runs and removes stale modifiers, unless the player stopped
		// being current during the lookup.
		if (current(player)) synchronize(attribute, role, rank);
	}

	public static double multiplier(ItemStack stack, LivingEntity attacker) {
		// Client-side players are not refreshed; they use whatever modifiers the attribute already
		// holds.
		if (!(attacker instanceof Player player) || !eligible(player)) return 1.0;
		if (player instanceof ServerPlayer serverPlayer) {
			if (!current(serverPlayer)) return 1.0;
			refresh(serverPlayer);
		}
		// Compares by identity, so an equal but separate stack gets no bonus.
		if (player.getMainHandItem() != stack) return 1.0;
		AttributeInstance attribute = player.getAttribute(Attributes.ATTACK_SPEED);
		// role looks only at melee references, so a motor glaive gives a null role and a
		// multiplier of 1.0.
		return attribute == null ? 1.0 : matchingMultiplier(attribute, role(stack));
	}

	static double matchingMultiplier(AttributeInstance attribute, Role role) {
		if (!MeleeCadenceRules.tempoRole(role) || attribute.getModifier(LEGACY_TEMPO) != null) return 1.0;
		AttributeModifier modifier = attribute.getModifier(IDS.get(role));
		// Example: a valid PRECISE_RHYTHM modifier of rank 3 has an amount of 0.15, so the result
		// is 1.15. A malformed or off-grid modifier gives 1.0.
		return valid(role, modifier) ? 1.0 + modifier.amount() : 1.0;
	}

	static void synchronize(AttributeInstance attribute, Role role, int rank) {
		if (rank < 0 || rank > 5
				|| (rank > 0 && !MeleeCadenceRules.tempoRole(role))) {
			// A positive rank needs a cadence role; rank 0 with any role, including null, means
			// remove everything.
			throw new IllegalArgumentException("Invalid cadence projection");
		}
		if (attribute.getModifier(LEGACY_TEMPO) != null) {
			role = null;
			rank = 0;
		}
		// Example: DRIVEN_RHYTHM at rank 2 keeps only the DRIVEN_RHYTHM id with 0.10, and any
		// other cadence modifier is removed in the loop.
		Identifier keep = rank > 0 ? IDS.get(role) : null;
		double amount = rank > 0 ? MeleeCadenceRules.bonus(role, rank) : 0.0;
		for (Identifier id : IDS.values()) {
			AttributeModifier old = attribute.getModifier(id);
			if (!id.equals(keep)) {
				if (old != null) attribute.removeModifier(id);
				continue;
			}
			if (old != null && old.operation() == AttributeModifier.Operation.ADD_MULTIPLIED_BASE
					&& Double.compare(old.amount(), amount) == 0) continue;
			if (old != null) attribute.removeModifier(id);
			// Transient, so the modifier is rebuilt by refresh rather than saved with the player.
			attribute.addTransientModifier(new AttributeModifier(id, amount,
					AttributeModifier.Operation.ADD_MULTIPLIED_BASE));
		}
	}

	private static boolean valid(Role role, AttributeModifier modifier) {
		// Requires the multiply-base operation and an amount exactly on the role's rank grid, so
		// foreign or tampered values are treated as absent.
		return modifier != null
				&& modifier.operation() == AttributeModifier.Operation.ADD_MULTIPLIED_BASE
				&& MeleeCadenceRules.validBonus(role, modifier.amount());
	}

	/**
	 * Returns the native attack delay unless a cadence modifier other than a valid one for the held
	 * item is present; in that case the delay is recomputed without those modifiers.
	 */
	public static float filterNativeDelay(Player player, float nativeDelay) {
		AttributeInstance attribute = player.getAttribute(Attributes.ATTACK_SPEED);
		if (attribute == null) return nativeDelay;
		// keep is null for ineligible or non-current players and when the legacy modifier is
		// present; in that case every cadence modifier is left out of the recomputed delay.
		Role keep = eligible(player)
				&& (!(player instanceof ServerPlayer serverPlayer) || current(serverPlayer))
				&& attribute.getModifier(LEGACY_TEMPO) == null ? tempoOwner(player.getMainHandItem()) : null;
		return filteredDelay(attribute, keep, nativeDelay);
	}

	/** Recomputes attack speed, skipping every cadence modifier except a valid one for {@code keep}. */
	static float filteredDelay(AttributeInstance attribute, Role keep, float nativeDelay) {
		// With keep null, keepId is null and no cadence id can match it, so all cadence modifiers
		// are skipped.
		Identifier keepId = keep == null ? null : IDS.get(keep);
		boolean ignored = false;
		double base = attribute.getBaseValue();
		double multipliedBase = 0.0;
		double multipliedTotal = 1.0;
		for (AttributeModifier modifier : attribute.getModifiers()) {
			// Non-cadence modifiers always count; a cadence modifier counts only if it is the kept
			// role's id and passes valid.
			if (IDS.containsValue(modifier.id())
					&& (!modifier.id().equals(keepId) || !valid(keep, modifier))) {
				ignored = true;
				continue;
			}
			// Uses the attribute formula: additions to base, one factor of 1 plus the summed base
			// multipliers, then one product term for each total multiplier.
			switch (modifier.operation()) {
				case ADD_VALUE -> base += modifier.amount();
				case ADD_MULTIPLIED_BASE -> multipliedBase += modifier.amount();
				case ADD_MULTIPLIED_TOTAL -> multipliedTotal *= 1.0 + modifier.amount();
			}
		}
		// When no cadence modifier was skipped, the native delay already matches and is returned
		// unchanged.
		if (!ignored) return nativeDelay;
		double speed = attribute.getAttribute().value()
				.sanitizeValue(base * (1.0 + multipliedBase) * multipliedTotal);
		// Example: base 4.0 with an ADD_VALUE of -2.0 and a skipped cadence modifier gives a speed
		// of 2.0, which is a delay of 20 / 2.0 = 10 ticks.
		return (float) (20.0 / speed);
	}
}
