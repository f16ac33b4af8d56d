package de.ixvenia.dtccore.mixin.port;

import net.minecraft.world.level.Explosion;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

/**
 * Zugriff auf die privaten Felder der {@link Explosion}:
 * Block-Interaktion und Explosionsradius.
 */
@Mixin(Explosion.class)
public interface ExplosionPortAccessor {

    /**
     * The string must match the target field name exactly, or the accessor fails to apply.
     */
    @Accessor("f_46010_")
    Explosion.BlockInteraction dtc$blockInteraction();

    @Accessor("f_46017_")
    float dtc$radius();
}
