/*
 * Captures frames for RemoteDisplay through an ImageReader. start sizes the buffer description to
 * width by height in RGBA_8888, starts a HandlerThread and hands the reader's surface to the
 * virtual display. Each new image is announced to frameListener on that thread, and prepare later
 * copies the newest one, row by row, into memoryFile. release closes the reader and ends the
 * thread.
 */
package com.lantarex.license;

import android.graphics.PixelFormat;
import android.media.Image;
import android.media.ImageReader;
import android.os.Handler;
import android.os.HandlerThread;

import java.io.IOException;
import java.nio.ByteBuffer;

/**
 * The capture session RemoteDisplay creates: the virtual display renders into an ImageReader's
 * surface, and prepare() copies the newest image into the memory file as RGBA_8888 rows of
 * width pixels, so a file sized width * height * 4 holds a frame.
 */
public class NativeCaptureSession extends CaptureSession
  implements ImageReader.OnImageAvailableListener
{
  private ImageReader reader;
  private HandlerThread thread;
  private byte[] frame;

  @Override
  public int getPreferredSize()
  {
    // Four bytes per RGBA pixel, so 1080 by 2400 needs 10,368,000 bytes.
    return width * height * 4;
  }

  @Override
  public void start()
  {
    super.start();
    bufferWidth = width;
    bufferHeight = height;
    bufferPixelFormat = PixelFormat.RGBA_8888;
    // The stride is counted in pixels and equals the width, so rows in the memory file are packed
    // with no padding.
    bufferStride = width;
    bufferFlags = flags;

    // Frames are announced on a thread of their own, so a caller waiting for one never blocks
    // their delivery.
    thread = new HandlerThread("NativeCaptureSession");
    thread.start();
    // Up to two images can be queued; acquireLatestImage in prepare drops the older one.
    reader = ImageReader.newInstance(width, height, PixelFormat.RGBA_8888, 2);
    reader.setOnImageAvailableListener(this, new Handler(thread.getLooper()));
    surface = reader.getSurface();
  }

  @Override
  public void release()
  {
    super.release();
    // Guards against release without start or a second release; reader is cleared so the next call
    // skips this block.
    if (reader != null)
    {
      reader.close();
      thread.quitSafely();
      reader = null;
    }
  }

  public void onImageAvailable(ImageReader imageReader)
  {
    // Only announces the frame; the image stays in the reader until prepare takes it.
    if (frameListener != null)
    {
      frameListener.onFrameAvailable(this);
    }
  }

  /**
   * Copies the newest image when a new frame was announced; otherwise the file keeps the last.
   */
  @Override
  public void prepare(boolean newFrame)
  {
    super.prepare(newFrame);
    if (!newFrame)
    {
      return;
    }

    // Null when no new image has arrived since the last one; the file then keeps the previous
    // frame.
    Image image = reader.acquireLatestImage();
    if (image == null)
    {
      return;
    }
    try
    {
      Image.Plane plane = image.getPlanes()[0];
      ByteBuffer pixels = plane.getBuffer();
      // With a stride of 1080 pixels a packed row is 4320 bytes.
      int rowBytes = bufferStride * 4;
      if (frame == null)
      {
        // Allocated on first use and reused, so each frame needs no new allocation.
        frame = new byte[rowBytes * bufferHeight];
      }
      for (int y = 0; y < bufferHeight; y++)
      {
        // The plane's row stride can be larger than a packed row because of padding. With a stride
        // of 4352, row y starts at y * 4352 in the image and is copied to y * 4320 in frame, so
        // the padding is dropped.
        pixels.position(y * plane.getRowStride());
        pixels.get(frame, y * rowBytes, rowBytes);
      }
      // The whole frame is written from offset 0 of the memory file in a single call.
      memoryFile.writeBytes(frame, 0, 0, frame.length);
    }
    catch (IOException e)
    {
      fail("Writing the frame failed: " + e);
    }
    finally
    {
      // Closing hands the image back to the reader; without it the reader would run out of its two
      // slots and stop delivering images.
      image.close();
    }
  }
}
