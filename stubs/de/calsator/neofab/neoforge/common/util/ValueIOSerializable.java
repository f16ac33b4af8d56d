// Stand-in for the loader's ValueIOSerializable: plain, only what b7_core calls.
package de.calsator.neofab.neoforge.common.util;

import net.minecraft.world.level.storage.ValueInput;
import net.minecraft.world.level.storage.ValueOutput;

public interface ValueIOSerializable {
    void serialize(ValueOutput output);

    void deserialize(ValueInput input);
}
