/*
 * Posted callback that logs, tells the application's listener that the viewer has disconnected,
 * then clears the server's tearingDown flag.
 */
package com.lantarex.vncserver.android.implementation;

import java.util.logging.Level;

class DisconnectedCallback extends VncServerImpl.PostedCallback {
  final VncServerImpl outer;

  DisconnectedCallback(VncServerImpl outer) {
    outer.super();
    this.outer = outer;
  }

  @Override
  public void execute() {
    // Logged before the listener runs; only a NullPointerException from the listener is caught.
    VncServerImpl.logger.info("disconnectedCb");
    try {
      outer.serverListener.disconnectedCb(outer);
    }
    catch (NullPointerException e) {
      VncServerImpl.logger.log(Level.SEVERE, "Caught exception from application: ", e);
    }
    // Cleared only after the application is told, so tearingDown stays set while disconnectedCb
    // runs.
    outer.tearingDown.set(false);
  }
}
