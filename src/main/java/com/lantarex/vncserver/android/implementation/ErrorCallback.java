/*
 * Posted callback that logs an error code and its exception, passes them to the application's
 * errorCb, then clears the server's tearingDown flag.
 */
package com.lantarex.vncserver.android.implementation;

import java.util.logging.Level;

class ErrorCallback extends VncServerImpl.PostedCallback {
  final VncServerImpl outer;
  /**
   * The SDK error number, handed to errorCb unchanged.
   */
  final int code;
  final Exception exception;

  ErrorCallback(VncServerImpl outer, int code, Exception exception) {
    outer.super();
    this.outer = outer;
    this.code = code;
    this.exception = exception;
  }

  @Override
  public void execute() {
    // Logged before the callback, so the error is recorded even if the application throws.
    VncServerImpl.logger.info("Error: code " + code + " exc: " + exception);
    try {
      // Only a NullPointerException from the listener is caught; other exceptions leave execute.
      outer.serverListener.errorCb(outer, code, exception);
    }
    catch (NullPointerException e) {
      VncServerImpl.logger.log(Level.SEVERE, "Caught exception from application: ", e);
    }
    // Teardown is marked finished only after the application has seen the error, as on disconnect.
    outer.tearingDown.set(false);
  }
}
