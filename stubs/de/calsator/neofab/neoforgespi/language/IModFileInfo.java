// Stand-in for the loader's IModFileInfo: plain, only what b7_core calls.
package de.calsator.neofab.neoforgespi.language;

import de.calsator.neofab.neoforgespi.locating.IModFile;

public interface IModFileInfo {
    IModFile getFile();
}
