// Stand-in for the loader's Dist: plain, only what b7_core calls.
package de.calsator.neofab.api.distmarker;

public enum Dist {
    CLIENT,
    DEDICATED_SERVER
}
