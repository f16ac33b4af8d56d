/*
 * Checks the melee cadence service, which turns a player's rhythm skill rank into an attack speed
 * modifier for the weapon they hold. The ranks helper registers a provider that gives one role a
 * chosen rank and every other role its baseline; each test closes it through try-with-resources.
 * The tests first drive a login, equipment change events, a tick, explicit refresh calls and
 * logout, then read the ATTACK_SPEED modifier with the ENDURING id. The last test checks how item
 * id strings map to melee references and one resulting role.
 */
package de.ixvenia.dtccore.combat;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;

import de.calsator.neofab.Start;
import de.calsator.neofab.neoforge.common.NeoForge;
import de.calsator.neofab.neoforge.event.entity.living.LivingEquipmentChangeEvent;
import de.calsator.neofab.neoforge.event.entity.player.PlayerEvent;
import de.ixvenia.dtccore.api.CharacterProgressionApi;
import de.ixvenia.dtccore.api.skill.CharacterSkillRanks;
import de.ixvenia.dtccore.api.skill.CharacterSkillRanks.Role;
import de.ixvenia.dtccore.blockhp.MeleeReferences;
import de.ixvenia.dtccore.blockhp.MetzgerWaffen;
import de.ixvenia.dtccore.registry.ModItems;
import java.nio.file.Path;
import java.util.EnumMap;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;
import net.minecraft.resources.Identifier;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.GameType;
import org.junit.jupiter.api.Test;

public class MeleeCadenceServiceTest {
    /**
     * Boots without a client when the class is initialized, and the instance is shared by all
     * tests.
     */
    private static final Start START = Start.boot(Path.of("target", "test-server"), false);
    private static final Identifier ENDURING = Identifier.parse("b7_core:skill_cadence/enduring_rhythm");

    /** A companion mod's skill provider that gives every player the rank in one role. */
    public static CharacterProgressionApi.Registration ranks(Role role, int rank) {
        // For ranks(ENDURING_RHYTHM, 3), for example, ENDURING_RHYTHM gets 3 and every other role
        // gets its baselineRank.
        Map<Role, Integer> ranks = new EnumMap<>(Role.class);
        for (Role each : Role.values()) ranks.put(each, each == role ? rank : each.baselineRank());
        var snapshot = new CharacterSkillRanks.Snapshot(CharacterSkillRanks.CATALOG_ID, CharacterSkillRanks.CATALOG_VERSION, 0L, ranks);
        // The provider gives no general snapshot and always returns the same skill rank snapshot
        // for any player. orElseThrow fails the test if the registration is refused.
        return CharacterProgressionApi.registerProvider(Identifier.parse("i6:ranks"), new CharacterProgressionApi.Provider() {
            @Override
            public Optional<CharacterProgressionApi.Snapshot> snapshot(UUID playerId) {
                return Optional.empty();
            }

            @Override
            public Optional<CharacterSkillRanks.Snapshot> skillRanksSnapshot(MinecraftServer server, UUID playerId) {
                return Optional.of(snapshot);
            }
        }).orElseThrow();
    }

    private static AttributeInstance speed(ServerPlayer player) {
        return player.getAttribute(Attributes.ATTACK_SPEED);
    }

    @Test
    void heldWeaponAndRankSetTheCadenceModifierUntilLogout() {
        try (var ignored = ranks(Role.ENDURING_RHYTHM, 3)) {
            // Login with empty hands: fists belong to the enduring rhythm.
            ServerPlayer player = START.join("cadence", 6000.5, 64, 80.5);
            // A rank of 3 gives 3 × 0.05 = 0.15, added as a multiple of the base attack speed.
            assertEquals(new AttributeModifier(ENDURING, 3 * 0.05, AttributeModifier.Operation.ADD_MULTIPLIED_BASE),
                    speed(player).getModifier(ENDURING));
            ItemStack stick = new ItemStack(Items.STICK);
            player.setItemInHand(InteractionHand.MAIN_HAND, stick);
            // A stick is not a rhythm weapon, so the equipment change event removes the modifier.
            NeoForge.EVENT_BUS.post(new LivingEquipmentChangeEvent(player, stick));
            assertNull(speed(player).getModifier(ENDURING));
            ItemStack wraps = new ItemStack(ModItems.HAND_WRAPS.get());
            player.setItemInHand(InteractionHand.MAIN_HAND, wraps);
            // No event is posted for the wraps; one tick is enough to put the modifier back.
            START.tick(1);
            assertEquals(0.15, speed(player).getModifier(ENDURING).amount(), 1e-9);
            // The multiplier for the held wraps is 1 + 0.15 = 1.15.
            assertEquals(1.15, MeleeCadenceService.multiplier(wraps, player), 1e-9);
            // Logging out removes the modifier, so it does not stay on the player's attributes.
            NeoForge.EVENT_BUS.post(new PlayerEvent.PlayerLoggedOutEvent(player));
            assertNull(speed(player).getModifier(ENDURING));
        }
    }

    @Test
    void legacyTempoSpectatorsCopiesAndForeignModifiersGetNoCadence() {
        // Rank 2 gives 2 × 0.05 = 0.10, the amount checked further down.
        try (var ignored = ranks(Role.ENDURING_RHYTHM, 2)) {
            ServerPlayer player = START.join("cadence_rules", 6000.5, 64, 85.5);
            ItemStack wraps = new ItemStack(ModItems.HAND_WRAPS.get());
            player.setItemInHand(InteractionHand.MAIN_HAND, wraps);
            MeleeCadenceService.refresh(player);
            // A copy of the held stack gets the neutral 1.0; only the exact held instance earns
            // the cadence.
            assertEquals(1.0, MeleeCadenceService.multiplier(wraps.copy(), player));
            // The delay hook keeps the native delay while only the held weapon's own modifier is set ...
            assertEquals(7.0F, MeleeCadenceService.filterNativeDelay(player, 7.0F));
            // ... and recomputes it without another family's modifier: 4 * 1.10 attacks a second.
            speed(player).addTransientModifier(new AttributeModifier(Identifier.parse("b7_core:skill_cadence/precise_rhythm"),
                    0.05, AttributeModifier.Operation.ADD_MULTIPLIED_BASE));
            // The expected delay is 20 ticks divided by 4.4 attacks a second, about 4.545 ticks,
            // instead of the 7.0 passed in.
            assertEquals(20.0F / 4.4F, MeleeCadenceService.filterNativeDelay(player, 7.0F), 1e-4F);
            // The older skill mod's tempo modifier switches the cadence off.
            speed(player).addTransientModifier(new AttributeModifier(Identifier.parse("pathweaver_progression:skill/battle_tempo"),
                    0.1, AttributeModifier.Operation.ADD_MULTIPLIED_BASE));
            // With the tempo modifier present, refresh removes the ENDURING modifier.
            MeleeCadenceService.refresh(player);
            assertNull(speed(player).getModifier(ENDURING));
            speed(player).removeModifier(Identifier.parse("pathweaver_progression:skill/battle_tempo"));
            // Once the tempo modifier is gone, refresh restores the 0.10 amount for rank 2.
            MeleeCadenceService.refresh(player);
            assertEquals(0.10, speed(player).getModifier(ENDURING).amount(), 1e-9);
            // In spectator mode refresh removes the modifier.
            player.setGameMode(GameType.SPECTATOR);
            MeleeCadenceService.refresh(player);
            assertNull(speed(player).getModifier(ENDURING));
            // A null role and a rank of 6 both throw IllegalArgumentException, while ranks 3 and 2
            // above were applied.
            assertThrows(IllegalArgumentException.class, () -> MeleeCadenceService.synchronize(speed(player), null, 1));
            assertThrows(IllegalArgumentException.class, () -> MeleeCadenceService.synchronize(speed(player), Role.ENDURING_RHYTHM, 6));
        }
    }

    @Test
    void butcherWeaponsHaveMeleeReferences() {
        // What MetzgerWaffenMixin answers for MeleeReferences.forItem.
        assertSame(MeleeReferences.MACHETE, MetzgerWaffen.fuer("b7_butcher:iron_cleaver"));
        // The lookup goes by the full item id string, and several tools map to the same reference.
        assertSame(MeleeReferences.HUNTING_KNIFE, MetzgerWaffen.fuer("b7_butcher:bone_cleaver"));
        assertSame(MeleeReferences.BONE_KNIFE, MetzgerWaffen.fuer("b7_butcher:bone_skinning_knife"));
        assertSame(MeleeReferences.HUNTING_KNIFE, MetzgerWaffen.fuer("b7_butcher:netherite_hacksaw"));
        assertSame(MeleeReferences.BASEBALL_BAT, MetzgerWaffen.fuer("b7_butcher:copper_hammer"));
        assertSame(MeleeReferences.STEEL_CLUB, MetzgerWaffen.fuer("b7_butcher:diamond_hammer"));
        // Ids with no mapping return null, not a default reference.
        assertNull(MetzgerWaffen.fuer("b7_butcher:stone_hammer"));
        assertNull(MetzgerWaffen.fuer("b7_butcher:iron_spoon"));
        // The same path in another namespace has no mapping, so the namespace is part of the key.
        assertNull(MetzgerWaffen.fuer("b7_gear:iron_cleaver"));
        // The reference mapped for the gold cleaver resolves to the NIMBLE_RHYTHM role.
        assertEquals(Optional.of(Role.NIMBLE_RHYTHM), MeleeCadenceRules.role(MetzgerWaffen.fuer("b7_butcher:gold_cleaver")));
    }
}
