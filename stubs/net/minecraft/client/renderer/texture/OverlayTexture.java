// Stand-in for the game's OverlayTexture: plain, only what b7_core calls.
package net.minecraft.client.renderer.texture;

/**
 * Overlay coordinates packed as u | v << 16: u grows with the white (flash) overlay, v = 10 is
 * the plain row and v = 3 the red (hurt) row.
 */
public final class OverlayTexture {
    public static final int NO_OVERLAY = pack(0, 10);

    private OverlayTexture() {
    }

    public static int pack(int u, int v) {
        return u | v << 16;
    }
}
