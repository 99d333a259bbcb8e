/*
 * Root checked exception for the render package; it carries only a message.
 */
package com.lantarex.render;

/**
 * Base of the checked rendering failures. Callers catch it to abandon a frame or an encoder start.
 */
public class RenderException extends Exception {
    public RenderException(String message) {
        super(message);
    }
}
