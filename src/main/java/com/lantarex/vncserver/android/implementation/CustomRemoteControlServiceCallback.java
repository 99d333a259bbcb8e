/*
 * Posted callback that carries an identifier and a Bundle to
 * callbackHandler.customRemoteControlServiceCb.
 */
package com.lantarex.vncserver.android.implementation;

import android.os.Bundle;

class CustomRemoteControlServiceCallback extends VncServerImpl.PostedCallback {
  final VncServerImpl outer;
  final String identifier;
  final Bundle data;

  CustomRemoteControlServiceCallback(VncServerImpl outer, String identifier, Bundle data) {
    outer.super();
    this.outer = outer;
    this.identifier = identifier;
    // Held as given, so the same Bundle object reaches the handler.
    this.data = data;
  }

  @Override
  public void execute() {
    // Goes to callbackHandler, not serverListener, and exceptions from it are not caught here.
    outer.callbackHandler.customRemoteControlServiceCb(identifier, data);
  }
}
