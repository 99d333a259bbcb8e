/*
 * Announces that the server is running: execute() logs the event and calls the listener's
 * runningCb with the server instance.
 */
package com.lantarex.vncserver.android.implementation;

import java.util.logging.Level;

class RunningCallback extends VncServerImpl.PostedCallback {
  final VncServerImpl outer;

  RunningCallback(VncServerImpl outer) {
    outer.super();
    this.outer = outer;
  }

  @Override
  public void execute() {
    // Logged before the application call, so the entry appears even if runningCb throws.
    VncServerImpl.logger.info("runningCb");
    try {
      // As with the other lifecycle callbacks, a NullPointerException from the application is only
      // logged.
      outer.serverListener.runningCb(outer);
    }
    catch (NullPointerException e) {
      VncServerImpl.logger.log(Level.SEVERE, "Caught exception from application: ", e);
    }
  }
}
