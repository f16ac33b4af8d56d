// Stand-in for the game's RegistryAccess: plain, only what b7_core calls.
package net.minecraft.core;

/** The registries a level or server sees: the built-in ones (see HolderLookup.Provider). */
public class RegistryAccess implements HolderLookup.Provider {
}
