// Stand-in for the loader's Bruecke2: plain, only what b7_core calls.
package de.calsator.neofab;

import de.calsator.neofab.neoforge.attachment.AttachmentType;
import java.util.UUID;
import java.util.function.Supplier;
import java.util.stream.Stream;
import net.minecraft.core.Holder;
import net.minecraft.core.HolderLookup;
import net.minecraft.core.component.DataComponentGetter;
import net.minecraft.core.component.DataComponentType;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.resources.Identifier;
import net.minecraft.server.packs.resources.SimpleJsonResourceReloadListener;
import net.minecraft.tags.TagKey;
import net.minecraft.util.TriState;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.enchantment.ItemEnchantments;
import net.minecraft.world.level.storage.loot.LootContext;

// Helpers of the relocated loader; each delegates to the method the game class carries.
public class Bruecke2 {
    public static CompoundTag persistentData(Entity entity) {
        return entity.getPersistentData();
    }

    public static <T> T anhang_getData(Entity entity, Supplier<AttachmentType<T>> type) {
        return entity.getData(type);
    }

    public static <T> void anhang_setData(Entity entity, Supplier<AttachmentType<T>> type, T value) {
        entity.setData(type, value);
    }

    public static <T> T anhang_getExistingDataOrNull(Entity entity, Supplier<AttachmentType<T>> type) {
        return entity.getExistingDataOrNull(type);
    }

    public static <T> void anhang_removeData(Entity entity, Supplier<AttachmentType<T>> type) {
        entity.removeData(type);
    }

    public static <T> void anhang_syncData(Entity entity, Supplier<AttachmentType<T>> type) {
        entity.syncData(type);
    }

    public static boolean isFakePlayer(Player player) {
        return player.isFakePlayer();
    }

    public static <T> T dc_getOrDefault(ItemStack stack, Supplier<? extends DataComponentType<T>> type, T defaultValue) {
        return stack.getOrDefault(type.get(), defaultValue);
    }

    public static <T> void dc_remove(ItemStack stack, Supplier<? extends DataComponentType<T>> type) {
        stack.remove(type.get());
    }

    public static boolean dc_has(DataComponentGetter components, DataComponentType<?> type) {
        return components.get(type) != null;
    }

    public static <T> T dcg_get(DataComponentGetter components, DataComponentType<? extends T> type) {
        return components.get(type);
    }

    public static void writeByteB(RegistryFriendlyByteBuf buffer, byte value) {
        buffer.writeByte(value);
    }

    // The size is only a capacity hint.
    public static CompoundTag neuCompoundTag(int expectedSize) {
        return new CompoundTag();
    }

    public static boolean triFalse(TriState state) {
        return state == TriState.FALSE;
    }

    public static ItemEnchantments tagEnchantments(ItemStack stack) {
        return stack.getTagEnchantments();
    }

    public static EntitySpawnReason spawnType(Entity entity) {
        return entity.getSpawnType();
    }

    public static boolean isAddedToLevel(Entity entity) {
        return entity.isAddedToLevel();
    }

    // The registries a reload listener sees: the built-in ones in the stand-in.
    public static HolderLookup.Provider registryLookup(SimpleJsonResourceReloadListener<?> listener) {
        // The listener is never consulted: each call builds a new provider with no members of its
        // own, while in NeoForge a reload listener is handed the registries of the reload that
        // runs it.
        return new HolderLookup.Provider() {
        };
    }

    public static Identifier lootTableId(LootContext context) {
        return context.getQueriedLootTableId();
    }

    // The player the item is reserved for (null: anyone).
    public static UUID itemTarget(ItemEntity entity) {
        return entity.getTarget();
    }

    public static Stream<TagKey<EntityType<?>>> entityTypeTags(EntityType<?> type) {
        Holder<EntityType<?>> holder = BuiltInRegistries.ENTITY_TYPE.wrapAsHolder(type);
        return holder instanceof Holder.Reference<EntityType<?>> reference ? reference.tags() : Stream.empty();
    }
}
