/*
 * Drives a native server core from Java through a handle that initialize creates and release sets
 * back to zero. The shown methods read and write the state fields under this object's monitor.
 * Mutators bump changeCount and call notifyAll, which wakes the connection loop in
 * handleConnection and any thread parked in waitForIdle, lockFrame, waitUpTo or awaitHandshake.
 * Input buffers given to queueInput are fed to the core and handed back through
 * Listener.onInputBuffer once used up. Empty buffers given to recycleBuffer are filled by the core
 * and handed out through Listener.onOutputBuffer. Many native-backed calls need a live handle;
 * without one they log a warning and then do nothing, return null or 0, or throw.
 */
package com.lantarex.vncserver.android.implementation;

import android.graphics.Rect;
import android.os.Build;
import android.os.SystemClock;
import android.util.Pair;

import com.lantarex.vncserver.core.VncException;
import com.lantarex.vncserver.core.VncServerCoreErrors;
import com.lantarex.vncserver.core.VncLicenseNotValidException;
import com.lantarex.vncserver.core.VncPixelFormat;

import java.io.FileDescriptor;
import java.lang.reflect.Field;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;
import java.util.logging.Level;
import java.util.logging.Logger;

public class NativeServerCore implements CoreLock {
  private static final Logger logger = Logger.getLogger("com.lantarex.serversdk");

  /**
   * Result sink for performCheck, stored under the request id that completeRequest or failRequest
   * later receive.
   */
  public interface Callback {
    void onSuccess();

    void onFailure(ServerFailureReason failureReason);
  }

  /**
   * Static, so once a load succeeds later instances skip System.loadLibrary; it stays false after
   * a failed load, so the next call tries again.
   */
  private static boolean libraryLoaded;
  /**
   * Zero means no live core; set by initialize, cleared by release, and checked before most native
   * calls.
   */
  private long nativeHandle;
  private final VncServerImpl bridge;
  private Listener listener;
  /**
   * Held across calls, from lockFrame to unlockFrame, so it must be released by the thread that
   * took it; lockFrame polls it with tryLock instead of blocking while it holds the monitor.
   */
  private final Lock lock = new ReentrantLock();
  /**
   * Output buffers in order; the core writes into the head from its position up to capacity, and
   * the head is handed out when full or, through releaseOutput, once it holds any bytes.
   */
  private final LinkedList<ByteBuffer> outputBuffers;
  /**
   * Incoming byte buffers in arrival order; only the head is fed to the core, from its position to
   * its limit.
   */
  private final LinkedList<ByteBuffer> inputBuffers;
  State state;
  /**
   * Pending-change counter: mutators increment it, runConnectionLoop consumes one per pass, and
   * the loop sleeps only while it is zero or below.
   */
  int changeCount;
  /**
   * updatesPending is the wanted value and lastUpdatesPending the value last sent through
   * h(boolean), so the native call happens only on a change.
   */
  boolean updatesPending;
  boolean lastUpdatesPending;
  /**
   * Set by markReady, cleared by initialize and release; while false, reset only marks the state
   * Disconnected and makes no native call.
   */
  boolean hardResetAllowed;
  boolean frozen;
  boolean inputLocked;
  boolean awaitingReply;
  boolean acknowledged;
  boolean displayChangePending;
  boolean inputBlocked;
  boolean shutdownRequested;
  boolean resetRequested;
  boolean remoteKeyAccepted;
  boolean paused;
  boolean authRequired;
  boolean needsRedraw;
  /**
   * Flushed to the core by flushDirtyRects on idle passes of the connection loop, then emptied.
   */
  ArrayList<Rect> dirtyRects = new ArrayList();
  /**
   * Guarded by its own lock, not the object monitor, because pendingCallback runs from
   * completeRequest and failRequest, which are not synchronized.
   */
  private final HashMap<Long, Callback> pendingCallbacks = new HashMap();
  /**
   * The first request id is 1000, and each performCheck takes the next one.
   */
  private final AtomicLong nextRequestId = new AtomicLong(1000L);

  protected static Class<VncException> exceptionClass() {
    return VncException.class;
  }

  protected static Class<VncLicenseNotValidException> licenseExceptionClass() {
    return VncLicenseNotValidException.class;
  }

  NativeServerCore(VncServerImpl bridge) {
    this.bridge = bridge;
    this.outputBuffers = new LinkedList();
    this.inputBuffers = new LinkedList();
  }

  /**
   * Reads Build.SUPPORTED_ABIS by reflection rather than by direct reference; a missing field or
   * access failure yields an empty array.
   */
  private static String[] supportedAbis() {
    try {
      Field field = Build.class.getField("SUPPORTED_ABIS");
      return (String[])field.get(null);
    } catch (NoSuchFieldException e) {
      return new String[0];
    } catch (IllegalAccessException e) {
      return new String[0];
    }
  }

  /**
   * Used below API 21, where these two deprecated fields give the device ABIs.
   */
  @SuppressWarnings(value = "deprecation")
  private static String[] legacyAbis() {
    return new String[]{Build.CPU_ABI, Build.CPU_ABI2};
  }

  /**
   * Picks the ABI source by API level, 21 and up via SUPPORTED_ABIS and older via the legacy
   * fields; the result only feeds the load-failure log.
   */
  private static String[] abis() {
    return Build.VERSION.SDK_INT >= 21 ? supportedAbis() : legacyAbis();
  }

  /**
   * On Android System.loadLibrary("vncserver") loads libvncserver.so; on failure the device ABIs
   * are logged and the same UnsatisfiedLinkError is rethrown to the caller.
   */
  void loadNativeLibrary() {
    if(!libraryLoaded) {
      try {
        System.loadLibrary("vncserver");
      } catch (UnsatisfiedLinkError e) {
        logger.severe("Failed to load vncserver native library, check that the correct shared library for the OS ABI is provided in the APK.");
        logger.severe("SUPPORTED_ABIS: " + Arrays.toString(abis()));
        throw e;
      }

      // Set only after loadLibrary returns, so a failed attempt leaves the flag false.
      libraryLoaded = true;
    }
  }

  synchronized void setListener(Listener listener) {
    this.listener = listener;
  }

  /**
   * Clears only when the given listener is the current one, so a caller holding an old listener
   * cannot remove one installed after it.
   */
  synchronized void clearListener(Listener listener) {
    if(this.listener == listener) {
      this.listener = null;
    }

  }

  /**
   * Must run holding the monitor; an interrupt or notify just ends the wait, so every caller loops
   * on its own condition.
   */
  private void awaitSignal() {
    try {
      this.wait();
    } catch (InterruptedException e) {
    }

  }

  /**
   * Timed version of awaitSignal; a notify or interrupt returns early and the caller recomputes
   * what remains.
   */
  private void waitMillis(int millis) {
    try {
      this.wait(millis);
    } catch (InterruptedException e) {
    }

  }

  /**
   * The hard or soft native reset runs only after markReady and while a handle exists; otherwise
   * the state just becomes Disconnected. Either way awaitingReply and shutdownRequested are
   * cleared and waiters are woken.
   */
  private void reset(boolean hard) {
    if(hardResetAllowed && this.nativeHandle != 0L) {
      logger.info((hard?"Hard ":"Soft ")+"resetting Acme Drive core server");
      this.g(hard);
    } else {
      this.state = State.Disconnected;
    }

    this.awaitingReply = false;
    this.shutdownRequested = false;
    ++this.changeCount;
    this.notifyAll();
  }

  /**
   * Resets hard if requestReset was called and soft otherwise; resetRequested stays set, so later
   * calls stay hard until initialize clears it.
   */
  synchronized void resetIfRequested() {
    this.reset(this.resetRequested);
  }

  /**
   * Blocks up to millis while a handle exists and the state is Connected, returning early once
   * either stops; after each wake the remaining time is recomputed, e.g. millis 100 and a notify
   * at 30 ms waits again for about 70 ms.
   */
  synchronized void waitUpTo(long millis) {
    long now = SystemClock.uptimeMillis();

    for(long end = now + millis; this.nativeHandle != 0L && this.state == State.Connected; now = SystemClock.uptimeMillis()) {
      long remaining = end - now;
      if(remaining <= 0L) {
        break;
      }

      this.waitMillis((int)remaining);
    }

  }

  /**
   * Blocks until isIdle holds or the state leaves Connected; with no handle it only logs and
   * returns at once.
   */
  synchronized void waitForIdle(boolean onlyUpdates, boolean onlyInput) {
    if(this.nativeHandle == 0L) {
      logger.warning("waitForIdle called with no live handle");
    } else {
      while(this.state == State.Connected && !this.isIdle(onlyUpdates, onlyInput)) {
        this.awaitSignal();
      }

    }
  }

  // Pending input, an awaited reply or a pending display change also count as idle.
  private boolean isIdle(boolean onlyUpdates, boolean onlyInput) {
    // The checks run in order and the first match decides; a requested shutdown counts as idle so
    // that waiters are released.
    if(this.shutdownRequested) {
      return true;
    } else if(this.E()) {
      return false;
    } else if(this.inputBlocked) {
      return false;
    } else if(!this.G() && !this.awaitingReply && !this.displayChangePending) {
      // Reached only when G(), awaitingReply and displayChangePending are all false; onlyUpdates
      // then also needs F() false, and onlyInput needs H() true.
      if(onlyUpdates && this.F() || onlyInput && !this.H()) {
        return false;
      } else {
        // Reporting idle clears needsRedraw as a side effect.
        this.needsRedraw = false;
        return true;
      }
    } else {
      return true;
    }
  }

  /**
   * Retries tryLock after each notify (unlockFrame sends one), then waits for full idle and sets
   * inputLocked; the same thread must call unlockFrame later.
   */
  synchronized void lockFrame() {
    while(!this.lock.tryLock()) {
      this.awaitSignal();
    }

    this.waitForIdle(false, false);
    this.inputLocked = true;
  }

  /**
   * Unfreezes only while Connected, then releases the frame lock, which throws
   * IllegalMonitorStateException if the calling thread does not hold it.
   */
  synchronized void unlockFrame() {
    this.inputLocked = false;
    if(this.state == State.Connected) {
      this.setFrozen(false);
    }

    this.awaitingReply = false;
    this.lock.unlock();
    ++this.changeCount;
    this.notifyAll();
  }

  /**
   * The rectangle reaches the core only when not paused, with a live handle, while Connected and
   * with no shutdown requested; otherwise it is dropped.
   */
  synchronized void screenUpdated(int x, int y, int w, int h) {
    if(!this.isPaused()) {
      if(this.nativeHandle == 0L) {
        logger.warning("screenUpdated called with no live handle");
      } else {
        if(this.state == State.Connected && !this.shutdownRequested) {
          this.d(x, y, w, h);
        }

      }
    }
  }

  /**
   * Passes the configuration straight to the core with no handle check.
   */
  synchronized void configure(String licenseServer, String userConfig, String licenseServerProxy, String group, String providerId, String providerDeviceId) {
    this.b(licenseServer, userConfig, licenseServerProxy, group, providerId, providerDeviceId);
  }

  /**
   * The callback is registered before the native call, so a result arriving during or after that
   * call finds it. On a VncException the entry stays in the map and the exception is rethrown.
   */
  synchronized void performCheck(Environment env, CheckType type, Callback callback) throws VncException {
    long requestId = this.nextRequestId.getAndIncrement();
    synchronized(this.pendingCallbacks) {
      this.pendingCallbacks.put(Long.valueOf(requestId), callback);
    }

    try {
      this.a(requestId, env.production, type.periodic);
    } catch (VncException e) {
      logger.log(Level.SEVERE, "Got exception from PerformCheck", e);
      throw e;
    }
  }

  /**
   * A nonzero result from M() marks the state Disconnected, wakes waiters and throws with that
   * code; otherwise the result of I() is returned and used by the loop as its sleep time in
   * milliseconds.
   */
  private synchronized int processCoreEvents() throws VncException {
    int error = this.M();
    if(error != 0) {
      this.state = State.Disconnected;
      this.notifyAll();
      throw new VncException(error, "Failed in processing core");
    } else {
      return this.I();
    }
  }

  /**
   * The buffer belongs to this object from here until Listener.onInputBuffer returns it; the bytes
   * from position to limit are fed.
   */
  synchronized void queueInput(ByteBuffer input) {
    this.inputBuffers.add(input);
    ++this.changeCount;
    this.notifyAll();
  }

  /**
   * clear() sets position to 0 and limit to capacity; writeOutput uses array(), so the buffer
   * needs an accessible backing array, as ByteBuffer.allocate gives.
   */
  synchronized void recycleBuffer(ByteBuffer output) {
    output.clear();
    this.outputBuffers.add(output);
    ++this.changeCount;
    this.notifyAll();
  }

  /**
   * Feeds the head buffer through a(byte[],int,int), adding each returned count to position until
   * a call returns 0 or the bytes run out; e.g. limit 100 with counts 60 then 0 leaves position 60
   * and the buffer still queued.
   */
  private void flushInput() {
    ByteBuffer input = this.inputBuffers.peekFirst();
    if(input != null) {
      int position = input.position();
      int end = input.limit();

      int count;
      do {
        count = this.a(input.array(), position, end - position);
        position += count;
      } while(count > 0 && position < end);

      // Any bytes taken count as a change, so the loop does another pass instead of sleeping.
      if(position != input.position()) {
        ++this.changeCount;
      }

      // After a disconnect, a buffer the core no longer takes is done with, so the loop can end.
      if(position == end || count <= 0 && this.state != State.Connected) {
        this.inputBuffers.removeFirst();
        Listener listener = this.listener;
        if(listener != null) {
          listener.onInputBuffer(input);
        }
      } else {
        // Leftover bytes stay at the head with position advanced, and the next pass resumes from
        // there.
        input.position(position);
      }

      this.notifyAll();
    }
  }

  /**
   * Sets limit to the write position, leaving position at that same value, then passes the buffer
   * to the listener; an empty head buffer stays queued.
   */
  private void releaseOutput() {
    ByteBuffer output = this.outputBuffers.peekFirst();
    if(output != null && output.position() != 0) {
      this.outputBuffers.removeFirst();
      output.limit(output.position());
      Listener listener = this.listener;
      if(listener != null) {
        listener.onOutputBuffer(output);
      }
    }

  }

  /**
   * Adds each count returned by b(byte[],int,int) to position, from the current position up to
   * capacity, until a call returns 0 or the buffer is full. A full buffer is handed out at once
   * and a partly filled one stays at the head; e.g. 15826 bytes written into a 15826-byte buffer
   * release it. With no buffer queued it does nothing.
   */
  private void writeOutput() {
    ByteBuffer output = this.outputBuffers.peekFirst();
    if(output != null) {
      int start = output.position();
      int limit = output.capacity();
      int position = start;

      int count;
      do {
        count = this.b(output.array(), position, limit - position);
        position += count;
      } while(count > 0 && position < limit);

      if(position != start) {
        output.position(position);
        if(position == limit) {
          this.releaseOutput();
        }

        ++this.changeCount;
      }

      this.notifyAll();
    }
  }

  /**
   * Only records the request; the next resetIfRequested does the hard reset.
   */
  synchronized void requestReset() {
    this.resetRequested = true;
  }

  /**
   * Leaving Connected ends the connection loop once no input is queued, and wakes threads in
   * waitForIdle, waitUpTo and awaitHandshake.
   */
  synchronized void markDisconnected() {
    this.state = State.Disconnected;
    this.awaitingReply = false;
    ++this.changeCount;
    this.notifyAll();
  }

  synchronized void setServerKey(byte[] key) throws VncException {
    if(this.nativeHandle == 0L) {
      logger.warning("sk called with no live handle");
    } else {
      this.e(key);
    }
  }

  /**
   * Like the other senders below, it bumps changeCount and notifies, so the connection loop runs a
   * pass instead of sleeping out its delay.
   */
  synchronized void setPointerRelease(int mode) {
    if(this.nativeHandle == 0L) {
      logger.warning("sprl called with no live handle");
    } else {
      this.i(mode);
      ++this.changeCount;
      this.notifyAll();
    }
  }

  synchronized void setDesktopName(String name) {
    if(this.nativeHandle == 0L) {
      logger.warning("sdn called with no live handle");
    } else {
      this.h(name);
      ++this.changeCount;
      this.notifyAll();
    }
  }

  /**
   * Sets the state without notifying; handleConnection's loop runs only while Connected or while
   * input is queued, so this must come first.
   */
  synchronized void markConnected() {
    this.state = State.Connected;
  }

  synchronized int negotiateSecurity(boolean encryptionEnabled, int[] authTypes) {
    return this.b(encryptionEnabled, authTypes);
  }

  synchronized void setupEventHandling() {
    if(this.nativeHandle == 0L) {
      logger.warning("setupEventHandling called with no live handle");
    } else {
      this.O();
    }
  }

  /**
   * Sends the geometry first, then the descriptor and byte size; with no handle it throws an
   * internal error, not a state error.
   */
  synchronized void setFrameBuffer(int width, int height, int bytesPerPixel, int pixelFormat, int stride, int size, FileDescriptor fd) throws VncException {
    if(this.nativeHandle == 0L) {
      logger.warning("frameBufferSet called with no live handle");
      throw new VncException(VncServerCoreErrors.VNCSERVER_ERR_INTERNAL_ERROR);
    } else {
      this.a(width, height, bytesPerPixel, pixelFormat, stride);
      this.a(fd, size);
    }
  }

  /**
   * Rect holds edges, so width and height are differences; e.g. left 10, top 20, right 110, bottom
   * 70 is sent as 10, 20, 100, 50.
   */
  private synchronized void flushDirtyRects() {
    for(Rect rect : this.dirtyRects) {
      this.c(rect.left, rect.top, rect.right - rect.left, rect.bottom - rect.top);
    }

    this.dirtyRects.clear();
  }

  // Runs the core until disconnected, waiting up to the core's requested delay while nothing changes.
  private void runConnectionLoop() throws VncException {
    // The loop keeps going after disconnect while input is queued, so queued input is still fed
    // in while the core takes it.
    while((this.state == State.Connected || !this.inputBuffers.isEmpty()) && this.nativeHandle != 0L) {
      // On an idle pass, the dirty rectangles go to the core and a changed updatesPending is sent
      // once; when no updates are pending, waiters such as waitForIdle are woken.
      if(this.isIdle(false, false)) {
        this.flushDirtyRects();
        if(this.updatesPending != this.lastUpdatesPending) {
          this.h(this.updatesPending);
          this.lastUpdatesPending = this.updatesPending;
        }

        if(!this.updatesPending) {
          this.notifyAll();
        }
      }

      // Each pass uses up one pending change, and the guard stops this decrement from going below
      // zero.
      if(this.changeCount > 0) {
        --this.changeCount;
      }

      // A core error throws here and ends the loop; T() then adds any further changes to the
      // count.
      int sleepMillis = this.processCoreEvents();
      this.changeCount += this.T();
      // Each pass processes events, then feeds input, then collects output.
      this.flushInput();
      this.writeOutput();
      // The deadline is fixed from this pass's delay, so a notify during the wait does not push it
      // back.
      long end = SystemClock.uptimeMillis() + sleepMillis;
      long now = SystemClock.uptimeMillis();

      // Sleeps only while no change is pending. Partly filled output is released before each
      // sleep. When the deadline passes, one change is added to force another pass. For example,
      // with sleepMillis at 50 a notify after 10 ms ends the wait early.
      for(long remaining = end - now; this.changeCount <= 0; now = SystemClock.uptimeMillis()) {
        this.releaseOutput();
        // A disconnect stops the sleeping at once, so the outer condition is checked again.
        if(this.state != State.Connected) {
          break;
        }

        // Clamped to 0, so after the deadline the single increment below is enough to leave this
        // loop.
        this.changeCount = 0;
        this.notifyAll();
        remaining = end - now;
        if(remaining > 0L) {
          this.waitMillis((int)remaining);
        } else {
          ++this.changeCount;
        }
      }
    }

  }

  /**
   * Throws an internal error with no handle; otherwise runs the loop and then drains the core.
   */
  synchronized void handleConnection() throws VncException {
    if(this.nativeHandle == 0L) {
      logger.warning("handleConnection called with no live handle");
      throw new VncException(VncServerCoreErrors.VNCSERVER_ERR_INTERNAL_ERROR);
    } else {
      try {
        this.runConnectionLoop();
      } finally {
        this.releaseOutput();
        this.notifyAll();
        if(this.nativeHandle != 0L) {
          this.J();
        }

      }

      if(this.nativeHandle == 0L) {
        logger.warning("Aborting cleanup as server handle is null");
      } else {
        // The values from K() and L() set how many processCoreEvents passes each phase runs, then
        // one more pass follows; e.g. 2 and 1 give four passes. Any of these passes can throw on a
        // core error.
        int count = this.K();

        while(count > 0) {
          this.processCoreEvents();
          --count;
        }

        count = this.L();

        while(count > 0) {
          this.processCoreEvents();
          --count;
        }

        this.processCoreEvents();
      }
    }
  }

  /**
   * Stays set until displayModeUpdated clears it while Connected.
   */
  synchronized void markDisplayChanged() {
    this.displayChangePending = true;
    ++this.changeCount;
    this.notifyAll();
  }

  /**
   * Makes isIdle report idle, stops screenUpdated from forwarding, and is cleared again by reset.
   */
  synchronized void requestShutdown() {
    this.shutdownRequested = true;
    ++this.changeCount;
    this.notifyAll();
  }

  synchronized void sendServerInitMessage() {
    if(this.nativeHandle == 0L) {
      logger.warning("sendServerInitMessage called with no live handle");
    } else {
      this.N();
      ++this.changeCount;
      this.notifyAll();
    }
  }

  synchronized void acceptRemoteKey(boolean accept) {
    if(this.nativeHandle == 0L) {
      logger.warning("acceptRemoteKey called with no live handle");
    } else {
      this.i(accept);
      ++this.changeCount;
      this.notifyAll();
    }
  }

  synchronized void acceptAuth(boolean accept) {
    if(this.nativeHandle == 0L) {
      logger.warning("acceptAuth called with no live handle");
    } else {
      this.j(accept);
      ++this.changeCount;
      this.notifyAll();
    }
  }

  synchronized void provideAuth(String param, String authData) {
    if(this.nativeHandle == 0L) {
      logger.warning("provideAuth called with no live handle");
    } else {
      this.b(param, authData);
      ++this.changeCount;
      this.notifyAll();
    }
  }

  synchronized byte[] generateKey(int keyBits) {
    return this.j(keyBits);
  }

  /**
   * With no handle this returns null rather than throwing.
   */
  synchronized byte[] getServerSignature() throws VncException {
    if(this.nativeHandle == 0L) {
      logger.warning("getServerSignature called with no live handle");
      return null;
    } else {
      return this.U();
    }
  }

  /**
   * Calls the core only when the value changes, so repeated calls with the same value do nothing.
   */
  private synchronized void setFrozen(boolean frozen) {
    if(this.frozen != frozen) {
      this.frozen = frozen;
      this.freezeServer(frozen);
    }

  }

  /**
   * Unlike setFrozen, this always calls the core and leaves the cached frozen flag unchanged.
   */
  synchronized void freezeServer(boolean frozen) {
    if(this.nativeHandle == 0L) {
      logger.warning("freezeServer called with no live handle");
    } else {
      this.k(frozen);
      ++this.changeCount;
      this.notifyAll();
    }
  }

  synchronized void sendClipboard(byte[] data) {
    if(this.nativeHandle == 0L) {
      logger.warning("sendClipboard called with no live handle");
    } else {
      this.f(data);
      ++this.changeCount;
      this.notifyAll();
    }
  }

  synchronized void sendFlipMode(int flip) {
    if(this.nativeHandle == 0L) {
      logger.warning("sendFlipMode called with no live handle");
    } else {
      this.k(flip);
      ++this.changeCount;
      this.notifyAll();
    }
  }

  /**
   * This and several calls below throw VNCSERVER_ERR_STATE when no handle exists, instead of only
   * logging.
   */
  synchronized void enableFeature(int featureId, boolean enable) throws VncException {
    if(this.nativeHandle == 0L) {
      logger.warning("enableFeature called with no live handle");
      throw new VncException(VncServerCoreErrors.VNCSERVER_ERR_STATE);
    } else {
      this.c(featureId, enable);
    }
  }

  synchronized void setCapability(int featureId, int ability) {
    if(this.nativeHandle == 0L) {
      logger.warning("setCapability called with no live handle");
    } else {
      this.e(featureId, ability);
    }
  }

  synchronized void setCapabilityCritical(int featureId, boolean state) {
    if(this.nativeHandle == 0L) {
      logger.warning("setCapabilityCritical called with no live handle");
    } else {
      this.d(featureId, state);
    }
  }

  /**
   * Returns 0 when no handle is live.
   */
  synchronized int registerExtension(String namespace) {
    if(this.nativeHandle == 0L) {
      logger.warning("registerExtension called with no live handle");
      return 0;
    } else {
      return this.i(namespace);
    }
  }

  synchronized void queueExtensionMessage(int featureId, byte[] data, int offset, int length) throws VncException {
    if(this.nativeHandle == 0L) {
      logger.warning("queueExtensionMessage called with no live handle");
      throw new VncException(VncServerCoreErrors.VNCSERVER_ERR_STATE);
    } else {
      this.b(featureId, data, offset, length);
      ++this.changeCount;
      this.notifyAll();
    }
  }

  synchronized String getLicenseExpiryDate() throws VncException {
    if(this.nativeHandle == 0L) {
      logger.warning("getLicenseExpiryDate called with no live handle");
      throw new VncException(VncServerCoreErrors.VNCSERVER_ERR_STATE);
    } else {
      return this.V();
    }
  }

  synchronized byte[] addDescription(String description) throws VncLicenseNotValidException, VncException {
    if(this.nativeHandle == 0L) {
      logger.warning("addDescription called with no live handle");
      throw new VncException(VncServerCoreErrors.VNCSERVER_ERR_STATE);
    } else {
      return this.j(description);
    }
  }

  synchronized void addDescriptionFeature(int featureId, byte[] output) throws VncException {
    if(this.nativeHandle == 0L) {
      logger.warning("addDescriptionFeature called with no live handle");
      throw new VncException(VncServerCoreErrors.VNCSERVER_ERR_STATE);
    } else {
      this.b(featureId, output);
    }
  }

  synchronized void provideDescriptionFeature(int featureId) throws VncException {
    if(this.nativeHandle == 0L) {
      logger.warning("provideDescriptionFeature called with no live handle");
      throw new VncException(VncServerCoreErrors.VNCSERVER_ERR_STATE);
    } else {
      this.l(featureId);
    }
  }

  synchronized boolean localFeatureCheck(int[] features) throws VncException {
    if(this.nativeHandle == 0L) {
      logger.warning("localFeatureCheck called with no live handle");
      throw new VncException(VncServerCoreErrors.VNCSERVER_ERR_STATE);
    } else {
      return this.e(features);
    }
  }

  synchronized int addRemoteFeatureCheck(int[] features) throws VncException {
    if(this.nativeHandle == 0L) {
      logger.warning("addRemoteFeatureCheck called with no live handle");
      throw new VncException(VncServerCoreErrors.VNCSERVER_ERR_STATE);
    } else {
      return this.d(features);
    }
  }

  synchronized void startServer() throws VncException {
    if(this.nativeHandle == 0L) {
      logger.warning("no live handle");
      throw new VncException(VncServerCoreErrors.VNCSERVER_ERR_STATE);
    } else {
      this.W();
    }
  }

  /**
   * Does nothing while a handle exists. Otherwise it resets the connection flags, empties the
   * queues and clears dirtyRects before creating the handle; acknowledged and needsRedraw are left
   * as they were.
   */
  synchronized void initialize(String licenseServer, String userConfig, String licenseServerProxy, String group, String providerId) {
    if(this.nativeHandle == 0L) {
      this.state = State.NotYetConnected;
      this.changeCount = 0;
      this.updatesPending = false;
      this.lastUpdatesPending = false;
      this.hardResetAllowed = false;
      this.frozen = false;
      this.inputLocked = false;
      this.awaitingReply = false;
      this.displayChangePending = false;
      this.inputBlocked = false;
      this.shutdownRequested = false;
      this.resetRequested = false;
      this.remoteKeyAccepted = false;
      this.authRequired = false;
      this.paused = false;
      this.dirtyRects.clear();
      this.outputBuffers.clear();
      this.inputBuffers.clear();

      // Seeds four 15826-byte output buffers; each recycleBuffer call bumps changeCount, so it
      // ends at 4.
      for(int i = 0; i < 4; ++i) {
        this.recycleBuffer(ByteBuffer.allocate(15826));
      }

      this.nativeHandle = this.a(licenseServer, userConfig, licenseServerProxy, group, VncPixelFormat.class, providerId);
    }
  }

  /**
   * After S(), clearing the handle makes later handle checks fail and makes reset only mark
   * Disconnected; a second call does nothing.
   */
  synchronized void release() {
    if(this.nativeHandle != 0L) {
      this.hardResetAllowed = false;
      this.S();
      this.nativeHandle = 0L;
    }
  }

  /**
   * updatesPending is remoteKeyAccepted OR paused OR authRequired; only a change bumps changeCount
   * and notifies, and the next idle pass of the loop sends it to the core.
   */
  private synchronized void updateUpdatesPending() {
    boolean updates = this.remoteKeyAccepted || this.isPaused() || this.authRequired;
    if(updates != this.updatesPending) {
      this.updatesPending = updates;
      ++this.changeCount;
      this.notifyAll();
    }

  }

  synchronized void setRemoteKeyAccepted(boolean accepted) {
    this.remoteKeyAccepted = accepted;
    this.updateUpdatesPending();
  }

  synchronized boolean isPaused() {
    return this.paused;
  }

  /**
   * Only while Connected: clears the pending display change, sends the new mode and freezes
   * through setFrozen, which unlockFrame undoes. In any other state the call is ignored and
   * displayChangePending stays set.
   */
  synchronized void displayModeUpdated(int rotation, int width, int height, int stride) {
    if(this.nativeHandle == 0L) {
      logger.warning("displayModeUpdated called with no live handle");
    } else {
      if(this.state == State.Connected) {
        this.displayChangePending = false;
        this.e(rotation, width, height, stride);
        this.setFrozen(true);
        ++this.changeCount;
        this.notifyAll();
      }

    }
  }

  synchronized void handlePointerScaling(int width, int height, int orientation) {
    if(this.nativeHandle == 0L) {
      logger.warning("handlePointerScaling called with no live handle");
    } else {
      if(this.state == State.Connected) {
        this.b(width, height, orientation);
      }

    }
  }

  /**
   * Ignored unless Connected; only unblocking notifies, since blocking just keeps waitForIdle
   * callers waiting.
   */
  synchronized void setInputBlocked(boolean blocked) {
    if(this.state == State.Connected) {
      this.inputBlocked = blocked;
      if(!blocked) {
        ++this.changeCount;
        this.notifyAll();
      }

    }
  }

  synchronized ByteBuffer getFrameBufferAsByteBuffer() {
    if(this.nativeHandle == 0L) {
      logger.warning("getFrameBufferAsByteBuffer called with no live handle");
      return null;
    } else {
      return this.Y();
    }
  }

  synchronized void sendBellMessage() throws VncException {
    if(this.nativeHandle == 0L) {
      logger.warning("sendBellMessage called with no live handle");
    } else {
      this.P();
      ++this.changeCount;
      this.notifyAll();
    }
  }

  synchronized int getMajorRfbVersion() throws VncException {
    if(this.nativeHandle == 0L) {
      logger.warning("getMajorRfbVersion called with no live handle");
      throw new VncException(VncServerCoreErrors.VNCSERVER_ERR_STATE);
    } else {
      return this.Q();
    }
  }

  /**
   * After the handle check, a null outRect is accepted and ignored.
   */
  synchronized void getCurrentFrameBufferSize(Rect outRect) throws VncException {
    if(this.nativeHandle == 0L) {
      logger.warning("getCurrentFrameBufferSize called with no live handle");
      throw new VncException(VncServerCoreErrors.VNCSERVER_ERR_STATE);
    } else {
      if(outRect != null) {
        this.b(outRect);
      }

    }
  }

  synchronized void setDeviceRotation(int rotation) throws VncException {
    if(this.nativeHandle == 0L) {
      logger.warning("setDeviceRotation called with no live handle");
      throw new VncException(VncServerCoreErrors.VNCSERVER_ERR_STATE);
    } else {
      this.p(rotation);
    }
  }

  synchronized int addExternalEncoder(Display display) throws VncException {
    if(this.nativeHandle == 0L) {
      logger.warning("addExternalEncoder called with no live handle");
      throw new VncException(VncServerCoreErrors.VNCSERVER_ERR_STATE);
    } else {
      return this.b(display);
    }
  }

  /**
   * Returns the bridge's session object, not the State enum.
   */
  synchronized Object getState() {
    return this.bridge.getRcsSession();
  }

  /**
   * From here on, each method passes its arguments to the bridge method it calls, which is what it
   * does regardless of its own name.
   */
  synchronized void forwardBytesA(byte[] bytesA) {
    this.bridge.onRemoteClipboard(bytesA);
  }

  /**
   * Not synchronized, unlike the forwarding methods around it.
   */
  void forwardString(String format) {
    this.bridge.saveData(format);
  }

  /**
   * Returns null for an id never registered.
   */
  private Callback pendingCallback(long requestId) {
    synchronized(this.pendingCallbacks) {
      return this.pendingCallbacks.get(Long.valueOf(requestId));
    }
  }

  /**
   * An id that performCheck never registered gives a null callback and a NullPointerException.
   */
  void completeRequest(long requestId) {
    this.pendingCallback(requestId).onSuccess();
  }

  /**
   * Maps codes 100 to 104 onto the reasons in declaration order, e.g. 101 gives
   * SERVER_UNREACHABLE; any other code throws before any callback runs.
   */
  void failRequest(long requestId, int errorCode) {
    ServerFailureReason reason;
    switch(errorCode) {
      case 100:
        reason = ServerFailureReason.LICENSE_REVOKED;
        break;
      case 101:
        reason = ServerFailureReason.SERVER_UNREACHABLE;
        break;
      case 102:
        reason = ServerFailureReason.SERVER_ERROR;
        break;
      case 103:
        reason = ServerFailureReason.INVALID_REQUEST;
        break;
      case 104:
        reason = ServerFailureReason.INTERRUPTED;
        break;
      default:
        throw new RuntimeException("Unknown OLC failure reason " + errorCode);
    }

    this.pendingCallback(requestId).onFailure(reason);
  }

  /**
   * Also notifies, waking monitor waiters after the bridge has handled the pair.
   */
  synchronized void forwardPair(byte[] first, byte[] second) {
    this.bridge.onRemoteKeyReceived(first, second);
    this.notifyAll();
  }

  synchronized void sendPair(byte[] first, byte[] second) {
    this.bridge.onAuthRequested(first, second);
  }

  synchronized void forwardFlags(boolean first, boolean second) {
    this.bridge.onLoginRequested(first, second);
  }

  synchronized void setIntPair(int first, int second) {
    this.bridge.onDesktopSizeRequested(first, second);
  }

  synchronized void forwardIntBool(int first, int second, boolean third) {
    this.bridge.requestScaling(first, second, third);
  }

  synchronized void setIntRange(int first, int second) {
    this.bridge.onRemoteFeatureSucceeded(first, second);
  }

  synchronized boolean isFeatureSet(int featureSet) {
    return this.bridge.onRemoteFeatureFailed(featureSet);
  }

  synchronized void sendBytes(byte[] salt) {
    this.bridge.onLicenseExpired(salt);
  }

  synchronized void forwardIntArray(int[] encodings, boolean basePair) {
    this.bridge.onFeatureUnsupported(encodings, basePair);
  }

  synchronized void forwardName(String name) {
    bridge.sendSamsungRequest(name);
  }

  synchronized void sendText(String text) {
    bridge.notifyListening(text);
  }

  synchronized void sendDescription(String digest) {
    bridge.notifyConnectedTo(digest);
  }

  synchronized void sendInt(int value) {
    bridge.failWithCode(value);
  }

  /**
   * Enables native resets in reset, then calls notifyRunning on the bridge.
   */
  synchronized void markReady() {
    hardResetAllowed = true;
    bridge.notifyRunning();
  }

  synchronized int getCount() {
    return bridge.completeServerSetup();
  }

  synchronized void forwardStringFlag(String extension, boolean enabled) {
    bridge.setExtensionEnabled(extension, enabled);
  }

  synchronized void forwardStringBytes(String extension, byte[] payload) {
    bridge.onExtensionMessage(extension, payload);
  }

  /**
   * After calling requestH264IFrame on the bridge, it marks a reply as awaited, wakes the loop and
   * blocks until acknowledged is true, awaitingReply is cleared by reset, unlockFrame or
   * markDisconnected, or the state leaves Connected. initialize does not clear acknowledged, so
   * once it is true this returns at once until setAcknowledged(false).
   */
  synchronized void awaitHandshake() {
    bridge.requestH264IFrame();
    awaitingReply = true;
    changeCount++;
    notifyAll();
    while (state == State.Connected && awaitingReply && !acknowledged) {
      awaitSignal();
    }
  }

  /**
   * Does not notify, so a thread in awaitHandshake sees the new value only at its next wake-up.
   */
  synchronized void setAcknowledged(boolean acknowledged) {
    this.acknowledged = acknowledged;
  }

  /**
   * The argument must be a VncPixelFormat; any other type throws ClassCastException.
   */
  synchronized void setPixelFormat(Object pixelFormat) {
    bridge.notifyPixelFormat((VncPixelFormat) pixelFormat);
  }

  synchronized void setIntArray(int[] encodings) {
    bridge.onSetEncodings(encodings);
  }

  private native void g(boolean hard);

  private native int M();

  private native int I();

  private native int K();

  private native int T();

  private native int L();

  private native int a(byte[] data, int offset, int length);

  private native int b(byte[] data, int offset, int length);

  private native void J();

  private native boolean E();

  private native boolean F();

  private native boolean G();

  private native boolean H();

  private native void N();

  private native void O();

  private native void b(String licenseServer, String userConfig, String licenseServerProxy, String group, String providerId, String providerDeviceId);

  private native byte[] U() throws VncException;

  private native void c(int x, int y, int width, int height);

  private native void c(int feature, boolean enable) throws VncException;

  private native void a(long requestId, boolean production, boolean periodic) throws VncException;

  private native void W();

  private native void d(int x, int y, int width, int height);

  private native void b(Rect outRect);

  private native void S();

  private native void e(int rotation, int width, int height, int stride);

  private native void e(byte[] key) throws VncException;

  private native void b(int width, int height, int orientation);

  private native void d(int featureId, boolean critical);

  private native void P();

  private native void f(byte[] data);

  private native void h(boolean updatesPending);

  private native void h(String name);

  private native String V() throws VncException;

  private native void i(int mode);

  private native void d(int first, int second) throws VncException;

  private native void p(int rotation);

  private native int Q();

  private native int R();

  private native int b(boolean encryptionEnabled, int[] authTypes);

  private native void e(int featureId, int value);

  private native void k(int flipMode);

  private native void i(boolean accept);

  private native void j(boolean accept);

  private native void b(String param, String authData);

  private native void k(boolean frozen);

  private native int i(String namespace);

  private native void b(int featureId, byte[] data, int offset, int length) throws VncException;

  private native void X() throws VncException;

  private native byte[] j(String description) throws VncLicenseNotValidException, VncException;

  private native int d(int[] features) throws VncException;

  private native boolean e(int[] features) throws VncException;

  private native void l(int featureId) throws VncException;

  private native byte[] j(int keyBits);

  private native int b(Display display);

  private native void a(int width, int height, int bytesPerPixel, int pixelFormat, int stride) throws VncException;

  private native ByteBuffer Y();

  private native long a(String licenseServer, String userConfig, String licenseServerProxy, String group, Class<VncPixelFormat> pixelFormatClass, String providerId);

  private native void b(int featureId, byte[] data) throws VncException;

  private native void a(boolean flag, int first, int second, int third, int fourth, int fifth, int sixth) throws VncException;

  private native void a(boolean flag, String text1, String text2, String text3, String text4, int value1, int value2, int value3, int value4) throws VncException;

  private native void a(FileDescriptor fd, int size) throws VncException;

  private native void m(int value) throws VncException;

  private native void a(int[] first, int[] second, int[] third, int[] fourth, int[] fifth) throws VncException;

  private native void n(int value) throws VncException;

  private native void b(int[] first, int[] second, int[] third, int[] fourth, int[] fifth) throws VncException;

  private native void o(int value) throws VncException;

  private native void a(List<Pair<Rect, int[]>> rects) throws VncException;

  /**
   * initialize sets NotYetConnected; markConnected sets Connected, while markDisconnected, reset
   * and a core error in processCoreEvents set Disconnected.
   */
  enum State {
    NotYetConnected,
    Connected,
    Disconnected;

    private State() {
    }
  }

  /**
   * Receives buffers back from flushInput and releaseOutput, called with this object's monitor
   * held.
   */
  public interface Listener {
    void onInputBuffer(ByteBuffer buffer);

    void onOutputBuffer(ByteBuffer buffer);
  }
}
