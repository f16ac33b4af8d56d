// Stand-in for the game's SoundSource: plain, only what b7_core calls.
package net.minecraft.sounds;

public enum SoundSource {
    /**
     * Only three of the game's sound sources are declared, so values() and ordinals differ from
     * the game's enum, which also has MASTER, MUSIC and others.
     */
    HOSTILE,
    BLOCKS,
    PLAYERS
}
