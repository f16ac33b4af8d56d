// Stand-in for the game's BakedQuad: plain, only what b7_core calls.
package net.minecraft.client.resources.model.geometry;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

import net.minecraft.client.resources.model.sprite.Material;
import net.minecraft.core.Direction;

import org.joml.Vector3fc;

/**
 * One baked face: four corner positions (block units), a packed UV per corner, the direction it
 * faces and how it is textured. Compared by identity.
 */
public final class BakedQuad {
    /** Marks an int holding material flag bits. */
    @Retention(RetentionPolicy.CLASS)
    @Target(ElementType.TYPE_USE)
    public @interface MaterialFlags {
    }

    /** The sprite a quad samples, its tint index and its material flags. */
    public record MaterialInfo(Material.Baked sprite, int tintIndex, @MaterialFlags int flags) {
    }

    private final Vector3fc[] positions;
    private final long[] packedUvs;
    private final Direction direction;
    private final MaterialInfo materialInfo;

    public BakedQuad(Vector3fc position0, Vector3fc position1, Vector3fc position2, Vector3fc position3,
            long packedUv0, long packedUv1, long packedUv2, long packedUv3, Direction direction,
            MaterialInfo materialInfo) {
        this.positions = new Vector3fc[] {position0, position1, position2, position3};
        this.packedUvs = new long[] {packedUv0, packedUv1, packedUv2, packedUv3};
        this.direction = direction;
        this.materialInfo = materialInfo;
    }

    public Vector3fc position(int index) {
        return positions[index];
    }

    public long packedUV(int index) {
        return packedUvs[index];
    }

    public Direction direction() {
        return direction;
    }

    public MaterialInfo materialInfo() {
        return materialInfo;
    }
}
