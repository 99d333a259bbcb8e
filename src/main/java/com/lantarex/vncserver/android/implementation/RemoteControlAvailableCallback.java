/*
 * Forwards an int remote-control availability status, together with the server instance, to the
 * application listener's remoteControlAvailableCb when the posted callback executes.
 */
package com.lantarex.vncserver.android.implementation;

class RemoteControlAvailableCallback extends VncServerImpl.PostedCallback {
  final VncServerImpl outer;
  final int status;

  RemoteControlAvailableCallback(VncServerImpl outer, int status) {
    outer.super();
    this.outer = outer;
    this.status = status;
  }

  @Override
  public void execute() {
    // Forwards the availability status; unlike the connection callbacks, nothing is caught here.
    outer.serverListener.remoteControlAvailableCb(outer, status);
  }
}
