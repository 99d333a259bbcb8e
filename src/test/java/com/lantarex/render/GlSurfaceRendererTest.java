/*
 * Checks GlSurfaceRenderer through the GLES20 calls it makes, as recorded by the RecordingGles20
 * shadow. The tests cover which shader source and texture target the Builder picks, which texture
 * matrix and coordinate buffer each draw uses, and how build failures release GL objects and
 * throw. The recorded lists are static, so setUp clears them and each test reads only its own
 * calls. The helpers read the last matrices and attribute buffer recorded.
 */
package com.lantarex.render;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.opengl.GLES11Ext;
import android.opengl.GLES20;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.nio.ByteBuffer;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = RecordingGles20.class)
public class GlSurfaceRendererTest {
    @Before
    public void setUp() {
        RecordingGles20.reset();
    }

    @Test
    public void externalOesSelectsShaderAndTextureTarget() throws Exception {
        new GlSurfaceRenderer.Builder().setExternalOes(true).build();
        // Index 1 is the second shader source compiled, the one that declares the sampler.
        String oes = RecordingGles20.shaderSources.get(1);
        assertTrue(oes.startsWith("#extension GL_OES_EGL_image_external : require\n"));
        assertTrue(oes.contains("uniform samplerExternalOES sTexture;"));
        // The first texture bound during build shows the target the renderer chose.
        assertEquals(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, (int) RecordingGles20.boundTargets.get(0));

        RecordingGles20.reset();
        new GlSurfaceRenderer.Builder().build();
        String plain = RecordingGles20.shaderSources.get(1);
        assertTrue(plain.startsWith("precision mediump float;\n"));
        assertTrue(plain.contains("uniform sampler2D sTexture;"));
        assertFalse(plain.contains("alphaTexture"));
        assertEquals(GLES20.GL_TEXTURE_2D, (int) RecordingGles20.boundTargets.get(0));
    }

    @Test
    public void drawBufferFlipsAndRotates() throws Exception {
        GlSurfaceRenderer renderer = new GlSurfaceRenderer.Builder().build();
        // 48 bytes, which the 4 by 3 image fills at four bytes per pixel.
        ByteBuffer pixels = ByteBuffer.allocateDirect(4 * 3 * 2 * 2);

        // Default: t is flipped so the first row lands at the top.
        renderer.drawBuffer(pixels, 4, 3, false, false, false);
        // The matrix is column-major: the -1 in the second column and the 1 in the translation row
        // map t to 1 - t, so t = 0 becomes 1.
        assertArrayEquals(new float[]{1, 0, 0, 0, 0, -1, 0, 0, 0, 0, 1, 0, 0, 1, 0, 1},
                textureMatrix(), 0);
        assertSame(GlSurfaceRenderer.texCoordsDefault, lastAttribBuffer());
        // drawBuffer leaves the limit of the caller's buffer at its full 48 bytes.
        assertEquals(48, pixels.limit());

        // flipX and flipY cancel the default t flip and add an s flip.
        renderer.drawBuffer(pixels, 4, 3, true, true, false);
        // Here the 1 moves to the s translation and the -1 to the first column, so s maps to 1 - s
        // and t is left as given.
        assertArrayEquals(new float[]{-1, 0, 0, 0, 0, 1, 0, 0, 0, 0, 1, 0, 1, 0, 0, 1},
                textureMatrix(), 0);

        // Rotation transposes: s is flipped unless flipX, t only with flipY.
        renderer.drawBuffer(pixels, 4, 3, false, false, true);
        // Rotation without flips gives the same matrix as both flips without rotation, but it uses
        // the rotated coordinate buffer.
        assertArrayEquals(new float[]{-1, 0, 0, 0, 0, 1, 0, 0, 0, 0, 1, 0, 1, 0, 0, 1},
                textureMatrix(), 0);
        assertSame(GlSurfaceRenderer.texCoordsFlipped, lastAttribBuffer());

        // The rotated coordinates stay for the surface texture path.
        renderer.drawSurfaceTexture(new android.graphics.SurfaceTexture(0));
        assertSame(GlSurfaceRenderer.texCoordsFlipped, lastAttribBuffer());

        // A buffer smaller than the image is refused.
        assertThrows(IllegalArgumentException.class,
                () -> renderer.drawBuffer(pixels, 8, 8, false, false, false));
    }

    @Test
    public void failuresReleaseAndThrow() {
        RecordingGles20.compileStatus = 0;
        ShaderException compile = assertThrows(ShaderException.class,
                () -> new GlSurfaceRenderer.Builder().build());
        // A compile failure is its own ShaderException, not a GlException. Nothing has been linked
        // yet, so no program is deleted.
        assertFalse(compile instanceof GlException);
        assertTrue(RecordingGles20.deletedPrograms.isEmpty());

        // A GL error while the texture is set up releases the linked program.
        RecordingGles20.reset();
        // glGetError reports this once during the build, then returns 0 again.
        RecordingGles20.nextError = GLES20.GL_OUT_OF_MEMORY;
        // The message gives the error code in hex with four digits.
        assertEquals("GL error 0x0505", assertThrows(GlException.class,
                () -> new GlSurfaceRenderer.Builder().build()).getMessage());
        assertEquals(1, RecordingGles20.deletedPrograms.size());
    }

    /** drawQuad sets the position matrix right after the texture matrix. */
    private static float[] textureMatrix() {
        return RecordingGles20.matrices.get(RecordingGles20.matrices.size() - 2);
    }

    private static Object lastAttribBuffer() {
        return RecordingGles20.attribBuffers.get(RecordingGles20.attribBuffers.size() - 1);
    }
}
