/*
 * Checks melee rules for knuckles and hand wraps by having a joined player hit zombies and
 * measuring the health they lose. `player` joins an attacker with chosen items in both hands.
 * `zombie` spawns a target at a set offset. `attack` returns the health lost to one
 * `player.attack` call, so damage scaling, reach limits, sight checks and cancelled hits all show
 * up as a single number. All tests share one booted server, so each test uses its own z band and
 * discards its zombies at the end.
 */
package de.ixvenia.dtccore.server;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import de.calsator.neofab.Start;
import de.calsator.neofab.neoforge.common.NeoForge;
import de.calsator.neofab.neoforge.event.entity.player.SweepAttackEvent;
import de.ixvenia.dtccore.registry.ModItems;
import java.nio.file.Path;
import net.minecraft.core.BlockPos;
import net.minecraft.core.component.DataComponents;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.EntityTypes;
import net.minecraft.world.entity.monster.zombie.Zombie;
import net.minecraft.world.entity.projectile.arrow.Arrow;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.Blocks;
import org.junit.jupiter.api.Test;

class BrawlingCombatServiceTest {
    /**
     * Booted once per class and shared by every test, so entities and blocks left behind stay in
     * the same overworld.
     */
    private static final Start START = Start.boot(Path.of("target", "test-server"), false);

    /**
     * Adding the zombie to the level lets the attack's reach and view checks find it; callers
     * discard it themselves.
     */
    private static Zombie zombie(double x, double z) {
        ServerLevel level = START.server.overworld();
        Zombie zombie = new Zombie(EntityTypes.ZOMBIE, level);
        zombie.setPos(x, 64, z);
        level.addFreshEntity(zombie);
        return zombie;
    }

    /**
     * Every attacker stands at x 6000.5, y 64, and tests differ only in z; passing ItemStack.EMPTY
     * for both hands gives a bare-handed player.
     */
    private static ServerPlayer player(String name, double z, ItemStack main, ItemStack off) {
        ServerPlayer player = START.join(name, 6000.5, 64, z);
        player.setItemInHand(InteractionHand.MAIN_HAND, main);
        player.setItemInHand(InteractionHand.OFF_HAND, off);
        return player;
    }

    /** Lost health after the player's melee attack (the player's base attack damage is 1). */
    private static float attack(ServerPlayer player, Zombie target) {
        // Reading health before and after gives the damage left once every listener has scaled or
        // cancelled the hit; a cancelled hit returns exactly 0.
        float before = target.getHealth();
        player.attack(target);
        return before - target.getHealth();
    }

    @Test
    void knucklesHitWithinTheirReachOnlyNeverSweepAndTwoKnucklesDealMore() {
        ServerPlayer player = player("brawl", 0.5, new ItemStack(ModItems.IRON_KNUCKLES.get()),
                new ItemStack(ModItems.NETHERITE_KNUCKLES.get()));
        // The near zombie is 1.3 blocks ahead of the player at z 0.5. The far one is 1 block off
        // on x and 4 on z, about 4.1 blocks away, which is outside knuckle reach.
        Zombie near = zombie(6000.5, 1.8);
        Zombie far = zombie(6001.5, 4.5);
        // With knuckles in both hands the base damage of 1 comes back as 1.2.
        assertEquals(1.2F, attack(player, near), 1e-4F);
        // The far hit is cancelled outright, so it must compare as exactly 0.
        assertEquals(0.0F, attack(player, far));
        // A sweep requested by the event must come back turned off while knuckles are held.
        assertFalse(NeoForge.EVENT_BUS.post(new SweepAttackEvent(player, near, true)).isSweeping());
        near.discard();
        far.discard();
    }

    @Test
    void reachAndSightRulesCancelTheHit() {
        ServerLevel level = START.server.overworld();
        // Bare hands: the zombie must be the entity picked along the view.
        ServerPlayer bare = player("brawl_bare", 20.5, ItemStack.EMPTY, ItemStack.EMPTY);
        // With yaw 0 the player faces +z, so this zombie, 2 blocks ahead, is the entity picked
        // along the view.
        Zombie inFront = zombie(6000.5, 22.5);
        assertEquals(1.0F, attack(bare, inFront), 1e-4F);
        // Yaw 180 turns the player toward -z, so the zombie is no longer in view and the bare-hand
        // hit is cancelled.
        bare.setYRot(180.0F);
        assertEquals(0.0F, attack(bare, inFront));
        // Knuckles: a wall between attacker and target, or a stack without attack range, cancels.
        ServerPlayer knuckles = player("brawl_wall", 30.5, new ItemStack(ModItems.IRON_KNUCKLES.get()), ItemStack.EMPTY);
        Zombie behindWall = zombie(6000.5, 32.0);
        // The stone at y 65, z 31 sits between the player's eyes at z 30.5 and the zombie at z
        // 32.0. Flag 3 updates the neighbours and sends the change to clients.
        level.setBlock(new BlockPos(6000, 65, 31), Blocks.STONE.defaultBlockState(), 3);
        assertEquals(0.0F, attack(knuckles, behindWall));
        level.removeBlock(new BlockPos(6000, 65, 31), false);
        // With the wall gone, one knuckle alone gives the plain 1 damage, not the two-knuckle 1.2.
        assertEquals(1.0F, attack(knuckles, behindWall), 1e-4F);
        // Taking the attack-range component off the held stack cancels the hit, even at 1.5
        // blocks.
        knuckles.getMainHandItem().remove(DataComponents.ATTACK_RANGE);
        assertEquals(0.0F, attack(knuckles, behindWall));
        inFront.discard();
        behindWall.discard();
    }

    @Test
    void onlyTwoKnucklesAndOnlyDirectHitsAreScaled() {
        ServerLevel level = START.server.overworld();
        ServerPlayer wraps = player("brawl_wraps", 40.5, new ItemStack(ModItems.HAND_WRAPS.get()),
                new ItemStack(ModItems.IRON_KNUCKLES.get()));
        Zombie target = zombie(6000.5, 41.8);
        // Hand wraps with one iron knuckle do not count as a pair, so the hit stays at 1.
        assertEquals(1.0F, attack(wraps, target), 1e-4F);
        ServerPlayer dual = player("brawl_arrow", 45.5, new ItemStack(ModItems.IRON_KNUCKLES.get()),
                new ItemStack(ModItems.IRON_KNUCKLES.get()));
        // The arrow is owned by a player holding two knuckles, but its 2 damage arrives unscaled
        // because only direct melee hits are scaled.
        Arrow arrow = new Arrow(EntityTypes.ARROW, level);
        arrow.setOwner(dual);
        float before = target.getHealth();
        target.hurtServer(level, level.damageSources().arrow(arrow, dual), 2.0F);
        assertEquals(2.0F, before - target.getHealth(), 1e-4F);
        target.discard();
    }
}
