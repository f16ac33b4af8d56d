// Stand-in for the game's DataComponents: plain, only what b7_core calls.
package net.minecraft.core.component;

import com.mojang.serialization.Codec;
import com.mojang.serialization.DataResult;
import com.mojang.serialization.codecs.RecordCodecBuilder;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.ComponentSerialization;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.resources.Identifier;
import net.minecraft.util.Unit;
import net.minecraft.world.item.SwingAnimationType;
import net.minecraft.world.item.component.AttackRange;
import net.minecraft.world.item.component.CustomData;
import net.minecraft.world.item.component.ItemAttributeModifiers;
import net.minecraft.world.item.component.ItemLore;
import net.minecraft.world.item.component.KineticWeapon;
import net.minecraft.world.item.component.PiercingWeapon;
import net.minecraft.world.item.component.SwingAnimation;
import net.minecraft.world.item.component.Weapon;
import net.minecraft.world.item.enchantment.ItemEnchantments;

import java.util.Locale;

/**
 * Vanilla component types; each registers itself under minecraft:<lower case field name>.
 * Only the ones the mod changes on stacks are saved (have a codec). Object-typed ones have no
 * value class here; the mod only asks whether a stack has them.
 */
public class DataComponents {
    public static final DataComponentType<CustomData> CUSTOM_DATA = register("custom_data",
            DataComponentType.<CustomData>builder().persistent(CompoundTag.CODEC.xmap(CustomData::of, CustomData::copyTag)));
    public static final DataComponentType<Integer> MAX_STACK_SIZE = register("max_stack_size",
            DataComponentType.<Integer>builder().persistent(Codec.intRange(1, 99)).networkSynchronized(ByteBufCodecs.VAR_INT));
    public static final DataComponentType<Integer> MAX_DAMAGE = register("max_damage",
            DataComponentType.<Integer>builder().persistent(Codec.intRange(1, Integer.MAX_VALUE)).networkSynchronized(ByteBufCodecs.VAR_INT));
    public static final DataComponentType<Integer> DAMAGE = register("damage",
            DataComponentType.<Integer>builder().persistent(Codec.intRange(0, Integer.MAX_VALUE)).networkSynchronized(ByteBufCodecs.VAR_INT));
    /**
     * In the game, unbreakable, lore, enchantments and attribute modifiers all have a saving codec
     * and a network codec. Here they are built with neither, so codec() and streamCodec() give
     * null for them. The same holds for the other types below that are built with no codec.
     */
    public static final DataComponentType<Unit> UNBREAKABLE = register("unbreakable", DataComponentType.builder());
    public static final DataComponentType<Component> CUSTOM_NAME = register("custom_name",
            DataComponentType.<Component>builder().persistent(ComponentSerialization.CODEC));
    public static final DataComponentType<Identifier> ITEM_MODEL = register("item_model",
            DataComponentType.<Identifier>builder().persistent(Identifier.CODEC));
    public static final DataComponentType<ItemLore> LORE = register("lore", DataComponentType.builder());
    public static final DataComponentType<ItemEnchantments> ENCHANTMENTS = register("enchantments", DataComponentType.builder());
    public static final DataComponentType<ItemAttributeModifiers> ATTRIBUTE_MODIFIERS = register("attribute_modifiers", DataComponentType.builder());
    public static final DataComponentType<Float> MINIMUM_ATTACK_CHARGE = register("minimum_attack_charge",
            DataComponentType.<Float>builder().persistent(Codec.FLOAT));
    public static final DataComponentType<AttackRange> ATTACK_RANGE = register("attack_range", DataComponentType.builder());
    public static final DataComponentType<SwingAnimation> ATTACK_ANIMATION = register("attack_animation",
            DataComponentType.<SwingAnimation>builder().persistent(RecordCodecBuilder.create(instance -> instance.group(
                    Codec.STRING.comapFlatMap(DataComponents::swingType, type -> type.name().toLowerCase(Locale.ROOT))
                            .fieldOf("type").forGetter(SwingAnimation::type),
                    Codec.INT.fieldOf("duration").forGetter(SwingAnimation::duration)
            ).apply(instance, SwingAnimation::new))));
    public static final DataComponentType<Weapon> WEAPON = register("weapon", DataComponentType.builder());
    public static final DataComponentType<KineticWeapon> KINETIC_WEAPON = register("kinetic_weapon", DataComponentType.builder());
    public static final DataComponentType<PiercingWeapon> PIERCING_WEAPON = register("piercing_weapon", DataComponentType.builder());
    public static final DataComponentType<Object> TOOL = register("tool", DataComponentType.builder());
    public static final DataComponentType<Object> FOOD = register("food", DataComponentType.builder());
    public static final DataComponentType<Object> EQUIPPABLE = register("equippable", DataComponentType.builder());
    public static final DataComponentType<Object> CONTAINER = register("container", DataComponentType.builder());
    public static final DataComponentType<Object> CONTAINER_LOOT = register("container_loot", DataComponentType.builder());
    public static final DataComponentType<Object> BUNDLE_CONTENTS = register("bundle_contents", DataComponentType.builder());
    public static final DataComponentType<Object> BLOCK_ENTITY_DATA = register("block_entity_data", DataComponentType.builder());
    public static final DataComponentType<Object> ENTITY_DATA = register("entity_data", DataComponentType.builder());
    public static final DataComponentType<Object> BUCKET_ENTITY_DATA = register("bucket_entity_data", DataComponentType.builder());
    public static final DataComponentType<Object> CHARGED_PROJECTILES = register("charged_projectiles", DataComponentType.builder());
    public static final DataComponentType<Object> POTION_CONTENTS = register("potion_contents", DataComponentType.builder());
    public static final DataComponentType<Object> WRITABLE_BOOK_CONTENT = register("writable_book_content", DataComponentType.builder());
    public static final DataComponentType<Object> WRITTEN_BOOK_CONTENT = register("written_book_content", DataComponentType.builder());
    public static final DataComponentType<Object> MAP_ID = register("map_id", DataComponentType.builder());

    private static <T> DataComponentType<T> register(String name, DataComponentType.Builder<T> builder) {
        DataComponentType<T> type = builder.build();
        BuiltInRegistries.registry(Registries.DATA_COMPONENT_TYPE).register(Identifier.withDefaultNamespace(name), type);
        return type;
    }

    private static DataResult<SwingAnimationType> swingType(String name) {
        try {
            return DataResult.success(SwingAnimationType.valueOf(name.toUpperCase(Locale.ROOT)));
        } catch (IllegalArgumentException e) {
            return DataResult.error(() -> "Unknown swing animation type " + name);
        }
    }
}
