package com.lantarex.vncserver.android.implementation;

import com.lantarex.vncserver.core.VncException;
import com.lantarex.vncserver.core.VncServerCoreErrors;

import java.io.IOException;
import java.io.OutputStream;
import java.lang.reflect.UndeclaredThrowableException;
import java.nio.ByteBuffer;
import java.util.LinkedList;
import java.util.logging.Logger;

/** A WritePump waits until given buffers are available in a queue, and then
 * writes them to the given output stream.
 */
class WritePump extends DataPump {
  private OutputStream output;
  private LinkedList<ByteBuffer> queue;
  private final static Logger log = Logger.getLogger("com.lantarex.serversdk");

  public WritePump(ServerThread serverThread, OutputStream pOutput) {
    super(serverThread);
    output = pOutput;
    queue = new LinkedList<ByteBuffer>();
    setName("WritePump");
  }

  /**
   * Wakes dequeue() if it is waiting on an empty queue.
   */
  void enqueue(ByteBuffer buffer) {
    synchronized (this) {
      queue.add(buffer);
      notifyAll();
    }
  }

  private synchronized ByteBuffer dequeue() {
    // Wait while the queue is empty and we're meant to continue.
    while (queue.isEmpty() && shouldContinue()) {
      try {
        // wait() releases the monitor so enqueue() can add; the loop rechecks after every wakeup
        // or interrupt.
        this.wait();
      }
      catch (InterruptedException expected) {
      }
    }
    // If there's something in the queue, get it
    // and return it so it can be written.
    //
    // If we were cancelled, then return null so the caller can stop
    // pumping.
    return queue.pollFirst();
  }

  @Override
  void pumpData() throws IOException, VncException {
    try {
      ByteBuffer buffer;
      // After cancellation the loop keeps writing until the queue is drained.
      do {
        buffer = dequeue();
        if (buffer == null) {
          return;
        }
        // Writes array indices 0 to limit, ignoring position, so content must start at index 0 of
        // the backing array.
        output.write(buffer.array(), 0, buffer.limit());
        // The buffer goes back to the server thread only after it has been written.
        serverThread.recycleBuffer(buffer);
      } while(shouldContinue() || !queue.isEmpty());
    } catch (IOException e) {
      log.severe("Caught IOException in doPump");
      // Any write failure requests a core reset and marks the core disconnected before the error
      // is passed on.
      serverThread.requestCoreReset();
      serverThread.markCoreDisconnected();
      throw e;
    } catch (Throwable t) {
      serverThread.requestCoreReset();
      serverThread.markCoreDisconnected();
      // Failures other than IOException are wrapped and reported as VncException code 102.
      UndeclaredThrowableException thrown = new UndeclaredThrowableException(
          t, "Throwable from bearer");
      throw new VncException(VncServerCoreErrors.VNCSERVER_ERR_INTERNAL_ERROR, thrown);
    }
  }
}
