// Stand-in for the game's SoundType: plain, only what b7_core calls.
package net.minecraft.world.level.block;

import net.minecraft.resources.Identifier;
import net.minecraft.sounds.SoundEvent;

public class SoundType {
    public static final SoundType STONE = new SoundType(1.0F, 1.0F, "stone");
    public static final SoundType WOOD = new SoundType(1.0F, 1.0F, "wood");
    public static final SoundType GLASS = new SoundType(1.0F, 1.0F, "glass");
    public static final SoundType METAL = new SoundType(1.0F, 1.5F, "metal");
    public static final SoundType CHAIN = new SoundType(1.0F, 1.0F, "chain");

    private final float volume;
    private final float pitch;
    private final String name;
    private SoundEvent hitSound;

    /** name is the sound group, e.g. "stone" for block.stone.hit. */
    public SoundType(float volume, float pitch, String name) {
        this.volume = volume;
        this.pitch = pitch;
        this.name = name;
    }

    public float getVolume() {
        return volume;
    }

    public float getPitch() {
        return pitch;
    }

    /**
     * The game's sound types are built with all five events; this stub builds only the hit sound,
     * from the group name.
     */
    public SoundEvent getHitSound() {
        if (hitSound == null) {
            hitSound = SoundEvent.createVariableRangeEvent(Identifier.withDefaultNamespace("block." + name + ".hit"));
        }
        return hitSound;
    }
}
