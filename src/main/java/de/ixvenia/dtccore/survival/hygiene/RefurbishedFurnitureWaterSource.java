/*
 * Reports whether a supported refurbished_furniture fixture holds water by calling that mod's
 * fluid-container methods through MethodHandles that are resolved once. isFilledWithWater first
 * filters by block id, then runs initialize, checks the block entity against the resolved owner
 * class and walks through getFluidContainer, isEmpty and getStoredFluid. Every failure path
 * answers false: the mod is not loaded, a class or method cannot be resolved, the block entity is
 * of another type, or an invocation throws. A throwing invocation also switches the bridge off for
 * the rest of the run.
 */
package de.ixvenia.dtccore.survival.hygiene;

import de.calsator.neofab.fml.ModList;

import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.material.Fluid;
import net.minecraft.world.level.material.Fluids;

import org.jspecify.annotations.Nullable;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/** Optional bridge to Refurbished Furniture's real fluid-container state. */
public final class RefurbishedFurnitureWaterSource {
    private static final Logger LOGGER = LoggerFactory.getLogger("DTC Core/RefurbishedFurnitureWaterSource");
    private static final String MOD_ID = "refurbished_furniture";
    private static final String CONTAINER_OWNER_CLASS =
            "com.mrcrayfish.furniture.refurbished.blockentity.fluid.IFluidContainerBlock";
    private static final String FLUID_CONTAINER_CLASS =
            "com.mrcrayfish.furniture.refurbished.blockentity.fluid.FluidContainer";

    /**
     * initialized marks that resolution was attempted, not that it succeeded. available becomes
     * true only after every handle resolved.
     */
    private static boolean initialized;
    private static boolean available;
    private static @Nullable Class<?> containerOwner;
    private static @Nullable MethodHandle getFluidContainer;
    private static @Nullable MethodHandle isEmpty;
    private static @Nullable MethodHandle getStoredFluid;

    private RefurbishedFurnitureWaterSource() {
    }

    /**
     * The id check runs before initialize, so reflection is first attempted when a supported
     * fixture is queried.
     */
    public static boolean isFilledWithWater(Level level, BlockPos pos) {
        Identifier blockId = BuiltInRegistries.BLOCK.getKey(level.getBlockState(pos).getBlock());
        if (!isSupportedFixtureId(blockId)) {
            return false;
        }

        initialize();
        // The static fields are read into locals once, so the null checks and the calls below use
        // the same values.
        Class<?> owner = containerOwner;
        MethodHandle containerGetter = getFluidContainer;
        MethodHandle emptyGetter = isEmpty;
        MethodHandle fluidGetter = getStoredFluid;
        if (!available || owner == null || containerGetter == null
                || emptyGetter == null || fluidGetter == null) {
            return false;
        }

        BlockEntity blockEntity = level.getBlockEntity(pos);
        if (blockEntity == null || !owner.isInstance(blockEntity)) {
            return false;
        }
        try {
            Object container = containerGetter.invoke(blockEntity);
            // A missing container or an empty one counts as no water.
            if (container == null || (boolean) emptyGetter.invoke(container)) {
                return false;
            }
            Object stored = fluidGetter.invoke(container);
            // isSame treats water and flowing water as the same fluid, so either counts. Any other
            // stored value gives false.
            return stored instanceof Fluid fluid && fluid.isSame(Fluids.WATER);
        } catch (Throwable error) {
            available = false;
            LOGGER.warn("Refurbished Furniture water-source bridge failed closed", error);
            return false;
        }
    }

    /**
     * Requires the refurbished_furniture namespace and a path ending in _basin, _kitchen_sink,
     * _toilet or _bath. The same path under another namespace fails, and so does a path ending
     * only in _sink.
     */
    public static boolean isSupportedFixtureId(Identifier blockId) {
        if (!MOD_ID.equals(blockId.getNamespace())) {
            return false;
        }
        String path = blockId.getPath();
        return path.endsWith("_basin")
                || path.endsWith("_kitchen_sink")
                || path.endsWith("_toilet")
                || path.endsWith("_bath");
    }

    private static synchronized void initialize() {
        if (initialized) {
            return;
        }
        // Set before any work is done, so a failed lookup is not retried on later calls.
        initialized = true;
        // The version string is empty when no container is found, and it is used only in the log
        // message.
        String version = ModList.get().getModContainerById(MOD_ID)
                .map(modContainer -> modContainer.getModInfo().getVersion().toString())
                .orElse("");
        if (!ModList.get().isLoaded(MOD_ID)) {
            LOGGER.info("Refurbished Furniture washing bridge disabled: mod unavailable");
            return;
        }
        try {
            ClassLoader loader = RefurbishedFurnitureWaterSource.class.getClassLoader();
            // Passing false loads the classes without running their static initializers.
            Class<?> owner = Class.forName(CONTAINER_OWNER_CLASS, false, loader);
            Class<?> container = Class.forName(FLUID_CONTAINER_CLASS, false, loader);
            // publicLookup resolves only public members, and each MethodType must match the
            // declared return type exactly, or findVirtual throws.
            MethodHandles.Lookup lookup = MethodHandles.publicLookup();
            // containerOwner is assigned before the method lookups, so a later failure can leave
            // it set while available stays false. isFilledWithWater checks available as well.
            containerOwner = owner;
            getFluidContainer = lookup.findVirtual(
                    owner, "getFluidContainer", MethodType.methodType(container));
            isEmpty = lookup.findVirtual(container, "isEmpty", MethodType.methodType(boolean.class));
            getStoredFluid = lookup.findVirtual(
                    container, "getStoredFluid", MethodType.methodType(Fluid.class));
            available = true;
            LOGGER.info(
                    "Refurbished Furniture washing bridge accepted dynamically compatible version {} for basins, sinks, toilets and baths",
                    version);
        } catch (ReflectiveOperationException | LinkageError error) {
            available = false;
            LOGGER.warn("Refurbished Furniture washing bridge failed closed", error);
        }
    }
}
