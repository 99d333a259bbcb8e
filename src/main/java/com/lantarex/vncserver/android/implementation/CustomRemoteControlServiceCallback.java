package com.lantarex.vncserver.android.implementation;

import android.os.Bundle;

class CustomRemoteControlServiceCallback extends VncServerImpl.PostedCallback {
  final VncServerImpl outer;
  final String pkgName;
  final Bundle data;

  CustomRemoteControlServiceCallback(VncServerImpl outer, String pkgName, Bundle data) {
    outer.super();
    this.outer = outer;
    this.pkgName = pkgName;
    this.data = data;
  }

  @Override
  public void execute() {
    // Goes to callbackHandler, not serverListener, and exceptions from it are not caught here.
    outer.callbackHandler.customRemoteControlServiceCb(pkgName, data);
  }
}
