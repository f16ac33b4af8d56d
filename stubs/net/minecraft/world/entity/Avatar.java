// Stand-in for the game's Avatar: plain, only what b7_core calls.
package net.minecraft.world.entity;

import net.minecraft.world.entity.player.PlayerModelPart;
import net.minecraft.world.level.Level;

public class Avatar extends LivingEntity {
    public Avatar(EntityType<? extends LivingEntity> type, Level level) {
        super(type, level);
    }

    // The stand-in has no skin settings: every model part is shown.
    public boolean isModelPartShown(PlayerModelPart part) {
        // The game reads the player's synced model-customisation flags instead.
        return true;
    }
}
