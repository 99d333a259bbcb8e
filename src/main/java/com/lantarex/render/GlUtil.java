package com.lantarex.render;

import android.opengl.GLES20;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;

public class GlUtil {
    /**
     * glGetError returns one flag per call, so other queued errors may remain.
     */
    public static void checkGlError() throws GlException  {
        int res = GLES20.glGetError();
        if (res != GLES20.GL_NO_ERROR) {
            throw new GlException(res);
        }
    }

    public static void checkGlErrorDeferred() throws GlException {
        // Deferred error checks are disabled; this intentionally does nothing.
    }

    /**
     * GL reads vertex data from native memory, so the buffer must be direct and in native order.
     * Position is reset so readers start at the first float.
     */
    public static FloatBuffer createFloatBuffer(float[] coords) {
        // Allocate a direct ByteBuffer, using 4 bytes per float, and copy
        // coords into it.
        ByteBuffer byteBuffer = ByteBuffer.allocateDirect(coords.length * Float.BYTES);

        // Use the device hardware's native byte order.
        byteBuffer.order(ByteOrder.nativeOrder());

        FloatBuffer buffer = byteBuffer.asFloatBuffer();
        buffer.put(coords);
        ((Buffer) buffer).position(0);
        return buffer;
    }
}
