/*
 * Tests that doors, trapdoors and fence gates keep their own shape while undamaged and get a
 * multi-box shape once their damage stage reaches HEAVY. The tests call the same API and helper
 * methods that the shape mixins call. Every block goes on the level shared with BlockHpServiceTest
 * at x 4002, y 64, with its own z, so z values here must not clash with other tests. damageToHeavy
 * deals a fixed share of the profile's max HP and asserts the resulting stage. A second test reads
 * the mod's mixin config and checks that each mixin name is listed.
 */
package de.ixvenia.dtccore.blockhp;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.JsonParser;
import de.ixvenia.dtccore.api.BlockHpApi;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Optional;
import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.DoorBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.DoubleBlockHalf;
import net.minecraft.world.phys.shapes.VoxelShape;
import org.junit.jupiter.api.Test;

/** The shape mixins of doors, trapdoors and fence gates, called the way they call the mod. */
class OpeningDamageShapesTest {
    /**
     * Shared with BlockHpServiceTest, so blocks and damage set here stay on the level for the rest
     * of the run in this JVM.
     */
    static final net.minecraft.server.level.ServerLevel LEVEL = BlockHpServiceTest.LEVEL;

    /** DoorBlockDamageShapeMixin / DoorBlockStateDamageShapeMixin: the ballistic shape of the snapshot's stage. */
    static Optional<VoxelShape> doorShape(BlockPos pos) {
        BlockState state = LEVEL.getBlockState(pos);
        // The state is read before the snapshot lookup. The result is empty when the position has
        // no HP snapshot, which is the undamaged case, or when ballisticShape gives no shape for
        // that stage.
        return BlockHpApi.snapshot(LEVEL, pos).flatMap(s -> BlockHpApi.ballisticShape(LEVEL, pos, state, s.stage()));
    }

    static BlockPos place(BlockState state, int z) {
        BlockPos pos = new BlockPos(4002, 64, z);
        // Flag 3 is Minecraft's neighbour-update and client-update flags combined.
        LEVEL.setBlock(pos, state, 3);
        return pos;
    }

    static void damageToHeavy(BlockPos pos) {
        int maxHp = BlockHpProfiles.resolve(LEVEL.getBlockState(pos), LEVEL, pos).maxHp();
        // Deals 60% of the profile's max HP in one melee hit, for example 24.0 for a 40 HP block.
        // The assertion then pins that this share lands in HEAVY.
        BlockHpApi.damage(LEVEL, pos, maxHp * 0.6, 1, BlockHpApi.DamageKind.MELEE, null);
        assertEquals(DamageStage.HEAVY, BlockHpApi.snapshot(LEVEL, pos).orElseThrow().stage());
    }

    @Test
    void damagedOpeningsGetHolesWhileUndamagedOnesKeepTheirShape() {
        BlockState lower = Blocks.OAK_DOOR.defaultBlockState().setValue(DoorBlock.HALF, DoubleBlockHalf.LOWER);
        BlockPos door = place(lower, 500);
        // Places the upper half so the door is a full two-block assembly; the upper leaf's check
        // below depends on it.
        LEVEL.setBlock(door.above(), lower.setValue(DoorBlock.HALF, DoubleBlockHalf.UPPER), 3);
        // An undamaged door has no snapshot, so the mixin has no replacement shape to return.
        assertTrue(doorShape(door).isEmpty());
        damageToHeavy(door);
        VoxelShape holed = doorShape(door).orElseThrow();
        // More than one box means the holes have split the door into pieces.
        assertTrue(holed.toAabbs().size() > 1);
        // Compared against the vanilla shape of the lower half at the same position.
        assertNotEquals(lower.getShape(LEVEL, door).toAabbs(), holed.toAabbs());
        // The upper leaf shares the assembly's damage and gets its holes too.
        assertTrue(doorShape(door.above()).isPresent());

        // TrapDoorBlockDamageShapeMixin: the stage's shape replaces the trapdoor's.
        BlockPos trapdoor = place(Blocks.OAK_TRAPDOOR.defaultBlockState(), 510);
        // A freshly placed trapdoor has no HP record until it takes damage.
        assertTrue(BlockHpApi.snapshot(LEVEL, trapdoor).isEmpty());
        damageToHeavy(trapdoor);
        VoxelShape trapdoorHoles = TrapDoorDamageShapes.forState(LEVEL.getBlockState(trapdoor),
                BlockHpApi.snapshot(LEVEL, trapdoor).orElseThrow().stage());
        assertTrue(trapdoorHoles.toAabbs().size() > 1);

        // FenceGateBlockDamageShapeMixin / FenceGateBlockStateCollisionMixin: the stage's aperture is cut out.
        BlockState gate = Blocks.OAK_FENCE_GATE.defaultBlockState();
        BlockPos gatePos = place(gate, 520);
        VoxelShape vanilla = gate.getShape(LEVEL, gatePos);
        // For INTACT, subtract must return the very same instance, so an undamaged gate keeps
        // vanilla's shape object.
        assertSame(vanilla, FenceGateDamageShapes.subtract(vanilla, gate, DamageStage.INTACT));
        damageToHeavy(gatePos);
        VoxelShape cut = FenceGateDamageShapes.subtract(vanilla, gate, BlockHpApi.snapshot(LEVEL, gatePos).orElseThrow().stage());
        assertTrue(cut.toAabbs().size() > 1);
    }

    @Test
    void theShapeAndDropMixinsAreInTheModsMixinConfig() throws Exception {
        // If the resource is absent, getResourceAsStream returns null and the reader constructor
        // throws, which fails the test.
        try (var reader = new InputStreamReader(OpeningDamageShapesTest.class.getResourceAsStream("/b7_core.mixins.json"),
                StandardCharsets.UTF_8)) {
            // The array is turned into JSON text, and each name is searched with its quotes so
            // that it only matches a whole entry.
            String mixins = JsonParser.parseReader(reader).getAsJsonObject().getAsJsonArray("mixins").toString();
            for (String mixin : List.of("DoorBlockDamageShapeMixin", "DoorBlockStateDamageShapeMixin",
                    "TrapDoorBlockDamageShapeMixin", "FenceGateBlockDamageShapeMixin",
                    "FenceGateBlockStateCollisionMixin", "harvest.NaturalHarvestDropsMixin")) {
                assertTrue(mixins.contains("\"" + mixin + "\""), mixin);
            }
        }
    }
}
