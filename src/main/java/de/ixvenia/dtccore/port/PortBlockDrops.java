/*
 * Routes a broken block's item drops through a capture, a listener event and the harvest hooks
 * before they enter the level. dropResources installs a thread-local list, runs the loot and drop
 * calls so that capture() diverts ItemEntity instances into that list, and then restores the
 * previous list. It then passes the captured items to handleBlockDrops. That method opens a
 * NaturalHarvestScope and, inside DirectHarvest.drops, fires an Event to the listeners, spawns the
 * remaining drops and calls spawnAfterBreak, unless a listener canceled the event.
 */
package de.ixvenia.dtccore.port;

import de.ixvenia.dtccore.harvest.DirectHarvest;
import de.ixvenia.dtccore.harvest.NaturalHarvestScope;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Consumer;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;

/**
 * Forge drop pipeline for DTC Core's block-breaking systems.
 * <p>
 * Captures the item entities a block drops and routes them through
 * {@link de.ixvenia.dtccore.harvest.NaturalHarvestScope}.
 */
public final class PortBlockDrops {

    /**
     * Per-thread list for the active capture, or null when none is active. dropResources saves and
     * restores the previous value, so captures nest and an inner capture collects only its own
     * drops.
     */
    private static final ThreadLocal<List<ItemEntity>> CAPTURE = new ThreadLocal<>();
    private static final List<Consumer<Event>> LISTENERS = new CopyOnWriteArrayList<>();

    private PortBlockDrops() {
    }

    public static void addListener(Consumer<Event> listener) {
        LISTENERS.add(listener);
    }

    /**
     * Called by the shared entity spawn interceptor; while a drop capture is active,
     * item entities are collected instead of entering the level.
     */
    public static boolean capture(Entity entity) {
        // Returns true only when the entity was taken into the capture list; other entity types,
        // and any call made outside a capture, return false.
        List<ItemEntity> out = CAPTURE.get();
        if (out != null && entity instanceof ItemEntity item) {
            out.add(item);
            return true;
        }
        return false;
    }

    /**
     * Preserve vanilla drop-resource behavior while letting the harvest scope
     * handle the dropped ItemEntity objects it creates.
     */
    public static void dropResources(BlockState state, ServerLevel level, BlockPos pos,
                                     BlockEntity blockEntity, Entity breaker, ItemStack tool,
                                     boolean dropExperience) {
        List<ItemEntity> parent = CAPTURE.get();
        ArrayList<ItemEntity> captured = new ArrayList<>();
        CAPTURE.set(captured);
        try {
            // Each stack returned by Block.m_49874_ is passed to Block.m_49840_ while captured is
            // installed, so any ItemEntity that reaches capture() lands in captured instead of the
            // level.
            Block.m_49874_(state, level, pos, blockEntity, breaker, tool)
                    .forEach(stack -> Block.m_49840_(level, pos, stack));
        } finally {
            // Restoring in finally means an exception cannot leave this thread's capture pointing
            // at captured: the outer list is reinstated if there is one, and otherwise the slot is
            // cleared.
            if (parent == null) {
                CAPTURE.remove();
            } else {
                CAPTURE.set(parent);
            }
        }
        // Runs after the restore, so the level.m_7967_ calls in handleInner are no longer diverted
        // into this capture; the items enter the level, or an outer capture if one is active.
        handleBlockDrops(level, pos, state, blockEntity, captured, breaker, tool, dropExperience);
    }

    /**
     * Fires an {@link Event} exposing the captured drops, then, unless it is canceled,
     * spawns the drops and calls {@link BlockState#m_222967_ spawnAfterBreak}.
     */
    public static void handleBlockDrops(ServerLevel level, BlockPos pos, BlockState state,
                                        BlockEntity blockEntity, List<ItemEntity> drops,
                                        Entity breaker, ItemStack tool, boolean dropExperience) {
        // scope.completed() is reached only when DirectHarvest.drops returns normally; on an
        // exception the try-with-resources still closes the scope.
        try (NaturalHarvestScope.Drops scope = NaturalHarvestScope.drops(
                level, pos, state, blockEntity, breaker, tool)) {
            // The lambda ignores args and returns null. The array gives DirectHarvest the call
            // arguments, while handleInner works from the enclosing locals.
            DirectHarvest.drops(args -> {
                handleInner(level, pos, state, blockEntity, drops, breaker, tool, dropExperience);
                return null;
            }, new Object[]{level, pos, state, blockEntity, drops, breaker, tool});
            scope.completed();
        }
    }

    private static void handleInner(ServerLevel level, BlockPos pos, BlockState state,
                                    BlockEntity blockEntity, List<ItemEntity> drops,
                                    Entity breaker, ItemStack tool, boolean dropExperience) {
        // The event wraps the same drops list, so items that listeners add or remove change what
        // the loop below spawns.
        Event event = new Event(level, pos, state, blockEntity, drops, breaker, tool);
        for (Consumer<Event> listener : LISTENERS) {
            listener.accept(event);
        }
        if (event.isCanceled()) {
            return;
        }
        // NaturalHarvestScope sees the final event, after all listeners have run and before any
        // item is spawned.
        NaturalHarvestScope.ready(event);
        for (ItemEntity item : event.getDrops()) {
            // Each item is added via level.m_7967_ inside DirectHarvest.emission, in list order.
            // The Boolean result goes to both NaturalHarvestScope.emitted and
            // DirectHarvest.afterEmission.
            boolean added = (Boolean) DirectHarvest.emission(args -> level.m_7967_(item),
                    new Object[]{level, item});
            NaturalHarvestScope.emitted(level, item, added);
            DirectHarvest.afterEmission(level, item, added);
        }
        // spawnAfterBreak runs only for events that were not canceled, after every drop has been
        // emitted, and it runs even when the list is empty.
        state.m_222967_(level, pos, tool, dropExperience);
    }

    /**
     * Cancelable event for {@link PortBlockDrops#handleBlockDrops}.
     * Mutating {@code drops} changes what actually spawns; cancelling suppresses
     * everything, including {@code spawnAfterBreak}.
     */
    public static final class Event {

        private final ServerLevel level;
        private final BlockPos pos;
        private final BlockState state;
        private final BlockEntity blockEntity;
        private final List<ItemEntity> drops;
        private final Entity breaker;
        private final ItemStack tool;

        private boolean canceled;

        Event(ServerLevel level, BlockPos pos, BlockState state, BlockEntity blockEntity,
              List<ItemEntity> drops, Entity breaker, ItemStack tool) {
            this.level = level;
            this.pos = pos;
            this.state = state;
            this.blockEntity = blockEntity;
            this.drops = drops;
            this.breaker = breaker;
            this.tool = tool;
        }

        public ServerLevel getLevel() {
            return this.level;
        }

        public BlockPos getPos() {
            return this.pos;
        }

        public BlockState getState() {
            return this.state;
        }

        public BlockEntity getBlockEntity() {
            return this.blockEntity;
        }

        /**
         * Mutable drop list: add entries to spawn extras, remove entries to suppress them.
         */
        public List<ItemEntity> getDrops() {
            return this.drops;
        }

        public Entity getBreaker() {
            return this.breaker;
        }

        public ItemStack getTool() {
            return this.tool;
        }

        public boolean isCanceled() {
            return this.canceled;
        }

        public void setCanceled(boolean canceled) {
            this.canceled = canceled;
        }
    }
}
