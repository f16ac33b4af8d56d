// Stand-in for the game's UseOnContext: plain, only what b7_core calls.
package net.minecraft.world.item.context;

import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.BlockHitResult;

/** A player using the item in a hand on the block the hit names. */
public class UseOnContext {
    /**
     * Stores its arguments but, unlike the game's class, offers no getters such as getPlayer,
     * getHand or getClickedPos.
     */
    private final Player player;
    private final InteractionHand hand;
    private final BlockHitResult hitResult;

    public UseOnContext(Player player, InteractionHand hand, BlockHitResult hitResult) {
        this.player = player;
        this.hand = hand;
        this.hitResult = hitResult;
    }
}
