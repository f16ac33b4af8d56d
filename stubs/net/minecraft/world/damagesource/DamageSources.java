// Stand-in for the game's DamageSources: plain, only what b7_core calls.
package net.minecraft.world.damagesource;

import net.minecraft.core.Holder;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;

// Makes the damage sources of the vanilla damage types (a level hands one out).
public class DamageSources {
    private final Registry<DamageType> damageTypes = BuiltInRegistries.registry(Registries.DAMAGE_TYPE);

    private DamageSource source(ResourceKey<DamageType> key, Entity direct, Entity causing) {
        Holder<DamageType> type = damageTypes.get(key).orElseThrow(
                () -> new IllegalStateException("Missing damage type " + key.identifier()));
        return new DamageSource(type, direct, causing);
    }

    public DamageSource generic() {
        // Makes a new source on every call; the game keeps one shared generic source.
        return source(DamageTypes.GENERIC, null, null);
    }

    public DamageSource playerAttack(Player player) {
        return source(DamageTypes.PLAYER_ATTACK, player, player);
    }

    public DamageSource arrow(Entity arrow, Entity owner) {
        return source(DamageTypes.ARROW, arrow, owner);
    }
}
