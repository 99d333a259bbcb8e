/*
 * Scales the device frame buffer down to a smaller view size in software. setViewSize checks the
 * size and calls configure, which allocates a device-sized bitmap, a view-sized bitmap with a
 * canvas, and an int view of the frame buffer. scale() copies the whole buffer into the device
 * bitmap row by row, draws it scaled onto the view bitmap, writes the view rows back to the start
 * of the same buffer, and maps the given rectangle into view coordinates. disable and
 * releaseBitmaps drop all of this state.
 */
package com.lantarex.vncserver.android.implementation;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.os.RemoteControl;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.IntBuffer;
import java.util.logging.Logger;

class SoftwareScaler {
    /**
     * Null means scaling is off; configure then allocates nothing and returns true.
     */
    private Rect viewRect;
    private Rect deviceRect;
    private Bitmap deviceBitmap;
    private Bitmap viewBitmap;
    private Bitmap.Config pixelConfig = Bitmap.Config.ARGB_8888;
    private int bytesPerPixel = 4;
    private Canvas canvas;

    private ByteBuffer frameBuffer;
    private IntBuffer pixelBuffer;
    /**
     * Sized to the larger of the two widths, so one row array serves both copy loops.
     */
    private int[] rowPixels;
    private int deviceStride;
    private int viewStride;

    private VncServerImpl deviceController;

    private static final Logger logger = Logger.getLogger("com.lantarex.serversdk");

    SoftwareScaler(VncServerImpl controller) {
        deviceController = controller;
    }
    
    /**
     * The view must be non-zero and strictly smaller than the frame in both dimensions. For
     * example, with a 1080x1920 frame, 540x960 is accepted but 1080x960 disables scaling.
     */
    boolean setViewSize(RemoteControl.DeviceInfo deviceInfo, int viewWidth, int viewHeight) {
        if (viewWidth == 0 || viewHeight == 0 || viewWidth >= VncServerImpl.getFrameWidth(deviceInfo) || viewHeight >= VncServerImpl.getFrameHeight(deviceInfo)) {
            disable();
            return false;
        }

        viewRect = new Rect(0, 0, viewWidth, viewHeight);
        return configure(deviceInfo);
    }

    boolean configure(RemoteControl.DeviceInfo deviceInfo) {
        releaseBitmaps();

        // With no view size, there is nothing to allocate, and this is not an error.
        if (viewRect == null)
            return true;

        // Frame buffer pixel formats 1 and 2 are scaled as 32-bit pixels
        switch (deviceInfo.fbPixelFormat) {
        case PixelFormat.RGBA_8888:
        case PixelFormat.RGBX_8888:
            pixelConfig = Bitmap.Config.ARGB_8888;
            bytesPerPixel = 4;
            break;

        case PixelFormat.RGB_565:
            logger.severe("Software scaling disabled due to unsupported format");
            return false;

        default:
            logger.severe("Software scaling disabled due to unknown pixel format");
            return false;
        }
        
        // The frame size from the device info sets the bitmap size, and the stride is taken
        // separately below.
        deviceRect = new Rect(0, 0, VncServerImpl.getFrameWidth(deviceInfo), VncServerImpl.getFrameHeight(deviceInfo));
        deviceBitmap = Bitmap.createBitmap(deviceRect.width(), deviceRect.height(), pixelConfig);
        viewBitmap = Bitmap.createBitmap(viewRect.width(), viewRect.height(), pixelConfig);
        canvas = new Canvas(viewBitmap);
        rowPixels = new int[Math.max(deviceRect.width(), viewRect.width())];
                
        deviceStride = VncServerImpl.getStride(deviceInfo);
        // View rows are written tightly packed, so viewSkip in scale() is zero.
        viewStride = viewRect.width() * bytesPerPixel;
        frameBuffer = deviceController.getFrameBuffer();
        if (frameBuffer == null) {
            logger.severe("Software scaling disabled as frame buffer could not be otained");
            return false;
        }
        // Reading and writing the ints in the same byte order returns each pixel's bytes in the
        // order they were read.
        frameBuffer.order(ByteOrder.LITTLE_ENDIAN);
        pixelBuffer = frameBuffer.asIntBuffer();
        return true;
    }

    /**
     * Needs a successful configure. Every device row is read before any scaled row is written, so
     * overwriting the start of the buffer does not corrupt input still to be read. The view is
     * smaller, so it fits within the device area.
     */
    void scale(Rect r) {
        /* Copy the frame buffer row by row into a bitmap, draw it scaled onto the
         * view bitmap with the canvas, then copy the rescaled result back into
         * the frame buffer.
         */
        ((Buffer) pixelBuffer).clear();

        int deviceHeight = deviceRect.height();
        int deviceWidth = deviceRect.width();
        int deviceStrideInInts = deviceStride / bytesPerPixel;
        // Padding ints at the end of each row; for example, a 4352-byte stride at 1080 pixels
        // gives 1088 ints, so 8 are skipped.
        int deviceSkip = deviceStrideInInts - deviceWidth;
        for (int y = 0; y < deviceHeight; y++) {
            pixelBuffer.get(rowPixels, 0, deviceWidth);
            deviceBitmap.setPixels(rowPixels, 0, deviceWidth, 0, y, deviceWidth, 1);
            // The stride may be larger than the value of deviceWidth, so skip
            // the correct amount to jump to the next row
            ((Buffer) pixelBuffer).position(pixelBuffer.position() + deviceSkip);
        }

        canvas.drawBitmap(deviceBitmap, deviceRect, viewRect, null);

        ((Buffer) pixelBuffer).clear();

        int viewHeight  = viewRect.height();
        int viewWidth = viewRect.width();
        int viewStrideInInts = viewStride / bytesPerPixel;
        int viewSkip = viewStrideInInts - viewWidth;
        for (int y = 0; y < viewHeight; y++) {
            viewBitmap.getPixels(rowPixels, 0, viewWidth, 0, y, viewWidth, 1);
            pixelBuffer.put(rowPixels, 0, viewWidth);
            // The stride may be larger than the value of viewWidth, so skip
            // the correct amount to jump to the next row
            ((Buffer) pixelBuffer).position(pixelBuffer.position() + viewSkip);
        }
        // The dirty rectangle is scaled into view coordinates so callers can report it at the new
        // size.
        r.left = scaleX(r.left);
        r.right = scaleX(r.right);
        r.top = scaleY(r.top);
        r.bottom = scaleY(r.bottom);
    }

    /**
     * Clears viewRect as well, so a later configure stays a no-op until setViewSize is called
     * again.
     */
    void disable() {
        releaseBitmaps();
        viewRect = null;
    }

    /**
     * Also drops the frame buffer references, so scale() must not run until configure succeeds
     * again.
     */
    void releaseBitmaps() {
        if (deviceBitmap != null) {
            deviceBitmap.recycle();
            deviceBitmap = null;
        }
        if (viewBitmap != null) {
            viewBitmap.recycle();
            viewBitmap = null;
        }
        canvas = null;
        deviceRect = null;
        rowPixels = null;
        frameBuffer = null;
        pixelBuffer = null;
    }

    /**
     * Returns -1 when scaling is off.
     */
    int getViewWidth() {
        return (viewRect != null) ? viewRect.width() : -1;
    }

    int getViewHeight() {
        return (viewRect != null) ? viewRect.height() : -1;
    }
    
    int getViewStride() {
        return viewStride;
    }

    /**
     * Integer division truncates; with a 1080 frame and a 540 view, x = 101 maps to 50.
     */
    private int scaleX(int x) {
        return x * viewRect.width() / deviceRect.width();
    }

    private int scaleY(int y) {
        return y * viewRect.height() / deviceRect.height();
    }
}
