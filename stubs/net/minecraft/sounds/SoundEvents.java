// Stand-in for the game's SoundEvents: plain, only what b7_core calls.
package net.minecraft.sounds;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;

/** Vanilla sounds; each registers itself under minecraft:<lower case field name>. */
public class SoundEvents {
    public static final SoundEvent ANVIL_USE = register("anvil_use");
    public static final SoundEvent ITEM_PICKUP = register("item_pickup");

    private static SoundEvent register(String name) {
        Identifier id = Identifier.withDefaultNamespace(name);
        SoundEvent sound = SoundEvent.createVariableRangeEvent(id);
        BuiltInRegistries.registry(Registries.SOUND_EVENT).register(id, sound);
        return sound;
    }
}
