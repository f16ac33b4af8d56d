/*
 * Turns mining damage on iron ore into metal scrap, three pieces spread over the block's damage
 * capacity, and takes the place of the ore's own drops when it breaks. Per-block progress lives in
 * a chunk attachment keyed by packed position, where PLACED marks ore written by a block change,
 * which yields nothing. afterHit advances progress on each eligible hit and drops newly earned
 * pieces. A breaking hit goes through beginFinish, the block drop event, finish and then close:
 * beginFinish pushes a Finish onto the thread-local FINISHING stack and suppressVanillaDuplicate
 * strips raw iron and the ore item from the matching drop event. finish then drops the last pieces
 * plus any completion bonus, but only if the block is gone and its drops were not cancelled.
 */
package de.ixvenia.dtccore.blockhp;

import com.mojang.serialization.Codec;

import de.ixvenia.dtccore.api.BlockHpApi;
import de.ixvenia.dtccore.harvest.IronScrapCompletion;
import de.ixvenia.dtccore.harvest.NaturalHarvestData;
import de.ixvenia.dtccore.registry.ModAttachments;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.tags.ItemTags;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.enchantment.EnchantmentHelper;
import net.minecraft.world.item.enchantment.Enchantments;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.gamerules.GameRules;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.bus.api.SubscribeEvent;
import de.calsator.neofab.fml.common.EventBusSubscriber;
import de.calsator.neofab.neoforge.attachment.AttachmentType;
import de.calsator.neofab.neoforge.common.CommonHooks;
import de.calsator.neofab.neoforge.common.util.FakePlayer;
import de.calsator.neofab.neoforge.event.level.BlockDropsEvent;
import de.calsator.neofab.neoforge.registries.NeoForgeRegistries;
import de.calsator.neofab.neoforge.registries.RegisterEvent;

@EventBusSubscriber(modid = "b7_core")
public final class IronScrapHarvest {
    private static final Identifier PROGRESS = Identifier.fromNamespaceAndPath("b7_core", "iron_scrap_progress");
    private static final Identifier SCRAP = Identifier.fromNamespaceAndPath("b7_core", "metal_scrap");
    private static final Identifier STONE_AXE = Identifier.fromNamespaceAndPath("b7_gear", "stone_axe");
    /**
     * Progress value for ore written by a block change; afterHit and beginFinish give no scrap for
     * it.
     */
    private static final int PLACED = -1;
    /**
     * Scrap pieces that one full damage capacity yields.
     */
    private static final int PIECES = 3;
    /**
     * Per-chunk map from key(position) to damage progress clamped to capacity, or PLACED. The
     * codec accepts values from PLACED upward and decodes into a mutable HashMap so entries can be
     * put, and the attachment is saved only while the map is non-empty.
     */
    private static final AttachmentType<Map<String, Integer>> HISTORY = AttachmentType
            .<Map<String, Integer>>builder(() -> new HashMap<>())
            .serialize(Codec.unboundedMap(Codec.STRING, Codec.intRange(PLACED, Integer.MAX_VALUE))
                    .<Map<String, Integer>>xmap(HashMap::new, Map::copyOf).fieldOf("entries"), history -> !history.isEmpty())
            .build();
    /**
     * Innermost pending finish on this thread; each Finish links to the one it shadowed, so close
     * can restore it.
     */
    private static final ThreadLocal<Finish> FINISHING = new ThreadLocal<>();

    private IronScrapHarvest() {
    }

    @SubscribeEvent
    public static void register(RegisterEvent event) {
        event.register(NeoForgeRegistries.Keys.ATTACHMENT_TYPES, PROGRESS, () -> HISTORY);
    }

    public static void replaced(LevelChunk chunk, BlockPos position, BlockState old, BlockState replacement) {
        // Only server chunks with a real state change that has iron ore on either side are
        // tracked.
        if (!(chunk.getLevel() instanceof ServerLevel) || old == replacement
                || !(ore(old) || ore(replacement))) return;
        String key = key(position);
        // Any ore written by a block change is marked PLACED, including one ore replacing another.
        if (ore(replacement)) {
            chunk.getData(HISTORY).put(key, PLACED);
            chunk.markUnsaved();
            return;
        }

        Map<String, Integer> history = chunk.getExistingDataOrNull(HISTORY);
        // When ore leaves the position its entry is removed, and an emptied map drops the
        // attachment so nothing is saved for the chunk.
        if (history != null && history.remove(key) != null) {
            if (history.isEmpty()) chunk.removeData(HISTORY);
            chunk.markUnsaved();
        }
    }

    static void afterHit(
            ServerLevel level,
            BlockPos position,
            BlockState state,
            ServerPlayer player,
            BlockHpApi.DamageKind kind,
            int applied,
            int capacity
    ) {
        if (!ore(state) || applied <= 0 || capacity <= 0 || !eligible(level, player, state, kind)) return;
        LevelChunk chunk = loaded(level, position);
        // The identity check makes sure the block still holds exactly the state that was hit.
        if (chunk == null || chunk.getBlockState(position) != state) return;
        int current = progress(chunk, position);
        // Placed ore and ore already at full progress yield nothing more.
        if (current == PLACED || current >= capacity) return;
        int after = advance(current, applied, capacity);
        chunk.getData(HISTORY).put(key(position), after);
        chunk.markUnsaved();
        // Only the pieces crossed by this hit drop. For capacity 90, progress 20 gives 20*3/90 = 0
        // pieces; a hit of 15 raises it to 35, which gives 105/90 = 1, so one scrap drops.
        int delta = pieces(after, capacity) - pieces(current, capacity);
        if (delta > 0) deliver(level, position, player, delta);
    }

    static Finish beginFinish(
            ServerLevel level,
            BlockPos position,
            BlockState state,
            ServerPlayer player,
            BlockHpApi.DamageKind kind,
            int applied,
            int capacity,
            boolean applicationSucceeded
    ) {
        // Returns null, meaning no scrap handling, unless ore with positive capacity breaks while
        // block drops are on and its chunk is loaded with the same state.
        if (!ore(state) || capacity <= 0 || !level.getGameRules().get(GameRules.BLOCK_DROPS)) return null;
        LevelChunk chunk = loaded(level, position);
        if (chunk == null || chunk.getBlockState(position) != state) return null;

        int current = progress(chunk, position);
        if (current == PLACED) return null;
        boolean damaged = applied > 0 && eligible(level, player, state, kind);
        int currentPieces = pieces(current, capacity);
        // A finish is still made when this hit earns nothing but earlier hits gave pieces, so the
        // ore's vanilla drops get stripped; with neither, vanilla drops stay untouched.
        if (!damaged && currentPieces == 0) return null;

        int after = damaged ? advance(current, applied, capacity) : current;
        // Pieces earned by this last hit only: with capacity 90, progress 60 (2 pieces) plus 40
        // clamps to 90 (3 pieces), so 1.
        int newDelivered = pieces(after, capacity) - currentPieces;
        // A completion is made only when this hit succeeded, reached full capacity, and the block
        // is an unspent natural cell mined with a qualifying tool.
        IronScrapCompletion completion = applicationSucceeded && damaged && after == capacity
                && hasNaturalRecoveryOrigin(chunk, position, state, player)
                ? new IronScrapCompletion(level, position, player) : null;
        // Pushes onto the thread's stack; the caller then pairs the result with close, which also
        // accepts null.
        Finish finish = new Finish(FINISHING.get(), level, position.immutable(), state, player, newDelivered, completion);
        FINISHING.set(finish);
        return finish;
    }

    @SubscribeEvent(priority = EventPriority.LOWEST, receiveCanceled = true)
    public static void suppressVanillaDuplicate(BlockDropsEvent event) {
        Finish finish = FINISHING.get();
        // Only the innermost finish is compared: level, state and breaker by identity, position by
        // value.
        if (finish != null
                && event.getLevel() == finish.level
                && event.getPos().equals(finish.position)
                && event.getState() == finish.state
                && event.getBreaker() == finish.player) {
            finish.vanillaDrops = event;
            // Raw iron and the ore's own item are removed because scrap takes their place; other
            // drops stay.
            event.getDrops().removeIf(drop -> drop.getItem().is(Items.RAW_IRON)
                    || drop.getItem().is(finish.state.getBlock().asItem()));
        }
    }

    static void finish(Finish finish, BlockHpApi.DestructionOutcome outcome) {
        // vanillaDrops stays null when no matching drop event fired, and that is not treated as
        // cancelled.
        if (finish == null || outcome != BlockHpApi.DestructionOutcome.DESTROYED
                || !finish.level.getBlockState(finish.position).isAir()
                || finish.vanillaDrops != null && finish.vanillaDrops.isCanceled()) return;
        // Scrap is only handed out once the block was actually destroyed and its drops were not cancelled.
        int bonusRawEquivalent = finish.completion == null ? 0 : finish.completion.bonusRawEquivalent();
        // Each raw-iron equivalent of bonus adds three pieces, so 1 remaining piece and a bonus of
        // 2 give 1 + 2*3 = 7 scrap.
        int enrichedPieces = finish.pieces + bonusRawEquivalent * PIECES;
        boolean delivered = enrichedPieces > 0
                && deliver(finish.level, finish.position, finish.player, enrichedPieces);
        // The completion is confirmed only after the scrap was delivered, with 1 + bonus, e.g. 3
        // for a bonus of 2.
        if (delivered && finish.completion != null) {
            finish.completion.afterConfirmedDelivery(
                    1 + bonusRawEquivalent
            );
        }
    }

    static void close(Finish finish) {
        if (finish == null) return;
        // Restores the shadowed finish, or clears the slot at the outermost level, so nested
        // breaks unwind in order.
        if (finish.previous == null) FINISHING.remove();
        else FINISHING.set(finish.previous);
    }

    private static boolean eligible(
            ServerLevel level,
            ServerPlayer player,
            BlockState state,
            BlockHpApi.DamageKind kind
    ) {
        // Only mining by a real, connected, live survival player who is the current player-list
        // entry, on the server thread and with block drops on, counts.
        if (kind != BlockHpApi.DamageKind.MINING
                || player == null
                || player instanceof FakePlayer
                || player.isFakePlayer()
                || player.level() != level
                || !level.getServer().isSameThread()
                || player.connection == null
                || player.hasDisconnected()
                || player.isRemoved()
                || !player.isAlive()
                || player.gameMode.getGameModeForPlayer() != GameType.SURVIVAL
                || level.getServer().getPlayerList().getPlayer(player.getUUID()) != player
                || !level.getGameRules().get(GameRules.BLOCK_DROPS)) return false;

        ItemStack tool = player.getMainHandItem();
        // A stacked tool is refused.
        if (tool.isEmpty() || tool.getCount() != 1) return false;

        Identifier id = BuiltInRegistries.ITEM.getKey(tool.getItem());
        // The stone axe qualifies by identity; pickaxes only when they are correct for this block.
        boolean enrichedTool = STONE_AXE.equals(id)
                || tool.is(ItemTags.PICKAXES) && tool.isCorrectToolForDrops(state);
        if (!enrichedTool) return false;

        // Silk Touch tools get no scrap.
        return EnchantmentHelper.getTagEnchantmentLevel(
                level.registryAccess().lookupOrThrow(Registries.ENCHANTMENT).getOrThrow(Enchantments.SILK_TOUCH),
                tool
        ) == 0;
    }

    private static boolean hasNaturalRecoveryOrigin(
            LevelChunk chunk,
            BlockPos position,
            BlockState state,
            ServerPlayer player
    ) {
        ItemStack tool = player.getMainHandItem();
        MeleeReference reference = MeleeReferences.forStack(tool).orElse(null);
        // Requires an unenchanted pickaxe-tagged item whose melee reference is one of the three
        // listed.
        if (!tool.is(ItemTags.PICKAXES) || !tool.getTagEnchantments().isEmpty()
                || reference != MeleeReferences.STONE_AXE
                        && reference != MeleeReferences.IRON_PICKAXE
                        && reference != MeleeReferences.STEEL_PICKAXE) return false;
        NaturalHarvestData data = chunk.getExistingDataOrNull(ModAttachments.NATURAL_HARVEST);
        NaturalHarvestData.Cell cell = data == null ? null : data.find(position.asLong());
        // The natural cell must be unspent and still record this exact block state.
        return cell != null && !cell.spent() && cell.state().equals(state.toString());
    }

    private static boolean ore(BlockState state) {
        return state.is(Blocks.IRON_ORE) || state.is(Blocks.DEEPSLATE_IRON_ORE);
    }

    private static LevelChunk loaded(ServerLevel level, BlockPos position) {
        // getChunkNow returns only a chunk that is already loaded and never loads one; the shift
        // floors negatives, so x = -1 maps to chunk -1.
        return level.getChunkSource().getChunkNow(position.getX() >> 4, position.getZ() >> 4);
    }

    private static int progress(LevelChunk chunk, BlockPos position) {
        Map<String, Integer> history = chunk.getExistingDataOrNull(HISTORY);
        Integer exact = history == null ? null : history.get(key(position));
        // The block's own history takes precedence over the natural-harvest data.
        if (exact != null) return exact;

        // Without own history, a spent natural cell counts as placed; anything else starts at zero.
        NaturalHarvestData data = chunk.getExistingDataOrNull(ModAttachments.NATURAL_HARVEST);
        NaturalHarvestData.Cell legacyCell = data == null ? null : data.find(position.asLong());
        return legacyCell != null && legacyCell.spent() ? PLACED : 0;
    }

    private static String key(BlockPos position) {
        // The packed position as a decimal string, because the attachment map is keyed by strings.
        return Long.toString(position.asLong());
    }

    private static int advance(int current, int applied, int capacity) {
        // Summed as long so the addition cannot overflow before clamping.
        return (int) Math.min((long) capacity, (long) current + applied);
    }

    private static int pieces(int damage, int capacity) {
        // Floors damage*3/capacity with the product in long. For capacity 10, damage 3 gives 0, 4
        // gives 1, 7 gives 2 and 10 gives 3.
        return (int) (Math.min(capacity, damage) * (long) PIECES / capacity);
    }

    private static boolean deliver(ServerLevel level, BlockPos position, ServerPlayer player, int amount) {
        Vec3 center = Vec3.atCenterOf(position);
        // Places the drop 0.7 blocks from the centre toward the side nearest the player's eyes, so
        // a player above puts it 0.2 above the top face.
        Direction side = Direction.getApproximateNearest(player.getEyePosition().subtract(center));
        Vec3 spawn = center.add(side.getStepX() * 0.70D, side.getStepY() * 0.70D, side.getStepZ() * 0.70D);
        Item item = BuiltInRegistries.ITEM.getValue(SCRAP);
        // The entity is not added here; it goes through the block drop hook below, passed as an
        // air block broken by this player with an empty tool.
        ItemEntity drop = new ItemEntity(level, spawn.x(), spawn.y(), spawn.z(), new ItemStack(item, amount));
        drop.setDefaultPickUpDelay();
        // Delivery counts only if the stack was used up or the entity is present in the level afterwards.
        CommonHooks.handleBlockDrops(
                level,
                position,
                Blocks.AIR.defaultBlockState(),
                null,
                new ArrayList<>(List.of(drop)),
                player,
                ItemStack.EMPTY
        );
        return drop.getItem().isEmpty() || level.getEntity(drop.getUUID()) == drop;
    }

    /**
     * One pending break: previous links the shadowed finish, pieces holds what this break still
     * owes, and suppressVanillaDuplicate fills in vanillaDrops.
     */
    static final class Finish {
        private final Finish previous;
        private final ServerLevel level;
        private final BlockPos position;
        private final BlockState state;
        private final ServerPlayer player;
        private final int pieces;
        private final IronScrapCompletion completion;
        private BlockDropsEvent vanillaDrops;

        Finish(
                Finish previous,
                ServerLevel level,
                BlockPos position,
                BlockState state,
                ServerPlayer player,
                int pieces,
                IronScrapCompletion completion
        ) {
            this.previous = previous;
            this.level = level;
            this.position = position;
            this.state = state;
            this.player = player;
            this.pieces = pieces;
            this.completion = completion;
        }
    }
}
