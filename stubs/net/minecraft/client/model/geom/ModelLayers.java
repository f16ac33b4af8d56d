// Stand-in for the game's ModelLayers: plain, only what b7_core calls.
package net.minecraft.client.model.geom;

import net.minecraft.resources.Identifier;

/** The game's own model layers, each named minecraft:<lower-case constant name>#main. */
public final class ModelLayers {
    public static final ModelLayerLocation CAMEL = vanilla("camel");
    public static final ModelLayerLocation CAMEL_BABY = vanilla("camel_baby");
    public static final ModelLayerLocation CHICKEN = vanilla("chicken");
    public static final ModelLayerLocation CHICKEN_BABY = vanilla("chicken_baby");
    public static final ModelLayerLocation COD = vanilla("cod");
    public static final ModelLayerLocation COLD_CHICKEN = vanilla("cold_chicken");
    public static final ModelLayerLocation COLD_COW = vanilla("cold_cow");
    public static final ModelLayerLocation COLD_COW_BABY = vanilla("cold_cow_baby");
    public static final ModelLayerLocation COLD_PIG = vanilla("cold_pig");
    public static final ModelLayerLocation COW = vanilla("cow");
    public static final ModelLayerLocation COW_BABY = vanilla("cow_baby");
    public static final ModelLayerLocation DONKEY = vanilla("donkey");
    public static final ModelLayerLocation DONKEY_BABY = vanilla("donkey_baby");
    public static final ModelLayerLocation GOAT = vanilla("goat");
    public static final ModelLayerLocation GOAT_BABY = vanilla("goat_baby");
    public static final ModelLayerLocation HOGLIN = vanilla("hoglin");
    public static final ModelLayerLocation HOGLIN_BABY = vanilla("hoglin_baby");
    public static final ModelLayerLocation HORSE = vanilla("horse");
    public static final ModelLayerLocation HORSE_BABY = vanilla("horse_baby");
    public static final ModelLayerLocation LLAMA = vanilla("llama");
    public static final ModelLayerLocation LLAMA_BABY = vanilla("llama_baby");
    public static final ModelLayerLocation MULE = vanilla("mule");
    public static final ModelLayerLocation MULE_BABY = vanilla("mule_baby");
    public static final ModelLayerLocation PIG = vanilla("pig");
    public static final ModelLayerLocation PIG_BABY = vanilla("pig_baby");
    public static final ModelLayerLocation PUFFERFISH_BIG = vanilla("pufferfish_big");
    public static final ModelLayerLocation PUFFERFISH_MEDIUM = vanilla("pufferfish_medium");
    public static final ModelLayerLocation PUFFERFISH_SMALL = vanilla("pufferfish_small");
    public static final ModelLayerLocation RABBIT = vanilla("rabbit");
    public static final ModelLayerLocation RABBIT_BABY = vanilla("rabbit_baby");
    public static final ModelLayerLocation SALMON = vanilla("salmon");
    public static final ModelLayerLocation SALMON_LARGE = vanilla("salmon_large");
    public static final ModelLayerLocation SALMON_SMALL = vanilla("salmon_small");
    public static final ModelLayerLocation SHEEP = vanilla("sheep");
    public static final ModelLayerLocation SHEEP_BABY = vanilla("sheep_baby");
    public static final ModelLayerLocation SHEEP_BABY_WOOL = vanilla("sheep_baby_wool");
    public static final ModelLayerLocation SHEEP_WOOL = vanilla("sheep_wool");
    public static final ModelLayerLocation TRADER_LLAMA = vanilla("trader_llama");
    public static final ModelLayerLocation TRADER_LLAMA_BABY = vanilla("trader_llama_baby");
    public static final ModelLayerLocation TROPICAL_FISH_LARGE = vanilla("tropical_fish_large");
    /**
     * Both pattern layers sit under the fish's own model with layer "main" in this stub, whereas
     * the game names them tropical_fish_large#pattern and tropical_fish_small#pattern.
     */
    public static final ModelLayerLocation TROPICAL_FISH_LARGE_PATTERN = vanilla("tropical_fish_large_pattern");
    public static final ModelLayerLocation TROPICAL_FISH_SMALL = vanilla("tropical_fish_small");
    public static final ModelLayerLocation TROPICAL_FISH_SMALL_PATTERN = vanilla("tropical_fish_small_pattern");
    public static final ModelLayerLocation WARM_COW = vanilla("warm_cow");
    public static final ModelLayerLocation WARM_COW_BABY = vanilla("warm_cow_baby");

    private ModelLayers() {
    }

    /**
     * This builds the location only; the game's own register helper also adds each layer to the
     * set of all model layers that it bakes, which this stub has no counterpart for.
     */
    private static ModelLayerLocation vanilla(String name) {
        return new ModelLayerLocation(Identifier.withDefaultNamespace(name), "main");
    }
}
