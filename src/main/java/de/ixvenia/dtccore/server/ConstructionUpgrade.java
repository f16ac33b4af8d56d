/*
 * Adds a five-stage chain of construction blocks (frame, wood, cobblestone, concrete, steel) and
 * lets players upgrade a block one stage at a time by hitting it repeatedly. register creates one
 * block and block item per Stage, plus a concrete mix item, and hooks a creative-tab filler and a
 * right-click listener. The listener sends starter-axe clicks to tryHandle, which counts hits per
 * player in PROGRESS, takes materials located by findPayment, swaps the block and refunds the
 * materials if the swap does not stick. A keyboard block-only click on a frame queues pickupFrame
 * on the server task queue, which checks everything again and drops the frame as an item. A
 * damaged frame hit with the axe is repaired with one plank by repairFrame instead of being
 * upgraded.
 */
package de.ixvenia.dtccore.server;

import de.ixvenia.dtccore.api.BlockHpApi;
import de.ixvenia.dtccore.api.ConstructionUpgradeEvent;
import de.ixvenia.dtccore.api.InteractionIntentContext;
import de.ixvenia.dtccore.blockhp.BlockHpProfile;
import de.ixvenia.dtccore.blockhp.BlockMaterial;
import de.ixvenia.dtccore.item.RepairHammerItem;
import de.ixvenia.dtccore.registry.ModBlocks;
import de.ixvenia.dtccore.registry.ModCreativeTabs;
import de.ixvenia.dtccore.registry.ModItems;

import java.util.ArrayList;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.TickTask;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.tags.ItemTags;
import net.minecraft.util.TriState;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.item.DyeColor;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.bus.api.IEventBus;
import de.calsator.neofab.neoforge.common.CommonHooks;
import de.calsator.neofab.neoforge.common.NeoForge;
import de.calsator.neofab.neoforge.event.BuildCreativeModeTabContentsEvent;
import de.calsator.neofab.neoforge.event.entity.player.PlayerInteractEvent;
import de.calsator.neofab.neoforge.registries.DeferredBlock;
import de.calsator.neofab.neoforge.registries.DeferredItem;

/**
 * Upgrades construction blocks stage by stage through repeated hammer or starter-axe hits,
 * and handles picking up construction frames.
 */
public final class ConstructionUpgrade {
    /**
     * Hits needed to finish an upgrade: the starter axe needs 3 on a frame and 4 on later stages,
     * while a repair hammer needs 2 on any stage.
     */
    private static final int FRAME_AXE_HITS_REQUIRED = 3;
    private static final int AXE_HITS_REQUIRED = 4;
    private static final int HAMMER_HITS_REQUIRED = 2;
    private static final int MIN_HIT_INTERVAL = 4;
    /**
     * Measured in game ticks: a hit more than 100 ticks after the last recorded hit starts a new
     * session at hit 1.
     */
    private static final int PROGRESS_TIMEOUT = 100;
    /**
     * Registry key that isStarterAxe compares against the item's key, so only this exact item
     * counts as the starter axe.
     */
    private static final Identifier STARTER_AXE =
            Identifier.fromNamespaceAndPath("b7_gear", "stone_axe");
    /**
     * An EnumMap iterates in ordinal order, so both the creative tab entries and the scan in
     * stage() run from FRAME to STEEL.
     */
    private static final Map<Stage, DeferredBlock<Block>> BLOCKS = new EnumMap<>(Stage.class);
    /**
     * Keyed by the player object and holding at most one session per player; a new session for a
     * different block overwrites the old one.
     */
    private static final Map<ServerPlayer, Progress> PROGRESS = new WeakHashMap<>();
    /**
     * Assigned only in register, so addCreativeEntries and materialFor(CONCRETE) depend on
     * register having run first.
     */
    private static DeferredItem<Item> concreteMix;

    private ConstructionUpgrade() {
    }

    /**
     * The block and item registration must happen before the deferred registers fire. The
     * right-click listener runs at LOWEST priority so other listeners act first, and it returns
     * early if one of them cancelled the event.
     */
    public static void register(IEventBus eventBus) {
        for (Stage stage : Stage.values()) {
            DeferredBlock<Block> block = ModBlocks.BLOCKS.registerSimpleBlock(stage.id,
                    () -> BlockBehaviour.Properties.ofFullCopy(stage.template).strength(stage.hardness));
            BLOCKS.put(stage, block);
            ModItems.ITEMS.registerSimpleBlockItem(block);
        }
        concreteMix = ModItems.ITEMS.registerSimpleItem("construction_concrete_mix");
        eventBus.addListener(ConstructionUpgrade::addCreativeEntries);
        NeoForge.EVENT_BUS.addListener(EventPriority.LOWEST, ConstructionUpgrade::onConstructionInteract);
    }

    /**
     * Adds entries only to this mod's own tab; every other tab event is ignored.
     */
    private static void addCreativeEntries(BuildCreativeModeTabContentsEvent event) {
        if (event.getTab() == ModCreativeTabs.DTC_CORE.get()) {
            for (DeferredBlock<Block> block : BLOCKS.values()) {
                event.accept(block.get());
            }
            event.accept(concreteMix.get());
        }
    }

    /**
     * Returns null for any block outside the chain; the isBound check keeps an unbound deferred
     * block from being resolved.
     */
    private static Stage stage(BlockState state) {
        for (Map.Entry<Stage, DeferredBlock<Block>> entry : BLOCKS.entrySet()) {
            if (entry.getValue().isBound() && state.is(entry.getValue().get())) {
                return entry.getKey();
            }
        }
        return null;
    }

    /**
     * Gives the HP profile of a construction block, or null for any other block, so callers must
     * check for null.
     */
    public static BlockHpProfile profile(BlockState state) {
        Stage stage = stage(state);
        return stage == null ? null : stage.profile;
    }

    private static boolean isStarterAxe(ItemStack stack) {
        return STARTER_AXE.equals(BuiltInRegistries.ITEM.getKey(stack.getItem()));
    }

    /**
     * Handles only main-hand clicks by server-side players. Of the two upgrade tools, this
     * listener routes only the starter axe.
     */
    private static void onConstructionInteract(PlayerInteractEvent.RightClickBlock event) {
        if (event.isCanceled()
                || event.getHand() != InteractionHand.MAIN_HAND
                || !(event.getEntity() instanceof ServerPlayer player)) {
            return;
        }
        boolean handled;
        // A keyboard block-only click tries a frame pickup unless block use was denied; any other
        // click tries an axe upgrade unless item use was denied.
        if (InteractionIntentContext.isKeyboardBlockOnly(event)) {
            handled = event.getUseBlock() != TriState.FALSE
                    && queueFramePickup(player, event.getPos());
        } else {
            ItemStack stack = player.getMainHandItem();
            handled = event.getUseItem() != TriState.FALSE
                    && isStarterAxe(stack)
                    && tryHandle(player, event.getPos(), InteractionHand.MAIN_HAND, stack);
        }
        // Cancelling with SUCCESS_SERVER stops the normal block and item use from also running on
        // the handled click.
        if (handled) {
            event.setCancellationResult(InteractionResult.SUCCESS_SERVER);
            event.setCanceled(true);
        }
    }

    /**
     * Returns true only on the server thread, for a loaded position that holds a frame. The state
     * captured here is compared again later, so a block that changes in the meantime cancels the
     * pickup.
     */
    private static boolean queueFramePickup(ServerPlayer player, BlockPos position) {
        ServerLevel level = player.level();
        MinecraftServer server = level.getServer();
        if (!server.isSameThread() || !level.isLoaded(position)) return false;
        BlockState state = level.getBlockState(position);
        if (stage(state) != Stage.FRAME) return false;
        // Copies the position in case the caller passes a mutable BlockPos that is reused after
        // this returns.
        BlockPos targetPos = position.immutable();
        // Defers the removal to the server task queue instead of changing the world inside the
        // interaction event.
        server.schedule(new TickTask(server.getTickCount(), () -> pickupFrame(player, level, targetPos, state)));
        return true;
    }
    /**
     * The world and the player may change before the task runs, so dimension, block state,
     * connection, open menu, item use, permissions and reach are all checked again. If any check
     * fails, the task returns silently.
     */
    private static void pickupFrame(ServerPlayer player, ServerLevel level, BlockPos position, BlockState state) {
        if (player.level() != level || !level.isLoaded(position)
                || level.getBlockState(position) != state
                || player.connection == null
                || player.hasDisconnected()
                || player.isFakePlayer()
                || player.containerMenu != player.inventoryMenu
                || player.isUsingItem()
                || !canWork(player) || !canReachAndModify(player, position)
                || level.getBlockState(position) != state) return;
        // A frame with a recorded HP snapshot counts as damaged and cannot be picked up.
        if (BlockHpApi.snapshot(level, position).isPresent()) {
            player.sendOverlayMessage(Component.translatable("hud.b7_core.construction.frame_damaged"));
            return;
        }
        // If the removal fails, nothing drops and progress stays untouched.
        if (!level.removeBlock(position, false)) return;
        PROGRESS.remove(player);
        Vec3 center = Vec3.atCenterOf(position);
        // A single item of the frame block is spawned at the block centre and passed through the
        // drop hook with the player and an empty tool, so drop handlers can change it.
        ItemEntity drop = new ItemEntity(level, center.x(), center.y(), center.z(), new ItemStack(state.getBlock()));
        drop.setDefaultPickUpDelay();
        CommonHooks.handleBlockDrops(level, position, state, null,
                new ArrayList<>(List.of(drop)), player, ItemStack.EMPTY);
    }

    /**
     * Players who are dead, spectating, removed or without build rights are refused.
     */
    private static boolean canWork(ServerPlayer player) {
        // Block repair and timed interactions are mutually exclusive with construction work.
        return player.isAlive() && !player.isSpectator() && !player.isRemoved()
                && player.getAbilities().mayBuild
                && !BlockRepairService.isActive(player)
                && !TimedInteractionService.isActive(player);
    }

    /**
     * The player's 4-block ray pick must hit exactly this position, and the position must also be
     * in interaction range and pass the world's and BlockHpApi's modify checks.
     */
    static boolean canReachAndModify(ServerPlayer player, BlockPos position) {
        return player.pick(4.0, 1f, false)
                instanceof BlockHitResult hit
                && hit.getType() == HitResult.Type.BLOCK
                && position.equals(hit.getBlockPos())
                && player.isWithinBlockInteractionRange(position, 0.0)
                && player.level().mayInteract(player, position)
                && BlockHpApi.canModify(player, player.level(), position);
    }

    /** Handles a repair hammer or the starter stone axe used on a construction block; returns whether the interaction was handled. */
    public static boolean tryHandle(ServerPlayer player, BlockPos position, InteractionHand hand, ItemStack stack) {
        // Returning false leaves the click to other handlers. Returning true consumes it, even
        // when the action is refused.
        ServerLevel level = player.level();
        boolean starterAxeUse = hand == InteractionHand.MAIN_HAND && isStarterAxe(stack);
        // A repair hammer counts in either hand, but the starter axe counts only in the main hand.
        if (!(stack.getItem() instanceof RepairHammerItem) && !starterAxeUse) return false;
        // Shifting by 4 turns block coordinates into chunk coordinates, which are 16 blocks wide,
        // so an unloaded chunk is skipped without loading it.
        if (!level.getServer().isSameThread()
                || !level.hasChunk(position.getX() >> 4, position.getZ() >> 4)) return false;
        BlockState source = level.getBlockState(position);
        Stage current = stage(source);
        if (current == null) return false;
        // If the player cannot work or the held stack changed, the click is consumed but any
        // progress is kept.
        if (!canWork(player) || player.getItemInHand(hand) != stack) return true;
        // Losing reach or a changed block ends the session so old hits are not carried over.
        if (!canReachAndModify(player, position)
                || level.getBlockState(position) != source
                || player.getItemInHand(hand) != stack) {
            PROGRESS.remove(player);
            return true;
        }
        // A block counts as damaged when its current HP is below max HP. For the axe on a frame,
        // any stored milli-HP damage also counts.
        BlockHpApi.Snapshot snapshot = BlockHpApi.snapshot(level, position).orElse(null);
        boolean damaged = snapshot != null && (
                snapshot.currentHp() < snapshot.profile().maxHp()
                        || starterAxeUse && current == Stage.FRAME && snapshot.diskRecord().damageMilliHp() > 0);
        if (damaged) {
            // Damaged blocks are not upgraded; a damaged frame is repaired with the axe instead.
            PROGRESS.remove(player);
            if (starterAxeUse && current == Stage.FRAME) {
                repairFrame(player, position, stack, snapshot.profile().maxHp());
                return true;
            }
            // A damaged block under any other tool or stage is not consumed here.
            return false;
        }
        // STEEL is the last stage, which also keeps the ordinal + 1 below from running past the
        // end.
        if (current == Stage.STEEL) {
            player.sendOverlayMessage(Component.translatable("hud.b7_core.construction.maximum"));
            return true;
        }
        // For example, a WOOD block yields next = STONE, which costs 10 cobblestone.
        Stage next = Stage.values()[current.ordinal() + 1];
        Item material = materialFor(next);
        // Players with infinite materials pay nothing. A null result means the inventory lacks the
        // full cost.
        List<Payment> payments = player.hasInfiniteMaterials()
                ? List.of()
                : findPayment(player, next, material, next.cost);
        if (payments == null) {
            PROGRESS.remove(player);
            player.sendOverlayMessage(Component.translatable(
                    "hud.b7_core.construction.material",
                    next.cost,
                    next == Stage.WOOD
                            ? Component.translatable("item.b7_core.construction_wood_material")
                            : material.getDefaultInstance().getHoverName()));
            return true;
        }

        // A hit continues the session only if it hits the same dimension, position, stage, hand
        // and stack object within 100 ticks. For example, a hammer hit on stone at tick 1000
        // records 1 of 2, and a hit at tick 1050 completes the upgrade. A second hit at tick 1101
        // instead starts over at 1.
        long now = level.getGameTime();
        Progress previous = PROGRESS.get(player);
        boolean sameSession = previous != null
                && previous.dimension().equals(level.dimension().identifier())
                && previous.position().equals(position)
                && previous.stage() == current
                && previous.hand() == hand
                && previous.tool() == stack
                && now >= previous.tick()
                && now - previous.tick() <= PROGRESS_TIMEOUT;
        // Hits faster than the tool's swing interval are ignored without resetting progress.
        if (sameSession
                && now - previous.tick() < B7Schlagtempo.abstand(stack)) return true;
        // The first hit of a session counts as 1.
        int hit = sameSession ? previous.hits() + 1 : 1;
        int required = !starterAxeUse
                ? HAMMER_HITS_REQUIRED
                : current == Stage.FRAME ? FRAME_AXE_HITS_REQUIRED : AXE_HITS_REQUIRED;
        // Every counted hit plays the sound, including the one that finishes the upgrade.
        level.playSound(null, position, SoundEvents.ANVIL_USE, SoundSource.BLOCKS, 0.22f, 1.25f);
        // Unfinished hits store a fresh Progress with the current tick, so the 100-tick window
        // restarts after each hit.
        if (hit < required) {
            PROGRESS.put(player, new Progress(level.dimension().identifier(), position.immutable(), current,
                    hand, stack, now, hit));
            player.sendOverlayMessage(Component.translatable(
                    "hud.b7_core.construction.progress", hit, required));
            return true;
        }

        // Before paying, each payment slot must still hold the same stack object with enough
        // items, so a partial charge cannot happen.
        PROGRESS.remove(player);
        BlockState replacement = BLOCKS.get(next).get().defaultBlockState();
        if (level.getBlockState(position) != source || player.getItemInHand(hand) != stack) return true;
        for (Payment payment : payments) {
            if (player.getInventory().getItem(payment.slot()) != payment.stack()
                    || payment.stack().getCount() < payment.amount()) return true;
        }
        // Items are taken first. The finally block puts them back whenever the new block is not in
        // place, even if setBlock throws.
        for (Payment payment : payments) payment.stack().shrink(payment.amount());
        try {
            level.setBlock(position, replacement, Block.UPDATE_ALL);
        } finally {
            if (level.getBlockState(position) != replacement) {
                // Refund the payment if the replacement block did not stick.
                for (Payment payment : payments) payment.stack().grow(payment.amount());
            }
        }
        if (level.getBlockState(position) != replacement) return true;
        // The upgraded block starts at full HP under its new profile; the tool then loses one
        // durability point unless the player has infinite materials.
        BlockHpApi.resetToFullHp(level, position);
        player.getInventory().setChanged();
        if (!player.hasInfiniteMaterials()) {
            stack.hurtAndBreak(1, player, hand == InteractionHand.MAIN_HAND
                    ? EquipmentSlot.MAINHAND : EquipmentSlot.OFFHAND);
        }
        player.sendOverlayMessage(Component.translatable(
                "hud.b7_core.construction.upgraded", replacement.getBlock().getName()));
        // Other code is told about the upgrade through an event carrying the registry keys of the
        // old and new blocks.
        NeoForge.EVENT_BUS.post(new ConstructionUpgradeEvent(player, position,
                BuiltInRegistries.BLOCK.getKey(source.getBlock()),
                BuiltInRegistries.BLOCK.getKey(replacement.getBlock())));
        return true;
    }

    /**
     * Declaration order is the upgrade order, since tryHandle gets the next stage from ordinal +
     * 1. cost is the number of items paid to reach that stage, so FRAME's 0 is never used. The
     * last two constructor values give the HP profile's max HP and decay rate.
     */
    private enum Stage {
        FRAME("construction_frame", Blocks.OAK_PLANKS, 0.6f, 0, BlockMaterial.WOOD,
                100, 0.00),
        WOOD("construction_wood", Blocks.OAK_PLANKS, 2f, 8, BlockMaterial.WOOD,
                300, 0.05),
        STONE("construction_cobblestone", Blocks.COBBLESTONE, 2f, 10, BlockMaterial.MASONRY,
                1500, 0.15),
        CONCRETE("construction_concrete", Blocks.CONCRETE.pick(DyeColor.GRAY), 3f, 10, BlockMaterial.CONCRETE,
                5000, 0.25),
        STEEL("construction_steel", Blocks.IRON_BLOCK, 5f, 10, BlockMaterial.STEEL,
                10000, 0.45);

        final String id;
        final Block template;
        final float hardness;
        final int cost;
        final BlockHpProfile profile;

        Stage(String id, Block template, float hardness, int cost,
                BlockMaterial material, int maxHp, double decayRate) {
            this.id = id;
            this.template = template;
            this.hardness = hardness;
            this.cost = cost;
            this.profile = new BlockHpProfile(id, material, maxHp, decayRate);
        }
    }

    // An inventory slot, the stack found there and the amount to take from it.
    private record Payment(int slot, ItemStack stack, int amount) {
    }

    /**
     * tool is compared by identity, so swapping to an equal stack ends the session.
     */
    private record Progress(Identifier dimension, BlockPos position, Stage stage, InteractionHand hand,
                            ItemStack tool, long tick, int hits) {
    }

    /**
     * Takes one plank of any kind before repairing and hands it back if BlockHpApi.repair reports
     * 0 repaired. The tool always loses durability from the main hand, because only the main-hand
     * axe path calls this.
     */
    private static void repairFrame(ServerPlayer player, BlockPos position, ItemStack stack, int repairAmount) {
        List<Payment> payments = player.hasInfiniteMaterials()
                ? List.of()
                : findPayment(player, Stage.WOOD, Items.OAK_PLANKS, 1);
        if (payments == null) {
            player.sendOverlayMessage(Component.translatable("hud.b7_core.construction.frame_repair_material"));
            return;
        }
        for (Payment payment : payments) payment.stack().shrink(payment.amount());
        if (BlockHpApi.repair(player.level(), position, repairAmount) == 0) {
            for (Payment payment : payments) payment.stack().grow(payment.amount());
            return;
        }
        player.getInventory().setChanged();
        if (!player.hasInfiniteMaterials()) {
            stack.hurtAndBreak(1, player, EquipmentSlot.MAINHAND);
        }
        player.level().playSound(null, position, SoundEvents.ANVIL_USE, SoundSource.BLOCKS, 0.22f, 1.25f);
        player.sendOverlayMessage(Component.translatable("hud.b7_core.construction.frame_repaired"));
    }

    /**
     * FRAME is never an upgrade target, so tryHandle never reaches the exception. For WOOD,
     * payment matches the planks tag and the material message uses its own key, so the oak planks
     * returned here are not what is checked.
     */
    private static Item materialFor(Stage stage) {
        return switch (stage) {
            case FRAME -> throw new IllegalArgumentException("Frame is crafted");
            case WOOD -> Items.OAK_PLANKS;
            case STONE -> Items.COBBLESTONE;
            case CONCRETE -> concreteMix.get();
            // Falls back to iron ingots when forged steel is not registered.
            case STEEL -> BuiltInRegistries.ITEM.getOptional(
                    Identifier.fromNamespaceAndPath("b7_survival", "forged_steel")).orElse(Items.IRON_INGOT);
        };
    }

    /**
     * Scans the main inventory slots in order and takes items greedily. For example, if 10
     * cobblestone are needed and slot 2 holds 6 while slot 5 holds 64, the result is (2, 6) and
     * (5, 4). It returns null if the items run short and an empty list if amount is 0. The stored
     * stack references are what the identity checks in tryHandle compare.
     */
    private static List<Payment> findPayment(ServerPlayer player, Stage stage, Item material, int amount) {
        Inventory inventory = player.getInventory();
        List<Payment> payments = new ArrayList<>();
        int remaining = amount;
        for (int slot = 0; slot < Inventory.INVENTORY_SIZE && remaining > 0; slot++) {
            ItemStack candidate = inventory.getItem(slot);
            if (stage == Stage.WOOD ? candidate.is(ItemTags.PLANKS) : candidate.is(material)) {
                int used = Math.min(remaining, candidate.getCount());
                payments.add(new Payment(slot, candidate, used));
                remaining -= used;
            }
        }
        return remaining == 0 ? payments : null;
    }
}
