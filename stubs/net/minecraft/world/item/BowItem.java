// Stand-in for the game's BowItem: plain, only what b7_core calls.
package net.minecraft.world.item;

import de.calsator.neofab.neoforge.event.EventHooks;

import java.util.List;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;

public class BowItem extends ProjectileWeaponItem {
    // Ticks of drawing that give the full power.
    private static final int FULL_DRAW = 20;

    public BowItem(Properties properties) {
        super(properties);
    }

    // Releasing the drawn bow: the charge is the ticks used (the loader's hook may change it, -1
    // cancels); the arrow's speed grows with the charge up to a full draw. The stand-in has no
    // ammunition, so the shot names the bow's own stack as what it was made from.
    public boolean releaseUsing(ItemStack stack, Level level, LivingEntity entity, int timeLeft) {
        if (!(entity instanceof Player player)) return false;
        int charge = EventHooks.onArrowLoose(stack, level, player, player.getTicksUsingItem(), true);
        if (charge <= 0) return false;
        // The game curves this as (f*f+2f)/3 for f = charge/20 and skips draws under 0.1; here 10
        // ticks give 0.5, there about 0.42.
        float draw = Math.min(1.0F, charge / (float) FULL_DRAW);
        if (level instanceof ServerLevel server) {
            shoot(server, player, player.getUsedItemHand(), stack, List.of(stack.copyWithCount(1)),
                    draw * 3.0F, 1.0F, draw == 1.0F, null);
        }
        return true;
    }
}
