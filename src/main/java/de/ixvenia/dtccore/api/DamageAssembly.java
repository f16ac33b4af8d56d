/*
 * Carries a resolved damage assembly: its positions, kind, profiles, size, hit points, damage
 * stage and schema version.
 */
package de.ixvenia.dtccore.api;

import de.ixvenia.dtccore.blockhp.BlockMaterial;
import de.ixvenia.dtccore.blockhp.DamageStage;

import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.resources.Identifier;

/** Resolved damage assembly with an immutable copy of its parts. */
public record DamageAssembly(BlockPos master, List<BlockPos> parts, DamageAssemblyDefinition.Kind kind,
                             String doorProfile, BlockMaterial materialProfile,
                             Direction rotation, int width, int height,
                             int maxHp, int currentHp, DamageStage damageStage,
                             Identifier holeLayout, Identifier collisionRaycastProfile, int schemaVersion) {
    public DamageAssembly {
        // List.copyOf rejects null parts. HP must satisfy 1 <= maxHp and 0 <= currentHp <= maxHp,
        // so maxHp 10 with currentHp 11 throws.
        master = master.immutable(); parts = List.copyOf(parts);
        if (maxHp < 1 || currentHp < 0 || currentHp > maxHp)
            throw new IllegalArgumentException("assembly HP");
    }
}
