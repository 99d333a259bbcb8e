/*
 * Posted callback that hands a viewer's user name and password to the application's authCb, and
 * answers the native side with a refusal if that throws.
 */
package com.lantarex.vncserver.android.implementation;

import java.util.logging.Level;

class AuthCallback extends VncServerImpl.PostedCallback {
  final VncServerImpl outer;
  /**
   * Kept as bytes until execute turns them into strings.
   */
  final byte[] user;
  final byte[] password;

  AuthCallback(VncServerImpl outer, byte[] user, byte[] password) {
    outer.super();
    this.outer = outer;
    this.user = user;
    this.password = password;
  }

  @Override
  public void execute() {
    try {
      // The bytes are decoded with the platform default charset.
      outer.serverListener.authCb(outer, new String(user), new String(password));
    }
    catch (RuntimeException e) {
      VncServerImpl.logger.log(Level.SEVERE, "Caught exception from application: ", e);
      // A throwing callback counts as a failed authentication, so the native side still gets an
      // answer.
      outer.imp.acceptAuth(false);
    }
  }
}
