/*
 * Exposes a native method through a single instance, created only if the native library loads when
 * the class initializes. getInstance returns null otherwise, so callers must check for null before
 * using it.
 */
package com.lantarex.license;

import java.util.logging.Level;
import java.util.logging.Logger;

public class NativeCaptureHelper
{
  public native void a(int addressHigh,
                       int addressLow,
                       int orientation,
                       int buffer_width_in_pixels,
                       int buffer_height_in_pixels,
                       int capture_id);

  private static final Logger LOG = LogHolder.LOG;

  private NativeCaptureHelper()
  {
  }

  private static NativeCaptureHelper instance;

  public static NativeCaptureHelper getInstance()
  {
    return instance;
  }

  /**
   * A load failure is logged and not thrown, so class initialization still succeeds.
   */
  static
  {
    boolean loadSuccessful = true;
    try
    {
      System.loadLibrary("lantarex_nativecapturehelper1");
    }
    catch (Throwable t)
    {
      LOG.log(Level.SEVERE, "NativeCaptureHelperV1 library load failed", t);
      loadSuccessful = false;
    }

    if (loadSuccessful)
    {
      instance = new NativeCaptureHelper();
    }
    else
    {
      instance = null;
    }
  }
}
