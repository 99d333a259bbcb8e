/*
 * Posted callback that tells an extension's listener whether the extension held by holder is now
 * enabled, passing the server as source.
 */
package com.lantarex.vncserver.android.implementation;

import com.lantarex.vncserver.android.VncExtensionListener;

class ExtensionEnabledCallback extends VncServerImpl.PostedCallback {
  final VncServerImpl outer;
  final VncExtensionListener listener;
  /**
   * Passed back to the listener to identify the extension.
   */
  final ExtensionHolder holder;
  final boolean enabled;

  ExtensionEnabledCallback(VncServerImpl outer, VncExtensionListener listener,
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
