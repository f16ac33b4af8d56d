// Stand-in for the loader's PlayerInteractEvent: plain, only what b7_core calls.
package de.calsator.neofab.neoforge.event.entity.player;

import net.minecraft.core.BlockPos;
import net.minecraft.util.TriState;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.BlockHitResult;
import net.neoforged.bus.api.ICancellableEvent;

public abstract class PlayerInteractEvent extends PlayerEvent {
    private final InteractionHand hand;
    private final BlockPos pos;

    protected PlayerInteractEvent(Player player, InteractionHand hand, BlockPos pos) {
        super(player);
        this.hand = hand;
        this.pos = pos;
    }

    public InteractionHand getHand() {
        return hand;
    }

    public BlockPos getPos() {
        return pos;
    }

    // Right click on a block. useBlock / useItem say whether the block's and the item's use may run;
    // a canceled event hands back the cancellation result instead.
    public static class RightClickBlock extends PlayerInteractEvent implements ICancellableEvent {
        /**
         * Kept without a getter; NeoForge's event returns it from getHitVec.
         */
        private final BlockHitResult hitVec;
        private TriState useBlock = TriState.DEFAULT;
        private TriState useItem = TriState.DEFAULT;
        private InteractionResult cancellationResult;

        public RightClickBlock(Player player, InteractionHand hand, BlockPos pos, BlockHitResult hitVec) {
            super(player, hand, pos);
            this.hitVec = hitVec;
        }

        /**
         * There is no setter, so it always stays DEFAULT here; NeoForge also has setUseBlock.
         */
        public TriState getUseBlock() {
            return useBlock;
        }

        public TriState getUseItem() {
            return useItem;
        }

        public void setUseItem(TriState useItem) {
            this.useItem = useItem;
        }

        public void setCancellationResult(InteractionResult cancellationResult) {
            this.cancellationResult = cancellationResult;
        }
    }
}
