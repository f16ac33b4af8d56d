// Stand-in for the loader's PlayLevelSoundEvent: plain, only what b7_core calls.
package de.calsator.neofab.neoforge.event;

import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.Event;

// A sound is played in a level, with its category and volume.
public abstract class PlayLevelSoundEvent extends Event {
    private final Level level;
    private final SoundSource source;
    /**
     * The volume is fixed here and the event cannot be canceled, while the loader's event lets
     * listeners change the sound, volume and pitch or cancel it.
     */
    private final float newVolume;

    protected PlayLevelSoundEvent(Level level, SoundSource source, float volume) {
        this.level = level;
        this.source = source;
        this.newVolume = volume;
    }

    public Level getLevel() {
        return level;
    }

    public SoundSource getSource() {
        return source;
    }

    public float getNewVolume() {
        return newVolume;
    }

    // Played at an entity.
    public static class AtEntity extends PlayLevelSoundEvent {
        private final Entity entity;

        public AtEntity(Entity entity, SoundSource source, float volume) {
            super(entity.level(), source, volume);
            this.entity = entity;
        }

        public Entity getEntity() {
            return entity;
        }
    }

    // Played at a position.
    public static class AtPosition extends PlayLevelSoundEvent {
        private final Vec3 position;

        public AtPosition(Level level, Vec3 position, SoundSource source, float volume) {
            super(level, source, volume);
            this.position = position;
        }

        public Vec3 getPosition() {
            return position;
        }
    }
}
