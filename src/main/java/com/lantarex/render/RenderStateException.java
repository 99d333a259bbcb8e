/*
 * Thrown by EglWindowSurface with the failing EGL call and its error code.
 */
package com.lantarex.render;

/**
 * An EGL call failed, so there is no usable display, context or surface to render into.
 */
public class RenderStateException extends RenderException {
    public RenderStateException(String message) {
        super(message);
    }
}
