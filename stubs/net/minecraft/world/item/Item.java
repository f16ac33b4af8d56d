// Stand-in for the game's Item: plain, only what b7_core calls.
package net.minecraft.world.item;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.core.component.DataComponentMap;
import net.minecraft.core.component.DataComponentType;
import net.minecraft.core.component.DataComponents;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.tags.ItemTags;
import net.minecraft.tags.TagKey;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.flag.FeatureFlagSet;
import net.minecraft.world.item.component.AttackRange;
import net.minecraft.world.item.component.ItemAttributeModifiers;
import net.minecraft.world.item.component.KineticWeapon;
import net.minecraft.world.item.component.PiercingWeapon;
import net.minecraft.world.item.component.SwingAnimation;
import net.minecraft.world.item.context.UseOnContext;
import net.minecraft.world.level.ItemLike;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;

/**
 * An item type. Its default data components (stack size, durability, attributes ...) come from
 * its Properties; stacks patch their own values over them.
 */
public class Item implements ItemLike {
    public static final Identifier BASE_ATTACK_DAMAGE_ID = Identifier.withDefaultNamespace("base_attack_damage");
    public static final Identifier BASE_ATTACK_SPEED_ID = Identifier.withDefaultNamespace("base_attack_speed");

    private static final TagKey<Block> MINEABLE_WITH_PICKAXE =
            TagKey.create(Registries.BLOCK, Identifier.withDefaultNamespace("mineable/pickaxe"));

    private DataComponentMap components;
    private final ResourceKey<Item> id;
    private final TagKey<Item> repairItems;

    public Item(Properties properties) {
        this.components = properties.components.build();
        this.id = properties.id;
        this.repairItems = properties.repairItems;
    }

    @Override
    public Item asItem() {
        return this;
    }

    /** The default components every stack of this item starts from. */
    public DataComponentMap components() {
        return components;
    }

    /** Replaces the default components (the loader's default-component event does this). */
    public void setComponents(DataComponentMap components) {
        this.components = components;
    }

    /** The registry's holder of this item; fails for an item that is not registered. */
    public Holder.Reference<Item> builtInRegistryHolder() {
        Holder<Item> holder = BuiltInRegistries.ITEM.wrapAsHolder(this);
        if (holder instanceof Holder.Reference<Item> reference) return reference;
        throw new IllegalStateException("Item is not registered: " + this);
    }

    // Every feature is enabled in the stand-in.
    public boolean isEnabled(FeatureFlagSet enabledFeatures) {
        return true;
    }

    /** Whether the stack is this item's repair material (the tag given to Properties.repairable). */
    public boolean isValidRepairItem(ItemStack stack, ItemStack repairItem) {
        return repairItems != null && repairItem.is(repairItems);
    }

    public ItemStack getDefaultInstance() {
        return new ItemStack(this);
    }

    public int getDefaultMaxStackSize() {
        return components.getOrDefault(DataComponents.MAX_STACK_SIZE, 1);
    }

    /** "item.<namespace>.<path>" from the id given to the properties, else from the registry. */
    public String getDescriptionId() {
        Identifier key = id != null ? id.identifier()
                : BuiltInRegistries.ITEM.wrapAsHolder(this) instanceof Holder.Reference<Item> reference
                        ? reference.key().identifier() : null;
        // Slashes stay here, where the game turns them into dots: path tools/axe gives
        // item.ns.tools/axe, not item.ns.tools.axe.
        return key == null ? "item.unregistered" : "item." + key.getNamespace() + "." + key.getPath();
    }

    public Component getName(ItemStack stack) {
        return Component.translatable(getDescriptionId());
    }

    public InteractionResult useOn(UseOnContext context) {
        return InteractionResult.PASS;
    }

    /** Called each tick for a stack held in an entity's inventory on the server. */
    public void inventoryTick(ItemStack stack, ServerLevel level, Entity holder, EquipmentSlot slot) {
    }

    // The stand-in has no mining speeds: every item mines like an empty hand.
    public float getDestroySpeed(ItemStack stack, BlockState state) {
        return 1.0F;
    }

    // The one drop rule the stand-in knows: a block that needs a tool drops for a pickaxe (item tag)
    // when it is minecraft:mineable/pickaxe; material tiers are not told apart.
    public boolean isCorrectToolForDrops(ItemStack stack, BlockState state) {
        return !state.requiresCorrectToolForDrops() || stack.is(ItemTags.PICKAXES) && state.is(MINEABLE_WITH_PICKAXE);
    }

    public boolean canDestroyBlock(ItemStack stack, BlockState state, Level level, BlockPos pos, LivingEntity user) {
        return true;
    }

    @Override
    public String toString() {
        Identifier key = BuiltInRegistries.ITEM.wrapAsHolder(this) instanceof Holder.Reference<Item> reference
                ? reference.key().identifier() : null;
        return key == null ? getClass().getSimpleName() : key.toString();
    }

    /** Builds the default components of an item. */
    public static class Properties {
        // A spear reaches past the plain 3-block hand reach.
        private static final AttackRange SPEAR_RANGE = new AttackRange(0.0F, 4.5F, 0.0F, 6.5F, 0.125F, 1.0F);

        private final DataComponentMap.Builder components = DataComponentMap.builder();
        private ResourceKey<Item> id;
        private TagKey<Item> repairItems;

        public Properties() {
            components.set(DataComponents.MAX_STACK_SIZE, 64);
        }

        public Properties stacksTo(int maxStackSize) {
            return component(DataComponents.MAX_STACK_SIZE, maxStackSize);
        }

        /** Makes the item damageable: stacks of one, the given maximum, no wear yet. */
        public Properties durability(int maxDamage) {
            component(DataComponents.MAX_DAMAGE, maxDamage);
            component(DataComponents.MAX_STACK_SIZE, 1);
            return component(DataComponents.DAMAGE, 0);
        }

        public Properties attributes(ItemAttributeModifiers modifiers) {
            return component(DataComponents.ATTRIBUTE_MODIFIERS, modifiers);
        }

        public <T> Properties component(DataComponentType<T> type, T value) {
            components.set(type, value);
            return this;
        }

        public Properties repairable(TagKey<Item> repairItems) {
            this.repairItems = repairItems;
            return this;
        }

        // Dropped items do not burn in the stand-in anyway.
        public Properties fireResistant() {
            return this;
        }

        public Properties setId(ResourceKey<Item> id) {
            this.id = id;
            return this;
        }

        /**
         * A spear of the material: its durability, a long reach, a charge attack and a piercing jab.
         * The stand-in runs neither attack, so the tuning numbers are not kept.
         */
        public Properties spear(ToolMaterial material, float tuning0, float tuning1, float tuning2, float tuning3,
                float tuning4, float tuning5, float tuning6, float tuning7, float tuning8) {
            return spear(material);
        }

        Properties spear(ToolMaterial material) {
            durability(material.durability());
            repairable(material.repairItems());
            component(DataComponents.ATTACK_RANGE, SPEAR_RANGE);
            component(DataComponents.KINETIC_WEAPON, new KineticWeapon());
            component(DataComponents.PIERCING_WEAPON, new PiercingWeapon());
            return component(DataComponents.ATTACK_ANIMATION, new SwingAnimation(SwingAnimationType.NONE, 6));
        }
    }
}
