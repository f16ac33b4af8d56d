// Stand-in for the game's EntityDimensions: plain, only what b7_core calls.
package net.minecraft.world.entity;

public record EntityDimensions(float width, float height, float eyeHeight) {
    // Eyes sit at 85% of the height unless set otherwise.
    public static EntityDimensions scalable(float width, float height) {
        return new EntityDimensions(width, height, height * 0.85F);
    }

    public EntityDimensions scale(float factor) {
        // The game leaves fixed dimensions unscaled; none exist here.
        return new EntityDimensions(width * factor, height * factor, eyeHeight * factor);
    }
}
