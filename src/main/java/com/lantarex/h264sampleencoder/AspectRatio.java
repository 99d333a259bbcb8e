/*
 * Keeps a fixed width-to-height ratio; for 16:9, width 1280 gives height 1280*9/16 = 720,
 * truncating.
 */
package com.lantarex.h264sampleencoder;

public class AspectRatio {
    private final int mWidth;
    private final int mHeight;

    public AspectRatio(int width, int height) {
        mWidth = width;
        mHeight = height;
    }

    public int calculateHeightFromWidth(int newWidth) {
        return newWidth * mHeight / mWidth;
    }
}
