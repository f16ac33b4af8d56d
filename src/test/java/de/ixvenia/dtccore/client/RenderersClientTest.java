/*
 * Client tests that boot one shared game instance, then check what the renderers submit and how
 * block models and shapes react to damage. The render test spawns a carcass, a dropped flint item
 * and the local player, and draws each through the client. It reads back the submitted models,
 * their render types and the posed arm rotations, and it also posts hand and arm events on the
 * event bus. The door test places a trapdoor and a door, sends each a heavy damage packet, and
 * compares the collected model parts and the door's shape volume before and after. Both tests join
 * at distinct x coordinates and use the static start set in boot.
 */
package de.ixvenia.dtccore.client;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.mojang.blaze3d.vertex.PoseStack;
import de.calsator.neofab.Start;
import de.calsator.neofab.neoforge.client.event.RenderArmEvent;
import de.calsator.neofab.neoforge.client.event.RenderHandEvent;
import de.calsator.neofab.neoforge.common.NeoForge;
import de.calsator.neofab.neoforge.network.PacketDistributor;
import de.ixvenia.dtccore.api.BlockHpApi;
import de.ixvenia.dtccore.blockhp.DamageStage;
import de.ixvenia.dtccore.entity.CarcassEntity;
import de.ixvenia.dtccore.network.BlockHpDeltaPayload;
import de.ixvenia.dtccore.registry.ModAttachments;
import de.ixvenia.dtccore.registry.ModEntities;
import de.ixvenia.dtccore.registry.ModItems;
import de.ixvenia.dtccore.survival.harvesting.HarvestAction;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import net.minecraft.client.Minecraft;
import net.minecraft.client.model.Model;
import net.minecraft.client.model.player.PlayerModel;
import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.client.renderer.block.dispatch.BlockStateModel;
import net.minecraft.client.renderer.block.dispatch.BlockStateModelPart;
import net.minecraft.client.renderer.state.level.CameraRenderState;
import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.RandomSource;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.HumanoidArm;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.DoorBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.DoubleBlockHalf;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class RenderersClientTest {
    /**
     * Set once before any test and shared by both; each test calls start.client.join before it
     * reads Minecraft.getInstance().
     */
    private static Start start;

    @BeforeAll
    static void boot() {
        // Boots the game once for the class, rooted at target/test-server, before either test
        // runs.
        start = Start.boot(Path.of("target", "test-server"), true);
    }

    /**
     * Turns each submission into "what renderType" text, so a submission with no render type ends
     * in " null", as the flint expectation shows.
     */
    private static List<String> drawn(SubmitNodeCollector collector) {
        return collector.submissions().stream().map(submission -> submission.what() + " " + submission.renderType()).toList();
    }

    @Test
    void renderersLayersAndPosesDrawCarcassesPackagesAndPlayers() {
        start.client.join("render", 8400.5, 100, 0.5);
        Minecraft minecraft = Minecraft.getInstance();
        CarcassEntity carcass = new CarcassEntity(ModEntities.ANIMAL_CARCASS.get(), minecraft.level);
        minecraft.level.addFreshEntity(carcass);
        CarcassRenderer carcassRenderer =
                assertInstanceOf(CarcassRenderer.class, minecraft.getEntityRenderDispatcher().getRenderer(carcass));
        // The carcass renderer is fetched and type-checked first so its render state can be driven
        // directly below.
        assertTrue(!start.client.drawEntity(carcass).submissions().isEmpty());
        // Two cows share one model tree; the frame draws them only after both are submitted, so the
        // first one is posed from its own stage again: at stage 1 its hide still shows.
        SubmitNodeCollector frame = new SubmitNodeCollector();
        // Stage 1 is submitted first and stage 4 second into one frame; the check reposes the
        // first model from its own saved state after the second has posed the shared tree.
        for (int stage : new int[] {1, 4}) {
            CarcassRenderState state = carcassRenderer.createRenderState();
            state.skinningStage = stage;
            carcassRenderer.submit(state, new PoseStack(), frame, new CameraRenderState());
        }
        @SuppressWarnings("unchecked")
        Model<Object> hide = (Model<Object>) frame.submissions().getFirst().what();
        hide.setupAnim(frame.submissions().getFirst().state());
        assertTrue(hide.root().visible);
        ItemEntity item = new ItemEntity(minecraft.level, 8400.5, 100, 2, new ItemStack(Items.FLINT));
        // A dropped flint must give exactly one submission, a ground package with no render type.
        assertEquals(List.of("b7_core:ground_package (GROUND) null"), drawn(start.client.drawEntity(item)));

        // Bloody hands together with wraps in the main hand must add both a wrap layer and a blood
        // layer to the player's submissions.
        minecraft.player.setData(ModAttachments.BLOODY_HANDS.get(), true);
        minecraft.player.setItemInHand(InteractionHand.MAIN_HAND, new ItemStack(ModItems.HAND_WRAPS.get()));
        String player = String.join("\n", drawn(start.client.drawEntity(minecraft.player)));
        assertTrue(player.contains("hand_wrap"), player);
        assertTrue(player.contains("blood"), player);
        // The wraps hold the brawling pose, which lifts the fist.
        PlayerModel model = (PlayerModel) start.client.drawEntity(minecraft.player).submissions().getFirst().what();
        // An xRot below -0.3 radians counts as the raised fist; the message carries the actual
        // value if the check fails.
        assertTrue(model.leftArm.xRot < -0.3F, "brawling pose " + model.leftArm.xRot);
        // Knuckles in one hand show as a second fist in the empty one.
        minecraft.player.setItemInHand(InteractionHand.MAIN_HAND, new ItemStack(ModItems.IRON_KNUCKLES.get()));
        assertTrue(drawn(start.client.drawEntity(minecraft.player)).contains("b7_core:iron_knuckles (THIRD_PERSON_LEFT_HAND) null"));
        minecraft.player.setItemInHand(InteractionHand.MAIN_HAND, ItemStack.EMPTY);
        // The action attachment holds the enum's ordinal, so SKIN is set by ordinal and later
        // reset to NONE so the hand checks below are not posed for skinning.
        minecraft.player.setData(ModAttachments.ACTIVE_ACTION.get(), HarvestAction.SKIN.ordinal());
        model = (PlayerModel) start.client.drawEntity(minecraft.player).submissions().getFirst().what();
        // The skinning pose must keep the right arm between -1.4 and -0.78 radians.
        assertTrue(model.rightArm.xRot >= -1.4F && model.rightArm.xRot <= -0.78F, "skinning pose " + model.rightArm.xRot);
        minecraft.player.setData(ModAttachments.ACTIVE_ACTION.get(), HarvestAction.NONE.ordinal());

        SubmitNodeCollector hand = new SubmitNodeCollector();
        RenderHandEvent wrapped = new RenderHandEvent(InteractionHand.MAIN_HAND, new PoseStack(), hand, 0xF000F0, 0, 0, 0,
                new ItemStack(ModItems.HAND_WRAPS.get()));
        // Posting the wraps main-hand event must cancel it; the arm event posted next into the
        // same collector must then add the wrap and blood layers.
        assertTrue(NeoForge.EVENT_BUS.post(wrapped).isCanceled());
        NeoForge.EVENT_BUS.post(new RenderArmEvent(new PoseStack(), hand, 0xF000F0, minecraft.player, HumanoidArm.RIGHT));
        String firstPerson = String.join("\n", drawn(hand));
        assertTrue(firstPerson.contains("hand_wrap"), firstPerson);
        assertTrue(firstPerson.contains("blood"), firstPerson);
    }

    /**
     * Collects a block model's parts while DoorRenderContext holds the position, so damage at that
     * position can change the parts; exit sits in finally so a throwing collect never leaves the
     * context entered.
     */
    private static List<BlockStateModelPart> parts(BlockStateModel model, BlockPos pos) {
        List<BlockStateModelPart> parts = new ArrayList<>();
        DoorRenderContext.enter(pos);
        try {
            model.collectParts(RandomSource.create(), parts);
        } finally {
            DoorRenderContext.exit();
        }
        return parts;
    }

    @Test
    void damagedDoorsAndTrapdoorsShowHolesInModelAndShape() {
        ServerPlayer player = start.client.join("door", 8410.5, 100, 0.5);
        Minecraft minecraft = Minecraft.getInstance();
        BlockPos trapdoor = new BlockPos(8411, 100, 3);
        BlockState trapdoorState = Blocks.OAK_TRAPDOOR.defaultBlockState();
        minecraft.level.setBlockAndUpdate(trapdoor, trapdoorState);
        BlockStateModel trapdoorModel = start.client.blockModels.get(trapdoorState);
        // Read before any damage packet, as the intact baseline for both the trapdoor and the door
        // checks.
        BlockStateModelPart intact = parts(trapdoorModel, trapdoor).getFirst();
        // The packet carries the trapdoor position and HEAVY's ordinal narrowed to a byte.
        PacketDistributor.sendToPlayer(player, new BlockHpDeltaPayload(trapdoor, 10, 40, 0, 0, 0, (byte) 0,
                (byte) DamageStage.HEAVY.ordinal(), false));
        BlockStateModelPart holed = parts(trapdoorModel, trapdoor).getFirst();
        assertNotEquals(intact, holed);
        // The heavy stage must add quads to the part, counted with a null side.
        assertTrue(holed.getQuads(null).size() > intact.getQuads(null).size());

        BlockPos door = new BlockPos(8413, 100, 3);
        BlockState lower = Blocks.OAK_DOOR.defaultBlockState();
        minecraft.level.setBlockAndUpdate(door, lower);
        // Both halves are placed, the upper one with HALF set to UPPER, so the door stands whole.
        minecraft.level.setBlockAndUpdate(door.above(), lower.setValue(DoorBlock.HALF, DoubleBlockHalf.UPPER));
        BlockStateModel doorModel = start.client.blockModels.get(lower);
        // Undamaged, the door's first part has the same class as the intact trapdoor part; after
        // the heavy packet it must not.
        assertSame(intact.getClass(), parts(doorModel, door).getFirst().getClass());
        PacketDistributor.sendToPlayer(player, new BlockHpDeltaPayload(door, 10, 40, 0, 0, 0, (byte) 0,
                (byte) DamageStage.HEAVY.ordinal(), false));
        assertNotEquals(intact.getClass(), parts(doorModel, door).getFirst().getClass());
        // The door's client shape, as its mixin takes it, loses the hole.
        DamageStage stage = ClientBlockHpState.get(door).stage();
        // Sums width times height times depth over the shape's boxes; a full cube gives 1.0.
        double full = lower.getBlock().shapeOf(lower).toAabbs().stream().mapToDouble(box ->
                (box.maxX - box.minX) * (box.maxY - box.minY) * (box.maxZ - box.minZ)).sum();
        // orElseThrow fails the test if no damaged shape is returned for this stage.
        double damaged = BlockHpApi.ballisticShape(minecraft.level, door, lower, stage).orElseThrow().toAabbs().stream()
                .mapToDouble(box -> (box.maxX - box.minX) * (box.maxY - box.minY) * (box.maxZ - box.minZ)).sum();
        // The message shows both volumes when the damaged shape is not smaller.
        assertTrue(damaged < full, damaged + " of " + full);
    }
}
