/*
 * Posted callback that reports the connecting stage to the application's server listener.
 */
package com.lantarex.vncserver.android.implementation;

import java.util.logging.Level;

class ConnectingCallback extends VncServerImpl.PostedCallback {
  final VncServerImpl outer;

  ConnectingCallback(VncServerImpl outer) {
    outer.super();
    this.outer = outer;
  }

  @Override
  public void execute() {
    // Logged before the listener runs; exceptions other than NullPointerException propagate out of
    // execute.
    VncServerImpl.logger.info("connectingCb");
    try {
      // A NullPointerException from the application is logged rather than ending the callback.
      outer.serverListener.connectingCb(outer);
    }
    catch (NullPointerException e) {
      VncServerImpl.logger.log(Level.SEVERE, "Caught exception from application: ", e);
    }
  }
}
