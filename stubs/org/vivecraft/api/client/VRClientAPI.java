// Stand-in for the Vivecraft API's VRClientAPI: plain, only what b7_core calls.
package org.vivecraft.api.client;

/** Vivecraft's client API; Vivecraft does not run with the stand-in, so VR is never active. */
public final class VRClientAPI {
    private static final VRClientAPI INSTANCE = new VRClientAPI();

    private VRClientAPI() {
    }

    public static VRClientAPI instance() {
        return INSTANCE;
    }

    public boolean isVRActive() {
        return false;
    }
}
