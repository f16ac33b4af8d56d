// Stand-in for the loader's FMLEnvironment: plain, only what b7_core calls.
package de.calsator.neofab.fml.loading;

import de.calsator.neofab.api.distmarker.Dist;

public class FMLEnvironment {
    // The start sets CLIENT when it also sets up the client side.
    private static Dist dist = Dist.DEDICATED_SERVER;

    public static Dist getDist() {
        return dist;
    }

    public static void setDist(Dist value) {
        dist = value;
    }
}
