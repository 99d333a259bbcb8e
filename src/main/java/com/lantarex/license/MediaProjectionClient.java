/*
 * Turns a granted screen-capture permission into virtual displays; create picks the implementation
 * from the platform level. On API 22 and later the modern client uses MediaProjectionManager and
 * the public MediaProjection API. On earlier levels the legacy client takes the projection binder
 * out of the intent extras and calls the display manager service directly through its AIDL
 * interface. Both clients pass the projection's end to a StopListener and return
 * VirtualDisplayHandle objects. Callers such as VirtualDisplayManager therefore use one interface
 * to set the surface, resize and release, whichever client made the display.
 */
package com.lantarex.license;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.hardware.display.DisplayManagerGlobal;
import android.hardware.display.IDisplayManager;
import android.hardware.display.IVirtualDisplayCallback;
import android.hardware.display.VirtualDisplay;
import android.hardware.display.VirtualDisplayConfig;
import android.media.projection.IMediaProjection;
import android.media.projection.IMediaProjectionCallback;
import android.media.projection.MediaProjection;
import android.media.projection.MediaProjectionManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.RemoteException;
import android.os.ServiceManager;
import android.text.TextUtils;
import android.view.Surface;

import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * A MediaProjectionClient instance represents authorization to perform screen
 * capture using VirtualDisplays.
 */
public abstract class MediaProjectionClient
{
  /**
   * Has the same name as LogHolder.LOG, so output goes to the same named logger.
   */
  private final static Logger LOG = Logger.getLogger("com.lantarex.vrcs");

  /**
   * data is the result Intent of the screen-capture permission request, and stopListener is told
   * when the projection ends. Only the legacy constructor can throw ProjectionException.
   */
  public static MediaProjectionClient create(Context context,
                                             Intent data,
                                             StopListener stopListener)
    throws ProjectionException
  {
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP_MR1)
      return new ModernProjectionClient(context, data, stopListener);
    else
      return new LegacyProjectionClient(context, data, stopListener);
  }

  /**
   * Used below API 22: works through the IMediaProjection binder and the IDisplayManager service
   * instead of the public classes.
   */
  private static class LegacyProjectionClient extends MediaProjectionClient
  {
    private IMediaProjection projection;

    public LegacyProjectionClient(Context context,
                                  Intent data,
                                  StopListener listener)
      throws ProjectionException
    {
      super(context, listener);

      // The projection binder travels in the intent's extras. Missing extras or a missing binder
      // are reported as ProjectionException instead of failing later.
      Bundle extras = data.getExtras();
      if (extras == null)
      {
        throw new ProjectionException(
          "MediaProjection data has no extras");
      }

      IBinder projectionObject =
        extras.getBinder("android.media.projection.extra.EXTRA_MEDIA_PROJECTION");
      if (projectionObject == null)
      {
        throw new ProjectionException(
          "MediaProjection extras has no IBinder");
      }

      try
      {
        projection = IMediaProjection.Stub.asInterface(projectionObject);
        // Starting the projection registers the callback that passes the system's stop on to the
        // listener. A RemoteException is wrapped, so create's caller only has to handle one
        // exception type.
        projection.start(new ProjectionStopCallback(listener));
      }
      catch (RemoteException e)
      {
        throw new ProjectionException("Failed to start MediaProjection", e);
      }
    }

    /**
     * Holds nothing that needs releasing; the projection is ended through stop.
     */
    public void release()
    {
    }

    public VirtualDisplayHandle createVirtualDisplay(String name,
                                                     int width,
                                                     int height,
                                                     int dpi,
                                                     int flags,
                                                     Surface surface,
                                                     VirtualDisplay.Callback callback,
                                                     Handler handler)
    {
      // The arguments are checked before any binder call is made.
      if (TextUtils.isEmpty(name))
      {
        throw new IllegalArgumentException("name must be non-null and non-empty");
      }
      if (width <= 0 || height <= 0 || dpi <= 0)
      {
        throw new IllegalArgumentException("width, height, and dpi must be greater than 0");
      }

      if (projection == null)
      {
        throw new IllegalStateException("Construction was unsuccessful");
      }

      // Looks up the display manager service by its registered name "display".
      IDisplayManager displayManager = IDisplayManager.Stub.asInterface(ServiceManager.getService("display"));
      DisplayManagerGlobal.getInstance();

      // Each display gets its own callback object. The same object is passed back in later
      // setSurface, resize and release calls to identify the display, so the returned handle keeps
      // it.
      VirtualDisplayCallback displayCallback = new VirtualDisplayCallback();

      int displayId;
      try
      {
        // The config built from the checked arguments goes with the projection binder and this
        // package's name.
        displayId =
          displayManager.createVirtualDisplay(new VirtualDisplayConfig.Builder(name, width, height, dpi)
                                                .setSurface(surface).setFlags(flags).build(),
                                              displayCallback,
                                              projection,
                                              context.getPackageName());
      }
      catch (RemoteException e)
      {
        LOG.log(Level.SEVERE, "Could not create virtual display", e);
        return null;
      }

      // A negative id means the service refused. The caller gets null, the same as after a
      // RemoteException.
      if (displayId < 0)
      {
        LOG.severe("Could not create virtual display");
        return null;
      }

      return new DisplayManagerVirtualDisplay(displayManager,
                                              displayCallback);
    }

    /**
     * A failed stop is only logged, so this throws only when no projection was ever set.
     */
    public void stop()
    {
      IMediaProjection localProjection = projection;
      if (localProjection == null)
      {
        throw new IllegalStateException("Construction was unsuccessful");
      }

      try
      {
        localProjection.stop();
      }
      catch (RemoteException e)
      {
        LOG.log(Level.WARNING, "Could not stop media projection", e);
      }
    }
  }

  /**
   * Its binder identity names the display to the service; the paused, resumed and stopped events
   * cause no action.
   */
  private static final class VirtualDisplayCallback
    extends IVirtualDisplayCallback.Stub
  {
    public void onPaused()
    {
    }

    public void onResumed()
    {
    }

    public void onStopped()
    {
    }
  }

  /**
   * Handle for legacy displays. Each operation goes to the display manager service keyed by the
   * callback, and RemoteExceptions are logged, not thrown.
   */
  private static class DisplayManagerVirtualDisplay
    implements VirtualDisplayHandle
  {
    private final IDisplayManager displayManager;
    private final VirtualDisplayCallback callback;

    public DisplayManagerVirtualDisplay(IDisplayManager displayManager,
                                        VirtualDisplayCallback callback)
    {
      this.displayManager = displayManager;
      this.callback = callback;
    }

    public void setSurface(Surface surface)
    {
      try
      {
        displayManager.setVirtualDisplaySurface(callback, surface);
      }
      catch (RemoteException e)
      {
        LOG.log(Level.WARNING, "Failed to update virtual display surface.", e);
      }
    }

    public void resize(int width, int height, int dpi)
    {
      try
      {
        displayManager.resizeVirtualDisplay(callback, width, height, dpi);
      }
      catch (RemoteException e)
      {
        LOG.log(Level.WARNING, "Failed to r virtual display surface.", e);
      }
    }

    public void release()
    {
      try
      {
        displayManager.releaseVirtualDisplay(callback);
      }
      catch (RemoteException e)
      {
        LOG.log(Level.WARNING, "Failed to release virtual display.", e);
      }
    }
  }

  /**
   * Receives the system's stop for the legacy projection and passes it to the listener.
   */
  private static final class ProjectionStopCallback
    extends IMediaProjectionCallback.Stub
  {
    private StopListener listener;

    public ProjectionStopCallback(StopListener listener)
    {
      this.listener = listener;
    }

    public void onStop()
    {
      LOG.info("RemoteControl: MediaProjection stopped");
      // Arrives as an incoming binder call, not through the main-looper handler that the modern
      // callback uses.
      listener.onStop();
    }

    // Only a stop reaches the listener; content resize and visibility are not reported.
    public void onCapturedContentResize(int width, int height)
    {
    }

    public void onCapturedContentVisibilityChanged(boolean isVisible)
    {
    }
  }

  /**
   * Used from API 22: gets the projection from MediaProjectionManager by passing RESULT_OK
   * together with the permission result intent.
   */
  private static class ModernProjectionClient
    extends MediaProjectionClient
  {
    private MediaProjection projection;
    private ModernStopCallback stopCallback;

    public ModernProjectionClient(Context context,
                                  Intent data,
                                  StopListener stopListener)
    {
      // Keeps the application context instead of the caller's and uses it to look up the
      // projection service.
      super(context.getApplicationContext(), stopListener);
      MediaProjectionManager projectionManager =
        (MediaProjectionManager)this.context.getSystemService(Context.MEDIA_PROJECTION_SERVICE);

      projection = projectionManager.getMediaProjection(Activity.RESULT_OK, data);
      stopCallback = new ModernStopCallback(stopListener);
      // Stop callbacks for this projection are delivered on the main thread.
      projection.registerCallback(stopCallback, new Handler(Looper.getMainLooper()));
    }

    /**
     * Stops the projection, then detaches the stop callback and drops the reference.
     */
    public void release()
    {
      projection.stop();
      projection.unregisterCallback(stopCallback);
      projection = null;
    }

    public VirtualDisplayHandle createVirtualDisplay(String name,
                                                     int width,
                                                     int height,
                                                     int dpi,
                                                     int flags,
                                                     Surface surface,
                                                     VirtualDisplay.Callback callback,
                                                     Handler handler)
    {
      VirtualDisplay display =
        projection.createVirtualDisplay(name, width, height, dpi, flags, surface, callback, handler);
      // Null when the system refuses the display, as the legacy client answers.
      return display == null ? null : new VirtualDisplayWrapper(display);
    }

    public void stop()
    {
      projection.stop();
    }
  }

  /**
   * Handle for modern displays; each call goes straight to the public VirtualDisplay.
   */
  private static class VirtualDisplayWrapper
    implements VirtualDisplayHandle
  {
    private final VirtualDisplay virtualDisplay;

    public VirtualDisplayWrapper(VirtualDisplay virtualDisplay)
    {
      this.virtualDisplay = virtualDisplay;
    }

    public void setSurface(Surface surface)
    {
      this.virtualDisplay.setSurface(surface);
    }

    public void resize(int width, int height, int dpi)
    {
      this.virtualDisplay.resize(width, height, dpi);
    }

    public void release()
    {
      this.virtualDisplay.release();
    }
  }

  /**
   * Passes the modern projection's stop on to the listener; it is registered with a main-looper
   * handler.
   */
  private final static class ModernStopCallback
    extends MediaProjection.Callback
  {
    private StopListener listener;

    public ModernStopCallback(StopListener listener)
    {
      this.listener = listener;
    }

    public void onStop()
    {
      LOG.info("RemoteControl: MediaProjection stopped");
      listener.onStop();
    }
  }

  /**
   * Common view of a created display, whichever client made it; VirtualDisplayManager holds
   * displays only through this type.
   */
  public static interface VirtualDisplayHandle
  {
    void setSurface(Surface surface);

    void resize(int width, int height, int dpi);

    void release();
  }

  /**
   * Told when the projection ends.
   */
  public static interface StopListener
  {
    void onStop();
  }

  protected Context context;
  protected StopListener stopListener;

  /**
   * Private, so the nested clients are the only subclasses and create is the only way to get an
   * instance.
   */
  private MediaProjectionClient(Context context,
                                StopListener stopListener)
  {
    this.context = context;
    this.stopListener = stopListener;
  }

  public abstract void release();

  public abstract void stop();

  /**
   * Returns null when the display cannot be created. The legacy client also throws
   * IllegalArgumentException for an empty name or non-positive sizes.
   */
  public abstract VirtualDisplayHandle createVirtualDisplay(String name,
                                                            int width,
                                                            int height,
                                                            int dpi,
                                                            int flags,
                                                            Surface surface,
                                                            VirtualDisplay.Callback callback,
                                                            Handler handler);

  /**
   * Raised when a projection cannot be set up from the permission result.
   */
  public static class ProjectionException
    extends Exception
  {
    public ProjectionException(String message)
    {
      super(message);
    }

    public ProjectionException(String message, Throwable ex)
    {
      super(message, ex);
    }
  }
}
