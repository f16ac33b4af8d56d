// Stand-in for the game's RenderPipeline: plain, only what b7_core calls.
package com.mojang.renderpearl.api.pipeline;

/** A named render pipeline; the stand-in draws nothing, so the name is all it carries. */
public final class RenderPipeline {
    private final String name;

    public RenderPipeline(String name) {
        this.name = name;
    }

    @Override
    public String toString() {
        return name;
    }
}
