// Stand-in for the game's LocalPlayer: plain, only what b7_core calls.
package net.minecraft.client.player;

import java.util.UUID;

import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.item.component.SwingAnimation;

/** The player this client controls; it keeps its running arm swing for the first-person view. */
public class LocalPlayer extends AbstractClientPlayer {
    private int swingStartTick;
    private int swingDuration;

    public LocalPlayer(ClientLevel level, UUID uuid, String name) {
        super(level, uuid, name);
    }

    @Override
    public void swing(InteractionHand hand, SwingAnimation animation, boolean sendToSelf) {
        super.swing(hand, animation, sendToSelf);
        swingStartTick = tickCount;
        swingDuration = Math.max(1, animation.duration());
    }

    /** Progress of the running swing, 0 to 1; 0 when no swing runs. */
    public float getSwingAnimation(float partialTick) {
        if (swingDuration == 0) {
            return 0.0F;
        }
        float progress = (tickCount - swingStartTick + partialTick) / swingDuration;
        return progress >= 1.0F ? 0.0F : Math.max(0.0F, progress);
    }
}
