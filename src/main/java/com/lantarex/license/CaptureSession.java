/*
 * Base for capture sessions, with a small state machine that decides which calls are allowed.
 * Requested geometry (width, height, pixel format, stride, flags) can only be set while
 * UNINITIALIZED. start moves the session to INITIALIZED, after which acquireSurface and prepare
 * are allowed, and release marks it DEAD from any state. The getters return the buffer* fields,
 * which stay -1 until a subclass fills them in. An error raised through fail moves the state to
 * ERROR, which no method here lists as valid, so the session cannot be used again.
 */
package com.lantarex.license;

import android.os.MemoryFile;
import android.view.Surface;

import java.util.logging.Logger;

public abstract class CaptureSession
{
  protected enum CaptureState
  {
    UNINITIALIZED,
    INITIALIZED,
    ERROR,
    DEAD
  }

  /**
   * Shared package logger, so messages from all the capture classes go to one named logger.
   */
  private static final Logger LOG = LogHolder.LOG;

  protected CaptureState state = CaptureState.UNINITIALIZED;

  /**
   * RemoteDisplay registers itself here before start; it counts each onFrameAvailable call.
   */
  protected CaptureListener frameListener;

  // Values reported by the capture implementation; -1 until known
  protected int bufferWidth = -1;
  protected int bufferHeight = -1;
  protected int bufferPixelFormat = -1;
  protected int bufferStride = -1;
  protected int bufferFlags = -1;

  /**
   * Requested values, set before start; the getters return the separate buffer* values instead.
   */
  protected int width = -1;
  protected int height = -1;
  protected int pixelFormat = -1;
  protected int stride = -1;
  protected int flags = -1;
  protected MemoryFile memoryFile;
  protected Surface surface;
  /**
   * Set by start and cleared by acquireSurface.
   */
  protected boolean surfaceReady;

  public boolean setFrameListener(CaptureListener listener)
  {
    checkState(CaptureState.UNINITIALIZED, CaptureState.INITIALIZED);
    frameListener = listener;
    return false;
  }

  public void setMemoryFile(MemoryFile memoryfile)
  {
    checkState(CaptureState.UNINITIALIZED, CaptureState.INITIALIZED);
    memoryFile = memoryfile;
  }

  /**
   * -1 means no preferred size; RemoteDisplay.computeBufferSize then works one out from width,
   * height and pixel format.
   */
  public int getPreferredSize()
  {
    return -1;
  }

  public Surface acquireSurface()
    throws IllegalStateException
  {
    checkState(CaptureState.INITIALIZED);
    surfaceReady = false;
    return surface;
  }

  public void start()
  {
    // Only accepted once: a second call finds INITIALIZED and throws.
    checkState(CaptureState.UNINITIALIZED);

    state = CaptureState.INITIALIZED;
    surfaceReady = true;
  }

  public void release()
  {
    // Has no state check, so it can be called again or after an error.
    state = CaptureState.DEAD;
  }

  public void prepare(boolean newFrame)
  {
    checkState(CaptureState.INITIALIZED);

    if (memoryFile == null)
    {
      // fail always throws, so prepare never returns normally without a memory file.
      fail("MemoryFile must not be null.");
    }
  }

  public int getWidth()
  {
    return bufferWidth;
  }

  public int getHeight()
  {
    return bufferHeight;
  }

  public int getPixelFormat()
  {
    return bufferPixelFormat;
  }

  public int getStride()
  {
    return bufferStride;
  }

  public int getFlags()
  {
    return bufferFlags;
  }

  public void setWidth(int width)
  {
    checkState(CaptureState.UNINITIALIZED);
    this.width = width;
  }

  public void setHeight(int height)
  {
    checkState(CaptureState.UNINITIALIZED);
    this.height = height;
  }

  public void setPixelFormat(int pixelFormat)
  {
    checkState(CaptureState.UNINITIALIZED);
    this.pixelFormat = pixelFormat;
  }

  public void setStride(int stride)
  {
    checkState(CaptureState.UNINITIALIZED);
    this.stride = stride;
  }

  public void setFlags(int flags)
  {
    checkState(CaptureState.UNINITIALIZED);
    this.flags = flags;
  }

  /**
   * Throws unless the current state is one of those given; called with no arguments it always
   * throws.
   */
  protected void checkState(CaptureState... validStates)
    throws IllegalStateException
  {
    for (CaptureState validState : validStates)
    {
      if (state == validState)
      {
        return;
      }
    }
    throw new IllegalStateException("Not valid in state " + state.toString());
  }

  protected void fail(String errMsg)
  {
    throw createError(errMsg);
  }

  /**
   * Moves to ERROR and logs the message, then throws the RuntimeException itself, so callers never
   * get a return value.
   */
  protected RuntimeException createError(String errMsg)
  {
    state = CaptureState.ERROR;
    LOG.severe(errMsg);
    throw new RuntimeException(errMsg);
  }

  /**
   * Callback through which a session reports that a new frame can be taken.
   */
  public static interface CaptureListener
  {
    void onFrameAvailable(CaptureSession session);
  }
}
