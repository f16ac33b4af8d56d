/*
 * Wraps an experience orb's playerTouch so that a server player's pickup is tracked by an
 * ExperienceOrbPickupProof. The proof is built from the orb's count and value before vanilla runs.
 * While vanilla runs, the proof is stored on the orb, and the first Player.take call reports to
 * it. Afterwards, confirmed gets the post-pickup count and value; if it returns a positive amount,
 * the player is sent a ConfirmedExperienceNoticePayload. Exceptions and linkage errors from the
 * proof or the notice are swallowed, so vanilla collection still runs.
 */
package de.ixvenia.dtccore.mixin;

import com.llamalad7.mixinextras.injector.wrapmethod.WrapMethod;
import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.llamalad7.mixinextras.injector.wrapoperation.WrapOperation;

import de.calsator.neofab.neoforge.network.PacketDistributor;
import de.ixvenia.dtccore.groundpackage.ExperienceOrbPickupProof;
import de.ixvenia.dtccore.network.ConfirmedExperienceNoticePayload;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.ExperienceOrb;
import net.minecraft.world.entity.player.Player;

import org.jspecify.annotations.Nullable;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;

@Mixin(ExperienceOrb.class)
public abstract class ExperienceOrbConfirmedPickupMixin {

    /**
     * The orb's stack size, read both before and after the vanilla pickup so the proof can compare
     * them.
     */
    @Shadow private int count;

    /**
     * Non-null only during a tracked playerTouch on this orb. A nested playerTouch call sees it
     * and takes the untracked path.
     */
    @Unique private @Nullable ExperienceOrbPickupProof dtcCore$activeOrbAttempt;

    @WrapMethod(method = "playerTouch(Lnet/minecraft/world/entity/player/Player;)V")
    private void dtcCore$confirmedOrbPickup(Player player, Operation<Void> original) {
        ExperienceOrbPickupProof inheritedAttempt = dtcCore$activeOrbAttempt;
        // On a re-entrant touch, the outer attempt is invalidated and vanilla runs without
        // starting a new proof.
        if (inheritedAttempt != null) {
            try {
                inheritedAttempt.invalidate();
            } catch (RuntimeException | LinkageError ignored) {
                // Proof bookkeeping must not block the Vanilla pickup.
            }
            original.call(player);
            return;
        }
        // Client-side players are never tracked; their touch goes straight to vanilla.
        if (!(player instanceof ServerPlayer receiver)) {
            original.call(player);
            return;
        }

        ExperienceOrb orb = (ExperienceOrb) (Object) this;
        ExperienceOrbPickupProof attempt;
        try {
            // Record the orb's count and value before the Vanilla pickup runs.
            attempt = new ExperienceOrbPickupProof(orb, receiver, count, orb.getValue());
        } catch (RuntimeException | LinkageError ignored) {
            original.call(player);
            return;
        }

        dtcCore$activeOrbAttempt = attempt;
        try {
            original.call(player);
            try {
                int confirmed = attempt.confirmed(receiver, orb, count, orb.getValue());
                if (confirmed > 0) {
                    PacketDistributor.sendToPlayer(receiver, new ConfirmedExperienceNoticePayload(confirmed));
                }
            } catch (RuntimeException | LinkageError ignored) {
                // Bookkeeping and the client notice must not affect collection.
            }
        } finally {
            // Restores the value seen on entry, which is null on this path, even when the vanilla
            // call throws.
            dtcCore$activeOrbAttempt = inheritedAttempt;
        }
    }

    @WrapOperation(method = "playerTouch(Lnet/minecraft/world/entity/player/Player;)V",
            at = @At(value = "INVOKE",
                    target = "Lnet/minecraft/world/entity/player/Player;take(Lnet/minecraft/world/entity/Entity;I)V",
                    ordinal = 0))
    private void dtcCore$observeNativeTake(Player receiver, Entity orb, int amount,
            Operation<Void> original) {
        // take runs before the proof is told, so took sees the state after the orb was handed
        // over. Ordinal 0 means only the first take call in playerTouch is observed.
        original.call(receiver, orb, amount);
        try {
            ExperienceOrbPickupProof attempt = dtcCore$activeOrbAttempt;
            if (attempt != null) attempt.took(receiver, orb, amount);
        } catch (RuntimeException | LinkageError ignored) {
            // Bookkeeping must not affect Vanilla XP collection.
        }
    }
}
