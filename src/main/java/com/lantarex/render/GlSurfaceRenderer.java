/*
 * Draws one texture over the whole viewport with OpenGL ES 2.0, from RGBA bytes in memory or from
 * a SurfaceTexture. Builder assembles the fragment shader text. The private constructor compiles
 * it with a fixed vertex shader, looks up uniform and attribute locations and creates the
 * textures. Each draw binds program and texture, sets the texture-coordinate matrix and calls
 * drawQuad, and positionMatrix, textureMatrix and texCoordBuffer stay behind as state for the next
 * draw. Every call needs a current GL context on the calling thread.
 */
package com.lantarex.render;

import android.graphics.SurfaceTexture;
import android.opengl.GLES20;
import android.opengl.Matrix;
import android.util.Log;

import java.nio.ByteBuffer;
import java.nio.FloatBuffer;

public class GlSurfaceRenderer {
    private static final FloatBuffer positionBuffer = GlUtil.createFloatBuffer(new float[]{
            -1.0f, -1.0f, 0.0f,
            1.0f, -1.0f, 0.0f,
            -1.0f, 1.0f, 0.0f,
            1.0f, 1.0f, 0.0f});  // A plane facing toward us

    public static final FloatBuffer texCoordsDefault = GlUtil.createFloatBuffer(new float[]{
            0.0f, 0.0f,
            1.0f, 0.0f,
            0.0f, 1.0f,
            1.0f, 1.0f});

    /**
     * Swaps s and t per vertex compared with texCoordsDefault (the vertex at (1,-1) samples
     * (0,1)), which transposes the image.
     */
    public static final FloatBuffer texCoordsFlipped = GlUtil.createFloatBuffer(new float[]{
            0.0f, 0.0f,
            0.0f, 1.0f,
            1.0f, 0.0f,
            1.0f, 1.0f});

    private ShaderProgram shaderProgram;
    private GlTexture texture;
    private final int positionMatrixHandle;
    private final int textureMatrixHandle;
    private final int textureCoordHandle;
    private final float[] positionMatrix = new float[16];
    private final float[] textureMatrix = new float[16];
    private FloatBuffer texCoordBuffer;
    private GlTexture alphaTexture;
    /**
     * Location of isAlphaTextureLoaded, or -1 when the alpha mask is not set up.
     */
    private final int alphaTextureLoadedHandle;

    public static class Builder {
        private String fragmentSource;

        private boolean externalOes = false;
        private boolean alphaMask = false;
        private boolean flipped = false;

        public Builder setExternalOes(boolean externalOes) {
            this.externalOes = externalOes;
            return this;
        }

        /**
         * With an external OES texture the shader needs the extension line and a
         * samplerExternalOES sampler. A failed compile surfaces as ShaderException from the
         * constructor.
         */
        public GlSurfaceRenderer build() throws ShaderException {
            String shaderExtensions = externalOes ? "#extension GL_OES_EGL_image_external : require\n" : "";
            String shaderVariables = "varying vec2 vTextureCoord;\n" +
                    (externalOes ? "uniform samplerExternalOES sTexture;\n" : "uniform sampler2D sTexture;\n");
            String alphaCalculation = "gl_FragColor = texture2D(sTexture, vTextureCoord);\n";

            // The mask multiplies rgb by the red channel of alphaTexture and uses it as alpha, so
            // red 0.8 with alpha 0.5 becomes 0.4. A flag of 0.0 skips the branch and 1.0 applies
            // it.
            if (alphaMask) {
                shaderVariables += "uniform sampler2D alphaTexture;\nuniform float isAlphaTextureLoaded;\n";
                alphaCalculation = "gl_FragColor = texture2D(sTexture, vTextureCoord);\n"
                        + "if (isAlphaTextureLoaded > 0.5) { \n"
                        + "  float alpha = texture2D(alphaTexture, vTextureCoord).r;\n"
                        + "  gl_FragColor.rgb = gl_FragColor.rgb * alpha;\n"
                        + "  gl_FragColor.a = alpha;\n"
                        + "}\n";
            }

            fragmentSource = shaderExtensions + "precision mediump float;\n" + shaderVariables
                    + "void main() {\n" + alphaCalculation + "}\n";
            return new GlSurfaceRenderer(this);
        }
    }

    /**
     * The vertex shader multiplies each position by uPositionMatrix and each texture coordinate by
     * uTextureCoordMatrix, keeping only xy; the identity positionMatrix makes the quad fill the
     * viewport.
     */
    private GlSurfaceRenderer(Builder builder) throws ShaderException {
        Matrix.setIdentityM(positionMatrix, 0);
        shaderProgram = new ShaderProgram("" +
                "precision highp float;\n" +
                "uniform mat4 uPositionMatrix;\n" +
                "uniform mat4 uTextureCoordMatrix;\n" +
                "attribute vec4 aPosition;\n" +
                "attribute vec4 aTextureCoord;\n" +
                "varying vec2 vTextureCoord;\n" +
                "void main() {\n" +
                "    gl_Position = uPositionMatrix * aPosition;\n" +
                "    vTextureCoord = (uTextureCoordMatrix * aTextureCoord).xy;\n" +
                "}\n",
                builder.fragmentSource);
        // If any step after compiling fails, the catch frees the program and any textures already
        // created before rethrowing; release tolerates fields that are still null.
        try {
            // glUniform calls act on the program in use, so use() must come before the sampler
            // bindings below.
            shaderProgram.use();
            positionMatrixHandle = shaderProgram.getUniformLocation("uPositionMatrix");
            textureMatrixHandle = shaderProgram.getUniformLocation("uTextureCoordMatrix");
            int textureSamplerHandle = shaderProgram.getUniformLocation("sTexture");
            int positionHandle = shaderProgram.getAttribLocation("aPosition");
            textureCoordHandle = shaderProgram.getAttribLocation("aTextureCoord");

            // Position data never changes, so it is passed once here with 3 floats per vertex;
            // texture coordinates are passed on every draw in drawQuad because texCoordBuffer can
            // change.
            shaderProgram.setVertexAttribute(positionHandle, positionBuffer, 3);
            texCoordBuffer = builder.flipped ? texCoordsFlipped : texCoordsDefault;

            // Connect texSampler to texture unit 0
            GLES20.glUniform1i(textureSamplerHandle, 0);

            // Set up the GL texture.
            texture = new GlTexture(builder.externalOes, GLES20.GL_TEXTURE0);
            // glTexParameteri acts on the texture bound to the active unit, so bind comes first.
            // Clamping keeps edge samples from wrapping to the opposite side.
            texture.bind();
            texture.setParameter(GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_LINEAR);
            texture.setParameter(GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_LINEAR);
            texture.setParameter(GLES20.GL_TEXTURE_WRAP_S, GLES20.GL_CLAMP_TO_EDGE);
            texture.setParameter(GLES20.GL_TEXTURE_WRAP_T, GLES20.GL_CLAMP_TO_EDGE);

            // Set up the alpha texture if alpha mask is enabled
            if (builder.alphaMask) {
                int[] maxTextureUnits = new int[1];
                GLES20.glGetIntegerv(GLES20.GL_MAX_TEXTURE_IMAGE_UNITS, maxTextureUnits, 0);
                Log.i("GLSurfaceRenderer", "Number of texture units supported by the device: " + maxTextureUnits[0]);
                // The mask samples from unit 1, so at least two units are needed; otherwise the
                // flag uniform stays at GL's default of 0 and the mask branch never runs.
                if (maxTextureUnits[0] >= 2) {
                    int alphaTextureHandle = shaderProgram.getUniformLocation("alphaTexture");
                    alphaTextureLoadedHandle = shaderProgram.getUniformLocation("isAlphaTextureLoaded");
                    GLES20.glUniform1i(alphaTextureHandle, 1);
                    // Starting at 0 leaves the mask branch untaken, so output is the sTexture
                    // color alone.
                    GLES20.glUniform1f(alphaTextureLoadedHandle, 0);

                    alphaTexture = new GlTexture(false, GLES20.GL_TEXTURE1);
                    alphaTexture.bind();
                    alphaTexture.setParameter(GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_LINEAR);
                    alphaTexture.setParameter(GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_LINEAR);
                    alphaTexture.setParameter(GLES20.GL_TEXTURE_WRAP_S, GLES20.GL_CLAMP_TO_EDGE);
                    alphaTexture.setParameter(GLES20.GL_TEXTURE_WRAP_T, GLES20.GL_CLAMP_TO_EDGE);
                } else {
                    Log.e("GLSurfaceRenderer", "Cannot enable alpha mask feature as the device supports only one texture unit.");
                    alphaTextureLoadedHandle = -1;
                    alphaTexture = null;
                }
            } else {
                alphaTextureLoadedHandle = -1;
                alphaTexture = null;
            }

        } catch(ShaderException | RuntimeException e) {
            release();
            throw e;
        }
    }

    public GlTexture getTexture() {
        return texture;
    }

    /**
     * Alpha is fixed at 1, and the depth buffer is cleared as well.
     */
    public void clear(float r, float g, float b) throws GlException {
        GLES20.glClearColor(r, g, b, 1);
        GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT | GLES20.GL_DEPTH_BUFFER_BIT);
        GlUtil.checkGlErrorDeferred();
    }

    /**
     * textureMatrix is column-major. Flipping X sets scale -1 and x offset 1, so s becomes 1 - s
     * (0 maps to 1, 0.25 to 0.75); elements 5 and 13 do the same for t.
     */
    private void setFlipMatrix(boolean flipX, boolean flipY) {
        Matrix.setIdentityM(textureMatrix, 0);
        if (flipX) {
            textureMatrix[0] = -1; textureMatrix[12] = 1;
        }
        if (flipY) {
            textureMatrix[5] = -1; textureMatrix[13] = 1;
        }
    }

    /**
     * GL stores the first row of pixelData at t = 0, which the quad shows at the bottom, so the Y
     * flip is inverted by default to put row 0 at the top. With needsRotation the data is uploaded
     * as height by width and sampled through texCoordsFlipped, which transposes it, and X is
     * inverted instead of Y. The chosen texCoordBuffer stays in place for later drawSurfaceTexture
     * calls.
     */
    public void drawBuffer(ByteBuffer pixelData,
                           int width,
                           int height,
                           boolean flipX,
                           boolean flipY,
                           boolean needsRotation) throws GlException {
        shaderProgram.use();
        texture.bind();

        // Resetting to identity each time keeps the quad filling the viewport.
        Matrix.setIdentityM(positionMatrix, 0);

        if (needsRotation) {
            texture.uploadImage(pixelData, height, width);
            setFlipMatrix(!flipX, flipY);
            texCoordBuffer = texCoordsFlipped;
        } else {
            texture.uploadImage(pixelData, width, height);
            setFlipMatrix(flipX, !flipY);
            texCoordBuffer = texCoordsDefault;
        }

        shaderProgram.setUniformMatrix(textureMatrixHandle, textureMatrix);
        drawQuad();
        texture.unbind();
    }

    /**
     * The SurfaceTexture's own transform replaces the flip logic, while texCoordBuffer is whatever
     * the builder or the last drawBuffer left.
     */
    public void drawSurfaceTexture(SurfaceTexture surfaceTexture) throws GlException {
        shaderProgram.use();
        texture.bind();

        // Get the texture matrix from the SurfaceTexture.
        surfaceTexture.getTransformMatrix(textureMatrix);
        shaderProgram.setUniformMatrix(textureMatrixHandle, textureMatrix);

        drawQuad();
        texture.unbind();
    }

    /**
     * Four strip vertices give the two triangles (first three, last three) that cover the
     * clip-space square.
     */
    private void drawQuad() throws GlException {
        shaderProgram.setVertexAttribute(textureCoordHandle, texCoordBuffer, 2);
        shaderProgram.setUniformMatrix(positionMatrixHandle, positionMatrix);

        // Draw the quad as a triangle strip.
        GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, 4);
        GlUtil.checkGlErrorDeferred();
    }

    /**
     * The null checks let this run after a failed constructor and more than once.
     */
    public void release() {
        if (texture != null) {
            texture.delete();
            texture = null;
        }
        if (alphaTexture != null) {
            alphaTexture.delete();
            alphaTexture = null;
        }
        if (shaderProgram != null) {
            shaderProgram.release();
            shaderProgram = null;
        }
    }
}
