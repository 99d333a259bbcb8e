package com.lantarex.vncserver.android.implementation;

class VncServerImpl$1$1 implements Runnable {
  final VncServerImpl$1 outer;

  VncServerImpl$1$1(VncServerImpl$1 outer) {
    this.outer = outer;
  }

  @Override
  public void run() {
    // Posted as a task rather than called directly, so tasks already queued on the handler run
    // before the quit.
    outer.outer.asyncThread.quit();
  }
}
