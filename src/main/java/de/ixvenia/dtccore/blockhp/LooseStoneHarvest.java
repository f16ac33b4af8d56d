/*
 * Pays out loose stone items when a real player with an empty main hand damages a qualifying
 * stone-like block, and records per position in a chunk attachment how many items it has already
 * paid. The hit handling calls before() to capture the block's damage and earlier payouts, then
 * after() with the damage result; after() pays one item for each 10,000 milli-HP boundary crossed,
 * capped per position. replaced() runs on block changes: it marks positions where a stone block
 * newly appears so they never pay, and drops entries once a position no longer holds stone. Each
 * of these steps first hands the same event to StarterWoodHarvest.
 */
package de.ixvenia.dtccore.blockhp;

import com.mojang.serialization.Codec;

import de.calsator.neofab.Bruecke2;
import net.neoforged.bus.api.SubscribeEvent;
import de.calsator.neofab.fml.common.EventBusSubscriber;
import de.calsator.neofab.neoforge.attachment.AttachmentType;
import de.calsator.neofab.neoforge.common.CommonHooks;
import de.calsator.neofab.neoforge.common.Tags;
import de.calsator.neofab.neoforge.common.util.FakePlayer;
import de.calsator.neofab.neoforge.registries.NeoForgeRegistries;
import de.calsator.neofab.neoforge.registries.RegisterEvent;
import de.calsator.neofab.zusatz.Zusatz;
import de.ixvenia.dtccore.B7Kollision;
import de.ixvenia.dtccore.api.BlockHpApi;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.component.DataComponents;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.tags.TagKey;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.component.ItemLore;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.ConcretePowderBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.gamerules.GameRules;
import net.minecraft.world.phys.Vec3;

/// Lose Steinbrocken aus Steinbloecken, die mit leerer Hand bearbeitet werden.
@EventBusSubscriber(modid = "b7_core")
public final class LooseStoneHarvest {
    /**
     * Used both to register the item and to look it up again when paying out.
     */
    public static final Identifier ITEM = Identifier.fromNamespaceAndPath("b7_core", "loose_stone");
    private static final Identifier RUNTIME_STONE =
            Identifier.fromNamespaceAndPath("b7_core", "runtime_stone");
    /**
     * Blocks in this tag qualify whatever material their HP profile reports, provided the
     * exclusions in stoneProfile pass.
     */
    private static final TagKey<Block> STONE_MATERIALS = TagKey.create(
            Registries.BLOCK, Identifier.fromNamespaceAndPath("b7_core", "loose_stone_materials"));
    /**
     * Damage in milli-HP per item paid; going from 8,000 to 21,000 crosses two boundaries (0 to
     * 2), so two items.
     */
    private static final int STEP = 10_000;
    private static final int LIMIT = 2;
    /**
     * Sentinel count for positions where a stone block was placed by a change; before() refuses
     * these, and the codec range -1..2 admits it.
     */
    private static final int REPLACED = -1;
    /**
     * Per-chunk map from packed position string to payout count or REPLACED; loading wraps into a
     * HashMap so callers can mutate it, saving writes an immutable copy, and an empty map is not
     * serialized.
     */
    private static final AttachmentType<Map<String, Integer>> HISTORY =
            AttachmentType.<Map<String, Integer>>builder(() -> new HashMap<>())
                    .serialize(Codec.unboundedMap(Codec.STRING, Codec.intRange(REPLACED, LIMIT))
                            .<Map<String, Integer>>xmap(HashMap::new, Map::copyOf).fieldOf("entries"), value -> !value.isEmpty())
                    .build();

    /**
     * Pre-hit state: either only wood is set (wood path, other fields zero) or wood is null and
     * the stone fields hold damage, prior payouts, observed state and max HP.
     */
    record Attempt(int damage, int awarded, BlockState state, int maxHp, StarterWoodHarvest.Attempt wood) {}

    private LooseStoneHarvest() {}

    @SubscribeEvent
    public static void register(RegisterEvent event) {
        event.register(Registries.ITEM, ITEM, () -> new Item(new Item.Properties()
                .setId(ResourceKey.create(Registries.ITEM, ITEM))
                .component(DataComponents.LORE, new ItemLore(List.of(
                        Component.translatable("item.b7_core.loose_stone.hint"),
                        Component.translatable("item.b7_core.loose_stone.recipe"))))));
        event.register(NeoForgeRegistries.Keys.ATTACHMENT_TYPES, RUNTIME_STONE, () -> HISTORY);
    }

    /**
     * The identity check skips no-op updates and client-side chunks; otherwise the new state
     * decides between marking and clearing.
     */
    public static void replaced(LevelChunk chunk, BlockPos pos, BlockState previous, BlockState now) {
        StarterWoodHarvest.onReplaced(chunk, pos, previous, now);
        if (!(chunk.getLevel() instanceof ServerLevel level) || previous == now) return;
        String key = key(pos);
        // A stone block appearing here is tagged REPLACED, even if a count existed, so placed
        // blocks cannot be farmed.
        if (stoneProfile(level, pos, now) != null) {
            Map<String, Integer> values = Zusatz.getData(chunk, HISTORY);
            values.put(key, REPLACED);
            chunk.markUnsaved();
            return;
        }
        // Removing a missing key or having no attachment leaves the chunk untouched; an emptied
        // map is removed so the chunk carries no dead data.
        Map<String, Integer> values = Zusatz.getExistingDataOrNull(chunk, HISTORY);
        if (values == null || values.remove(key) == null) return;
        if (values.isEmpty()) Zusatz.removeData(chunk, HISTORY);
        chunk.markUnsaved();
    }

    /**
     * Returns null whenever no payout may follow: fake players, anything in the main hand, a hit
     * outside the start block, or block drops disabled.
     */
    static Attempt before(ServerPlayer player, BlockPos hit, Direction side, BlockPos start, BlockState observed) {
        StarterWoodHarvest.Attempt wood = StarterWoodHarvest.before(player, hit, start, observed);
        if (wood != null) return new Attempt(0, 0, null, 0, wood);
        ServerLevel level = player.level();
        if (Bruecke2.isFakePlayer(player) || player instanceof FakePlayer
                || !player.getMainHandItem().isEmpty() || !hit.equals(start)
                || !level.getGameRules().get(GameRules.BLOCK_DROPS)) return null;
        // getChunkNow only returns loaded chunks; >> 4 converts block to chunk coordinates.
        LevelChunk chunk = level.getChunkSource().getChunkNow(hit.getX() >> 4, hit.getZ() >> 4);
        if (chunk == null) return null;
        Map<String, Integer> values = Zusatz.getExistingDataOrNull(chunk, HISTORY);
        // No attachment or no entry counts as zero payouts so far.
        int awarded = values == null ? 0 : values.getOrDefault(key(hit), 0);
        if (awarded == REPLACED || awarded >= LIMIT) return null;

        BlockHpProfile profile = stoneProfile(level, hit, observed);
        if (profile == null) return null;
        // Without a damage snapshot the block is untouched, so damage is 0 and max HP comes from
        // the resolved profile.
        BlockHpApi.Snapshot old = BlockHpApi.snapshot(level, hit).orElse(null);
        int damage = old == null ? 0 : old.diskRecord().damageMilliHp();
        int maxHp = old == null ? profile.maxHp() : old.profile().maxHp();
        return new Attempt(damage, awarded, observed, maxHp, null);
    }

    static void after(ServerPlayer player, BlockPos hit, Direction side, Attempt before,
            BlockHpApi.DamageResult result) {
        if (before != null && before.wood() != null) {
            StarterWoodHarvest.after(player, hit, side, before.wood(), result);
            return;
        }
        // The hand must still be empty after the hit, and the hit must have actually applied
        // damage.
        if (before == null || !result.accepted() || result.damageApplied() <= 0
                || !player.getMainHandItem().isEmpty()) return;

        // A destroyed block counts as fully damaged (maxHp × 1000 milli-HP); with max HP 30 and
        // 12,000 before, that is 30/10 minus 12/10 = 3 − 1 = 2 boundaries, then capped by LIMIT
        // minus earlier payouts.
        int damage = result.destroyed() ? before.maxHp() * 1000
                : result.snapshot() == null ? before.damage() : result.snapshot().diskRecord().damageMilliHp();
        int due = Math.min(LIMIT - before.awarded(), damage / STEP - before.damage() / STEP);
        if (due <= 0) return;

        // Only a surviving block gets its count stored; both the state identity and the stored
        // count must still match the pre-hit values, otherwise the payout is dropped.
        if (!result.destroyed()) {
            LevelChunk chunk = player.level().getChunkSource().getChunkNow(hit.getX() >> 4, hit.getZ() >> 4);
            if (chunk == null || chunk.getBlockState(hit) != before.state()) return;
            Map<String, Integer> values = Zusatz.getData(chunk, HISTORY);
            String key = key(hit);
            if (values.getOrDefault(key, 0) != before.awarded()) return;
            values.put(key, before.awarded() + due);
            chunk.markUnsaved();
        }
        // orElseThrow relies on register() having registered the item.
        Item item = BuiltInRegistries.ITEM.getOptional(ITEM).orElseThrow();
        deliver(player, hit, side, before.state(), new ItemStack(item, due));
    }

    /**
     * Packed long as a decimal string, because the attachment codec keys are strings.
     */
    private static String key(BlockPos pos) {
        return Long.toString(pos.asLong());
    }

    /**
     * For payout stacks while the selected slot is empty, filling skips the selected slot so
     * after()'s empty-hand check keeps passing; otherwise vanilla insertion is used. Returns
     * whether any items went in.
     */
    public static boolean addDirectHarvest(Inventory inventory, ItemStack stack) {
        if (!inventory.getSelectedItem().isEmpty() || (!stack.is(BuiltInRegistries.ITEM.getValue(ITEM))
                && !StarterWoodHarvest.isPayout(stack))) return inventory.add(stack);
        int initial = stack.getCount();
        int selected = inventory.getSelectedSlot();
        while (!stack.isEmpty()) {
            int slot = inventory.getSlotWithRemainingSpace(stack);
            // Tops up partial stacks first; stops at once if the best partial stack is in the
            // selected slot.
            if (slot < 0 || slot == selected || !inventory.add(slot, stack)) break;
        }
        // Empty slots are tried from 9 upward and wrap around: offsets 0..26 give slots 9..35,
        // offsets 27..35 give 0..8.
        for (int offset = 0; offset < 36 && !stack.isEmpty(); offset++) {
            int slot = (9 + offset) % 36;
            if (slot != selected && inventory.getItem(slot).isEmpty()) inventory.add(slot, stack);
        }
        // Anything left over falls back to vanilla insertion, which may use the selected slot.
        if (!stack.isEmpty()) inventory.add(stack);
        return stack.getCount() < initial;
    }

    /**
     * Spawns the stack 0.7 blocks out from the block centre on the struck face and routes it
     * through the block-drop hook with the player and an empty tool.
     */
    private static void deliver(ServerPlayer player, BlockPos pos, Direction side, BlockState state, ItemStack stack) {
        ServerLevel level = player.level();
        Vec3 start = Vec3.atCenterOf(pos).add(side.getStepX() * 0.7, side.getStepY() * 0.7, side.getStepZ() * 0.7);
        ItemEntity item = new ItemEntity(level, start.x(), start.y(), start.z(), stack);
        item.setDefaultPickUpDelay();
        CommonHooks.handleBlockDrops(level, pos, state, null, new ArrayList<>(List.of(item)), player, ItemStack.EMPTY);
    }

    /**
     * Excludes non-solid blocks, block entities, openable blocks, ores, storage blocks, machines,
     * concrete powder and several named blocks; otherwise the tag or a stone-family material
     * (stone, brick, masonry, concrete, reinforced concrete) qualifies.
     */
    private static BlockHpProfile stoneProfile(ServerLevel level, BlockPos pos, BlockState state) {
        if (!B7Kollision.blocksMotion(state) || state.hasBlockEntity()
                || state.hasProperty(BlockStateProperties.OPEN) || state.is(Tags.Blocks.ORES)
                || state.is(Zusatz.STORAGE_BLOCKS) || state.is(BlockHpTags.MATERIAL_MACHINE)
                || state.getBlock() instanceof ConcretePowderBlock
                || state.is(Blocks.GILDED_BLACKSTONE) || state.is(Blocks.GLOWSTONE)
                || state.is(Blocks.STONECUTTER) || state.is(Blocks.GRINDSTONE)
                || state.is(Blocks.LODESTONE)) return null;
        BlockHpProfile profile = BlockHpProfiles.resolve(state, level, pos);
        if (profile == null || state.is(STONE_MATERIALS)) return profile;
        BlockMaterial material = profile.material();
        return material == BlockMaterial.STONE || material == BlockMaterial.BRICK
                || material == BlockMaterial.MASONRY || material == BlockMaterial.CONCRETE
                || material == BlockMaterial.REINFORCED_CONCRETE ? profile : null;
    }
}
