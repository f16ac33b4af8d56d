// Stand-in for the game's DamageSource: plain, only what b7_core calls.
package net.minecraft.world.damagesource;

import net.minecraft.core.Holder;
import net.minecraft.resources.ResourceKey;
import net.minecraft.tags.TagKey;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.item.ItemStack;

public class DamageSource {
    private final Holder<DamageType> type;
    private final Entity directEntity;
    private final Entity causingEntity;

    public DamageSource(Holder<DamageType> type) {
        this(type, null, null);
    }

    public DamageSource(Holder<DamageType> type, Entity directEntity, Entity causingEntity) {
        this.type = type;
        this.directEntity = directEntity;
        this.causingEntity = causingEntity;
    }

    public DamageType type() {
        return type.value();
    }

    // The entity that caused the damage (the shooter of an arrow).
    public Entity getEntity() {
        return causingEntity;
    }

    // The entity that hit (the arrow itself).
    public Entity getDirectEntity() {
        return directEntity;
    }

    public boolean is(ResourceKey<DamageType> key) {
        return type.unwrapKey().map(key::equals).orElse(false);
    }

    // The weapon of the hitting entity (the bow an arrow came from), or null.
    public ItemStack getWeaponItem() {
        return directEntity == null ? null : directEntity.getWeaponItem();
    }

    public boolean is(TagKey<DamageType> tag) {
        return type.is(tag);
    }
}
