// Stand-in for the game's ProfilerFiller: plain, only what b7_core calls.
package net.minecraft.util.profiling;

/**
 * Declares no methods here, unlike the game's profiler with push, pop and others.
 */
public interface ProfilerFiller {
}
