// Stand-in for the game's ItemStack: plain, only what b7_core calls.
package net.minecraft.world.item;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.function.Supplier;

import com.google.gson.JsonParser;
import com.mojang.serialization.Codec;
import com.mojang.serialization.DataResult;
import com.mojang.serialization.DynamicOps;
import com.mojang.serialization.JsonOps;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.core.Registry;
import net.minecraft.core.component.DataComponentGetter;
import net.minecraft.core.component.DataComponentMap;
import net.minecraft.core.component.DataComponentPatch;
import net.minecraft.core.component.DataComponentType;
import net.minecraft.core.component.DataComponents;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.tags.TagKey;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.component.SwingAnimation;
import net.minecraft.world.item.enchantment.ItemEnchantments;
import net.minecraft.world.level.ItemLike;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.pattern.BlockInWorld;

/**
 * An item, a count and the stack's own component values patched over the item's defaults
 * (a patch entry is a value, or "removed").
 */
public final class ItemStack implements DataComponentGetter {
    public static final ItemStack EMPTY = new ItemStack((Item) null, 0, new LinkedHashMap<>());

    /** Saved form: {id: "ns:path", count: n, components: {"ns:path": value, "!ns:path": {}}}. */
    public static final Codec<ItemStack> CODEC = new Codec<>() {
        @Override
        public <T> DataResult<T> encodeStart(DynamicOps<T> ops, ItemStack stack) {
            if (stack.isEmpty()) return DataResult.error(() -> "Empty ItemStack is not allowed");
            Map<String, T> out = new LinkedHashMap<>();
            out.put("id", ops.createString(BuiltInRegistries.ITEM.getKey(stack.getItem()).toString()));
            out.put("count", ops.createInt(stack.getCount()));
            Map<String, T> components = new LinkedHashMap<>();
            for (Map.Entry<DataComponentType<?>, Optional<?>> entry : stack.patch.entrySet()) {
                Identifier id = componentTypes().getKey(entry.getKey());
                if (id == null) return DataResult.error(() -> "Unregistered component type " + entry.getKey());
                if (entry.getValue().isEmpty()) {
                    components.put("!" + id, ops.createMap(Map.of()));
                    continue;
                }
                DataResult<T> value = encodeValue(ops, entry.getKey(), entry.getValue().get());
                if (value == null) continue; // transient component: not saved
                if (value.isError()) return DataResult.error(() -> "Component " + id + ": " + value.error().orElseThrow().message());
                components.put(id.toString(), value.getOrThrow());
            }
            if (!components.isEmpty()) out.put("components", ops.createMap(components));
            return DataResult.success(ops.createMap(out));
        }

        @Override
        public <T> DataResult<ItemStack> parse(DynamicOps<T> ops, T input) {
            return ops.getMap(input).flatMap(map -> {
                T idValue = map.get("id");
                if (idValue == null) return DataResult.error(() -> "No key id in map");
                DataResult<String> idText = ops.getStringValue(idValue);
                if (idText.isError()) return DataResult.error(() -> idText.error().orElseThrow().message());
                Identifier id = Identifier.tryParse(idText.getOrThrow());
                Item item = id == null ? null : BuiltInRegistries.ITEM.getValue(id);
                if (item == null || item == Items.AIR) return DataResult.error(() -> "Unknown item " + idText.getOrThrow());
                int count = 1;
                T countValue = map.get("count");
                if (countValue != null) {
                    DataResult<Number> number = ops.getNumberValue(countValue);
                    if (number.isError()) return DataResult.error(() -> number.error().orElseThrow().message());
                    count = number.getOrThrow().intValue();
                }
                // Any positive count passes here; the game's saved form only accepts counts from 1
                // to 99.
                if (count <= 0) return DataResult.error(() -> "Item count must be positive");
                ItemStack stack = new ItemStack(item, count);
                T componentsValue = map.get("components");
                if (componentsValue == null) return DataResult.success(stack);
                DataResult<Map<String, T>> components = ops.getMap(componentsValue);
                if (components.isError()) return DataResult.error(() -> components.error().orElseThrow().message());
                for (Map.Entry<String, T> entry : components.getOrThrow().entrySet()) {
                    boolean removed = entry.getKey().startsWith("!");
                    String key = removed ? entry.getKey().substring(1) : entry.getKey();
                    Identifier typeId = Identifier.tryParse(key);
                    DataComponentType<?> type = typeId == null ? null : componentTypes().getValue(typeId);
                    if (type == null) return DataResult.error(() -> "Unknown component type " + key);
                    if (removed) {
                        stack.patch.put(type, Optional.empty());
                        continue;
                    }
                    DataResult<?> value = decodeValue(ops, type, entry.getValue());
                    if (value.isError()) return DataResult.error(() -> "Component " + key + ": " + value.error().orElseThrow().message());
                    stack.patch.put(type, Optional.of(value.getOrThrow()));
                }
                stack.normalizePatch();
                return DataResult.success(stack);
            });
        }
    };

    /**
     * Network form: count (0 = empty), item id, then each patch entry as id and a mode: removed,
     * through the type's stream codec, or (a saved but unsynced type) its saved form as JSON text.
     */
    public static final StreamCodec<RegistryFriendlyByteBuf, ItemStack> STREAM_CODEC = new StreamCodec<>() {
        private static final int REMOVED = 0;
        private static final int STREAMED = 1;
        private static final int AS_JSON = 2;

        @Override
        public ItemStack decode(RegistryFriendlyByteBuf buffer) {
            int count = buffer.readVarInt();
            if (count <= 0) return EMPTY;
            Item item = BuiltInRegistries.ITEM.getValue(Identifier.parse(buffer.readUtf()));
            ItemStack stack = new ItemStack(item, count);
            int entries = buffer.readVarInt();
            for (int index = 0; index < entries; index++) {
                String key = buffer.readUtf();
                DataComponentType<?> type = componentTypes().getValue(Identifier.parse(key));
                if (type == null) throw new IllegalStateException("Unknown component type " + key);
                int mode = buffer.readVarInt();
                Object value = mode == REMOVED ? null
                        : mode == STREAMED ? readValue(buffer, type)
                        : decodeValue(JsonOps.INSTANCE, type, JsonParser.parseString(buffer.readUtf())).getOrThrow();
                stack.patch.put(type, Optional.ofNullable(value));
            }
            return stack;
        }

        @Override
        public void encode(RegistryFriendlyByteBuf buffer, ItemStack stack) {
            if (stack.isEmpty()) {
                buffer.writeVarInt(0);
                return;
            }
            buffer.writeVarInt(stack.getCount());
            // The item travels as its text id here, while the game sends the registry's numeric
            // id, so the bytes differ from the game's.
            buffer.writeUtf(BuiltInRegistries.ITEM.getKey(stack.getItem()).toString());
            // Types with neither codec cannot travel and are left out.
            Map<DataComponentType<?>, Optional<?>> sent = new LinkedHashMap<>();
            stack.patch.forEach((type, value) -> {
                if (value.isEmpty() || type.streamCodec() != null || type.codec() != null) sent.put(type, value);
            });
            buffer.writeVarInt(sent.size());
            sent.forEach((type, value) -> {
                buffer.writeUtf(componentTypes().getKey(type).toString());
                if (value.isEmpty()) {
                    buffer.writeVarInt(REMOVED);
                } else if (type.streamCodec() != null) {
                    buffer.writeVarInt(STREAMED);
                    writeValue(buffer, type, value.get());
                } else {
                    buffer.writeVarInt(AS_JSON);
                    buffer.writeUtf(encodeValue(JsonOps.INSTANCE, type, value.get()).getOrThrow().toString());
                }
            });
        }
    };

    // The swing of an item that names none.
    private static final SwingAnimation DEFAULT_SWING = new SwingAnimation(SwingAnimationType.NONE, 6);

    private final Item item;
    private int count;
    private final Map<DataComponentType<?>, Optional<?>> patch;

    public ItemStack(ItemLike item) {
        this(item, 1);
    }

    public ItemStack(ItemLike item, int count) {
        this(item == null ? null : item.asItem(), count, new LinkedHashMap<>());
    }

    private ItemStack(Item item, int count, Map<DataComponentType<?>, Optional<?>> patch) {
        this.item = item;
        this.count = count;
        this.patch = patch;
    }

    // ---- item and count ----

    public Item getItem() {
        return isEmpty() ? Items.AIR : item;
    }

    public boolean isEmpty() {
        return this == EMPTY || item == null || item == Items.AIR || count <= 0;
    }

    public int getCount() {
        return isEmpty() ? 0 : count;
    }

    public void setCount(int count) {
        if (this != EMPTY) this.count = count;
    }

    public void grow(int amount) {
        setCount(count + amount);
    }

    public void shrink(int amount) {
        grow(-amount);
    }

    /** Takes up to amount off this stack into a new stack. */
    public ItemStack split(int amount) {
        int taken = Math.min(amount, getCount());
        ItemStack result = copyWithCount(taken);
        shrink(taken);
        return result;
    }

    public ItemStack copy() {
        return isEmpty() ? EMPTY : new ItemStack(item, count, new LinkedHashMap<>(patch));
    }

    public ItemStack copyWithCount(int count) {
        if (isEmpty() || count <= 0) return EMPTY;
        ItemStack copy = copy();
        copy.setCount(count);
        return copy;
    }

    public int getMaxStackSize() {
        return getOrDefault(DataComponents.MAX_STACK_SIZE, 1);
    }

    /** More than one fits in a slot, and the stack is not worn. */
    public boolean isStackable() {
        return getMaxStackSize() > 1 && !(isDamageableItem() && getDamageValue() > 0);
    }

    public boolean is(Item other) {
        return getItem() == other;
    }

    public boolean is(Holder<Item> holder) {
        return getItem() == holder.value();
    }

    /** Tag membership as the item registry knows it. */
    public boolean is(TagKey<Item> tag) {
        return BuiltInRegistries.ITEM.wrapAsHolder(getItem()).is(tag);
    }

    /** Same item, count and components. */
    public static boolean matches(ItemStack first, ItemStack second) {
        if (first == second) return true;
        return first.getCount() == second.getCount() && isSameItemSameComponents(first, second);
    }

    /** Same item and components; counts may differ. */
    public static boolean isSameItemSameComponents(ItemStack first, ItemStack second) {
        if (first.isEmpty() || second.isEmpty()) return first.isEmpty() && second.isEmpty();
        return first.getItem() == second.getItem() && first.patch.equals(second.patch);
    }

    // ---- components ----

    /** The item's default components. */
    public DataComponentMap getPrototype() {
        return getItem().components();
    }

    /** What this stack changes against the item's defaults. */
    public DataComponentPatch getComponentsPatch() {
        return new DataComponentPatch(patch);
    }

    @Override
    @SuppressWarnings("unchecked")
    public <T> T get(DataComponentType<? extends T> type) {
        Optional<?> patched = patch.get(type);
        if (patched != null) return (T) patched.orElse(null);
        return getPrototype().get(type);
    }

    /** Sets the stack's value (null removes it); returns the previous value. */
    public <T> T set(DataComponentType<T> type, T value) {
        T previous = get(type);
        if (this == EMPTY) return previous;
        patch.put(type, Optional.ofNullable(value));
        normalizePatch();
        return previous;
    }

    /** Removes the value from this stack; returns the previous value. */
    public <T> T remove(DataComponentType<? extends T> type) {
        T previous = get(type);
        if (this == EMPTY) return previous;
        patch.put(type, Optional.empty());
        normalizePatch();
        return previous;
    }

    // The loader's forms that take a registered component holder.
    public <T> T get(Supplier<? extends DataComponentType<? extends T>> type) {
        return get(type.get());
    }

    public <T> T getOrDefault(Supplier<? extends DataComponentType<? extends T>> type, T defaultValue) {
        return getOrDefault(type.get(), defaultValue);
    }

    public <T> T set(Supplier<? extends DataComponentType<T>> type, T value) {
        return set(type.get(), value);
    }

    // A patch entry equal to the item's default is no change and is dropped, so equal stacks compare equal.
    private void normalizePatch() {
        DataComponentMap prototype = getPrototype();
        patch.entrySet().removeIf(entry -> Objects.equals(entry.getValue().orElse(null), prototype.get(entry.getKey())));
    }

    // ---- names and enchantments ----

    /** The custom name if the stack has one, else the item's name. */
    public Component getHoverName() {
        Component custom = get(DataComponents.CUSTOM_NAME);
        return custom != null ? custom : getItem().getName(this);
    }

    public ItemEnchantments getTagEnchantments() {
        return getOrDefault(DataComponents.ENCHANTMENTS, ItemEnchantments.EMPTY);
    }

    public SwingAnimation getAttackAnimation() {
        return getOrDefault(DataComponents.ATTACK_ANIMATION, DEFAULT_SWING);
    }

    // ---- durability ----

    public int getMaxDamage() {
        return getOrDefault(DataComponents.MAX_DAMAGE, 0);
    }

    public int getDamageValue() {
        return Math.max(0, Math.min(getOrDefault(DataComponents.DAMAGE, 0), getMaxDamage()));
    }

    public void setDamageValue(int damage) {
        set(DataComponents.DAMAGE, Math.max(0, Math.min(damage, getMaxDamage())));
    }

    public boolean isDamageableItem() {
        return has(DataComponents.MAX_DAMAGE) && !has(DataComponents.UNBREAKABLE) && has(DataComponents.DAMAGE);
    }

    /** Wears the stack; at full wear one item breaks off. A player with infinite materials wears nothing. */
    public void hurtAndBreak(int amount, LivingEntity user, EquipmentSlot slot) {
        if (!isDamageableItem() || amount <= 0) return;
        if (user instanceof Player player && player.hasInfiniteMaterials()) return;
        // Wear counts in full here; the game first lets enchantments such as Unbreaking cancel
        // some of it.
        int damage = getDamageValue() + amount;
        if (damage >= getMaxDamage()) {
            shrink(1);
            setDamageValue(0);
        } else {
            setDamageValue(damage);
        }
    }

    public void hurtAndBreak(int amount, LivingEntity user, InteractionHand hand) {
        hurtAndBreak(amount, user, hand == InteractionHand.MAIN_HAND ? EquipmentSlot.MAINHAND : EquipmentSlot.OFFHAND);
    }

    public boolean isValidRepairItem(ItemStack repairItem) {
        return getItem().isValidRepairItem(this, repairItem);
    }

    // ---- mining ----

    public float getDestroySpeed(BlockState state) {
        return getItem().getDestroySpeed(this, state);
    }

    public boolean isCorrectToolForDrops(BlockState state) {
        return getItem().isCorrectToolForDrops(this, state);
    }

    public boolean canDestroyBlock(BlockState state, ServerLevel level, BlockPos pos, ServerPlayer player) {
        return getItem().canDestroyBlock(this, state, level, pos, player);
    }

    // The stand-in keeps no adventure-mode placement rules, so no block allows it.
    public boolean canPlaceOnBlockInAdventureMode(BlockInWorld block) {
        return false;
    }

    @Override
    public String toString() {
        return getCount() + " " + getItem();
    }

    // ---- codec helpers ----

    private static Registry<DataComponentType<?>> componentTypes() {
        return BuiltInRegistries.registry(Registries.DATA_COMPONENT_TYPE);
    }

    // Null when the type is not saved.
    @SuppressWarnings("unchecked")
    private static <T, V> DataResult<T> encodeValue(DynamicOps<T> ops, DataComponentType<V> type, Object value) {
        Codec<V> codec = type.codec();
        return codec == null ? null : codec.encodeStart(ops, (V) value);
    }

    private static <T, V> DataResult<V> decodeValue(DynamicOps<T> ops, DataComponentType<V> type, T input) {
        Codec<V> codec = type.codec();
        if (codec == null) return DataResult.error(() -> "Component type is not saved");
        return codec.parse(ops, input);
    }

    @SuppressWarnings("unchecked")
    private static <V> void writeValue(RegistryFriendlyByteBuf buffer, DataComponentType<V> type, Object value) {
        ((StreamCodec<? super RegistryFriendlyByteBuf, V>) type.streamCodec()).encode(buffer, (V) value);
    }

    private static <V> V readValue(RegistryFriendlyByteBuf buffer, DataComponentType<V> type) {
        return type.streamCodec().decode(buffer);
    }
}
