/*
 * Stages one player's block break on the server thread as a transaction held in a thread-local
 * Frame. open captures the break when player, tool, block and claimed origin qualify. actual then
 * verifies tool wear, drops claims the drop phase, ready swaps the single native drop for a
 * rank-scaled stack and fixes the experience, and emitted confirms the drop entity and tries the
 * one-time copper find. Each phase rechecks the frame against live state and needs the
 * NaturalHarvestAttempt to accept its transition; open and close also enter and exit
 * TerminalWoodDropScope in pairs.
 */
package de.ixvenia.dtccore.harvest;

import de.calsator.neofab.Bruecke2;
import de.calsator.neofab.neoforge.event.level.BlockDropsEvent;
import de.ixvenia.dtccore.api.CharacterProgressionApi;
import de.ixvenia.dtccore.api.skill.CharacterSkillRanks;
import de.ixvenia.dtccore.blockhp.MeleeReference;
import de.ixvenia.dtccore.blockhp.MeleeReferences;

import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.network.ServerGamePacketListenerImpl;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;

/** Server-thread transaction connecting one staged break to native ItemEntity observers. */
public final class NaturalHarvestScope implements AutoCloseable {
    /**
     * Frame of the break staged on this thread; it is empty when no qualifying break is open and
     * while a nested scope runs.
     */
    private static final ThreadLocal<Frame> ACTIVE = new ThreadLocal<>();

    /**
     * The outer thread-local value, which close restores; frame is null for breaks that did not
     * qualify, and then every phase method finds nothing active.
     */
    private final Frame previous;
    private final Frame frame;

    private NaturalHarvestScope(Frame previous, Frame frame) {
        this.previous = previous;
        this.frame = frame;
    }

    public static NaturalHarvestScope open(
            ServerLevel level, ServerPlayer player, BlockPos position, BlockState state, boolean postMutation) {
        // A nested open invalidates the outer break's attempt and never gets a frame of its own,
        // and clearing ACTIVE keeps phase methods from seeing the outer frame during the nested
        // scope.
        final var outer = ACTIVE.get();
        if (outer != null) {
            outer.attempt.invalidate();
        }
        ACTIVE.remove();
        Frame inner = null;
        final var material = NaturalHarvestOrigins.material(state);
        // Requires a post-mutation call, a recognized material and no block entity, and the level
        // must still hold this exact state instance, compared by identity.
        if (outer == null && postMutation && eligible(level, player) && material != null
                && !state.hasBlockEntity() && level.getBlockState(position) == state) {
            final var hand = player.getMainHandItem();
            // The tool must be a single unenchanted stack whose melee reference is a suitable
            // tool; a missing reference becomes null and fails.
            if (hand.getCount() == 1 && !hand.isEmpty() && Bruecke2.tagEnchantments(hand).isEmpty()
                    && suitable(MeleeReferences.forStack(hand).orElse(null))) {
                final var origin = NaturalHarvestOrigins.claim(level, position, state);
                if (origin != null) {
                    inner = new Frame(level, player, origin, hand, material);
                }
            }
        }
        if (inner != null) {
            ACTIVE.set(inner);
        }
        // The scope is returned even without a frame, so close always restores the outer value and
        // balances the wood scope's enter.
        final var scope = new NaturalHarvestScope(outer, inner);
        TerminalWoodDropScope.enter(level, player, position, state, postMutation);
        return scope;
    }

    /** Checks the wear applied to the held tool and marks the active frame as actually broken. */
    public static Actual actual(Level level, Player player, BlockPos position, BlockState state,
            BlockEntity blockEntity, ItemStack tool) {
        final var frame = ACTIVE.get();
        if (frame == null) {
            return new Actual(null);
        }
        // Every identity and content check must hold, the block must now be air and the attempt
        // must accept the actual transition; applied wear is not required yet because afterWear is
        // unset.
        if (frame.level != level || frame.player != player || !frame.origin.position().equals(position)
                || frame.origin.state() != state || blockEntity != null
                || !ItemStack.matches(frame.before, tool) || !frame.current(false)
                || !level.getBlockState(position).isAir() || !frame.attempt.actual()) {
            frame.attempt.invalidate();
            return new Actual(null);
        }
        // The open-time copy gets the live damage value, so a match proves damage is the only
        // change. Example: damage 10 before and 11 now passes, while 9 now, or any other edited
        // component, invalidates the attempt.
        final var expectedAfterWear = frame.before.copy();
        expectedAfterWear.setDamageValue(frame.hand.getDamageValue());
        if (frame.hand.getDamageValue() < frame.before.getDamageValue()
                || !ItemStack.matches(expectedAfterWear, frame.hand)) {
            frame.attempt.invalidate();
            return new Actual(null);
        }
        // From here on current(true) compares the live hand against afterWear, so any later tool
        // edit breaks the transaction.
        frame.afterWear = frame.hand.copy();
        frame.actual = true;
        return new Actual(frame);
    }

    /** Claims the drop phase for the active frame; any mismatch invalidates the attempt. */
    public static Drops drops(
            ServerLevel level, BlockPos position, BlockState state,
            BlockEntity blockEntity, Entity breaker, ItemStack tool) {
        final var frame = ACTIVE.get();
        if (frame == null) {
            return new Drops(null);
        }
        // This only passes while a guard returned by actual is still open, because that guard's
        // close clears the flag; drops must therefore be called inside it.
        if (!frame.actual || frame.level != level || frame.player != breaker
                || !frame.origin.position().equals(position) || frame.origin.state() != state
                || blockEntity != null || !ItemStack.matches(frame.before, tool) || !frame.current(true)
                || !frame.attempt.drops()) {
            frame.attempt.invalidate();
            return new Drops(null);
        }
        return new Drops(frame);
    }

    /** Replaces the single owned drop of a break with the rank-scaled output. */
    public static void ready(BlockDropsEvent event) {
        // Wood salvage runs first; if it appends a board, the drop list no longer has exactly one
        // entry and the replacement below is skipped.
        TerminalWoodDropScope.ready(event);
        final var frame = ACTIVE.get();
        // A non-null event means ready already handled this frame, so the replacement happens at
        // most once per break.
        if (frame == null || event.isCanceled() || !frame.current(true)
                || frame.event != null || event.getLevel() != frame.level
                || event.getBreaker() != frame.player || !frame.origin.position().equals(event.getPos())
                || event.getState() != frame.origin.state() || event.getBlockEntity() != null
                || !ItemStack.matches(frame.before, event.getTool()) || event.getDrops().size() != 1) {
            return;
        }
        final var dropped = event.getDrops().getFirst();
        // Coal and raw iron expect their own item; paper harvests expect the block's own item and
        // later pay out paper instead.
        final var expectedItem = frame.material == NaturalHarvestRules.Material.COAL
                ? Items.COAL
                : frame.material == NaturalHarvestRules.Material.RAW_IRON
                ? Items.RAW_IRON
                : frame.origin.state().getBlock().asItem();
        final var expected = new ItemStack(expectedItem);
        // The native drop must be a live single item of exactly that kind within two blocks of the
        // block centre (squared distance 4).
        if (dropped.level() != frame.level || dropped.isRemoved() || dropped.getItem().getCount() != 1
                || !ItemStack.isSameItemSameComponents(dropped.getItem(), expected)
                || dropped.distanceToSqr(
                        frame.origin.position().getX() + 0.5,
                        frame.origin.position().getY() + 0.5,
                        frame.origin.position().getZ() + 0.5) > 4D) {
            return;
        }
        final var snapshot = NaturalHarvestRead.read(
                () -> CharacterProgressionApi.skillRanksSnapshot(
                        frame.level.getServer(), frame.player.getUUID()),
                () -> frame.current(true));
        // Invalid or unavailable optional Fab state preserves the original drop but loses only
        // the optional rank-dependent production and skill XP, never the required origin object.
        final var rank = snapshot == null ? 0
                : snapshot.rank(frame.material == NaturalHarvestRules.Material.PAPER
                        ? CharacterSkillRanks.Role.SCRAP_PROSPECTING
                        : CharacterSkillRanks.Role.RESOURCE_RECOVERY);
        // Experience always uses the resource recovery rank, even for paper, whose count uses
        // scrap prospecting.
        final var xpRank = snapshot == null ? 0
                : snapshot.rank(CharacterSkillRanks.Role.RESOURCE_RECOVERY);
        // Ranks 0 and 5 leave no remainder in count, so no draw is made. Example: coal at rank 2
        // yields 2 for draws 0 and 1, else 1.
        final var fifth = rank == 0 || rank == 5
                ? 0
                : frame.level.getRandom().nextInt(5);
        final var count = NaturalHarvestRules.count(frame.material, rank, fifth);
        // Everything is checked again after the rank read and the draw, and the attempt must
        // accept the prepared transition before any field is written.
        if (!frame.current(true) || event.isCanceled() || event.getDrops().size() != 1
                || event.getDrops().getFirst() != dropped || dropped.level() != frame.level
                || dropped.isRemoved() || !ItemStack.matches(dropped.getItem(), expected)
                || !frame.attempt.prepared()) {
            return;
        }
        // These fields record the replaced drop and the ranks paid for it; emitted, the ore claim
        // and award compare against them.
        frame.event = event;
        frame.entity = dropped;
        frame.paid = snapshot;
        frame.output = new ItemStack(
                frame.material == NaturalHarvestRules.Material.PAPER ? Items.PAPER : expectedItem,
                count);
        frame.experience = NaturalHarvestRules.experience(frame.material, count, xpRank);
        // The entity gets a copy, so output stays unchanged as the reference that emitted and
        // oreCurrent match the entity's item against.
        dropped.setItem(frame.output.copy());
    }

    /** Confirms ownership admission without allowing later callers to replace the reservation. */
    public static void emitted(ServerLevel level, Entity entity, boolean admitted) {
        final var frame = ACTIVE.get();
        // Entities other than the one recorded by ready are ignored and leave the attempt
        // untouched.
        if (frame == null || entity != frame.entity) {
            return;
        }
        // The entity must have been admitted, still be the event's only drop, be registered in the
        // level under its UUID and carry the unchanged output.
        if (!admitted || !frame.current(true) || frame.event == null || frame.event.isCanceled()
                || frame.event.getDrops().size() != 1
                || frame.event.getDrops().getFirst() != entity || entity.level() != level
                || level != frame.level || entity.isRemoved() ||
                level.getEntity(entity.getUUID()) != entity
                || !ItemStack.matches(frame.output, frame.entity.getItem())) {
            frame.attempt.invalidate();
            return;
        }
        if (frame.attempt.emitted()) {
            frame.oreFind();
        }
    }

    @Override
    public void close() {
        // Invalidating the attempt here stops any later award or emission for this frame; the
        // restored outer value was already invalidated by open.
        if (frame != null) {
            frame.attempt.invalidate();
        }
        if (previous == null) {
            ACTIVE.remove();
        } else {
            ACTIVE.set(previous);
        }
        TerminalWoodDropScope.exit();
    }

    private static boolean eligible(ServerLevel level, ServerPlayer player) {
        // Requires the server thread and a connected, living, non-spectator player without instant
        // build, in this level, whom the player list maps to this very instance.
        return player != null
                && level.getServer().isSameThread()
                && player.level() == level
                && player.connection != null
                && !player.hasDisconnected()
                && !player.isRemoved()
                && player.isAlive()
                && !player.isSpectator()
                && !player.getAbilities().instabuild
                && level.getServer().getPlayerList().getPlayer(player.getUUID()) == player;
    }

    static boolean suitable(MeleeReference reference) {
        // Only these nine references qualify; anything else, including null, returns false.
        return reference == MeleeReferences.STONE_AXE
                || reference == MeleeReferences.IRON_FIREAXE
                || reference == MeleeReferences.STEEL_AXE
                || reference == MeleeReferences.IRON_PICKAXE
                || reference == MeleeReferences.STEEL_PICKAXE
                || reference == MeleeReferences.STONE_SHOVEL
                || reference == MeleeReferences.IRON_SHOVEL
                || reference == MeleeReferences.STEEL_SHOVEL
                || reference == MeleeReferences.CLAW_HAMMER;
    }

    public static boolean owns(Entity entity) {
        final var frame = ACTIVE.get();
        return frame != null && frame.entity == entity;
    }

    /** Awards experience on close if the actual break completed, otherwise invalidates the attempt. */
    public static final class Actual implements AutoCloseable {
        private final Frame frame;
        private boolean completed;

        private Actual(Frame frame) {
            this.frame = frame;
        }

        public void completed() {
            this.completed = true;
        }

        @Override
        public void close() {
            if (frame == null) {
                return;
            }
            frame.actual = false;
            if (completed) {
                frame.award();
            } else {
                frame.attempt.invalidate();
            }
        }
    }

    /** Invalidates the attempt on close unless the drop phase completed. */
    public static final class Drops implements AutoCloseable {
        private final Frame frame;
        private boolean completed;

        private Drops(Frame frame) {
            this.frame = frame;
        }

        public void completed() {
            this.completed = true;
        }

        @Override
        public void close() {
            if (frame != null && !completed) {
                frame.attempt.invalidate();
            }
        }
    }

    /**
     * Holds the state of one break. The connection, slot, tick and player tick captured at open
     * let later phases detect any change; hand is the live stack, compared by identity, and before
     * is a copy compared by content.
     */
    private static final class Frame {
        final ServerLevel level;
        final ServerPlayer player;
        final ServerGamePacketListenerImpl connection;
        final NaturalHarvestOrigins.Origin origin;
        final NaturalHarvestRules.Material material;
        final ItemStack hand;
        final ItemStack before;
        final int slot;
        final long tick;
        final NaturalHarvestAttempt attempt = new NaturalHarvestAttempt();
        /**
         * Allows at most one copper find per break, because issue marks itself used on its first
         * call.
         */
        final PowerReserveOreClaim oreClaim = new PowerReserveOreClaim();
        final int playerTick;
        boolean actual;
        ItemStack afterWear;
        ItemStack output;
        ItemEntity entity;
        BlockDropsEvent event;
        CharacterSkillRanks.Snapshot paid;
        long experience;

        Frame(ServerLevel level, ServerPlayer player, NaturalHarvestOrigins.Origin origin,
                ItemStack hand, NaturalHarvestRules.Material material) {
            this.level = level;
            this.player = player;
            this.origin = origin;
            this.hand = hand;
            this.material = material;
            this.before = hand.copy();
            this.connection = player.connection;
            this.slot = player.getInventory().getSelectedSlot();
            this.tick = level.getGameTime();
            this.playerTick = player.tickCount;
        }

        boolean current(boolean requireAppliedWear) {
            // Requiring the same game tick means every phase must run in the tick the break opened
            // in; requireAppliedWear is false only in actual, before afterWear exists.
            return ACTIVE.get() == this
                    && attempt.valid()
                    && NaturalHarvestScope.eligible(level, player)
                    && player.connection == connection
                    && level.getGameTime() == tick
                    && player.getMainHandItem() == hand
                    && hand.getCount() == 1
                    && !hand.isEmpty()
                    && player.getInventory().getSelectedSlot() == slot
                    && (!requireAppliedWear || afterWear != null
                            && ItemStack.matches(afterWear, hand))
                    && NaturalHarvestOrigins.spentStillCurrent(level, origin);
        }

        /**
         * Unlike current, this requires the finished state that award's finish call reached.
         */
        boolean completedCurrent() {
            // Persistence is part of this server transaction: a late disconnect, replacement,
            // item edit, slot change, tick change or terminal attempt transition stops the award.
            return ACTIVE.get() == this
                    && attempt.finished()
                    && NaturalHarvestScope.eligible(level, player)
                    && player.connection == connection
                    && level.getGameTime() == tick
                    && player.getMainHandItem() == hand
                    && hand.getCount() == 1
                    && player.getInventory().getSelectedSlot() == slot
                    && ItemStack.matches(afterWear, hand)
                    && NaturalHarvestOrigins.spentStillCurrent(level, origin);
        }

        boolean oreCurrent() {
            // Adds checks for the ore find: the player's tick count, the connection's
            // back-reference, an exact ItemEntity class, and a drop still registered, carrying
            // output and within two blocks.
            return current(true)
                    && player.tickCount == playerTick
                    && connection.player == player
                    && event != null && !event.isCanceled() && event.getDrops().size() == 1
                    && event.getDrops().getFirst() == entity && entity != null
                    && entity.getClass() == ItemEntity.class && !entity.isRemoved()
                    && entity.level() == level && level.getEntity(entity.getUUID()) == entity
                    && ItemStack.matches(output, entity.getItem())
                    && entity.distanceToSqr(origin.position().getX() + 0.5,
                    origin.position().getY() + 0.5, origin.position().getZ() + 0.5) <= 4D
                    && attempt.valid() && ACTIVE.get() == this;
        }

        void oreFind() {
            // issue emits only on a draw of 0 out of 0..19, one chance in twenty. The emission
            // supplier builds the copper ingot entity but returns the spawn as a Runnable, which
            // issue runs only after its final rank and lease checks.
            oreClaim.issue(material, paid,
                    () -> CharacterProgressionApi.skillRanksSnapshot(
                            level.getServer(), player.getUUID()),
                    this::oreCurrent,
                    () -> level.getRandom().nextInt(20),
                    () -> {
                        final var spawn = new ItemEntity(level,
                                origin.position().getX() + 0.5,
                                origin.position().getY() + 0.5,
                                origin.position().getZ() + 0.5,
                                new ItemStack(Items.COPPER_INGOT));
                        spawn.setDefaultPickUpDelay();
                        return () -> level.addFreshEntity(spawn);
                    });
        }

        void award() {
            // Zero experience skips the award; for example, raw iron with count 1 at rank 5 gives
            // 96000/100000 = 0. finish must accept the transition before any progression read.
            if (!current(true) || experience <= 0) {
                return;
            }
            if (!attempt.finish()) {
                return;
            }
            try {
                if (!completedCurrent()) {
                    return;
                }
                // completedCurrent is checked again around each progression read, so the award
                // only goes out while the break is unchanged.
                final var snapshot = CharacterProgressionApi.snapshot(player.getUUID()).orElse(null);
                if (snapshot == null || !completedCurrent()) {
                    return;
                }
                // A null paid means ranks were unavailable at ready and rank 0 was used, so this
                // comparison is skipped.
                if (paid != null) {
                    // Fresh ranks and the owner revision must still match the values used before emission.
                    final var fresh = CharacterProgressionApi.skillRanksSnapshot(
                            level.getServer(), player.getUUID()).orElse(null);
                    if (!paid.equals(fresh) || snapshot.revision() != paid.ownerRevision()) {
                        return;
                    }
                }
                if (!completedCurrent()) {
                    return;
                }
                CharacterProgressionApi.award(player.getUUID(), new CharacterProgressionApi.AwardRequest(
                        CharacterProgressionApi.AwardSource.HARVEST_CONFIRMED, UUID.randomUUID(),
                        experience, snapshot.revision()));
            } catch (RuntimeException reported) {
                // Experience is optional; a failure here must not undo the completed block removal and drop.
            }
        }
    }
}
