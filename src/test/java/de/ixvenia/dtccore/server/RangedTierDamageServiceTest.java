/*
 * Checks that a player's arrow hits harder when the shooter holds a tiered bow or crossbow, and
 * that the Draw Control skill rank shortens the crossbow charge only while that same crossbow
 * stack is being drawn. `arrowHit` resets the target to full health, hurts it with a 4-damage
 * arrow source owned by the archer, and returns the loss. Skill ranks come from
 * MeleeCadenceServiceTest.ranks and are scoped with try-with-resources, so the rank goes away when
 * the block closes.
 */
package de.ixvenia.dtccore.server;

import static org.junit.jupiter.api.Assertions.assertEquals;

import de.calsator.neofab.Start;
import de.ixvenia.dtccore.api.skill.CharacterSkillRanks.Role;
import de.ixvenia.dtccore.archery.DrawControlTiming;
import de.ixvenia.dtccore.combat.MeleeCadenceServiceTest;
import de.ixvenia.dtccore.registry.ModItems;
import de.ixvenia.dtccore.tier.TieredToolSystem;
import java.nio.file.Path;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.EntityTypes;
import net.minecraft.world.entity.monster.zombie.Zombie;
import net.minecraft.world.entity.projectile.arrow.Arrow;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import org.junit.jupiter.api.Test;

class RangedTierDamageServiceTest {
    private static final Start START = Start.boot(Path.of("target", "test-server"), false);

    /** Health the target loses from an arrow of the archer that hits for 4. */
    private static float arrowHit(ServerPlayer archer, Zombie target) {
        // A fresh arrow entity is created only as the damage source's direct entity; it is never
        // added to the level.
        ServerLevel level = START.server.overworld();
        Arrow arrow = new Arrow(EntityTypes.ARROW, level);
        arrow.setOwner(archer);
        // Refilling health first makes each call measure only its own hit.
        target.setHealth(target.getMaxHealth());
        target.hurtServer(level, level.damageSources().arrow(arrow, archer), 4.0F);
        return target.getMaxHealth() - target.getHealth();
    }

    private static ItemStack tiered(ItemStack stack, int tier) {
        // Returns the same stack it was given, so a tiered item can be built inline.
        TieredToolSystem.setTier(stack, tier);
        return stack;
    }

    @Test
    void tieredBowArrowsHitHarderAndDrawControlShortensTheCrossbowCharge() {
        ServerLevel level = START.server.overworld();
        ServerPlayer archer = START.join("tier_archer", 6000.5, 64, 100.5);
        archer.setItemInHand(InteractionHand.MAIN_HAND, tiered(new ItemStack(Items.BOW), 6));
        Zombie target = new Zombie(EntityTypes.ZOMBIE, level);
        target.setPos(6000.5, 64, 110.5);
        level.addFreshEntity(target);
        // A tier-6 bow in the main hand turns the base 4 damage into 6.
        assertEquals(6.0F, arrowHit(archer, target), 1e-4F);

        ItemStack crossbow = new ItemStack(Items.CROSSBOW);
        archer.setItemInHand(InteractionHand.MAIN_HAND, crossbow);
        // The crossbow must be in use, or the duration check below returns the vanilla charge
        // time.
        archer.startUsingItem(InteractionHand.MAIN_HAND);
        try (var ignored = MeleeCadenceServiceTest.ranks(Role.DRAW_CONTROL, 5)) {
            // What CrossbowDrawControlTimingMixin returns for the 25-tick vanilla charge.
            assertEquals(17, DrawControlTiming.crossbowDuration(crossbow, archer, () -> 25));
        }
        // After the rank scope closes, the charge is back to the vanilla 25 ticks.
        assertEquals(25, DrawControlTiming.crossbowDuration(crossbow, archer, () -> 25));
        target.discard();
    }

    @Test
    void onlyRangedTierWeaponsOfTheShooterScaleTheArrow() {
        ServerLevel level = START.server.overworld();
        ServerPlayer archer = START.join("archer_rules", 6000.5, 64, 120.5);
        Zombie target = new Zombie(EntityTypes.ZOMBIE, level);
        target.setPos(6000.5, 64, 130.5);
        level.addFreshEntity(target);
        // With nothing held the arrow deals its plain 4.
        assertEquals(4.0F, arrowHit(archer, target), 1e-4F);
        archer.setItemInHand(InteractionHand.OFF_HAND, tiered(new ItemStack(Items.CROSSBOW), 2));
        // A tier-2 crossbow in the off hand turns 4 into 4.4.
        assertEquals(4.4F, arrowHit(archer, target), 1e-4F);
        archer.setItemInHand(InteractionHand.MAIN_HAND, tiered(new ItemStack(ModItems.IRON_KNUCKLES.get()), 6));
        // Tier-6 knuckles in the main hand bring the hit back to 4, even though the tier-2
        // crossbow is still in the off hand.
        assertEquals(4.0F, arrowHit(archer, target), 1e-4F);
        // The crossbow charge is only scaled while the shooter is drawing that very crossbow.
        ItemStack crossbow = archer.getOffhandItem();
        try (var ignored = MeleeCadenceServiceTest.ranks(Role.DRAW_CONTROL, 5)) {
            // The crossbow is only held, not drawn, so the rank does not shorten it.
            assertEquals(25, DrawControlTiming.crossbowDuration(crossbow, archer, () -> 25));
            archer.startUsingItem(InteractionHand.OFF_HAND);
            assertEquals(17, DrawControlTiming.crossbowDuration(crossbow, archer, () -> 25));
            // A copy is a different stack from the one being used, so it gets the vanilla 25.
            assertEquals(25, DrawControlTiming.crossbowDuration(crossbow.copy(), archer, () -> 25));
        }
        target.discard();
    }
}
