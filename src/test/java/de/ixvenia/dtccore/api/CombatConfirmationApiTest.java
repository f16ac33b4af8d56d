/*
 * Tests the combat confirmations a companion combat mod posts, claims and reads. Events and
 * tickets hand out each claim only once, and authorities tie every observation or quote to the
 * tick it was made in. Readers and sources answer null or neutral when they are re-entered, throw,
 * or point to evidence the target does not carry. Players with iron axes and zombies are spawned
 * near x 10002, each test in its own z row. Skill snapshots are built from
 * CharacterProgressionApiTest.baselineRanks.
 */
package de.ixvenia.dtccore.api;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import de.calsator.neofab.Start;
import de.calsator.neofab.neoforge.attachment.AttachmentType;
import de.calsator.neofab.neoforge.common.NeoForge;
import de.ixvenia.dtccore.api.skill.CharacterSkillRanks;
import de.ixvenia.dtccore.registry.ModEffects;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.entity.EntityTypes;
import net.minecraft.world.entity.monster.zombie.Zombie;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import org.junit.jupiter.api.Test;

/** Combat confirmations a companion combat mod posts, claims and reads. */
class CombatConfirmationApiTest {
    private static final Start START = Start.boot(Path.of("target", "test-server"), false);
    private static final ServerLevel LEVEL = START.server.overworld();

    /**
     * Baseline ranks with one role raised to rank, at catalog version 1 and the given revision.
     */
    static CharacterSkillRanks.Snapshot paid(CharacterSkillRanks.Role role, int rank, long revision) {
        var ranks = CharacterProgressionApiTest.baselineRanks();
        ranks.put(role, rank);
        return new CharacterSkillRanks.Snapshot(CharacterSkillRanks.CATALOG_ID, 1, revision, ranks);
    }

    static Zombie zombie(double x, double z) {
        // Each call spawns a new zombie at height 64 in the shared level.
        Zombie zombie = EntityTypes.ZOMBIE.create(LEVEL, EntitySpawnReason.EVENT);
        zombie.setPos(x, 64, z);
        LEVEL.addFreshEntity(zombie);
        return zombie;
    }

    private static ServerPlayer armed(String name, double z) {
        ServerPlayer player = START.join(name, 10000.5, 64, z);
        // The iron axe goes into the selected slot, so it is the held weapon for every hit these
        // players make.
        player.getInventory().setItem(player.getInventory().getSelectedSlot(), new ItemStack(Items.IRON_AXE));
        return player;
    }

    @Test
    void heavyImpactsAreClaimedOnceAndOnlyWithinTheirTick() {
        ServerPlayer player = armed("hammer", 80.5);
        Zombie primary = zombie(10002.5, 80.5);
        Zombie secondary = zombie(10003.0, 80.5);
        CharacterSkillRanks.Snapshot paid = paid(CharacterSkillRanks.Role.HEAVY_IMPACT, 4, 0);
        List<Boolean> claims = new ArrayList<>();
        // Claims twice for each event posted for this player. Only the first claim is granted, so
        // claims holds true then false.
        NeoForge.EVENT_BUS.addListener(ConfirmedHeavyImpactEvent.class, event -> {
            if (event.player() == player) {
                claims.add(event.claim());
                claims.add(event.claim());
            }
        });
        // post returns the event. The try closes it after the rank-4 duration of 120 is checked.
        try (ConfirmedHeavyImpactEvent impact = NeoForge.EVENT_BUS.post(new ConfirmedHeavyImpactEvent(player, primary, paid))) {
            assertEquals(List.of(true, false), claims);
            assertEquals(120, HeavyImpactRules.duration(impact.rank()));
        }

        var authority = new AtomicBoolean(true);
        // Each open asks the source for a supplier that reads the authority flag. A second source
        // is refused.
        ConfirmedHeavyAreaImpactEvent.registerSource((carrier, zombie, ranks) -> authority::get);
        assertThrows(IllegalStateException.class, () -> ConfirmedHeavyAreaImpactEvent.registerSource((c, z, r) -> () -> true));
        try (ConfirmedHeavyAreaImpactEvent area = ConfirmedHeavyAreaImpactEvent.open(player, primary, paid)) {
            // The area can be claimed once. Inside it the primary target is refused, and each
            // further target can be claimed only once.
            ConfirmedHeavyAreaImpactEvent.AreaClaim claim = area.claimArea();
            assertNotNull(claim);
            assertNull(area.claimArea());
            assertNull(claim.claimTarget(primary));
            ConfirmedHeavyAreaImpactEvent.TargetClaim target = claim.claimTarget(secondary);
            assertSame(secondary, target.target());
            assertNull(claim.claimTarget(secondary));
            // One tick later the target claim is no longer current.
            START.tick(1);
            assertFalse(target.current());
        }
        // With the authority supplier returning false, open yields null instead of an event.
        authority.set(false);
        assertNull(ConfirmedHeavyAreaImpactEvent.open(player, primary, paid));

        var sweep = new ConfirmedSweepingBlowEvent(player, primary,
                paid(CharacterSkillRanks.Role.SWEEPING_BLOW, 2, 0));
        // The sweep claim is refused until the player sprints, and is then granted exactly once.
        assertFalse(sweep.claim());
        player.setSprinting(true);
        assertTrue(sweep.claim());
        assertFalse(sweep.claim());
        var power = new ConfirmedBrawlingPowerHitEvent(player, primary, 2);
        // The power hit is also granted once per event.
        assertTrue(power.claim());
        assertFalse(power.claim());
    }

    /**
     * When set, the source below calls observe again from inside itself, to show that re-entry is
     * refused.
     */
    private static volatile boolean reenter;

    @Test
    void killOwnershipAndTrapKillsStayWithTheirOneConsumer() {
        ServerPlayer player = armed("owner", 84.5);
        Zombie primary = zombie(10002.5, 84.5);
        CharacterSkillRanks.Snapshot paid = paid(CharacterSkillRanks.Role.HEAVY_IMPACT, 3, 7);
        var ledger = new CharacterProgressionApi.Snapshot(1, 7, 0, 1, 0, 100, 0, 0);
        var closed = new AtomicInteger();
        // Each call hands out a new authority that counts its closes in closed, so the test can
        // see when an observation is released.
        HeavyKillOwnerObservationApi.Source source = (carrier, zombie, damage, ranks) -> {
            if (reenter) HeavyKillOwnerObservationApi.observe(carrier, zombie, damage, ranks);
            return new HeavyKillOwnerObservationApi.Authority() {
                @Override public HeavyKillOwnerObservationApi.View current() {
                    return new HeavyKillOwnerObservationApi.View(paid, ledger);
                }

                @Override public void close() {
                    closed.incrementAndGet();
                }
            };
        };
        DamageSource hit = LEVEL.damageSources().playerAttack(player);
        try (HeavyKillOwnerObservationApi.Registration registration = HeavyKillOwnerObservationApi.registerSource(START.server, source)) {
            assertThrows(IllegalStateException.class, () -> HeavyKillOwnerObservationApi.registerSource(START.server, source));
            // The test expects an arrow source to give no observation, even for the same attacker
            // and target.
            assertNull(HeavyKillOwnerObservationApi.observe(player, primary, LEVEL.damageSources().arrow(primary, player), paid));
            reenter = true;
            // The re-entrant inner call is refused, the outer observe returns null, and the
            // authority it opened is closed once.
            assertNull(HeavyKillOwnerObservationApi.observe(player, primary, hit, paid));
            assertEquals(1, closed.get());
            reenter = false;
            HeavyKillOwnerObservationApi.Observation observation = HeavyKillOwnerObservationApi.observe(player, primary, hit, paid);
            assertSame(paid, observation.current().ranks());
            // The observation lasts only for its tick. After one tick current() is null and the
            // second authority is closed.
            START.tick(1);
            assertNull(observation.current());
            assertEquals(2, closed.get());
            assertTrue(registration.isCurrent());
        }
        // Once the try closes the registration, the same source can register again. It is closed
        // right away.
        HeavyKillOwnerObservationApi.registerSource(START.server, source).close();

        // Answers only for primary, with an authority that stays current while primary is not
        // removed.
        ElectricalTrapKillApi.registerSource((victim, nativeSource) -> victim == primary ? new ElectricalTrapKillApi.Authority() {
            @Override public ServerPlayer owner() {
                return player;
            }

            @Override public boolean current() {
                return !primary.isRemoved();
            }
        } : null);
        DamageSource shock = LEVEL.damageSources().generic();
        try (ElectricalTrapKillApi.Kill kill = ElectricalTrapKillApi.read(primary, shock)) {
            assertSame(player, kill.owner());
            assertTrue(kill.current(primary, shock));
            // A second generic() source does not match, so the kill stays current only with the
            // source it was read for.
            assertFalse(kill.current(primary, LEVEL.damageSources().generic()));
            assertTrue(kill.consume());
            assertFalse(kill.consume());
            // After close the kill is no longer current. The try closes it again, and that second
            // close must not fail.
            kill.close();
            assertFalse(kill.current(primary, shock));
        }

        var query = new UnseenTargetEvidenceEvent(player, primary);
        var identity = new Object();
        query.confirm(identity, 3, () -> true);
        // One confirm with current evidence makes the query hold that evidence.
        assertTrue(query.evidence().current());
        UnseenTargetEvidenceEvent.Evidence first = query.evidence();
        // A second answer clears the evidence, so two handlers answering leave none.
        query.confirm(identity, 3, () -> true);
        assertNull(query.evidence());
        assertFalse(first.current());
    }

    /**
     * When set, the reader lambdas below answer by re-entering or with an instance the target does
     * not carry.
     */
    private static volatile boolean nested;

    @Test
    void readersFailClosedAndBindTheirQuotesToOneTick() {
        ServerPlayer player = armed("trader", 88.5);
        Zombie stunned = zombie(10002.5, 88.5);
        // With no reader registered, the quote is 0 basis points.
        assertEquals(0, EquipmentTradeApi.read(player).basisPoints());
        EquipmentTradeApi.registerReader(reader -> nested ? EquipmentTradeApi.read(reader)
                : new EquipmentTradeApi.Quote(500, () -> true));
        EquipmentTradeApi.Quote quote = EquipmentTradeApi.read(player);
        assertEquals(500, quote.basisPoints());
        assertTrue(quote.current().getAsBoolean());
        nested = true;
        // A reader that reads again while reading gets null back.
        assertNull(EquipmentTradeApi.read(player));
        nested = false;
        NightKillExperienceApi.registerReader(reader -> new NightKillExperienceApi.Quote(5, () -> true));
        NightKillExperienceApi.Quote night = NightKillExperienceApi.read(player);
        // Both quotes' suppliers still return true, but after a tick the API reports them stale.
        START.tick(1);
        assertFalse(quote.current().getAsBoolean());
        assertFalse(night.current().getAsBoolean());

        var effect = ModEffects.FOOD_POISONING;
        BrawlingStunApi.registerReader(target -> nested ? new MobEffectInstance(effect, 40) : target.getEffect(effect));
        // The stun reader slot binds once; a second reader is refused.
        assertThrows(IllegalStateException.class, () -> BrawlingStunApi.registerReader(target -> null));
        assertNull(BrawlingStunApi.readExisting(stunned));
        var stun = new MobEffectInstance(effect, 40);
        stunned.addEffect(stun);
        assertSame(stun, BrawlingStunApi.readExisting(stunned));
        // An instance the target does not carry is no evidence.
        nested = true;
        assertNull(BrawlingStunApi.readExisting(stunned));
        nested = false;
    }

    @Test
    void zombieTicketsHoldOnlyForTheExactAttachedEvidence() {
        ServerPlayer player = armed("walker", 92.5);
        Zombie headless = zombie(10002.5, 92.5);
        Zombie walker = zombie(10002.5, 94.5);
        // A fresh attachment type with one evidence object set on both zombies. The tickets
        // compare the attachments against that exact object.
        var marker = AttachmentType.builder(Object::new).build();
        var evidence = new Object();
        headless.setData(marker, evidence);
        walker.setData(marker, evidence);
        List<Zombie> losses = new ArrayList<>();
        // Reports the marker with its evidence and a head multiplier of 1.5, and records each
        // confirmed loss it receives.
        ZombieHeadLossApi.registerProvider(new ZombieHeadLossApi.Provider() {
            @Override public ZombieHeadLossApi.Evidence observe(ServerPlayer attacker, Zombie target) {
                return new ZombieHeadLossApi.Evidence(Map.of(marker, evidence), 1.5);
            }

            @Override public void confirmedLoss(Zombie target) {
                losses.add(target);
            }
        });
        ZombieHeadLossApi.Ticket ticket = ZombieHeadLossApi.observe(player, headless);
        assertEquals(1.5, ticket.headMultiplier());
        // Replacing the attached object with an equal-looking new one ends the ticket.
        headless.setData(marker, new Object());
        assertFalse(ticket.current());
        headless.setHealth(0);
        // Two confirmations after the zombie's health reaches 0 reach the provider only once.
        ticket.confirmedLoss();
        ticket.confirmedLoss();
        assertEquals(List.of(headless), losses);

        var effect = ModEffects.FOOD_POISONING;
        // Reports the same marker evidence together with the effect the ticket is about.
        ZombieWalkerControlApi.registerProvider((attacker, target) ->
                new ZombieWalkerControlApi.Evidence(Map.of(marker, evidence), effect));
        ZombieWalkerControlApi.Ticket control = ZombieWalkerControlApi.observe(player, walker);
        assertSame(effect, control.effect());
        // Once the walker carries the effect, the ticket is no longer current and a new observe
        // returns null.
        walker.addEffect(new MobEffectInstance(effect, 40));
        assertFalse(control.current());
        assertNull(ZombieWalkerControlApi.observe(player, walker));
    }
}
