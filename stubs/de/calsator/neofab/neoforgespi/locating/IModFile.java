// Stand-in for the loader's IModFile: plain, only what b7_core calls.
package de.calsator.neofab.neoforgespi.locating;

import java.nio.file.Path;

public interface IModFile {
    // Root of the mod's files (in the stand-in: the class path root holding its resources).
    Path getContents();
}
