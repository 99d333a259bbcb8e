/*
 * Turns a glGetError code into a checked exception whose message shows the code as four hex
 * digits.
 */
package com.lantarex.render;

/**
 * An error flag reported by glGetError. It is a ShaderException because GlSurfaceRenderer's
 * constructor, which only declares ShaderException, builds textures that throw it.
 */
public class GlException extends ShaderException {
    public GlException(int error) {
        super(String.format("GL error 0x%04X", error));
    }
}
