package com.lantarex.vncserver.android.implementation;

import com.lantarex.vncserver.android.VncExtensionListener;

class VncServerImpl$9 extends VncServerImpl.PostedCallback {
  final VncServerImpl outer;
  final VncExtensionListener listener;
  final ExtensionHolder holder;
  final boolean enabled;

  VncServerImpl$9(VncServerImpl outer, VncExtensionListener listener,
      ExtensionHolder holder, boolean enabled) {
    outer.super();
    this.outer = outer;
    this.listener = listener;
    this.holder = holder;
    this.enabled = enabled;
  }

  @Override
  public void execute() {
    // Exceptions from the listener are not caught here.
    listener.extensionEnabled(outer, holder, enabled);
  }
}
