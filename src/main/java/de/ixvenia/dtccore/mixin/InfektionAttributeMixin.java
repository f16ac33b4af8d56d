/*
 * Hooks the return of CharacterProgressionApi's single and batch skill-rank snapshot methods, and
 * substitutes whatever InfektionAttribute produces from the result. The single hook passes the
 * server, the UUID and the Optional snapshot to anpassen. The batch hook passes only the server
 * and the Optional map to anpassenAlle.
 */
package de.ixvenia.dtccore.mixin;

import de.ixvenia.dtccore.api.CharacterProgressionApi;
import de.ixvenia.dtccore.api.skill.CharacterSkillRanks;
import de.ixvenia.dtccore.survival.infektion.InfektionAttribute;

import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;

import net.minecraft.server.MinecraftServer;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/** Wendet die Infektion auf die Skill-Rang-Snapshots an. */
@Mixin(CharacterProgressionApi.class)
abstract class InfektionAttributeMixin {

    /**
     * Running at RETURN means the adjustment also receives empty Optionals, so anpassen decides
     * what an absent snapshot becomes.
     */
    @Inject(method = "skillRanksSnapshot", at = @At("RETURN"), cancellable = true)
    private static void b7$infektion(MinecraftServer server, UUID uuid,
            CallbackInfoReturnable<Optional<CharacterSkillRanks.Snapshot>> cir) {
        cir.setReturnValue(InfektionAttribute.anpassen(server, uuid, cir.getReturnValue()));
    }

    @Inject(method = "skillRanksBatchSnapshot", at = @At("RETURN"), cancellable = true)
    private static void b7$infektionAlle(MinecraftServer server, List<UUID> uuids,
            CallbackInfoReturnable<Optional<Map<UUID,
                    Optional<CharacterSkillRanks.Snapshot>>>> cir) {
        // The UUID list is not forwarded; per-player entries are reachable only through the map's
        // keys.
        cir.setReturnValue(InfektionAttribute.anpassenAlle(server, cir.getReturnValue()));
    }
}
