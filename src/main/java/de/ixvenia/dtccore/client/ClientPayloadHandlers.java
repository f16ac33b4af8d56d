/*
 * Receives network payloads on the client and hands each one to the client-side holder that
 * consumes it. The IPayloadContext argument is ignored by every handler; each method only forwards
 * the payload. Two pairs of payload types share a consumer: ClientBlockHpState takes both block HP
 * payload types, and ConfirmedItemNoticeHud takes both notice types. That consumer's accept
 * overload is chosen by the payload's static type.
 */
package de.ixvenia.dtccore.client;

import de.ixvenia.dtccore.network.BlockHpDeltaPayload;
import de.ixvenia.dtccore.network.ChunkBlockHpPayload;
import de.ixvenia.dtccore.network.ConfirmedExperienceNoticePayload;
import de.ixvenia.dtccore.network.ConfirmedItemNoticePayload;
import de.ixvenia.dtccore.network.ManagedSwingAnimationPayload;
import de.ixvenia.dtccore.network.SkinningStatePayload;
import de.ixvenia.dtccore.network.TableWorkSoundPayload;
import de.calsator.neofab.neoforge.network.handling.IPayloadContext;

public final class ClientPayloadHandlers {
    private ClientPayloadHandlers() {
    }

    public static void skinningState(SkinningStatePayload payload, IPayloadContext context) {
        ClientSkinningState.accept(payload);
    }

    public static void tableWorkSound(TableWorkSoundPayload payload, IPayloadContext context) {
        ClientTableWorkSounds.accept(payload);
    }

    /**
     * Per-block delta payloads go to the same state holder as the whole-chunk payload below, which
     * uses a separate accept overload.
     */
    public static void blockHpDelta(BlockHpDeltaPayload payload, IPayloadContext context) {
        ClientBlockHpState.accept(payload);
    }

    public static void chunkBlockHp(ChunkBlockHpPayload payload, IPayloadContext context) {
        ClientBlockHpState.accept(payload);
    }

    /**
     * Remote swing payloads are forwarded to the attack controller's acceptRemoteSwing, not to an
     * accept method.
     */
    public static void managedSwingAnimation(ManagedSwingAnimationPayload payload, IPayloadContext context) {
        ClientBlockAttackController.acceptRemoteSwing(payload);
    }

    public static void confirmedItemNotice(ConfirmedItemNoticePayload payload, IPayloadContext context) {
        ConfirmedItemNoticeHud.accept(payload);
    }

    /**
     * Experience notices share the item-notice HUD, so both kinds are handled by one HUD class.
     */
    public static void confirmedExperienceNotice(ConfirmedExperienceNoticePayload payload, IPayloadContext context) {
        ConfirmedItemNoticeHud.accept(payload);
    }
}
