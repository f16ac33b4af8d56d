/*
 * At the start of MeleeReferences.forItem, asks MetzgerWaffen.fuer for a reference by item string.
 * A non-null result is returned directly and skips the original method. A null result lets the
 * original run with its family and material arguments.
 */
package de.ixvenia.dtccore.mixin;

import de.ixvenia.dtccore.blockhp.MeleeReference;
import de.ixvenia.dtccore.blockhp.MeleeReferences;
import de.ixvenia.dtccore.blockhp.MetzgerWaffen;
import de.ixvenia.dtccore.tier.ToolFamily;
import de.ixvenia.dtccore.tier.ToolMaterialClass;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/** Liefert fuer erkannte Metzger-Waffen ihre eigene Nahkampfreferenz; alle anderen Gegenstaende bleiben unveraendert. */
@Mixin(MeleeReferences.class)
abstract class MetzgerWaffenMixin {

    @Inject(method = "forItem", at = @At("HEAD"), cancellable = true)
    private static void b7$metzger(String item, ToolFamily family, ToolMaterialClass mat,
            CallbackInfoReturnable<MeleeReference> cir) {
        // Only the item string is consulted here; family and mat matter only on the original path.
        MeleeReference ref = MetzgerWaffen.fuer(item);
        if (ref != null) {
            cir.setReturnValue(ref);
        }
    }
}
