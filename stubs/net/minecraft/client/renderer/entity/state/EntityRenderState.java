// Stand-in for the game's EntityRenderState: plain, only what b7_core calls.
package net.minecraft.client.renderer.entity.state;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.util.context.ContextKey;

import org.jspecify.annotations.Nullable;

/**
 * What a renderer extracted from an entity for one frame. It also carries the loader's render
 * data: extra values by key that state modifiers write and render layers read.
 */
public class EntityRenderState {
    /** Packed light with block and sky light at 15, which the stand-in uses everywhere. */
    public static final int FULL_BRIGHT = 15 << 4 | 15 << 20;

    public float ageInTicks;
    public boolean isInvisible;
    public int lightCoords = FULL_BRIGHT;
    /** ARGB colour of the glowing outline, 0 for none. */
    public int outlineColor;
    private final Map<ContextKey<?>, Object> renderData = new HashMap<>();

    /** Stores a value under the key; null removes it. */
    public <T> void setRenderData(ContextKey<T> key, @Nullable T value) {
        if (value == null) {
            renderData.remove(key);
        } else {
            renderData.put(key, value);
        }
    }

    @SuppressWarnings("unchecked")
    public <T> @Nullable T getRenderData(ContextKey<T> key) {
        return (T) renderData.get(key);
    }
}
