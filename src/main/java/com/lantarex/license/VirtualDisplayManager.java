/*
 * Keeps one process-wide projection client in static state guarded by LOCK, and lets each instance
 * own at most one virtual display made from it. start replaces any existing client, and stop ends
 * and releases it. When the projection ends by itself, the shared stop listener releases the
 * client and calls every listener that a successful createDisplay registered. Instances create,
 * resize, retarget and release their display through the client's handle; release also removes the
 * instance's listener.
 */
package com.lantarex.license;

import android.content.Context;
import android.content.Intent;
import android.hardware.display.DisplayManager;
import android.hardware.display.VirtualDisplay;
import android.os.Handler;
import android.os.Looper;
import android.util.DisplayMetrics;
import android.view.Surface;

import java.util.HashSet;
import java.util.Iterator;
import java.util.logging.Level;
import java.util.logging.Logger;

public class VirtualDisplayManager
{
  private final static Logger LOG = LogHolder.LOG;

  private static final Object LOCK = new Object();

  /**
   * Null when no projection is running; every read and write happens under LOCK.
   */
  private static MediaProjectionClient client;

  /**
   * Listeners of instances that currently hold a display; they are told when the projection stops.
   */
  private static HashSet<MediaProjectionClient.StopListener> activeListeners =
    new HashSet<MediaProjectionClient.StopListener>();

  public static boolean isRunning()
  {
    synchronized (LOCK)
    {
      return client != null;
    }
  }

  public static void start(Context context, Intent data)
  {
    synchronized (LOCK)
    {
      // Any earlier client is released first, so start can be called again with a new permission
      // result. On failure client stays null and isRunning reports false.
      releaseClient();
      try
      {
        client = MediaProjectionClient.create(context, data, projectionStopListener);
      }
      catch (MediaProjectionClient.ProjectionException e)
      {
        client = null;
        LOG.log(Level.SEVERE, "Failed to create MediaProjectionClient", e);
      }
    }
  }

  public static void stop()
  {
    synchronized (LOCK)
    {
      if (client != null)
      {
        // Stops the projection, then releases the client, under the same lock.
        client.stop();
        releaseClient();
      }
    }
  }

  private static void releaseClient()
  {
    if (client != null)
    {
      client.release();
      client = null;
    }
  }

  /**
   * Given to every client. It copies the listeners under LOCK and calls them after leaving it, so
   * a listener can call release or createDisplay without deadlock or concurrent modification.
   */
  private static MediaProjectionClient.StopListener projectionStopListener =
    new MediaProjectionClient.StopListener()
    {
      public void onStop()
      {
        LOG.info("RemoteControl: MediaProjectionClient reported stop");

        HashSet<MediaProjectionClient.StopListener> listeners;
        synchronized (LOCK)
        {
          releaseClient();
          listeners = (HashSet<MediaProjectionClient.StopListener>)activeListeners.clone();
        }

        Iterator<MediaProjectionClient.StopListener> it = listeners.iterator();
        while (it.hasNext())
        {
          it.next().onStop();
        }
      }
    };

  private MediaProjectionClient.VirtualDisplayHandle virtualDisplay;
  private final Handler handler;
  /**
   * Events for the display are ignored.
   */
  private final VirtualDisplay.Callback callback =
    new VirtualDisplay.Callback()
    {
      public void onStopped()
      {
      }
    };

  private Surface surface;

  private MediaProjectionClient.StopListener listener;

  public VirtualDisplayManager(Context context,
                               MediaProjectionClient.StopListener listener)
  {
    this.listener = listener;
    // Display callbacks are delivered on the main thread.
    handler = new Handler(Looper.getMainLooper());
  }

  public boolean createDisplay(Surface surface, String name, int width, int height)
  {
    // virtualDisplay is per-instance and read without LOCK; a second create on the same instance
    // fails until release is called.
    if (virtualDisplay != null)
    {
      LOG.severe("RemoteControl: VirtualDisplay already created");
      return false;
    }

    synchronized (LOCK)
    {
      if (client == null)
      {
        LOG.severe("RemoteControl: MediaProjection not running");
        return false;
      }

      try
      {
        // Every display uses the fixed extra-high density and the auto-mirror flag.
        virtualDisplay =
          client.createVirtualDisplay(
            name,
            width,
            height,
            DisplayMetrics.DENSITY_XHIGH,
            DisplayManager.VIRTUAL_DISPLAY_FLAG_AUTO_MIRROR,
            surface,
            callback,
            handler);
        if (virtualDisplay == null)
        {
          LOG.severe("RemoteControl: createVirtualDisplay failed");
          // On failure the caller's surface is released here, so the caller must not use it again.
          surface.release();
          return false;
        }
      }
      catch (SecurityException ex)
      {
        LOG.log(Level.SEVERE, "RemoteControl: exception creating VirtualDisplay " + ex.toString(), ex);
        virtualDisplay = null;
        surface.release();
        // Rethrown after cleanup, so a SecurityException reaches the caller, unlike a null result.
        throw ex;
      }

      // Registered only once a display exists, to pair with its removal in release.
      if (listener  != null)
      {
        activeListeners.add(listener);
      }
    }

    return true;
  }

  public void resizeDisplay(int width, int height)
  {
    if (virtualDisplay != null)
    {
      // Keeps the same density used at creation; with no display the call is only logged.
      virtualDisplay.resize(width, height, DisplayMetrics.DENSITY_XHIGH);
      return;
    }

    LOG.severe("Cannot resize display surface: invalid state");
  }

  public void setSurface(final Surface surface)
  {
    if (virtualDisplay != null)
    {
      virtualDisplay.setSurface(surface);
      return;
    }

    LOG.severe("Cannot set display surface: invalid state");
  }

  /**
   * Does nothing if there is no display. The listener is removed first, so a projection stop
   * during release no longer reaches this instance. A failed release is logged, and finally still
   * clears the display reference.
   */
  public void release()
  {
    if (virtualDisplay == null)
    {
      return;
    }

    synchronized (LOCK)
    {
      if (listener  != null)
      {
        activeListeners.remove(listener);
      }
    }

    try
    {
      virtualDisplay.release();
    }
    catch (Exception ex)
    {
      LOG.log(Level.SEVERE, "RemoteControl: exception releasing VirtualDisplay " + ex.toString(), ex);
    }
    finally
    {
      if (surface != null)
      {
        surface.release();
        surface = null;
      }
      this.virtualDisplay = null;
    }
  }
}
