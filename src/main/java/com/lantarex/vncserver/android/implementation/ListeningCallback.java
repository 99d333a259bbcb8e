package com.lantarex.vncserver.android.implementation;

import java.util.logging.Level;

class ListeningCallback extends VncServerImpl.PostedCallback {
  final VncServerImpl outer;
  final String value;

  ListeningCallback(VncServerImpl outer, String value) {
    outer.super();
    this.outer = outer;
    this.value = value;
  }

  @Override
  public void execute() {
    // Only a NullPointerException from the application is caught and logged; others propagate.
    try {
      outer.serverListener.listeningCb(outer, value);
    }
    catch (NullPointerException e) {
      VncServerImpl.logger.log(Level.SEVERE, "Caught exception from application: ", e);
    }
  }
}
