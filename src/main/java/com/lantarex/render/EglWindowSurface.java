/*
 * Sets up EGL rendering onto an Android Surface in one constructor call: it gets and initializes
 * the default display, chooses one 8-bit RGBA GLES 2 config, and creates a context and a window
 * surface from that config. The three handles are fields that start at the EGL "no" values, and
 * close() tests them against those values, so it can tear down partly built state and can run
 * twice. A caller constructs, calls makeCurrent on the rendering thread before any GLES call,
 * draws, calls swapBuffers once per frame, and calls close when done. Every failing EGL call
 * becomes a RenderStateException that carries eglGetError in hex.
 */
package com.lantarex.render;

import android.opengl.EGL14;
import android.opengl.EGLConfig;
import android.opengl.EGLContext;
import android.opengl.EGLDisplay;
import android.opengl.EGLExt;
import android.opengl.EGLSurface;
import android.view.Surface;

/**
 * An EGL14 display, GLES 2 context and window surface over a Surface, such as an encoder's input
 * surface. The config is recordable so that a video encoder can consume what is drawn.
 */
public class EglWindowSurface {
    /**
     * EGL_NO_DISPLAY here tells close() that there is nothing to release.
     */
    private EGLDisplay display = EGL14.EGL_NO_DISPLAY;
    private EGLContext context = EGL14.EGL_NO_CONTEXT;
    private EGLSurface surface = EGL14.EGL_NO_SURFACE;

    /**
     * Anything made before a failure is released again before the exception is thrown.
     */
    public EglWindowSurface(Surface window) throws RenderStateException {
        try {
            display = EGL14.eglGetDisplay(EGL14.EGL_DEFAULT_DISPLAY);
            if (display == null || display == EGL14.EGL_NO_DISPLAY) {
                // eglGetDisplay may return null, so the field is reset to the sentinel; close() in
                // the catch block then returns at once.
                display = EGL14.EGL_NO_DISPLAY;
                throw error("eglGetDisplay");
            }
            int[] version = new int[2];
            if (!EGL14.eglInitialize(display, version, 0, version, 1)) {
                // Initialization failed, so there is nothing to terminate; resetting makes close()
                // skip eglTerminate.
                display = EGL14.EGL_NO_DISPLAY;
                throw error("eglInitialize");
            }

            int[] configAttribs = {
                    EGL14.EGL_RED_SIZE, 8,
                    EGL14.EGL_GREEN_SIZE, 8,
                    EGL14.EGL_BLUE_SIZE, 8,
                    EGL14.EGL_ALPHA_SIZE, 8,
                    EGL14.EGL_RENDERABLE_TYPE, EGL14.EGL_OPENGL_ES2_BIT,
                    EGLExt.EGL_RECORDABLE_ANDROID, 1,
                    EGL14.EGL_NONE};
            // Only one config is requested; the first match EGL returns is used for both the
            // context and the surface.
            EGLConfig[] configs = new EGLConfig[1];
            int[] numConfigs = new int[1];
            // A true return with zero matches is still a failure, hence the count and null checks.
            if (!EGL14.eglChooseConfig(display, configAttribs, 0, configs, 0, 1, numConfigs, 0)
                    || numConfigs[0] < 1 || configs[0] == null) {
                throw error("eglChooseConfig");
            }

            int[] contextAttribs = {EGL14.EGL_CONTEXT_CLIENT_VERSION, 2, EGL14.EGL_NONE};
            // The result is kept in a local until checked, so close() never treats a null or
            // EGL_NO_CONTEXT result as a live context.
            EGLContext newContext = EGL14.eglCreateContext(display, configs[0], EGL14.EGL_NO_CONTEXT,
                    contextAttribs, 0);
            if (newContext == null || newContext == EGL14.EGL_NO_CONTEXT) {
                throw error("eglCreateContext");
            }
            context = newContext;

            int[] surfaceAttribs = {EGL14.EGL_NONE};
            EGLSurface newSurface = EGL14.eglCreateWindowSurface(display, configs[0], window,
                    surfaceAttribs, 0);
            if (newSurface == null || newSurface == EGL14.EGL_NO_SURFACE) {
                throw error("eglCreateWindowSurface");
            }
            surface = newSurface;
        } catch (RenderStateException | RuntimeException e) {
            close();
            throw e;
        }
    }

    private static RenderStateException error(String call) {
        // eglGetError is read as part of building the exception, straight after the failing call.
        return new RenderStateException(call + " failed: EGL error 0x"
                + Integer.toHexString(EGL14.eglGetError()));
    }

    /**
     * Binds the context and surface to the calling thread; GLES calls then draw into the surface.
     */
    public void makeCurrent() throws RenderStateException {
        // Must run on the thread that will issue the GLES calls.
        if (!EGL14.eglMakeCurrent(display, surface, surface, context)) {
            throw error("eglMakeCurrent");
        }
    }

    /**
     * Posts the drawn frame to the surface's consumer.
     */
    public void swapBuffers() throws RenderStateException {
        if (!EGL14.eglSwapBuffers(display, surface)) {
            throw error("eglSwapBuffers");
        }
    }

    /**
     * Unbinds and destroys the surface and context and ends the display connection. A second call
     * does nothing.
     */
    public void close() {
        if (display == EGL14.EGL_NO_DISPLAY) {
            return;
        }
        // Unbinding first lets the surface and context be destroyed at once rather than deferred
        // while they are current.
        EGL14.eglMakeCurrent(display, EGL14.EGL_NO_SURFACE, EGL14.EGL_NO_SURFACE,
                EGL14.EGL_NO_CONTEXT);
        if (surface != EGL14.EGL_NO_SURFACE) {
            EGL14.eglDestroySurface(display, surface);
            surface = EGL14.EGL_NO_SURFACE;
        }
        if (context != EGL14.EGL_NO_CONTEXT) {
            EGL14.eglDestroyContext(display, context);
            context = EGL14.EGL_NO_CONTEXT;
        }
        // Releases this thread's EGL state before the display connection is ended.
        EGL14.eglReleaseThread();
        EGL14.eglTerminate(display);
        // Set last, so a repeated call returns at the first check.
        display = EGL14.EGL_NO_DISPLAY;
    }
}
