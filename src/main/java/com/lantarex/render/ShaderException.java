/*
 * Thrown by ShaderProgram for compile, link and lookup failures; GlException extends it.
 */
package com.lantarex.render;

/**
 * A shader failed to compile or link, or the program lacks a named attribute or uniform.
 */
public class ShaderException extends RenderException {
    public ShaderException(String message) {
        super(message);
    }
}
