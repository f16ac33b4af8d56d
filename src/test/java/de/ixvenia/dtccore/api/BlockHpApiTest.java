/*
 * Runs the block HP facade against one booted test server, in an area near x 10000 that nothing
 * else touches. Each test places blocks there and registers extension points for them: assembly
 * and master resolvers, adapters, protection providers, hit listeners or factor readers. It then
 * drives damage, repair or managed mining and checks the snapshot, the payload or the block left
 * behind. The tests never unregister anything, and the registrations live in static API state. So
 * each test uses its own companion block ids, player names and coordinates, and restores any
 * mutable reader input it changed.
 */
package de.ixvenia.dtccore.api;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import de.calsator.neofab.Start;
import de.ixvenia.dtccore.blockhp.BlockHpService;
import de.ixvenia.dtccore.blockhp.BlockMaterial;
import de.ixvenia.dtccore.blockhp.DamageStage;
import de.ixvenia.dtccore.network.BlockHpDeltaPayload;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.function.DoubleSupplier;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.phys.shapes.Shapes;
import org.junit.jupiter.api.Test;

/** Block HP facade and the extension points a companion mod fills. */
class BlockHpApiTest {
    /**
     * One server boot per class; every test shares it, and the shared LEVEL is its overworld.
     */
    private static final Start START = Start.boot(Path.of("target", "test-server"), false);
    private static final ServerLevel LEVEL = START.server.overworld();

    /** A companion mod's own block, registered the way its registry would. */
    private static Block companionBlock(String path) {
        // The registry id under the companion namespace keys every adapter below. Calling this
        // twice with the same path would target the same id, so each test passes its own path.
        var block = new Block(BlockBehaviour.Properties.of().strength(3.0F));
        BuiltInRegistries.BLOCK.register(Identifier.fromNamespaceAndPath("companion", path), block);
        return block;
    }

    /**
     * Integer division sends x from 10000 to 10999 to 10, for example 10002 / 1000 = 10. A value
     * like 9999 gives 9, and -10000 gives -10. The hit listeners use this to ignore any block
     * outside this test's area.
     */
    private static boolean mine(BlockPos pos) {
        return pos.getX() / 1000 == 10;
    }

    @Test
    void companionAdaptersShapeTheDamageOfTheirMultiblock() {
        // The watcher stands close to the crate so it receives the delta payload that is read back
        // from its connection further down.
        ServerPlayer watcher = START.join("companion_watcher", 10000.5, 64, 20.5);
        Block crate = companionBlock("crate");
        Identifier id = BuiltInRegistries.BLOCK.getKey(crate);
        var master = new BlockPos(10004, 64, 20);
        BlockPos part = master.east();
        // Flag 3 notifies neighbours and sends the change to clients, so the joined player sees
        // both crate blocks.
        LEVEL.setBlock(master, crate.defaultBlockState(), 3);
        LEVEL.setBlock(part, crate.defaultBlockState(), 3);
        List<DamageStage> stages = new ArrayList<>();
        List<Integer> repairs = new ArrayList<>();
        // Whichever crate block is hit, the resolver returns one two-block assembly with master as
        // its master. Damage to part is therefore booked on master, as the snapshot assertions
        // show.
        BlockHpApi.registerAssemblyResolver(id, (level, source, state) -> new DamageAssemblyDefinition(master,
                List.of(master, part), DamageAssemblyDefinition.Kind.CUSTOM, Direction.NORTH, 2, 1, 1, 0,
                Identifier.parse("companion:none"), Identifier.parse("companion:solid"), 1));
        // This provider and the adapters after it all key on the same block id. They take effect
        // only because the assembly resolver makes both positions one assembly.
        BlockHpApi.registerBallisticShapeProvider(id, (level, pos, state, assembly, stage) -> Shapes.block());
        BlockHpApi.registerVisualStateAdapter(id, (level, pos, stage) -> stages.add(stage));
        // 0x7 sets low bits on top of the presentation flag, so the test can check which bits
        // survive into the payload.
        BlockHpApi.registerDamageFlagsAdapter(id, (level, pos, state) -> BlockHpApi.FLAG_SUPPRESS_CRACK_OVERLAY | 0x7);
        BlockHpApi.registerRepairStateAdapter(id, (level, pos, state, repaired, remaining) -> {
            repairs.add(repaired);
            repairs.add(remaining);
        });
        BlockHpApi.registerDestructionOutcomeAdapter(id,
                (level, pos, state, cause) -> BlockHpApi.DestructionOutcome.RESET_TO_FULL_HP);

        // 10 HP at multiplier 1.0 with no attacker. The snapshot then shows maxHp - 10 and reports
        // master even though part was hit.
        BlockHpApi.DamageResult hit = BlockHpApi.damage(LEVEL, part, 10, 1.0, BlockHpApi.DamageKind.MELEE, null);
        assertTrue(hit.accepted());
        BlockHpApi.Snapshot snapshot = BlockHpApi.snapshot(LEVEL, part).orElseThrow();
        int maxHp = snapshot.profile().maxHp();
        assertEquals(master, snapshot.master());
        assertEquals(List.of(master, part), snapshot.assembly().parts());
        assertEquals(maxHp - 10, snapshot.currentHp());
        // Ten HP is 10_000 milli-HP, so damageMilliHp above 10_000 shows that the stick swing
        // added to the earlier hit on the same record.
        assertTrue(BlockHpApi.damageWithItem(LEVEL, master, new ItemStack(Items.STICK), 1.0, false,
                BlockHpApi.DamageKind.MELEE, null, null).accepted());
        int damaged = BlockHpApi.snapshot(LEVEL, master).orElseThrow().diskRecord().damageMilliHp();
        assertTrue(damaged > 10_000);
        // Addons may set presentation bits only; the authoritative low bits are stripped.
        BlockHpDeltaPayload sent = (BlockHpDeltaPayload) watcher.connection.sentPayloads.getLast();
        assertEquals(master, sent.pos());
        assertEquals(BlockHpApi.FLAG_SUPPRESS_CRACK_OVERLAY, sent.flags());
        assertTrue(BlockHpApi.ballisticShape(LEVEL, part).isPresent());
        assertTrue(BlockHpApi.canModify(watcher, LEVEL, part));

        // Repairing 4 HP returns 4, and the adapter receives milli-HP values. If damaged were
        // 12_000, it would see 4_000 repaired and 8_000 remaining.
        assertEquals(4, BlockHpApi.repair(LEVEL, part, 4));
        assertEquals(List.of(4_000, damaged - 4_000), repairs);
        // The destruction adapter keeps the crate and puts it back to full HP.
        BlockHpApi.DamageResult fatal = BlockHpApi.damage(LEVEL, part, maxHp * 2, 1.0, BlockHpApi.DamageKind.MELEE, null);
        // The hit exceeds the remaining HP. Because of RESET_TO_FULL_HP it is accepted but not
        // destroyed, both crate blocks stay, and the damage record is gone.
        assertTrue(fatal.accepted());
        assertFalse(fatal.destroyed());
        assertSame(crate, LEVEL.getBlockState(master).getBlock());
        assertSame(crate, LEVEL.getBlockState(part).getBlock());
        assertTrue(BlockHpApi.snapshot(LEVEL, master).isEmpty());
        // The visual adapter's last stage is INTACT, and resetToFullHp reports false once no
        // record remains.
        assertEquals(DamageStage.INTACT, stages.getLast());
        assertFalse(BlockHpApi.resetToFullHp(LEVEL, master));
    }

    @Test
    void registrationsHaveOneOwnerPerBlockAndLegacyDestructionRetainsOneHp() {
        // Its own block id, so registrations from the other tests cannot collide with these slot
        // checks.
        Block post = companionBlock("post");
        Identifier id = BuiltInRegistries.BLOCK.getKey(post);
        var top = new BlockPos(10004, 65, 24);
        BlockPos bottom = top.below();
        LEVEL.setBlock(top, post.defaultBlockState(), 3);
        LEVEL.setBlock(bottom, post.defaultBlockState(), 3);
        // Maps every changed position to bottom, so bottom becomes the master even when top is
        // hit.
        BlockHpApi.MultiblockMasterResolver resolver = (level, changed, state) -> bottom;
        BlockHpApi.registerMasterResolver(id, resolver);
        // The master resolver took the assembly slot of this block; no second resolver may claim it.
        assertThrows(IllegalStateException.class, () -> BlockHpApi.registerAssemblyResolver(id, (l, p, s) -> null));
        BlockHpApi.MultiblockDestructionAdapter legacy = (level, master, state, cause) -> false;
        // The same adapter instance may register twice without error. A different adapter in the
        // same slot throws, as the lines around it show for each kind.
        BlockHpApi.registerDestructionAdapter(id, legacy);
        BlockHpApi.registerDestructionAdapter(id, legacy);
        // The legacy destruction adapter occupies the destruction slot, so an outcome adapter for
        // the same block is refused.
        assertThrows(IllegalStateException.class, () -> BlockHpApi.registerDestructionOutcomeAdapter(id,
                (level, master, state, cause) -> BlockHpApi.DestructionOutcome.DESTROYED));
        BlockHpApi.VisualStateAdapter visual = (level, master, stage) -> { };
        BlockHpApi.registerVisualStateAdapter(id, visual);
        BlockHpApi.registerVisualStateAdapter(id, visual);
        assertThrows(IllegalStateException.class, () -> BlockHpApi.registerVisualStateAdapter(id, (l, m, s) -> { }));

        // The normal-mining debit binds once, even for the same adapter.
        BlockHpApi.NormalMiningDebit debit = (player, level, stack, slot) -> BlockHpApi.NormalMiningDebitResult.UNCONFIRMED;
        BlockHpApi.registerNormalMiningDebit(debit);
        // Unlike the per-block slots, the mining debit is process-wide and binds only once, even
        // to the identical instance.
        assertThrows(IllegalStateException.class, () -> BlockHpApi.registerNormalMiningDebit(debit));

        // 100_000 HP far exceeds the post's HP. The legacy adapter returns false, so the hit is
        // refused, the record keeps 1 HP on the master bottom, and top stays a post.
        BlockHpApi.DamageResult fatal = BlockHpApi.damage(LEVEL, top, 100_000, 1.0, BlockHpApi.DamageKind.MELEE, null);
        assertFalse(fatal.accepted());
        assertEquals(1, fatal.snapshot().currentHp());
        assertEquals(bottom, fatal.snapshot().master());
        assertSame(post, LEVEL.getBlockState(top).getBlock());
    }

    @Test
    void protectionProvidersAndHitListenersVetoDamage() {
        ServerPlayer player = START.join("claimer", 10000.5, 64, 30.5);
        var open = new BlockPos(10002, 64, 30);
        BlockPos claimed = open.east();
        BlockPos faulty = claimed.east();
        // Three cobblestone blocks in a row at x 10002 to 10004, all inside the mine range, so the
        // hit listeners see every one of them.
        for (BlockPos pos : List.of(open, claimed, faulty)) LEVEL.setBlock(pos, Blocks.COBBLESTONE.defaultBlockState(), 3);
        // PASS for open, DENY for claimed, and an exception for faulty, to show how a failing
        // provider is treated.
        AreaProtectionApi.Provider claims = (level, pos, operation, actor) -> {
            if (pos.equals(faulty)) throw new IllegalStateException("claim data unavailable");
            return pos.equals(claimed) ? AreaProtectionApi.Decision.DENY : AreaProtectionApi.Decision.PASS;
        };
        var owner = Identifier.parse("companion:claims");
        AreaProtectionApi.registerProvider(owner, claims);
        // Registering the same provider again under the same owner is accepted, while a different
        // provider under that owner throws.
        AreaProtectionApi.registerProvider(owner, claims);
        assertThrows(IllegalStateException.class, () -> AreaProtectionApi.registerProvider(owner,
                (level, pos, operation, actor) -> AreaProtectionApi.Decision.PASS));
        List<BlockHpApi.DamageKind> heard = new ArrayList<>();
        // Records every kind it hears in this area and returns true only for ZOMBIE. That return
        // refuses the zombie hit on open.
        BlockHitApi.Listener consumer = (level, pos, state, kind, attacker, source) -> {
            if (!mine(pos)) return false;
            heard.add(kind);
            return kind == BlockHpApi.DamageKind.ZOMBIE;
        };
        // Registered first and throws in this area. The melee hit on open is still accepted, so a
        // throwing listener neither vetoes nor stops the listeners after it.
        BlockHitApi.register((level, pos, state, kind, attacker, source) -> {
            if (mine(pos)) throw new IllegalStateException("broken listener");
            return false;
        });
        BlockHitApi.register(consumer);
        // The duplicate registration of consumer does not make it hear a hit twice: heard gets
        // exactly one entry per accepted or vetoed hit.
        BlockHitApi.register(consumer);

        // Two HP with multiplier 0 and the joined player as actor.
        assertTrue(BlockHpApi.damage(LEVEL, open, 2, 0, BlockHpApi.DamageKind.MELEE, player).accepted());
        assertFalse(BlockHpApi.damage(LEVEL, open, 2, 0, BlockHpApi.DamageKind.ZOMBIE, null).accepted());
        // Only the two hits on open reach the listeners. The later hits on claimed and faulty are
        // refused by protection before any listener runs, so heard stays at size 2.
        assertEquals(List.of(BlockHpApi.DamageKind.MELEE, BlockHpApi.DamageKind.ZOMBIE), heard);
        assertFalse(BlockHpApi.damage(LEVEL, claimed, 2, 0, BlockHpApi.DamageKind.MELEE, player).accepted());
        assertFalse(BlockHpApi.canModify(player, LEVEL, claimed));
        // A failing provider denies: the operation fails closed.
        assertFalse(BlockHpApi.damage(LEVEL, faulty, 2, 0, BlockHpApi.DamageKind.EXPLOSION, null).accepted());
        // The faulty provider throws for every operation, so a PLACE check is denied as well.
        assertTrue(AreaProtectionApi.isDenied(LEVEL, faulty, AreaProtectionApi.Operation.PLACE, null));
        assertEquals(2, heard.size());
    }

    /**
     * Set by the book test, so the reader lambdas can single out this one player by identity.
     */
    private static ServerPlayer booked;
    /**
     * Volatile suppliers that the once-registered readers call on every read. The test swaps them
     * to change what the readers return without registering again.
     */
    private static volatile DoubleSupplier bookBonus = () -> 0.4;
    private static volatile DoubleSupplier toolFactor = () -> 1.0;

    @Test
    void bookAndHeldToolFactorsScaleManagedMiningAndStayBounded() {
        booked = START.join("booked", 10000.5, 64, 40.5);
        ServerPlayer plain = START.join("plain", 10000.5, 64, 44.5);
        // Only booked gets a bonus. Every other player reads 0 from the book and 1.0 from the held
        // tool, which are the neutral values.
        BlockDamageBookApi.registerReader((player, tool, state) -> player == booked ? bookBonus.getAsDouble() : 0);
        HeldToolBlockDamageApi.registerReader((player, tool, state, material) ->
                player == booked ? toolFactor.getAsDouble() : 1.0);
        assertThrows(IllegalStateException.class, () -> BlockDamageBookApi.registerReader((p, t, s) -> 1));
        assertThrows(IllegalStateException.class, () -> HeldToolBlockDamageApi.registerReader((p, t, s, m) -> 1));
        // Bonus 0.4 makes the book factor 1.4, and the tool factor is 1.5. So booked should do 1.4
        // * 1.5 = 2.1 times the plain player's damage on the same stone.
        toolFactor = () -> 1.5;
        int bookedDamage = mineOnce(booked);
        int plainDamage = mineOnce(plain);
        assertEquals(1.4 * 1.5, bookedDamage / (double) plainDamage, 0.01);

        var tool = ItemStack.EMPTY;
        var stone = Blocks.STONE.defaultBlockState();
        // A 0.6 bonus would give 1.6, but the test expects 1.45, so the book factor is capped.
        bookBonus = () -> 0.6;
        assertEquals(1.45, BlockDamageBookApi.factor(booked, tool, stone));
        // A reader that throws yields the neutral 1.0.
        bookBonus = () -> { throw new IllegalStateException("book data gone"); };
        assertEquals(1.0, BlockDamageBookApi.factor(booked, tool, stone));
        // A reader that asks again while it reads gets the neutral factor instead of recursing.
        bookBonus = () -> BlockDamageBookApi.factor(booked, tool, stone) - 0.8;
        assertEquals(1.2, BlockDamageBookApi.factor(booked, tool, stone), 1e-9);
        // A tool factor of 4.0 is expected to come back capped at 2.5.
        toolFactor = () -> 4.0;
        assertEquals(2.5, HeldToolBlockDamageApi.factor(booked, tool, stone, BlockMaterial.STONE));
        // The nested call returns 1.0, so the reader yields 0.5. The test expects 0.5 to pass
        // unchanged.
        toolFactor = () -> HeldToolBlockDamageApi.factor(booked, tool, stone, BlockMaterial.STONE) * 0.5;
        assertEquals(0.5, HeldToolBlockDamageApi.factor(booked, tool, stone, BlockMaterial.STONE));
        // Restores the starting values so that any later read through these readers sees the
        // defaults again.
        bookBonus = () -> 0.4;
        toolFactor = () -> 1.0;
    }

    /** One managed swing the way the swing-start and hit-intent payloads drive it; the damage it did in milli-HP. */
    private static int mineOnce(ServerPlayer player) {
        // The player stands at x 10000.5, so x + 1.5 = 10002.0 selects block x 10002 in the
        // player's own row. Booked and plain stand at different z, so they mine separate blocks.
        var pos = BlockPos.containing(player.getX() + 1.5, player.getY(), player.getZ());
        LEVEL.setBlock(pos, Blocks.STONE.defaultBlockState(), 3);
        // Yaw -90 faces east toward the stone, so WEST is the face the player looks at.
        player.setYRot(-90);
        player.setXRot(0);
        BlockHpService.handleMiningStart(player, pos, Direction.WEST, 1);
        // Sends one intent per tick for at most 12 ticks, stopping at the first tick that creates
        // a damage record. If no record appears, orElseThrow fails the test.
        for (int tick = 0; tick < 12 && BlockHpApi.snapshot(LEVEL, pos).isEmpty(); tick++) {
            START.tick(1);
            BlockHpService.handleMiningIntent(player, pos, Direction.WEST, 1);
        }
        return BlockHpApi.snapshot(LEVEL, pos).orElseThrow().diskRecord().damageMilliHp();
    }
}
