/*
 * Reports the address the server listens on by passing it, with the server instance, to the
 * listener's listeningCb when the posted callback executes.
 */
package com.lantarex.vncserver.android.implementation;

import java.util.logging.Level;

class ListeningCallback extends VncServerImpl.PostedCallback {
  final VncServerImpl outer;
  final String address;

  ListeningCallback(VncServerImpl outer, String address) {
    // Binds the inner PostedCallback to this server instance.
    outer.super();
    this.outer = outer;
    this.address = address;
  }

  @Override
  public void execute() {
    // Only a NullPointerException from the application is caught and logged; others propagate.
    try {
      outer.serverListener.listeningCb(outer, address);
    }
    catch (NullPointerException e) {
      VncServerImpl.logger.log(Level.SEVERE, "Caught exception from application: ", e);
    }
  }
}
