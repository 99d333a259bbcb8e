/*
 * Replaces seven GLES20 calls with static recorders, so tests can read back the shader sources,
 * texture targets, deleted programs, attribute buffers and uniform matrices the renderer used.
 * Tests can also force a failed compile or a single GL error. All state is static and shared by
 * every test in the run, so reset must be called before each test.
 */
package com.lantarex.render;

import android.opengl.GLES20;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowGLES20;

import java.nio.Buffer;
import java.util.ArrayList;
import java.util.List;

/** Keeps Robolectric's GLES20 shadow and records the calls the renderer tests look at. */
@Implements(GLES20.class)
public class RecordingGles20 extends ShadowGLES20 {
    static final List<String> shaderSources = new ArrayList<>();
    static final List<Integer> boundTargets = new ArrayList<>();
    static final List<Integer> deletedPrograms = new ArrayList<>();
    static final List<Buffer> attribBuffers = new ArrayList<>();
    static final List<float[]> matrices = new ArrayList<>();
    /**
     * Written into every glGetShaderiv answer, whatever parameter is asked for.
     */
    static int compileStatus;
    static int nextError;

    static void reset() {
        shaderSources.clear();
        boundTargets.clear();
        deletedPrograms.clear();
        attribBuffers.clear();
        matrices.clear();
        // Shaders compile by default; a test sets 0 after reset to make them fail.
        compileStatus = GLES20.GL_TRUE;
        nextError = 0;
    }

    @Implementation
    protected static void glShaderSource(int shader, String source) {
        shaderSources.add(source);
    }

    @Implementation
    protected static void glGetShaderiv(int shader, int pname, int[] params, int offset) {
        params[offset] = compileStatus;
    }

    @Implementation
    protected static void glBindTexture(int target, int texture) {
        boundTargets.add(target);
    }

    @Implementation
    protected static void glDeleteProgram(int program) {
        deletedPrograms.add(program);
    }

    @Implementation
    protected static void glVertexAttribPointer(int index, int size, int type, boolean normalized,
            int stride, Buffer buffer) {
        attribBuffers.add(buffer);
    }

    @Implementation
    protected static void glUniformMatrix4fv(int location, int count, boolean transpose,
            float[] value, int offset) {
        // Cloned so that a later change to the caller's array cannot alter the recorded matrix.
        matrices.add(value.clone());
    }

    @Implementation
    protected static int glGetError() {
        int error = nextError;
        // Cleared on read, so a forced error shows up in one check only.
        nextError = 0;
        return error;
    }
}
