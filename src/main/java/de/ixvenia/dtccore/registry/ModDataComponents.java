/*
 * Registers this mod's item data component types, each with a codec that saves it with the item
 * stack and a stream codec that sends it to clients. Holders become usable once DATA_COMPONENTS
 * has been registered.
 */
package de.ixvenia.dtccore.registry;

import com.mojang.serialization.Codec;

import net.minecraft.core.component.DataComponentType;
import net.minecraft.core.registries.Registries;
import net.minecraft.network.codec.ByteBufCodecs;
import de.calsator.neofab.neoforge.registries.DeferredHolder;
import de.calsator.neofab.neoforge.registries.DeferredRegister;

public final class ModDataComponents {
    public static final DeferredRegister.DataComponents DATA_COMPONENTS = DeferredRegister.createDataComponents(
        Registries.DATA_COMPONENT_TYPE,
        "b7_core"
    );

    /**
     * The saved tier must lie between 1 and 6; a value such as 0 or 7 fails the persistent codec.
     * Over the network the value travels as a variable-length int.
     */
    public static final DeferredHolder<DataComponentType<?>, DataComponentType<Integer>> TOOL_TIER =
        DATA_COMPONENTS.registerComponentType(
            "tool_tier",
            builder -> builder.persistent(Codec.intRange(1, 6)).networkSynchronized(ByteBufCodecs.VAR_INT)
        );

    /**
     * Plain boolean marker saved with the stack and synced as a single boolean.
     */
    public static final DeferredHolder<DataComponentType<?>, DataComponentType<Boolean>> BLOODY_BUTCHERING_TOOL =
        DATA_COMPONENTS.registerComponentType(
            "bloody_butchering_tool",
            builder -> builder.persistent(Codec.BOOL).networkSynchronized(ByteBufCodecs.BOOL)
        );

    private ModDataComponents() {
    }
}
