/*
 * Describes which block positions form one damage assembly and how its max HP is derived, and
 * checks the input on construction.
 */
package de.ixvenia.dtccore.api;

import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.resources.Identifier;

/** Validated definition of a damage assembly made of one or more block positions. */
public record DamageAssemblyDefinition(BlockPos master, List<BlockPos> parts,
                                       DamageAssemblyDefinition.Kind kind, Direction rotation,
                                       int width, int height, int maxHpMultiplier, int maxHpOverride,
                                       Identifier holeLayout, Identifier collisionRaycastProfile,
                                       int schemaVersion) {
    /**
     * The highest schema version accepted; versions from 1 to this value pass.
     */
    public static final int CURRENT_SCHEMA = 1;

    public DamageAssemblyDefinition {
        // A maxHpOverride of 0 means no override, so only negative values are rejected.
        if (master == null || parts == null || parts.isEmpty() || kind == null || rotation == null
                || width < 1 || height < 1 || maxHpMultiplier < 1 || maxHpOverride < 0
                || holeLayout == null || collisionRaycastProfile == null
                || schemaVersion < 1 || schemaVersion > CURRENT_SCHEMA)
            throw new IllegalArgumentException("invalid damage assembly definition");
        master = master.immutable();
        // Immutable positions without duplicates, in first-occurrence order.
        parts = parts.stream().map(BlockPos::immutable).distinct().toList();
        // Because master and parts are both immutable, this compares coordinates.
        if (!parts.contains(master)) throw new IllegalArgumentException("master is not a part");
    }

    public enum Kind {
        SINGLE_BLOCK,
        SINGLE_DOOR,
        DOUBLE_DOOR,
        TRAPDOOR,
        GARAGE_DOOR,
        CUSTOM,
        FENCE_GATE
    }

    public int effectiveMaxHp(int baseMaxHp) {
        if (baseMaxHp < 1) throw new IllegalArgumentException("baseMaxHp");
        // A positive override wins. Otherwise, base 40 with multiplier 3 gives 120, and a product
        // that overflows int throws ArithmeticException.
        return maxHpOverride > 0 ? maxHpOverride : Math.multiplyExact(baseMaxHp, maxHpMultiplier);
    }
}
