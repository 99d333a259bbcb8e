/*
 * Compiles and links a GLES 2 program in the constructor and wraps the GL calls used to draw with
 * it. The constructor deletes every GL object it made before it throws, so a failed construction
 * leaves nothing allocated; on success only the program handle remains, in the program field.
 * Callers look up attribute and uniform locations once, call use() before setting uniforms, and
 * call release() when done. Every method needs the GL context to be current on the calling thread.
 */
package com.lantarex.render;

import android.opengl.GLES20;
import android.util.Log;

import java.nio.FloatBuffer;

/**
 * A linked GLES 2 program from one vertex and one fragment shader. The shader objects are deleted
 * once linked; the program lives until release.
 */
public class ShaderProgram {
    private static final String TAG = "ShaderProgram";

    /**
     * 0 once released; release() tests for it.
     */
    private int program;

    public ShaderProgram(String vertexSource, String fragmentSource) throws ShaderException {
        int vertexShader = compile(GLES20.GL_VERTEX_SHADER, vertexSource);
        int fragmentShader;
        try {
            fragmentShader = compile(GLES20.GL_FRAGMENT_SHADER, fragmentSource);
        } catch (ShaderException e) {
            // The vertex shader has already compiled, so it is deleted before the fragment failure
            // propagates.
            GLES20.glDeleteShader(vertexShader);
            throw e;
        }

        program = GLES20.glCreateProgram();
        // glCreateProgram returns 0 on failure; both shaders are freed here because nothing owns
        // them yet.
        if (program == 0) {
            GLES20.glDeleteShader(vertexShader);
            GLES20.glDeleteShader(fragmentShader);
            throw new ShaderException("glCreateProgram failed");
        }
        GLES20.glAttachShader(program, vertexShader);
        GLES20.glAttachShader(program, fragmentShader);
        GLES20.glLinkProgram(program);
        // Deleting attached shaders only marks them; they go with the program.
        GLES20.glDeleteShader(vertexShader);
        GLES20.glDeleteShader(fragmentShader);

        int[] status = new int[1];
        GLES20.glGetProgramiv(program, GLES20.GL_LINK_STATUS, status, 0);
        if (status[0] != GLES20.GL_TRUE) {
            // The log is read before release(), because deleting the program discards its info
            // log.
            String log = GLES20.glGetProgramInfoLog(program);
            Log.e(TAG, "Could not link program: " + log);
            // release() deletes the program and zeroes the field, so a thrown constructor leaves
            // no live handle.
            release();
            throw new ShaderException("Could not link program: " + log);
        }
    }

    /**
     * Returns a compiled shader handle that the caller owns; on any failure no shader is left
     * allocated.
     */
    private static int compile(int type, String source) throws ShaderException {
        int shader = GLES20.glCreateShader(type);
        if (shader == 0) {
            throw new ShaderException("glCreateShader failed for type " + type);
        }
        GLES20.glShaderSource(shader, source);
        GLES20.glCompileShader(shader);

        int[] status = new int[1];
        GLES20.glGetShaderiv(shader, GLES20.GL_COMPILE_STATUS, status, 0);
        if (status[0] != GLES20.GL_TRUE) {
            String log = GLES20.glGetShaderInfoLog(shader);
            Log.e(TAG, "Could not compile shader " + type + ": " + log);
            // The failed shader is deleted here, so callers only clean up shaders that compiled.
            GLES20.glDeleteShader(shader);
            throw new ShaderException("Could not compile shader " + type + ": " + log);
        }
        return shader;
    }

    public void use() throws GlException {
        GLES20.glUseProgram(program);
        // GlUtil.checkGlErrorDeferred, which declares GlException, follows each wrapped GL call
        // here and below.
        GlUtil.checkGlErrorDeferred();
    }

    public int getUniformLocation(String name) throws ShaderException {
        int location = GLES20.glGetUniformLocation(program, name);
        // GL returns -1 for a name that is absent from the linked program or was optimized out of
        // it; that becomes a ShaderException.
        if (location < 0) {
            throw new ShaderException("No uniform " + name);
        }
        return location;
    }

    public int getAttribLocation(String name) throws ShaderException {
        int location = GLES20.glGetAttribLocation(program, name);
        if (location < 0) {
            throw new ShaderException("No attribute " + name);
        }
        return location;
    }

    /**
     * The buffer holds size floats per vertex, tightly packed, read from its current position.
     */
    public void setVertexAttribute(int handle, FloatBuffer buffer, int size) throws GlException {
        // The array is enabled on every call, so callers need no separate enable step; GL reads
        // the buffer at draw time, so it must stay alive until then.
        GLES20.glEnableVertexAttribArray(handle);
        // Stride 0 means tightly packed; for example, with size 2 each vertex takes 8 bytes.
        GLES20.glVertexAttribPointer(handle, size, GLES20.GL_FLOAT, false, 0, buffer);
        GlUtil.checkGlErrorDeferred();
    }

    /**
     * The matrix is 16 floats in column-major order; acts on the program in use.
     */
    public void setUniformMatrix(int handle, float[] matrix) throws GlException {
        // transpose must be false in GLES 2, so the array has to be column-major already.
        GLES20.glUniformMatrix4fv(handle, 1, false, matrix, 0);
        GlUtil.checkGlErrorDeferred();
    }

    /**
     * A second call does nothing.
     */
    public void release() {
        if (program != 0) {
            GLES20.glDeleteProgram(program);
            // Zeroed so that a second release() does nothing.
            program = 0;
        }
    }
}
