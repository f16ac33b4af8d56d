// Stand-in for the game's EntityTypes: plain, only what b7_core calls.
package net.minecraft.world.entity;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.entity.animal.chicken.Chicken;
import net.minecraft.world.entity.animal.cow.Cow;
import net.minecraft.world.entity.animal.cow.MushroomCow;
import net.minecraft.world.entity.animal.equine.Horse;
import net.minecraft.world.entity.animal.equine.Llama;
import net.minecraft.world.entity.animal.fish.Pufferfish;
import net.minecraft.world.entity.animal.fish.Salmon;
import net.minecraft.world.entity.animal.fish.TropicalFish;
import net.minecraft.world.entity.animal.pig.Pig;
import net.minecraft.world.entity.animal.rabbit.Rabbit;
import net.minecraft.world.entity.animal.sheep.Sheep;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.monster.zombie.Zombie;
import net.minecraft.world.entity.npc.villager.Villager;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.entity.projectile.arrow.Arrow;

// Vanilla entity types; each registers itself under minecraft:<lower_snake field name>.
// Animals without their own class here are plain ageable mobs (or plain mobs for fish).
public class EntityTypes {
    /**
     * No eye heights are set here, so each falls back to 85% of the height: the player gets 0.85 ×
     * 1.8 = 1.53 and the zombie 0.85 × 1.95 ≈ 1.66, where the game sets 1.62 and 1.74.
     */
    public static final EntityType<Player> PLAYER =
            register("player", EntityType.Builder.<Player>of((type, level) -> null, MobCategory.MISC).sized(0.6F, 1.8F));
    public static final EntityType<ItemEntity> ITEM =
            register("item", EntityType.Builder.<ItemEntity>of(ItemEntity::new, MobCategory.MISC).sized(0.25F, 0.25F));
    public static final EntityType<ExperienceOrb> EXPERIENCE_ORB =
            register("experience_orb", EntityType.Builder.<ExperienceOrb>of((type, level) -> new ExperienceOrb(level, 0.0D, 0.0D, 0.0D, 0), MobCategory.MISC).sized(0.5F, 0.5F));
    public static final EntityType<Arrow> ARROW =
            register("arrow", EntityType.Builder.<Arrow>of(Arrow::new, MobCategory.MISC).sized(0.5F, 0.5F));
    public static final EntityType<Zombie> ZOMBIE =
            register("zombie", EntityType.Builder.<Zombie>of(Zombie::new, MobCategory.MONSTER).sized(0.6F, 1.95F));
    public static final EntityType<Cow> COW =
            register("cow", EntityType.Builder.<Cow>of(Cow::new, MobCategory.CREATURE).sized(0.9F, 1.4F));
    public static final EntityType<MushroomCow> MOOSHROOM =
            register("mooshroom", EntityType.Builder.<MushroomCow>of(MushroomCow::new, MobCategory.CREATURE).sized(0.9F, 1.4F));
    public static final EntityType<Pig> PIG =
            register("pig", EntityType.Builder.<Pig>of(Pig::new, MobCategory.CREATURE).sized(0.9F, 0.9F));
    public static final EntityType<Sheep> SHEEP =
            register("sheep", EntityType.Builder.<Sheep>of(Sheep::new, MobCategory.CREATURE).sized(0.9F, 1.3F));
    public static final EntityType<Chicken> CHICKEN =
            register("chicken", EntityType.Builder.<Chicken>of(Chicken::new, MobCategory.CREATURE).sized(0.4F, 0.7F));
    public static final EntityType<Rabbit> RABBIT =
            register("rabbit", EntityType.Builder.<Rabbit>of(Rabbit::new, MobCategory.CREATURE).sized(0.4F, 0.5F));
    public static final EntityType<AgeableMob> GOAT =
            register("goat", EntityType.Builder.<AgeableMob>of(AgeableMob::new, MobCategory.CREATURE).sized(0.9F, 1.3F));
    public static final EntityType<Horse> HORSE =
            register("horse", EntityType.Builder.<Horse>of(Horse::new, MobCategory.CREATURE).sized(1.4F, 1.6F));
    public static final EntityType<AgeableMob> DONKEY =
            register("donkey", EntityType.Builder.<AgeableMob>of(AgeableMob::new, MobCategory.CREATURE).sized(1.4F, 1.5F));
    public static final EntityType<AgeableMob> MULE =
            register("mule", EntityType.Builder.<AgeableMob>of(AgeableMob::new, MobCategory.CREATURE).sized(1.4F, 1.6F));
    public static final EntityType<Llama> LLAMA =
            register("llama", EntityType.Builder.<Llama>of(Llama::new, MobCategory.CREATURE).sized(0.9F, 1.87F));
    public static final EntityType<Llama> TRADER_LLAMA =
            register("trader_llama", EntityType.Builder.<Llama>of(Llama::new, MobCategory.CREATURE).sized(0.9F, 1.87F));
    public static final EntityType<AgeableMob> CAMEL =
            register("camel", EntityType.Builder.<AgeableMob>of(AgeableMob::new, MobCategory.CREATURE).sized(1.7F, 2.375F));
    public static final EntityType<AgeableMob> HOGLIN =
            register("hoglin", EntityType.Builder.<AgeableMob>of(AgeableMob::new, MobCategory.MONSTER).sized(1.4F, 1.4F));
    public static final EntityType<Mob> COD =
            register("cod", EntityType.Builder.<Mob>of(Mob::new, MobCategory.WATER_AMBIENT).sized(0.5F, 0.3F));
    public static final EntityType<Salmon> SALMON =
            register("salmon", EntityType.Builder.<Salmon>of(Salmon::new, MobCategory.WATER_AMBIENT).sized(0.7F, 0.4F));
    public static final EntityType<TropicalFish> TROPICAL_FISH =
            register("tropical_fish", EntityType.Builder.<TropicalFish>of(TropicalFish::new, MobCategory.WATER_AMBIENT).sized(0.5F, 0.4F));
    public static final EntityType<Pufferfish> PUFFERFISH =
            register("pufferfish", EntityType.Builder.<Pufferfish>of(Pufferfish::new, MobCategory.WATER_AMBIENT).sized(0.7F, 0.7F));
    // Villagers: b7_core draws a trader (a villager without AI) as a human.
    public static final EntityType<Villager> VILLAGER =
            register("villager", EntityType.Builder.<Villager>of(Villager::new, MobCategory.MISC).sized(0.6F, 1.95F));

    private static <T extends Entity> EntityType<T> register(String name, EntityType.Builder<T> builder) {
        ResourceKey<EntityType<?>> key = ResourceKey.create(Registries.ENTITY_TYPE, Identifier.withDefaultNamespace(name));
        EntityType<T> type = builder.build(key);
        BuiltInRegistries.ENTITY_TYPE.register(key.identifier(), type);
        return type;
    }
}
