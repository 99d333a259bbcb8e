/*
 * Runnable used by ServerDestroyTask to stop the server's asyncThread.
 */
package com.lantarex.vncserver.android.implementation;

class AsyncThreadQuitTask implements Runnable {
  /**
   * The destroy task; its own outer field is the server that owns asyncThread.
   */
  final ServerDestroyTask outer;

  AsyncThreadQuitTask(ServerDestroyTask outer) {
    this.outer = outer;
  }

  @Override
  public void run() {
    // Posted as a task rather than called directly, so tasks already queued on the handler run
    // before the quit.
    outer.outer.asyncThread.quit();
  }
}
