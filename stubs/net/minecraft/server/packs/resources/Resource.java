// Stand-in for the game's Resource: plain, only what b7_core calls.
package net.minecraft.server.packs.resources;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.URL;
import java.nio.charset.StandardCharsets;

/** One file of a pack (here: a class path entry). */
public class Resource {
    private final String sourcePackId;
    private final URL url;

    public Resource(String sourcePackId, URL url) {
        this.sourcePackId = sourcePackId;
        this.url = url;
    }

    public String sourcePackId() {
        return sourcePackId;
    }

    public BufferedReader openAsReader() throws IOException {
        return new BufferedReader(new InputStreamReader(url.openStream(), StandardCharsets.UTF_8));
    }

    @Override
    public String toString() {
        return url.toString();
    }
}
