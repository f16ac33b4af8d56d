// Stand-in for the game's TextureManager: plain, only what b7_core calls.
package net.minecraft.client.renderer.texture;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.resources.Identifier;

import org.jspecify.annotations.Nullable;

/** The textures registered by id; release closes and forgets one. */
public class TextureManager {
    private final Map<Identifier, DynamicTexture> textures = new HashMap<>();

    public void register(Identifier id, DynamicTexture texture) {
        DynamicTexture previous = textures.put(id, texture);
        if (previous != null && previous != texture) {
            previous.close();
        }
    }

    public void release(Identifier id) {
        DynamicTexture texture = textures.remove(id);
        if (texture != null) {
            texture.close();
        }
    }

    public @Nullable DynamicTexture getTexture(Identifier id) {
        // An unknown id gives null in this stub; the game's TextureManager loads a texture from
        // that path instead.
        return textures.get(id);
    }
}
