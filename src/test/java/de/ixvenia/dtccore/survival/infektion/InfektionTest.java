/*
 * Tests the infection system: a direct zombie melee hit can start an infection whose value grows
 * each second and kills at 100. Honey cures and protects, a command reads and changes the value,
 * and high values lower character skill ranks. State lives on the player, in persistent data and
 * in the INFEKTION effect, and each test joins its own player so values do not leak between tests.
 * hitUntilInfected retries hits because infection is random per hit.
 */
package de.ixvenia.dtccore.survival.infektion;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import de.calsator.neofab.Start;
import de.calsator.neofab.neoforge.common.NeoForge;
import de.calsator.neofab.neoforge.event.entity.living.LivingEntityUseItemEvent;
import de.calsator.neofab.neoforge.event.entity.player.ItemTooltipEvent;
import de.calsator.neofab.neoforge.event.entity.player.PlayerEvent;
import de.ixvenia.dtccore.api.InfektionApi;
import de.ixvenia.dtccore.api.skill.CharacterSkillRanks;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.EnumMap;
import java.util.List;
import java.util.Optional;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.contents.TranslatableContents;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.damagesource.DamageTypes;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityTypes;
import net.minecraft.world.entity.monster.zombie.Zombie;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.phys.Vec3;
import org.junit.jupiter.api.Test;

class InfektionTest {
    private static final Start START = Start.boot(Path.of("target", "test-server"), false);
    private static final ServerLevel LEVEL = START.server.overworld();

    private static int run(int permission, List<Component> output, String command) {
        // Commands run from the overworld origin with the given permission level, and every
        // feedback line is added to output.
        CommandSourceStack source = new CommandSourceStack(START.server, LEVEL, Vec3.ZERO, null, permission, output::add);
        return START.server.getCommands().performPrefixedCommand(source, command);
    }

    /** Melee hits until the first one infects (each hit has a 10 % chance); false if none did. */
    private static boolean hitUntilInfected(ServerPlayer player, Entity direct, Entity attacker, int hits) {
        var generic = BuiltInRegistries.registry(Registries.DAMAGE_TYPE).getOrThrow(DamageTypes.GENERIC);
        // The loop stops at the first infection, and health is refilled before each 1-point hit so
        // the player lives through long runs.
        for (int i = 0; i < hits && InfektionService.wert(player) == 0.0; i++) {
            player.setHealth(20.0F);
            player.hurtServer(LEVEL, new DamageSource(generic, direct, attacker), 1.0F);
        }
        return InfektionService.wert(player) > 0.0;
    }

    @Test
    void aZombieHitInfectsTheValueGrowsEachSecondAndKillsAt100() {
        ServerPlayer player = START.join("inf_bitten", 7600.5, 64, 6000.5);
        Zombie zombie = new Zombie(EntityTypes.ZOMBIE, LEVEL);
        // At 10 % per try, 400 tries leave only about a 0.9^400 chance of a false failure.
        assertTrue(hitUntilInfected(player, zombie, zombie, 400));
        // The first infection sets the value to exactly START, with effect amplifier 0.
        assertEquals(InfektionService.START, InfektionService.wert(player), 1e-9);
        assertEquals(0, player.getEffect(InfektionApi.INFEKTION).getAmplifier());

        START.tick(20);
        assertEquals(InfektionService.START + InfektionService.ZUWACHS, InfektionService.wert(player), 1e-9);
        // 99.999 plus one second's growth passes 100, so the player dies and the value goes back
        // to 0.
        InfektionService.setzen(player, 99.999);
        START.tick(20);
        assertFalse(player.isAlive());
        assertEquals(0.0, InfektionService.wert(player));
    }

    @Test
    void onlyDirectZombieHitsOutsideProtectionInfect() {
        ServerPlayer player = START.join("inf_guarded", 7610.5, 64, 6000.5);
        Zombie zombie = new Zombie(EntityTypes.ZOMBIE, LEVEL);
        Zombie thrown = new Zombie(EntityTypes.ZOMBIE, LEVEL);
        // A hit whose direct entity is a second zombie, not the attacker, never infects here; 150
        // tries at a real 10 % chance would almost surely have shown an infection.
        assertFalse(hitUntilInfected(player, thrown, zombie, 150));
        // Hits the player deals to themselves do not infect either.
        assertFalse(hitUntilInfected(player, player, player, 150));
        // Eating honey grants protection, so even direct zombie hits fail after it.
        NeoForge.EVENT_BUS.post(new LivingEntityUseItemEvent.Finish(player, new ItemStack(Items.HONEY_BOTTLE)));
        assertFalse(hitUntilInfected(player, zombie, zombie, 150));
    }

    @Test
    void curesAndPreventionActWhenEatenAndShowTheirTooltips() {
        ServerPlayer player = START.join("inf_cured", 7620.5, 64, 6000.5);
        ItemStack honey = new ItemStack(Items.HONEY_BOTTLE);
        NeoForge.EVENT_BUS.post(new LivingEntityUseItemEvent.Finish(player, honey));
        // Honey eaten while not infected adds no cure.
        assertEquals(0.0, InfektionService.kur(player));
        InfektionService.setzen(player, 20.0);
        NeoForge.EVENT_BUS.post(new LivingEntityUseItemEvent.Finish(player, honey));
        assertEquals(InfektionService.KUR_LEICHT, InfektionService.kur(player));
        // The protection end time is stored under schutz in the b7_infektion compound, and it lies
        // after the current game time.
        assertTrue(player.getPersistentData().getCompoundOrEmpty("b7_infektion").getLongOr("schutz", 0L) > LEVEL.getGameTime());
        START.tick(20);
        // One second later the value has dropped from 20 by HEILUNG, and the effect is ambient.
        assertEquals(20.0 - InfektionService.HEILUNG, InfektionService.wert(player), 1e-9);
        assertTrue(player.getEffect(InfektionApi.INFEKTION).isAmbient());

        List<Component> tooltip = new ArrayList<>();
        NeoForge.EVENT_BUS.post(new ItemTooltipEvent(honey, player, tooltip));
        // The tooltip keys come in this order, the cure line first.
        assertEquals(List.of("tooltip.b7_core.infection_cure", "tooltip.b7_core.infection_prevention"),
                tooltip.stream().map(line -> ((TranslatableContents) line.getContents()).getKey()).toList());
    }

    @Test
    void theCommandReadsSetsAndHealsButRefusesBadValuesAndPlainPlayers() {
        ServerPlayer player = START.join("inf_cmd", 7630.5, 64, 6000.5);
        List<Component> output = new ArrayList<>();
        assertEquals(1, run(2, output, "b7infektion inf_cmd setzen 50"));
        assertEquals(50.0, InfektionService.wert(player));
        // 150 is refused with result 0, as is any change at permission 0, and the value stays at
        // 50.
        assertEquals(0, run(2, output, "b7infektion inf_cmd setzen 150"));
        assertEquals(0, run(0, output, "b7infektion inf_cmd setzen 1"));
        assertEquals(50.0, InfektionService.wert(player));
        // A leading slash is accepted too, because the command goes through
        // performPrefixedCommand.
        assertEquals(1, run(2, output, "/b7infektion inf_cmd heilen 10"));
        assertEquals(10.0, InfektionService.kur(player));
        output.clear();
        assertEquals(1, run(2, output, "b7infektion inf_cmd"));
        // The status line prints wert and kur with three decimals, and at value 50 it reports
        // stufe=2.
        assertTrue(output.getFirst().getString().contains("wert=50.000 kur=10.000 stufe=2"), output.getFirst().getString());
    }

    @Test
    void loginRestoresTheEffectStageThreeLowersRanksAndOnlyADeathCloneClears() {
        ServerPlayer player = START.join("inf_rank", 7640.5, 64, 6000.5);
        InfektionService.setzen(player, 60.0);
        player.removeEffect(InfektionApi.INFEKTION);
        NeoForge.EVENT_BUS.post(new PlayerEvent.PlayerLoggedInEvent(player));
        // Login rebuilds the removed effect, and at value 60 its amplifier is 60.
        assertEquals(60, player.getEffect(InfektionApi.INFEKTION).getAmplifier());

        EnumMap<CharacterSkillRanks.Role, Integer> ranks = new EnumMap<>(CharacterSkillRanks.Role.class);
        for (CharacterSkillRanks.Role role : CharacterSkillRanks.Role.values()) ranks.put(role, role.baselineRank());
        ranks.put(CharacterSkillRanks.Role.POWER, 4);
        var snapshot = Optional.of(new CharacterSkillRanks.Snapshot(CharacterSkillRanks.CATALOG_ID,
                CharacterSkillRanks.CATALOG_VERSION, 3L, ranks));
        // At value 60 the adapted snapshot lowers POWER from 4 to 3 and reports AWARENESS at 1.
        var adapted = InfektionAttribute.anpassen(START.server, player.getUUID(), snapshot).orElseThrow();
        assertEquals(3, adapted.rank(CharacterSkillRanks.Role.POWER));
        assertEquals(1, adapted.rank(CharacterSkillRanks.Role.AWARENESS));
        InfektionService.setzen(player, 56.9);
        // At 56.9 no adaptation happens, and the very same Optional instance comes back.
        assertSame(snapshot, InfektionAttribute.anpassen(START.server, player.getUUID(), snapshot));

        NeoForge.EVENT_BUS.post(new PlayerEvent.Clone(player, false));
        // A clone with false keeps the value; only the clone with true clears both the value and
        // the effect.
        assertEquals(56.9, InfektionService.wert(player));
        NeoForge.EVENT_BUS.post(new PlayerEvent.Clone(player, true));
        assertEquals(0.0, InfektionService.wert(player));
        assertFalse(player.hasEffect(InfektionApi.INFEKTION));
    }
}
