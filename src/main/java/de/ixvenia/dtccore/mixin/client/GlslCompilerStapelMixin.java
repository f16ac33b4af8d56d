/*
 * Calls StapelVorrat.sicherstellen just before each compileToSpv call on a shader compiler class
 * named by string, without cancelling or altering the compile.
 */
package de.ixvenia.dtccore.mixin.client;

import de.ixvenia.dtccore.client.stapel.StapelVorrat;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * remap = false because the target is addressed by its literal class name rather than through the
 * game's mappings.
 */
@Mixin(targets = "com.mojang.renderpearl.frontend.shaders.GlslCompiler", remap = false)
public abstract class GlslCompilerStapelMixin {

    @Inject(method = "compileToSpv", at = @At("HEAD"), remap = false)
    private void b7core$stapelAnlegen(CallbackInfoReturnable<Object> cir) {
        StapelVorrat.sicherstellen();
    }
}
