/*
 * Checks that a managed zombie holds a player target only when evidence backs it, either sight or
 * a hit from that player, and that it loses a sight-only target once a wall blocks the view, while
 * a pig accepts any target. Both tests share one booted server level, so each test builds its
 * scene at its own coordinates and discards its mobs in a finally block.
 */
package de.ixvenia.dtccore.survival.perception;

import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;

import de.calsator.neofab.Start;
import java.nio.file.Path;
import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.EntityTypes;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.animal.pig.Pig;
import net.minecraft.world.entity.monster.zombie.Zombie;
import net.minecraft.world.level.block.Blocks;
import org.junit.jupiter.api.Test;

class ZombiePerceptionTest {
    private static final Start START = Start.boot(Path.of("target", "test-server"), false);
    private static final ServerLevel LEVEL = START.server.overworld();

    /** A mob at (x, 64, z) on a stone floor, a player in the open 10 blocks east and one behind a wall 10 blocks south. */
    private static <T extends Mob> T scene(T mob, int x, int z) {
        // The stone floor spans offsets -1 to 11 on both axes, a 13 by 13 square at y 63, so the
        // mob and both players 10 blocks away all stand on it.
        for (int dx = -1; dx <= 11; dx++) {
            for (int dz = -1; dz <= 11; dz++) {
                LEVEL.setBlockAndUpdate(new BlockPos(x + dx, 63, z + dz), Blocks.STONE.defaultBlockState());
            }
        }
        // A three-block column at z+5 sits halfway between the mob at z and the hidden player at
        // z+10, blocking the line between them.
        for (int y = 64; y <= 66; y++) LEVEL.setBlockAndUpdate(new BlockPos(x, y, z + 5), Blocks.STONE.defaultBlockState());
        mob.setPos(x + 0.5, 64, z + 0.5);
        LEVEL.addFreshEntity(mob);
        return mob;
    }

    @Test
    void aManagedZombieKeepsAPlayerTargetOnlyWithEvidence() {
        Zombie zombie = scene(new Zombie(EntityTypes.ZOMBIE, LEVEL), 7200, 2000);
        ServerPlayer seen = START.join("seen", 7210.5, 64, 2000.5);
        ServerPlayer hidden = START.join("hidden", 7200.5, 64, 2010.5);
        try {
            zombie.setTarget(hidden);
            // The hidden player has neither sight nor a hit behind it, so setTarget leaves no
            // target.
            assertNull(zombie.getTarget());
            zombie.setTarget(seen);
            assertSame(seen, zombie.getTarget());
        } finally {
            zombie.discard();
        }
    }

    @Test
    void aHitCountsAsEvidenceSightFadesAndUnmanagedMobsAreNotGated() {
        Zombie zombie = scene(new Zombie(EntityTypes.ZOMBIE, LEVEL), 7220, 2100);
        ServerPlayer seen = START.join("seen2", 7230.5, 64, 2100.5);
        ServerPlayer hidden = START.join("hidden2", 7220.5, 64, 2110.5);
        Mob pig = scene(new Pig(EntityTypes.PIG, LEVEL), 7240, 2100);
        try {
            // Damage from the hidden player counts as evidence, so the target set next holds
            // despite the wall.
            zombie.hurtServer(LEVEL, LEVEL.damageSources().playerAttack(hidden), 1.0F);
            zombie.setTarget(hidden);
            assertSame(hidden, zombie.getTarget());

            // The hit came from the other player, so only sight backs this target, and it fades behind a wall.
            zombie.setTarget(seen);
            assertSame(seen, zombie.getTarget());
            // This column at x 7225 stands between the zombie at 7220 and the seen player at 7230.
            for (int y = 64; y <= 66; y++) LEVEL.setBlockAndUpdate(new BlockPos(7225, y, 2100), Blocks.STONE.defaultBlockState());
            START.tick(70);
            assertNull(zombie.getTarget());

            // The pig is not gated, so the hidden player sticks as its target with no evidence at
            // all.
            pig.setTarget(hidden);
            assertSame(hidden, pig.getTarget());
        } finally {
            zombie.discard();
            pig.discard();
        }
    }
}
