// Stand-in for the loader's IModInfo: plain, only what b7_core calls.
package de.calsator.neofab.neoforgespi.language;

/**
 * getVersion gives a String in this stub, while NeoForge's IModInfo gives an ArtifactVersion.
 */
public interface IModInfo {
    // Callers only print the version.
    String getVersion();

    IModFileInfo getOwningFile();
}
