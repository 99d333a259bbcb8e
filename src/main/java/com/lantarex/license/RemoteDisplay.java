/*
 * Connects a capture session to a virtual display and hands frames to a shared memory file.
 * startCapture tears down any earlier session and builds a new NativeCaptureSession from the
 * width, height and rotation set beforehand. It then either creates the virtual display or resizes
 * the existing one onto the session's surface. Frame arrivals are counted under the lock the
 * caller supplies: onFrameAvailable increments frameCount, and captureFrame may wait for it, then
 * uses one frame. The ready flag is cleared during a restart or stop, which wakes and frees any
 * waiting thread.
 */
package com.lantarex.license;

import android.content.Context;
import android.graphics.PixelFormat;
import android.os.MemoryFile;
import android.view.Surface;

import java.util.logging.Logger;

public class RemoteDisplay implements CaptureSession.CaptureListener
{
  private static final Logger LOG = LogHolder.LOG;

  protected CaptureSession capture;

  protected enum DisplayState
  {
    UNINITIALIZED,
    INITIALIZED,
    HAVE_MEMORY_FILE,
    DEAD
  }

  protected int stride;
  protected int width;
  protected int height;
  protected int rotation;
  protected int pixelFormat;
  /**
   * DEAD while restarting or stopped; captureFrame only goes ahead in HAVE_MEMORY_FILE.
   */
  protected DisplayState state;
  protected boolean firstFrame;
  protected VirtualDisplayManager displayHandle;
  protected MemoryFileHolder memoryHolder;

  /**
   * Guarded by lock together with frameCount; false tells waiters to stop waiting.
   */
  private boolean ready;
  /**
   * Frames reported by the current session that have not yet been used.
   */
  private int frameCount;
  /**
   * Supplied by the caller, so other code that shares it can synchronize with frame delivery.
   */
  private final Object lock;

  public RemoteDisplay(Context context,
                       Object lock,
                       VirtualDisplayManager displayHandle,
                       MemoryFileHolder memoryHolder)
  {
    frameCount = 0;
    ready = true;

    this.memoryHolder = memoryHolder;
    this.lock = lock;
    capture = null;

    this.displayHandle = displayHandle;
    state = DisplayState.UNINITIALIZED;
    firstFrame = true;
  }

  public void start()
    throws RemoteDisplayException
  {
    startCapture(false);
  }

  public void startCapture(boolean resizing)
    throws RemoteDisplayException
  {
    // Set to DEAD first, so captureFrame on another thread leaves the session that is being
    // replaced alone.
    state = DisplayState.DEAD;

    synchronized (lock)
    {
      // Wakes any thread in waitForFrame so it returns instead of blocking on the old session.
      ready = false;
      lock.notifyAll();
    }

    // Moves the display off the old session's surface before that session is released.
    displayHandle.setSurface(null);

    if (this.capture != null)
    {
      this.capture.release();
    }

    this.capture = null;
    this.capture = new NativeCaptureSession();
    // Every setter below requires UNINITIALIZED, so they must all run before start. Frames from
    // the old session are now ignored by the identity check in onFrameAvailable.
    this.capture.setFrameListener(this);
    this.capture.setWidth(width);
    this.capture.setHeight(height);
    this.capture.setPixelFormat(pixelFormat);
    this.capture.setStride(stride);
    // Rotation travels in the session's flags field and comes back through getRotation.
    this.capture.setFlags(rotation);
    this.capture.start();

    // An odd value swaps the display's width and height
    boolean swap =
      (getRotation() & 0x00000001) == 0x00000001;

    Surface surface = this.capture.acquireSurface();
    // For example, if getRotation returns 1 with width 1080 and height 1920, the display is 1920
    // by 1080. When resizing, the existing display is resized and moved onto the new surface;
    // otherwise a new display is created, and failure throws.
    if (resizing)
    {
      displayHandle.resizeDisplay(swap ? height : width,
                                  swap ? width : height);
      displayHandle.setSurface(surface);
    }
    else
    {
      if (!displayHandle.createDisplay(
            surface,
            "Remote Control Display",
            swap ? height : width,
            swap ? width : height))
      {
        throw new RemoteDisplayException("Failed to create the Virtual Display");
      }
    }

    // A kept memory file is reused only if it is at least the new frame size. A smaller one is
    // dropped from the holder, which leaves the state INITIALIZED, and captureFrame then refuses
    // to run.
    int memoryFileMinSize = computeBufferSize();
    if (memoryHolder.getMemoryFile() != null)
    {
      if (memoryHolder.getMemoryFile().length() < memoryFileMinSize)
      {
        LOG.warning("RemoteControl: Existing MemoryFile too small");
        memoryHolder.setMemoryFile(null);
      }
      else
      {
        this.capture.setMemoryFile(memoryHolder.getMemoryFile());
      }
    }

    state =
      (memoryHolder.getMemoryFile() != null
       ? DisplayState.HAVE_MEMORY_FILE
       : DisplayState.INITIALIZED);

    // ready is restored only once the new session is fully set up.
    synchronized (lock)
    {
      ready = true;
      lock.notifyAll();
    }
  }

  public void stop()
  {
    // No session before the first start or after a stop. A start that failed left the state DEAD
    // with its session still to release.
    if (capture == null)
    {
      return;
    }
    // Clearing capture below makes any repeated stop return early.
    state = DisplayState.DEAD;

    synchronized (lock)
    {
      ready = false;
      lock.notifyAll();
    }

    displayHandle.release();
    displayHandle = null;
    capture.release();
    capture = null;
  }

  /**
   * Uses up one counted frame under lock. Returns false when no frame is pending or when a restart
   * or stop has cleared ready.
   */
  private boolean tryAcquireFrame()
  {
    synchronized (lock)
    {
      if (!ready)
      {
        return false;
      }
      if (frameCount > 0)
      {
        frameCount--;
        return true;
      }
    }
    return false;
  }

  public void captureFrame(boolean force)
  {
    if (state != DisplayState.HAVE_MEMORY_FILE)
    {
      LOG.severe("RemoteControl: MemoryFile not set");
      return;
    }

    // Waits up to one second only for the first frame or when forced; otherwise it takes whatever
    // frame is already counted.
    if (force || firstFrame)
    {
      waitForFrame(1000);
    }

    // Checked again because a restart or stop on another thread may have run during the wait.
    if (state != DisplayState.HAVE_MEMORY_FILE)
    {
      return;
    }

    boolean hasFrame = tryAcquireFrame();
    // Tells prepare whether a new frame was used up; prepare throws if the session is not
    // INITIALIZED or has no memory file.
    capture.prepare(hasFrame);

    firstFrame = false;
  }

  /**
   * These report the session's buffer values, which can differ from the width and height requested
   * here.
   */
  public int getBufferWidth()
  {
    return capture.getWidth();
  }

  public int getBufferHeight()
  {
    return capture.getHeight();
  }

  public int getBufferStride()
  {
    return capture.getStride();
  }

  public int getPixelFormat()
  {
    return capture.getPixelFormat();
  }

  public int getRotation()
  {
    return capture.getFlags();
  }

  public void setWidth(int width)
  {
    this.width = width;
  }

  public void setHeight(int height)
  {
    this.height = height;
  }

  public void setRotation(int rotation)
  {
    this.rotation = rotation;
  }

  /**
   * A null surface moves the display back onto the session's own surface.
   */
  public void setSurface(Surface surface)
  {
    if (surface == null)
    {
      displayHandle.setSurface(capture.acquireSurface());
    }
    else
    {
      displayHandle.setSurface(surface);
    }
  }

  public void onFrameAvailable(CaptureSession capture)
  {
    synchronized (lock)
    {
      // Counts only frames from the current session, so callbacks from a released session do not
      // raise the count.
      if (this.capture == capture)
      {
        frameCount++;
        lock.notifyAll();
      }
    }
  }

  /**
   * Returns when a frame is counted, when ready is cleared, or when timeout milliseconds have
   * passed; a negative timeout waits with no limit. Interrupts are swallowed and the wait goes on.
   * The remaining time is worked out again after each wakeup, so a spurious wakeup does not extend
   * the total.
   */
  private void waitForFrame(long timeout)
  {
    synchronized (lock)
    {
      do
      {
        if (timeout >= 0)
        {
          long start = System.currentTimeMillis();
          boolean hitTimeout = false;
          long timeLeft = timeout;
          while (timeLeft > 0 && ready && frameCount <= 0 && !hitTimeout)
          {
            try
            {
              lock.wait(timeLeft);
            }
            catch (InterruptedException e)
            {
            }
            hitTimeout = (System.currentTimeMillis() - start) >= timeout;
            timeLeft = (timeout - (System.currentTimeMillis() - start));
          }
        }
        else
        {
          while (ready && frameCount <= 0)
          {
            try
            {
              lock.wait();
            }
            catch (InterruptedException e)
            {
            }
          }
        }
      }
      while (false);
    }
  }

  /**
   * Uses the session's preferred size if it gives one. Otherwise it multiplies the width rounded
   * up to 32 pixels by the height and by the bytes per pixel of the session's format. For example,
   * width 1080 rounds up to 1088, and 1088 times 1920 times 4 is 8355840 bytes.
   */
  private int computeBufferSize()
  {
    int bufSize = capture.getPreferredSize();
    if (bufSize == -1)
    {
      PixelFormat pixelFormat = new PixelFormat();
      PixelFormat.getPixelFormatInfo(getPixelFormat(), pixelFormat);
      int alignedWidth = alignUp(width, 32);
      bufSize = (alignedWidth * height * pixelFormat.bytesPerPixel);
    }

    return bufSize;
  }

  /**
   * Rounds x up to a multiple of incr. For example, 1080 and 32 give 1111 / 32 = 34, and 34 * 32 =
   * 1088.
   */
  static private int alignUp(int x, int incr)
  {
    return (x + incr - 1) / incr * incr;
  }

  /**
   * Shared holder, so one memory file can outlast a session and be reused when capture restarts.
   */
  public static class MemoryFileHolder
  {
    private MemoryFile memoryFile;

    public void setMemoryFile(MemoryFile memoryFile)
    {
      this.memoryFile = memoryFile;
    }

    public MemoryFile getMemoryFile()
    {
      return memoryFile;
    }
  }

  public static class RemoteDisplayException extends Exception
  {
    public RemoteDisplayException(String message)
    {
      super(message);
    }
  }
}
