/*
 * Tells the application that the display orientation has changed, then unblocks input through imp.
 * Any failure from the listener is logged, not propagated.
 */
package com.lantarex.vncserver.android.implementation;

class OrientationChangedCallback extends VncServerImpl.PostedCallback {
  final VncServerImpl outer;
  final int orientation;

  OrientationChangedCallback(VncServerImpl outer, int orientation) {
    outer.super();
    this.outer = outer;
    this.orientation = orientation;
  }

  @Override
  public void execute() {
    // Notify the application of the new orientation.
    try {
      // A null orientationListener throws here and is caught like any other failure, so input is
      // still unblocked.
      outer.orientationListener.displayOrientationChangedCb(orientation);
    }
    catch (Throwable t) {
      VncServerImpl.logger.severe("Failed to notify application of orientation change: " +
          t.toString());
    }
    // The native side is told of the change even when the application's listener throws.
    outer.imp.setInputBlocked(false);
  }
}
