// Stand-in for the game's Attributes: plain, only what b7_core calls.
package net.minecraft.world.entity.ai.attributes;

import net.minecraft.core.Holder;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;

// Vanilla attributes; each registers itself under minecraft:<lower_snake field name>.
public class Attributes {
    public static final Holder<Attribute> ATTACK_DAMAGE =
            register("attack_damage", new Attribute("attribute.name.attack_damage", 2.0D, 0.0D, 2048.0D));
    public static final Holder<Attribute> ATTACK_SPEED =
            register("attack_speed", new Attribute("attribute.name.attack_speed", 4.0D, 0.0D, 1024.0D));
    public static final Holder<Attribute> MAX_HEALTH =
            register("max_health", new Attribute("attribute.name.max_health", 20.0D, 1.0D, 1024.0D));

    private static Holder<Attribute> register(String name, Attribute attribute) {
        return BuiltInRegistries.ATTRIBUTE.register(Identifier.withDefaultNamespace(name), attribute);
    }
}
