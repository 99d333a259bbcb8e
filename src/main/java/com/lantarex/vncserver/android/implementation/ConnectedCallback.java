/*
 * Posted callback that logs, then tells the application's listener that a viewer at clientAddress
 * has connected.
 */
package com.lantarex.vncserver.android.implementation;

import java.util.logging.Level;

class ConnectedCallback extends VncServerImpl.PostedCallback {
  final VncServerImpl outer;
  final String clientAddress;

  ConnectedCallback(VncServerImpl outer, String clientAddress) {
    outer.super();
    this.outer = outer;
    this.clientAddress = clientAddress;
  }

  @Override
  public void execute() {
    // Logged before the call, so the event is recorded even if the listener fails.
    VncServerImpl.logger.info("connectedCb");
    try {
      // clientAddress is passed on unchanged; only a NullPointerException from the application is
      // caught.
      outer.serverListener.connectedCb(outer, clientAddress);
    }
    catch (NullPointerException e) {
      VncServerImpl.logger.log(Level.SEVERE, "Caught exception from application: ", e);
    }

  }
}
