/*
 * Drives keyboard and mouse input through the test client and checks the payloads it sends or the
 * effects in the world. The harvest key targets a carcass, a butchering table or a ground package.
 * A left click on a managed block starts a swing instead of vanilla mining. A punch lands on its
 * impact tick instead of at once, and hand wraps start a light brawling attack. Each test joins
 * its own player at its own coordinates on the shared client.
 */
package de.ixvenia.dtccore.client;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.mojang.blaze3d.platform.InputConstants;
import de.calsator.neofab.Start;
import de.ixvenia.dtccore.entity.CarcassEntity;
import de.ixvenia.dtccore.network.BlockHitIntentPayload;
import de.ixvenia.dtccore.network.BlockSwingStartPayload;
import de.ixvenia.dtccore.network.BrawlingLightStartPayload;
import de.ixvenia.dtccore.network.GroundPackagePickupPayload;
import de.ixvenia.dtccore.network.HarvestKeyPayload;
import de.ixvenia.dtccore.registry.ModBlocks;
import de.ixvenia.dtccore.registry.ModEntities;
import de.ixvenia.dtccore.registry.ModItems;
import java.nio.file.Path;
import java.util.List;
import net.minecraft.client.Minecraft;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.EntityTypes;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.monster.zombie.Zombie;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.EntityHitResult;
import net.minecraft.world.phys.Vec3;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.lwjgl.glfw.GLFW;

class InputClientTest {
    private static final int HARVEST_KEY = 8;
    private static Start start;

    @BeforeAll
    static void boot() {
        start = Start.boot(Path.of("target", "test-server"), true);
    }

    private static CustomPacketPayload lastSent() {
        // The most recent payload the client connection sent, which these tests compare against
        // the expected request.
        return Minecraft.getInstance().getConnection().sentPayloads().getLast();
    }

    private static void lookAt(BlockPos pos) {
        Minecraft.getInstance().hitResult = new BlockHitResult(Vec3.atCenterOf(pos), Direction.NORTH, pos, false);
    }

    @Test
    void harvestKeyRequestsHoldTableAndPackagePickup() {
        start.client.join("harvest_key", 8300.5, 100, 0.5);
        Minecraft minecraft = Minecraft.getInstance();
        CarcassEntity carcass = new CarcassEntity(ModEntities.ANIMAL_CARCASS.get(), minecraft.level);
        carcass.setPos(8300.5, 100, 2.0);
        minecraft.level.addFreshEntity(carcass);
        minecraft.hitResult = new EntityHitResult(carcass, carcass.position());
        start.client.key(HARVEST_KEY, InputConstants.PRESS);
        // Press sends the aimed carcass's entity id; release sends -1.
        assertEquals(new HarvestKeyPayload(carcass.getId()), lastSent());
        start.client.key(HARVEST_KEY, InputConstants.RELEASE);
        assertEquals(new HarvestKeyPayload(-1), lastSent());

        // Discards the carcass so the table becomes the next target.
        carcass.discard();
        BlockPos table = new BlockPos(8301, 100, 1);
        minecraft.level.setBlockAndUpdate(table, ModBlocks.BUTCHERING_TABLE.get().defaultBlockState());
        lookAt(table);
        start.client.key(HARVEST_KEY, InputConstants.PRESS);
        assertEquals(HarvestKeyPayload.table(table), lastSent());
        start.client.key(HARVEST_KEY, InputConstants.RELEASE);

        // The item is added while the table is still the hit result, and pickup of the package
        // wins.
        ItemEntity item = new ItemEntity(minecraft.level, 8300.5, 101.3, 1.8, new ItemStack(Items.COBBLESTONE));
        minecraft.level.addFreshEntity(item);
        start.client.key(HARVEST_KEY, InputConstants.PRESS);
        assertEquals(new GroundPackagePickupPayload(item.getId(), item.getUUID()), lastSent());
        start.client.key(HARVEST_KEY, InputConstants.RELEASE);
    }

    @Test
    void attackOnManagedBlockSwingsInsteadOfMining() {
        start.client.join("block_attack", 8310.5, 100, 0.5);
        Minecraft minecraft = Minecraft.getInstance();
        BlockPos wall = new BlockPos(8310, 101, 2);
        minecraft.level.setBlockAndUpdate(wall, Blocks.COBBLESTONE.defaultBlockState());
        lookAt(wall);
        start.client.mouse(GLFW.GLFW_MOUSE_BUTTON_LEFT, InputConstants.PRESS);
        start.client.tick(1);
        // Searches all sent payloads for the first swing start and checks that it targets the
        // wall.
        BlockSwingStartPayload swing = (BlockSwingStartPayload) minecraft.getConnection().sentPayloads().stream()
                .filter(BlockSwingStartPayload.class::isInstance).findFirst().orElseThrow();
        assertEquals(wall, swing.pos());
        // The click did not start vanilla block breaking.
        assertFalse(minecraft.gameMode.isDestroying());
        // The mixins hand the held attack and the swing duration to the controller.
        assertTrue(ClientBlockAttackController.activeAnimationTicks(minecraft.player) > 0);
        // Forces vanilla to start breaking. With the attack held, the controller asks to suppress
        // it and leaves nothing being destroyed.
        minecraft.gameMode.startDestroyBlock();
        assertTrue(ClientBlockAttackController.suppressVanillaContinuousAttack(minecraft, true));
        assertFalse(minecraft.gameMode.isDestroying());
        // Holding for 40 ticks sends at least one hit intent.
        start.client.tick(40);
        assertTrue(minecraft.getConnection().sentPayloads().stream().anyMatch(BlockHitIntentPayload.class::isInstance));
        start.client.mouse(GLFW.GLFW_MOUSE_BUTTON_LEFT, InputConstants.RELEASE);
        // After release and another 40 ticks, the swing has ended and suppression is off.
        start.client.tick(40);
        assertFalse(ClientBlockAttackController.hasActiveSwing());
        assertFalse(ClientBlockAttackController.suppressVanillaContinuousAttack(minecraft, false));
    }

    @Test
    void punchesLandAtTheirImpactTick() {
        ServerPlayer player = start.client.join("punch", 8320.5, 100, 0.5);
        Minecraft minecraft = Minecraft.getInstance();
        Zombie target = new Zombie(EntityTypes.ZOMBIE, player.level());
        target.setPos(8320.5, 100, 2.0);
        player.level().addFreshEntity(target);
        // A client-side twin with the server zombie's id, so the client hit result refers to the
        // server target.
        Zombie seen = new Zombie(EntityTypes.ZOMBIE, minecraft.level);
        seen.setId(target.getId());
        seen.setPos(8320.5, 100, 2.0);
        minecraft.level.addFreshEntity(seen);
        minecraft.hitResult = new EntityHitResult(seen, seen.position().add(0, 1, 0));
        float health = target.getHealth();
        start.client.mouse(GLFW.GLFW_MOUSE_BUTTON_LEFT, InputConstants.PRESS);
        start.client.mouse(GLFW.GLFW_MOUSE_BUTTON_LEFT, InputConstants.RELEASE);
        start.client.tick(1);
        assertTrue(ClientBrawlingAttackController.hasActivePunch());
        // One tick after the click the health is unchanged, so vanilla's immediate attack did not
        // run.
        assertEquals(health, target.getHealth(), "the vanilla attack ran at once");
        // After 20 more ticks the punch has landed.
        start.client.tick(20);
        assertTrue(target.getHealth() < health);

        minecraft.player.setItemInHand(InteractionHand.MAIN_HAND, new ItemStack(ModItems.HAND_WRAPS.get()));
        start.client.mouse(GLFW.GLFW_MOUSE_BUTTON_LEFT, InputConstants.PRESS);
        start.client.mouse(GLFW.GLFW_MOUSE_BUTTON_LEFT, InputConstants.RELEASE);
        start.client.tick(1);
        // With hand wraps in the main hand, the click sends a light brawling start.
        assertInstanceOf(BrawlingLightStartPayload.class, lastSent());
    }
}
