package com.lantarex.vncserver.android.implementation;

import com.lantarex.vncserver.core.VncException;
import com.lantarex.vncserver.core.VncServerCoreErrors;

import java.util.logging.Logger;

/** A thread that does its work until it is cancelled.
 */
abstract class VncThread extends Thread {
  protected final static Logger log = Logger.getLogger("com.lantarex.serversdk");

  VncThread(ServerThread serverThread) {
    this.serverThread = serverThread;
  }

  protected ServerThread serverThread;
  private boolean running = true;

  /**
   * Thread.interrupted() clears the interrupt flag, so only the first check after an interrupt
   * sees it.
   */
  protected synchronized boolean shouldContinue() {
    return running && !Thread.interrupted();
  }

  public void run() {
    try {
      doWork();
      // Only a normal return wakes the server thread's waiter; errors go through handleError.
      serverThread.wakeWaiter();
    } catch (VncException e) {
      handleError(e);
    }
  }

  private void handleError(VncException e) {
    // Errors raised after cancel() are never reported.
    if (running) {
      // Report the error if the server thread has no error yet, or if it
      // is not a thread error.
      if (serverThread != null && serverThread.getError() == null ||
        e.errorCode != VncServerCoreErrors.VNCSERVER_ERR_CONNECTION_CLOSED) {
        serverThread.resetWithError(e);
      }
    }
  }

  public synchronized void cancel() {
    running = false;
    // notifyAll wakes code waiting on this monitor; interrupt breaks out of blocking calls.
    notifyAll();
    this.interrupt();
  }

  public void cancelAndJoin() {
    cancel();
    try {
      join();
    }
    catch (InterruptedException ignore) {
      log.info("VncThread " + this.getClass().getName() + ": join was interrupted");
    }
  }

  public void cancelAndJoinTimeout(int timeout) {
    cancel();
    try {
      // timeout is in milliseconds; the thread may still be alive when this returns.
      join(timeout);
    }
    catch (InterruptedException ignore) {
      log.info("VncThread " + this.getClass().getName() + ": join was interrupted");
    }
  }

  protected abstract void doWork() throws VncException;

}
