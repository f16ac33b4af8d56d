// Stand-in for the game's RenderTypes: plain, only what b7_core calls.
package net.minecraft.client.renderer.rendertype;

import net.minecraft.resources.Identifier;

public final class RenderTypes {
    private RenderTypes() {
    }

    public static RenderType entityCutout(Identifier texture) {
        return new RenderType("entity_cutout", texture);
    }

    public static RenderType entityTranslucent(Identifier texture) {
        return new RenderType("entity_translucent", texture);
    }
}
