/*
 * Wraps one GL texture name with its target (2D or external OES) and the unit it binds to. bind
 * must precede setParameter and uploadImage, which act on whatever texture is bound to the active
 * unit.
 */
package com.lantarex.render;

import android.opengl.GLES11Ext;
import android.opengl.GLES20;

import java.nio.Buffer;
import java.nio.ByteBuffer;

public class GlTexture {
    private final int target;
    private final int textureUnit;
    private final int textureId;

    public GlTexture(boolean useOES, int textureUnit) throws GlException {
        this.target = useOES ? GLES11Ext.GL_TEXTURE_EXTERNAL_OES : GLES20.GL_TEXTURE_2D;
        this.textureUnit = textureUnit;
        int[] textures = new int[1];
        GLES20.glGenTextures(1, textures, 0);
        GlUtil.checkGlError();
        textureId = textures[0];
    }

    public void bind() throws GlException {
        // Selecting the unit first makes the binding land on that unit, which the shader's sampler
        // indexes.
        GLES20.glActiveTexture(textureUnit);
        GLES20.glBindTexture(target, textureId);
        GlUtil.checkGlErrorDeferred();
    }

    public void unbind() throws GlException {
        GLES20.glBindTexture(target, 0);
        GlUtil.checkGlErrorDeferred();
    }

    public void setParameter(int param, int value) throws GlException {
        GLES20.glTexParameteri(target, param, value);
        GlUtil.checkGlError();
    }

    /**
     * Rewinds the buffer and limits it to four bytes per pixel, e.g. 24 bytes for 2 by 3; limit
     * throws if the buffer's capacity is smaller.
     */
    public void uploadImage(ByteBuffer pixelData, int width, int height) throws GlException {
        ((Buffer) pixelData).position(0);
        ((Buffer) pixelData).limit(width * height * 4);
        GLES20.glTexImage2D(target, 0, GLES20.GL_RGBA, width, height, 0, GLES20.GL_RGBA, GLES20.GL_UNSIGNED_BYTE, pixelData);
        GlUtil.checkGlErrorDeferred();
    }

    public int getTextureId() {
        return textureId;
    }

    public void delete() {
        GLES20.glDeleteTextures(1, new int[]{textureId}, 0);
    }
}
