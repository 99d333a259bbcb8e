/*
 * Carries a generated key to the application: execute() passes it, with the owning server, to the
 * listener's keygenCb.
 */
package com.lantarex.vncserver.android.implementation;

import java.util.logging.Level;

class KeygenCallback extends VncServerImpl.PostedCallback {
  final VncServerImpl outer;
  final byte[] key;

  KeygenCallback(VncServerImpl outer, byte[] key) {
    // Qualified super call, required because PostedCallback is an inner class of VncServerImpl, so
    // each instance is bound to one server.
    outer.super();
    this.outer = outer;
    this.key = key;
  }

  @Override
  public void execute() {
    try {
      // The same array received by this callback is handed to the application.
      outer.serverListener.keygenCb(outer, key);
    }
    catch (NullPointerException e) {
      VncServerImpl.logger.log(Level.SEVERE, "Caught exception from application: ", e);
    }
  }
}
