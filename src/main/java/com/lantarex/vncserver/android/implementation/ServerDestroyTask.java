/*
 * Tears down a server in a fixed order. It drops the remote control and resets its bookkeeping
 * under stateLock, then waits for key generation and resets the session and native state. It then
 * unregisters the screen receiver, queues the async thread's exit and finally clears the helper
 * managers.
 */
package com.lantarex.vncserver.android.implementation;

import java.util.logging.Level;

/** Releases the resources held by the server when it is destroyed.
   */
class ServerDestroyTask implements Runnable {
  final VncServerImpl outer;

  ServerDestroyTask(VncServerImpl outer) {
    this.outer = outer;
  }

  @Override
  public void run() {
    synchronized (outer.stateLock) {
      if (outer.remoteControl != null) {
        // Ensure that the remote control is released at the end
        // of a server session.
        try {
          // A failure in release is logged so that the remaining state is still reset below.
          outer.remoteControl.release();
        }
        catch (Throwable t) {
          VncServerImpl.logger.log(Level.SEVERE, "Unexpected error in release", t);
        }
        // All remote-control state is reset together under stateLock, and the candidate search
        // restarts from the start of rcsPriorityOrder.
        outer.remoteControl = null;
        // Incremented whenever the remote control is cleared, so the counter's value changes with
        // every release.
        outer.rcsGeneration.incrementAndGet();
        outer.remoteControlBound = false;
        outer.remoteControlEnabled = false;
        outer.rcsCandidates = VncServerImpl.rcsPriorityOrder.iterator();
      }
    }
    // Wait for the key generation thread, if it's still alive
    VncServerImpl.RsaKeyThread keyThread = outer.keyGenerator;
    // A finished or never-started key thread is skipped without waiting.
    if (keyThread != null && keyThread.isAlive()) {
      try {
        VncServerImpl.logger.info("Waiting for key generation to finish before destroying");
        // Waits at most 20 seconds, so a stuck key thread cannot block destroy forever.
        keyThread.join(20000L);
        if (keyThread.isAlive()) {
          VncServerImpl.logger.severe(
              "Failed to join key generation thread, continuing destroy opertion anyway");
        }
      }
      catch (InterruptedException e) {
        // Fine - carry on
      }
    }
    // Teardown runs only after the key thread has finished or timed out, and outside stateLock.
    outer.resetInternal(false, 20000);
    // resetSession follows resetInternal, which is given the same 20000 limit as the key-thread
    // join.
    outer.resetSession();
    outer.h264Encoder.set(null);
    if (outer.context != null) {
      // Unregistered only while the field is set; clearing it stops a second unregister on a later
      // destroy.
      if (outer.screenReceiver != null) {
        outer.context.unregisterReceiver(outer.screenReceiver);
        outer.screenReceiver = null;
        // reset(false) runs only when a receiver was unregistered in this call.
        outer.reset(false);
      }
    }
    if (outer.asyncHandler != null) {
      // The async thread is quit from a task on its handler, after the rest of destroy has been
      // queued.
      outer.asyncHandler.post(new AsyncThreadQuitTask(this));
    }
    // Discard final remaining state references
    outer.scaler.releaseBitmaps();
    outer.scaler.disable();
    outer.orientationManager.releaseLock();
    outer.displayInfo.reset();
    outer.contextInfo.reset();
    outer.inputManager.removeAllListeners();
    outer.displayManager.stop();
  }
}
