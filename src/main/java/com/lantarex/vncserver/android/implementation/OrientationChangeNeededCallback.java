/*
 * Asks the application to rotate when the active area's shape disagrees with the last orientation.
 * execute() derives the wanted orientation from width and height and stops if it already matches;
 * otherwise it calls the orientation listener. Any failure, including a missing listener, goes
 * through fail(), which records the error and resets the running server thread.
 */
package com.lantarex.vncserver.android.implementation;

import com.lantarex.vncserver.core.VncException;
import com.lantarex.vncserver.core.VncServerCoreErrors;

class OrientationChangeNeededCallback extends VncServerImpl.PostedCallback {
  final VncServerImpl outer;
  final int width;
  final int height;

  OrientationChangeNeededCallback(VncServerImpl outer, int width, int height) {
    outer.super();
    this.outer = outer;
    this.width = width;
    this.height = height;
  }

  // Force orientation when active area is different to display orientation
  @Override
  public void execute() {
    try {
      // Example: width 800 and height 480 give landscape, and a square area counts as portrait.
      // With lastOrientation 2 the result is (2 & ~1) | 1 = 3, which differs, so the listener is
      // asked for 3.
      boolean lsActive = (width > height);

      // The lowest bit of the orientation is set for a landscape active area.
      int newRequestedOrientation = ((outer.lastOrientation & ~1) |
        (lsActive ? 1 : 0)
      );

      // Compared under the imp lock, the same lock fail() takes to read serverThread.
      synchronized (outer.imp) {
        if (newRequestedOrientation == outer.lastOrientation) {
          return;
        }
      }

      if (outer.orientationListener == null ) {
        VncServerImpl.logger.severe("Need to force an orientation, but no way to notify application.");
        // With no listener the orientation cannot be changed, so the session is reset with error
        // 60.
        fail(new VncException(VncServerCoreErrors.VNCSERVER_ERR_INVALID_PARAMETER));
        return;

      }
      outer.orientationListener.displayOrientationChangeNeededCb(newRequestedOrientation);
    }
    catch(Throwable t) {
      fail(new VncException(VncServerCoreErrors.VNCSERVER_ERR_INTERNAL_ERROR, t));
    }
  }

  /**
   * Saves the error, then resets the server thread if one is running.
   */
  private void fail(VncException e) {
    ServerThread t;
    synchronized (outer.imp) {
      t = outer.serverThread;
    }
    outer.handleVncException(e);
    if (t != null) {
      t.resetWithError(e);
    }
  }
}
