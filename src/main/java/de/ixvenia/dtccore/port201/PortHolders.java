package de.ixvenia.dtccore.port201;

import java.util.Objects;

import net.minecraft.core.Holder;
import net.minecraft.core.Registry;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraft.world.item.Item;
import net.minecraft.world.level.ItemLike;
import net.minecraft.world.level.block.Block;
import net.minecraftforge.registries.ForgeRegistries;
import net.minecraftforge.registries.IForgeRegistry;
import net.minecraftforge.registries.RegistryObject;

/** Resolves registry objects to holder wrappers. */
public final class PortHolders {
    private PortHolders() {
    }

    /**
     * Resolves a {@link RegistryObject} into its holder.
     *
     * @throws IllegalStateException if the object is not registered yet
     */
    public static <T> Holder<T> of(RegistryObject<T> object) {
        // The holder is present only once the object is registered, so calling this earlier throws
        // instead of returning an empty holder.
        return object.getHolder().orElseThrow(() -> new IllegalStateException(
                "[port201] " + object.getId() + " is not registered yet"));
    }

    /**
     * Wraps a registry value in its registered holder, falling back to a direct holder when the registry
     * has none for it.
     */
    public static <T> Holder<T> wrap(IForgeRegistry<T> registry, T value) {
        // The fallback never throws, so this never fails for an unregistered value. The direct
        // holder it then returns is not the registry's own holder for that value.
        return registry.getHolder(value).orElseGet(() -> Holder.m_205709_(value));
    }

    /** Wraps an element of a vanilla registry in a holder. */
    public static <T> Holder<T> wrap(Registry<T> registry, T value) {
        return registry.m_263177_(value);
    }

    public static Holder<Item> item(ItemLike item) {
        // Any ItemLike, such as a block, is reduced to its item before the lookup, so the result
        // is always an Item holder.
        return wrap(ForgeRegistries.ITEMS, item.m_5456_());
    }

    public static Holder<Block> block(Block block) {
        return wrap(ForgeRegistries.BLOCKS, block);
    }

    public static Holder<MobEffect> effect(MobEffect effect) {
        return wrap(ForgeRegistries.MOB_EFFECTS, effect);
    }

    public static Holder<Attribute> attribute(Attribute attribute) {
        return wrap(ForgeRegistries.ATTRIBUTES, attribute);
    }

    public static Holder<SoundEvent> sound(SoundEvent sound) {
        return wrap(ForgeRegistries.SOUND_EVENTS, sound);
    }

    /** Unwraps a holder back to its value. */
    public static <T> T value(Holder<T> holder) {
        return holder.m_203334_();
    }

    /** Whether the holder is non-null and holds a value equal to {@code value}. */
    public static <T> boolean is(Holder<T> holder, T value) {
        return holder != null && Objects.equals(holder.m_203334_(), value);
    }

    public static <T> ResourceLocation key(IForgeRegistry<T> registry, T value) {
        return registry.getKey(value);
    }

    public static <T> ResourceKey<T> resourceKey(IForgeRegistry<T> registry, T value) {
        // An unregistered value gives null, not an empty Optional, so callers must null-check the
        // result.
        return registry.getResourceKey(value).orElse(null);
    }
}
