// Stand-in for the game's FluidState: plain, only what b7_core calls.
package net.minecraft.world.level.material;

public final class FluidState {
    public static final FluidState EMPTY = new FluidState(Fluids.EMPTY);
    public static final FluidState WATER_SOURCE = new FluidState(Fluids.WATER);

    private final Fluid fluid;

    private FluidState(Fluid fluid) {
        this.fluid = fluid;
    }

    public boolean isEmpty() {
        return fluid == Fluids.EMPTY;
    }
}
