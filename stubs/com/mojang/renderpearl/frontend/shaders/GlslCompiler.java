// Stand-in for the game's renderpearl GlslCompiler: plain, only what b7_core calls.
package com.mojang.renderpearl.frontend.shaders;

/** Compiles GLSL shader source to SPIR-V; the stand-in draws nothing and has no compiler, so no code comes out. */
public class GlslCompiler {
    public byte[] compileToSpv(String source) {
        return new byte[0];
    }
}
