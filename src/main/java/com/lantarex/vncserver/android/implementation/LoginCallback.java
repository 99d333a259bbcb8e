/*
 * Delivers a login result to the application: execute() forwards both flags to loginCb. If the
 * application throws any RuntimeException, it logs the exception and answers the native side
 * itself.
 */
package com.lantarex.vncserver.android.implementation;

import java.util.logging.Level;

class LoginCallback extends VncServerImpl.PostedCallback {
  final VncServerImpl outer;
  final boolean isAuthenticated;
  final boolean isEncrypted;

  LoginCallback(VncServerImpl outer, boolean isAuthenticated, boolean isEncrypted) {
    // Same qualified super call as the other posted callbacks.
    outer.super();
    this.outer = outer;
    this.isAuthenticated = isAuthenticated;
    this.isEncrypted = isEncrypted;
  }

  @Override
  public void execute() {
    try {
      outer.serverListener.loginCb(outer, isAuthenticated, isEncrypted);
    }
    catch (RuntimeException e) {
      VncServerImpl.logger.log(Level.SEVERE, "Caught exception from application: ", e);
      // Null arguments give the native side a login result even when the application callback
      // throws.
      outer.imp.provideAuth(null, null);
    }
  }
}
