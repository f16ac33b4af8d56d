/*
 * Places two zombies 100 blocks apart in z, each on its own stone strip, and gives each a carcass
 * scent. The near zombie's scent is 12 blocks ahead of it and the far zombie's is 30 blocks ahead.
 * After 60 ticks the near zombie must have moved toward its scent, and the far one must not have
 * moved in x at all.
 */
package de.ixvenia.dtccore.ai.scent;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import de.calsator.neofab.Start;
import de.ixvenia.dtccore.api.ScentApi;
import de.ixvenia.dtccore.survival.scent.ScentType;
import java.nio.file.Path;
import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.EntityTypes;
import net.minecraft.world.entity.monster.zombie.Zombie;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.Vec3;
import org.junit.jupiter.api.Test;

class ScentInvestigateGoalTest {
    private static final Start START = Start.boot(Path.of("target", "test-server"), false);
    private static final ServerLevel LEVEL = START.server.overworld();

    private static Zombie zombieAt(double x, double z) {
        for (int bx = (int) x - 2; bx <= (int) x + 40; bx++) {
            // A stone row at y 63 from x-2 to x+40 gives the zombie ground to walk along x at its
            // spawn z.
            LEVEL.setBlockAndUpdate(new BlockPos(bx, 63, (int) Math.floor(z)), Blocks.STONE.defaultBlockState());
        }
        Zombie zombie = new Zombie(EntityTypes.ZOMBIE, LEVEL);
        zombie.setPos(x, 64, z);
        LEVEL.addFreshEntity(zombie);
        return zombie;
    }

    @Test
    void aManagedZombieWalksToAScentInItsRangeAndIgnoresOneBeyondIt() {
        Zombie near = zombieAt(7100.5, 1000.5);
        Zombie far = zombieAt(7100.5, 1100.5);
        try {
            // Both scents use the same parameters, so only the distance of 12 versus 30 blocks
            // decides which zombie reacts.
            ScentApi.add(LEVEL, ScentType.CARCASS, new Vec3(7112.5, 64, 1000.5), 2.0, 20.0, 2000L, true).orElseThrow();
            ScentApi.add(LEVEL, ScentType.CARCASS, new Vec3(7130.5, 64, 1100.5), 2.0, 20.0, 2000L, true).orElseThrow();
            START.tick(60);
            assertTrue(near.getX() > 7105.0, "moved toward the scent: " + near.getX());
            assertEquals(7100.5, far.getX(), 1e-9);
        } finally {
            near.discard();
            far.discard();
        }
    }
}
