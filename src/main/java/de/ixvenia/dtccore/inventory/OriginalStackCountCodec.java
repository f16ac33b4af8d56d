/*
 * Builds the optional "count" map field, accepting 1 through OriginalStackLimits.CEILING and
 * defaulting to 1 when absent.
 */
package de.ixvenia.dtccore.inventory;

import com.mojang.serialization.MapCodec;

import net.minecraft.util.ExtraCodecs;

public final class OriginalStackCountCodec {
    private OriginalStackCountCodec() {}

    public static MapCodec<Integer> field() {
        return ExtraCodecs.intRange(1, OriginalStackLimits.CEILING)
                .optionalFieldOf("count", 1);
    }
}
