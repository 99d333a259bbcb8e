/*
 * Posted callback that holds one received extension payload until it can be handed to the listener
 * along with the server and holder.
 */
package com.lantarex.vncserver.android.implementation;

import com.lantarex.vncserver.android.VncExtensionListener;

/**
 * Delivers one extension message to its listener.
 */
class ExtensionMessageCallback extends VncServerImpl.PostedCallback {
  final VncServerImpl outer;
  final VncExtensionListener listener;
  final ExtensionHolder holder;
  /**
   * Held by reference, so changes to the array before execute runs would reach the listener.
   */
  final byte[] message;

  ExtensionMessageCallback(VncServerImpl outer, VncExtensionListener listener,
      ExtensionHolder holder, byte[] message) {
    outer.super();
    this.outer = outer;
    this.listener = listener;
    this.holder = holder;
    this.message = message;
  }

  @Override
  public void execute() {
    // The whole array is passed, offset 0 to its full length.
    listener.extensionMessageReceived(outer, holder, message, 0,
        message.length);
  }
}
