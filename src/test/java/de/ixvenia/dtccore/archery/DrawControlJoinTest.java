/*
 * Drives the draw-control skill through the same call chain the game's mixins wrap, without a real
 * bow firing. shoot nests DrawControlShots.shoot, spawn and insert around addFreshEntity, so an
 * arrow is marked with the shooter's rank when one is in force. hit nests the primary, living and
 * incoming damage scopes around posting a LivingIncomingDamageEvent and returns what the event
 * leaves. MeleeCadenceServiceTest.ranks sets DRAW_CONTROL to 5 for its try block, and the tests
 * compare damage and release charge inside and outside that scope.
 */
package de.ixvenia.dtccore.archery;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import de.calsator.neofab.Start;
import de.calsator.neofab.neoforge.common.NeoForge;
import de.calsator.neofab.neoforge.common.damagesource.DamageContainer;
import de.calsator.neofab.neoforge.event.entity.living.LivingIncomingDamageEvent;
import de.ixvenia.dtccore.api.skill.CharacterSkillRanks.Role;
import de.ixvenia.dtccore.combat.MeleeCadenceServiceTest;
import java.nio.file.Path;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.EntityTypes;
import net.minecraft.world.entity.monster.zombie.Zombie;
import net.minecraft.world.entity.projectile.arrow.Arrow;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import org.junit.jupiter.api.Test;

/** The bow shot, the arrow's spawn, add and hit, and the bow's release. */
class DrawControlJoinTest {
    /**
     * One booted server shared by both tests; each test joins its own named player at a different
     * z.
     */
    private static final Start START = Start.boot(Path.of("target", "test-server"), false);

    /** ProjectileWeaponItem.shoot, Projectile.spawnProjectile and its addFreshEntity, each wrapped as its mixin does. */
    private static Arrow shoot(ServerPlayer archer, ItemStack bow) {
        ServerLevel level = archer.level();
        Arrow arrow = new Arrow(EntityTypes.ARROW, level);
        // The owner must be set before the shot, because hit builds the arrow's damage source from
        // getOwner().
        arrow.setOwner(archer);
        arrow.setPos(archer.getX(), archer.getEyeY() - 0.1, archer.getZ());
        // Each stage receives the next as a supplier, nested as the wrapped vanilla calls are:
        // shoot wraps spawn, spawn wraps insert, and insert wraps addFreshEntity.
        DrawControlShots.shoot(level, archer, InteractionHand.MAIN_HAND, bow, () -> DrawControlShots.spawn(arrow, level, () -> {
            DrawControlShots.insert(level, arrow, () -> level.addFreshEntity(arrow));
            return arrow;
        }));
        return arrow;
    }

    /**
     * The arrow hits for 6 at speed 3 (AbstractArrowDrawControlHitMixin); inside it the hurt call and its
     * incoming-damage hook as LivingDrawControlDamageMixin wraps them. Returns the damage the event leaves.
     */
    private static float hit(Arrow arrow, Zombie target) {
        DamageSource source = arrow.level().damageSources().arrow(arrow, arrow.getOwner());
        DamageContainer container = new DamageContainer(source, 6.0F);
        // The one-element array lets the lambda deep inside the scopes pass the event's final
        // amount back out.
        float[] amount = new float[1];
        // The three scopes nest in the order the wrapped arrow hit, hurt call and incoming-damage
        // hook run. Both arrows go through the same 6.0F basis, so any difference comes from the
        // mark.
        DrawControlDamageScope.primary(arrow, target, source, 6.0F, 3.0, 2.0, 6, () ->
                DrawControlDamageScope.living(target, source, 6.0F, () ->
                        DrawControlDamageScope.incoming(target, container, () -> {
                            // post returns the event, so getAmount reads the damage after every
                            // listener has run.
                            amount[0] = NeoForge.EVENT_BUS.post(new LivingIncomingDamageEvent(target, container)).getAmount();
                            return true;
                        })));
        return amount[0];
    }

    @Test
    void aMarkedShotGetsTheDrawControlBonus() {
        ServerPlayer archer = START.join("archer", 9000.5, 64, 80.5);
        ItemStack bow = new ItemStack(Items.BOW);
        archer.setItemInHand(InteractionHand.MAIN_HAND, bow);
        Zombie target = new Zombie(EntityTypes.ZOMBIE, archer.level());
        target.setPos(9000.5, 64, 90.5);
        archer.level().addFreshEntity(target);
        Arrow plain = shoot(archer, bow);
        // Shot outside the rank scope, this arrow carries no mark and gives the baseline damage
        // for the comparison.
        assertFalse(DrawControlShots.marked(plain));
        float unmarked = hit(plain, target);
        try (var ignored = MeleeCadenceServiceTest.ranks(Role.DRAW_CONTROL, 5)) {
            Arrow marked = shoot(archer, bow);
            // The marked arrow records the rank that was in force when it was shot, here 5.
            assertEquals(5, DrawControlShots.shot(marked).orElseThrow().rank());
            // 5/10 of the arrow's own basis of 6 comes on top.
            assertEquals(unmarked + 3.0F, hit(marked, target), 1e-4F);
        }
        // The zombie is discarded so it does not stay in the shared level.
        target.discard();
    }

    @Test
    void theBowReleaseChargeFollowsTheDrawControlRank() {
        ServerPlayer archer = START.join("drawer", 9000.5, 64, 100.5);
        ItemStack bow = new ItemStack(Items.BOW);
        archer.setItemInHand(InteractionHand.MAIN_HAND, bow);
        archer.startUsingItem(InteractionHand.MAIN_HAND);
        try (var ignored = MeleeCadenceServiceTest.ranks(Role.DRAW_CONTROL, 5)) {
            // BowItemDrawControlTimingMixin: the charge of the release before the loader's arrow-loose hook.
            assertEquals(14,
                    DrawControlTiming.arrowLoose(bow, archer.level(), archer, 10, charge -> charge));
            // A hook that swaps the held bow cancels the shot; a cancelled hook stays cancelled.
            assertEquals(-1, DrawControlTiming.arrowLoose(bow, archer.level(), archer, 10, charge -> {
                // A copy is a different stack, so the held item no longer matches bow and the
                // release yields -1.
                archer.setItemInHand(InteractionHand.MAIN_HAND, bow.copy());
                return charge;
            }));
            // Puts back the original stack and restarts the draw, so the next case starts from a
            // held, drawn bow.
            archer.setItemInHand(InteractionHand.MAIN_HAND, bow);
            archer.startUsingItem(InteractionHand.MAIN_HAND);
            // A hook that returns -1 stays -1 even with rank 5 in force.
            assertEquals(-1, DrawControlTiming.arrowLoose(bow, archer.level(), archer, 10, charge -> -1));
        }
        // Outside the scope the rank is gone and the charge of 10 passes through unchanged, where
        // rank 5 had raised it to 14.
        assertEquals(10, DrawControlTiming.arrowLoose(bow, archer.level(), archer, 10, charge -> charge));
    }
}
