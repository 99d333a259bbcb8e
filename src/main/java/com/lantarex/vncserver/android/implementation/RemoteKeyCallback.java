/*
 * Hands a connecting viewer's keys to the application. execute() logs the server and viewer keys
 * in dashed hex, then passes both keys to remoteKeyCb. If the application throws, it rejects the
 * remote key itself.
 */
package com.lantarex.vncserver.android.implementation;

import java.util.logging.Level;

class RemoteKeyCallback extends VncServerImpl.PostedCallback {
  final VncServerImpl outer;
  final byte[] viewerKey;
  final byte[] remoteKey;

  RemoteKeyCallback(VncServerImpl outer, byte[] viewerKey, byte[] remoteKey) {
    outer.super();
    this.outer = outer;
    this.viewerKey = viewerKey;
    this.remoteKey = remoteKey;
  }

  @Override
  public void execute() {
    String viewerKeyString = VncServerImpl.toDashedHex(viewerKey);
    byte[] serverSignature = outer.getServerSignature();
    // During shutdown, we want to ignore reentrant callbacks
    // when the server key is already gone.
    if (serverSignature == null) {
      VncServerImpl.logger.info("Ignoring remote key callback, server signature now null");
      return;
    }
    String serverKey = VncServerImpl.toDashedHex(serverSignature);
    VncServerImpl.logger.info("Server key: " + serverKey +
        " Viewer key: " + viewerKeyString);
    try {
      // The listener receives remoteKey first and viewerKey second, the reverse of the
      // constructor's order.
      outer.serverListener.remoteKeyCb(outer, remoteKey, viewerKey);
    }
    catch (RuntimeException e) {
      VncServerImpl.logger.log(Level.SEVERE, "Caught exception from application's remote key callback: ", e);
      // Rejecting the key gives the native side an answer when the application cannot.
      outer.imp.acceptRemoteKey(false);
    }
  }
}
