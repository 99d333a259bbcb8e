/*
 * All entry points synchronize on the injector, and posted runnables take that lock again only to
 * update pendingMoves, so the RemoteControl call itself runs on the handler's thread without the
 * lock. MOVE events are tracked in pendingMoves until they run, which lets flush() cancel the
 * oldest ones when the handler falls behind. Each key press records its down time in keyDownTimes,
 * so the matching release reports the same down time. setHandler can swap or clear the handler,
 * and it forgets any queued moves.
 */
package com.lantarex.vncserver.android.implementation;

import android.content.Context;
import android.os.Handler;
import android.os.RemoteControl;
import android.os.SystemClock;
import android.view.InputDevice;
import android.view.InputEvent;
import android.view.KeyCharacterMap;
import android.view.KeyEvent;
import android.view.MotionEvent;

import java.util.HashMap;
import java.util.LinkedList;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * The input side of an RCS session. The native core reaches it through
 * NativeServerCore.getState() and calls pointerEvent and keyEvent;
 * TouchInjector and KeyMap turn these into MotionEvents and KeyEvents, which are injected into
 * the RemoteControl on the input thread's handler. Events are dropped while there is no handler
 * or while the core blocks input for an orientation change.
 */
public class InputInjector implements TouchInjector.EventSink {
    private static final Logger logger = Logger.getLogger("com.lantarex.serversdk");

    private final RemoteControl remoteControl;
    private final NativeServerCore core;
    private final TouchInjector touch;
    private final KeyMap keyMap;
    /**
     * Null means events are dropped; setHandler replaces it under the lock.
     */
    private Handler handler;
    /**
     * At most this many MOVE events wait on the handler; flush() drops the oldest beyond it.
     * 0 keeps them all.
     */
    private int moveThreshold;
    /**
     * Runnables of MOVE events that were posted but have not run yet, oldest first; each one
     * removes itself when it runs.
     */
    private final LinkedList<Runnable> pendingMoves = new LinkedList<Runnable>();
    /** Down time of each key held, by keysym, for its UP event. */
    private final HashMap<Long, Long> keyDownTimes = new HashMap<Long, Long>();

    InputInjector(Context context, RemoteControl remoteControl, Handler handler, NativeServerCore core) {
        this.remoteControl = remoteControl;
        this.handler = handler;
        this.core = core;
        this.keyMap = new KeyMap();
        this.touch = new TouchInjector(this);
    }

    /**
     * The device id given to key events the server makes up.
     */
    static int virtualKeyboardDeviceId() {
        return KeyCharacterMap.VIRTUAL_KEYBOARD;
    }

    synchronized void setHandler(Handler handler) {
        this.handler = handler;
        // Moves queued on the old handler are forgotten rather than cancelled, so flush() never
        // tries to remove them through the new handler.
        pendingMoves.clear();
    }

    synchronized void setMoveThreshold(int moveCount) {
        // Takes effect at the next flush(); moves already queued are not trimmed here.
        moveThreshold = moveCount;
    }

    private boolean inputBlocked() {
        // Read under core's monitor, so callers that hold the injector's lock briefly take core's
        // lock as well.
        synchronized (core) {
            return core.inputBlocked;
        }
    }

    /** A single pointer: bit 0 of buttonMask is the press. */
    synchronized void pointerEvent(int buttonMask, int x, int y) {
        if (!inputBlocked()) {
            touch.updatePointer(buttonMask, x, y);
        }
    }

    /**
     * An RFB key event. The keysym (Latin-1, 0x01000000 plus a code point, or a function key) is
     * looked up in the KeyMap; a character with no key of its own is typed through its dead key,
     * or else sent as text.
     */
    synchronized void keyEvent(boolean down, long keysym) {
        if (inputBlocked()) {
            return;
        }
        // Example: keysym 0x010020AC has top byte 0x01, so unicode is true and ch is 0x20AC, while
        // keysym 0xFF0D keeps its own value as ch.
        boolean unicode = (keysym & 0xFF000000L) == 0x01000000L;
        long ch = unicode ? keysym & 0x00FFFFFFL : keysym;
        KeyMap.Key key = keyMap.getKeyForChar(ch);
        if (key != null) {
            sendKey(down, keysym, key);
            return;
        }
        // Releases of unmapped characters are ignored, because the path below sends whole
        // characters on press; unmapped keysyms outside Latin-1 and the Unicode range are dropped.
        if (!down || !(unicode || (keysym >= 0x20 && keysym <= 0xFF))) {
            return;
        }
        char[] dead = keyMap.getDeadKey(ch);
        KeyCharacterMap map = KeyCharacterMap.load(virtualKeyboardDeviceId());
        // KeyCharacterMap.getEvents returns null when the characters cannot be typed with this
        // map, which falls through to the text event.
        KeyEvent[] events = dead == null ? null : map.getEvents(dead);
        if (events == null) {
            long now = SystemClock.uptimeMillis();
            // The KeyEvent(time, characters, deviceId, flags) form builds an ACTION_MULTIPLE event
            // that carries the text itself.
            events = new KeyEvent[] {
                    new KeyEvent(now, new String(Character.toChars((int) ch)), virtualKeyboardDeviceId(), 0)};
        }
        for (KeyEvent e : events) {
            post(e);
        }
    }

    private void sendKey(boolean down, long id, KeyMap.Key key) {
        long now = SystemClock.uptimeMillis();
        // A release takes the down time stored by its press; a release with no recorded press uses
        // now for both times.
        Long downTime = down ? null : keyDownTimes.remove(id);
        if (down) {
            // A repeated press without a release overwrites the stored time with the latest one.
            keyDownTimes.put(id, now);
        }
        // Repeat count, scan code and flags are 0; metaState comes from the KeyMap entry, so a
        // shifted character carries its modifier in the same event.
        post(new KeyEvent(downTime != null ? downTime : now, now,
                down ? KeyEvent.ACTION_DOWN : KeyEvent.ACTION_UP, key.keyCode, 0, key.metaState,
                virtualKeyboardDeviceId(), 0, 0, InputDevice.SOURCE_KEYBOARD));
    }

    @Override
    public synchronized void dispatch(MotionEvent event) {
        // Every motion event is marked as touchscreen input before it is queued.
        event.setSource(InputDevice.SOURCE_TOUCHSCREEN);
        post(event);
    }

    @Override
    public synchronized void flush() {
        // Example: with threshold 3 and 5 moves pending, the two oldest are cancelled. A runnable
        // that has already started but is waiting for this lock is not stopped by removeCallbacks
        // and still injects.
        while (moveThreshold > 0 && pendingMoves.size() > moveThreshold && handler != null) {
            handler.removeCallbacks(pendingMoves.removeFirst());
        }
    }

    private void post(final InputEvent event) {
        if (handler == null) {
            return;
        }
        // Only MOVE motions are tracked, so flush() never cancels downs, ups or key events.
        final boolean move = event instanceof MotionEvent
                && ((MotionEvent) event).getActionMasked() == MotionEvent.ACTION_MOVE;
        Runnable r = new Runnable() {
            public void run() {
                // The lock covers only the list update; inject runs unlocked, so a slow injection
                // does not hold up incoming events.
                synchronized (InputInjector.this) {
                    pendingMoves.remove(this);
                }
                inject(event);
            }
        };
        if (move) {
            // Listed before posting while the caller holds the lock, so the runnable cannot run
            // and remove itself before it is in the list.
            pendingMoves.add(r);
        }
        handler.post(r);
    }

    private void inject(InputEvent event) {
        try {
            if (event instanceof KeyEvent) {
                remoteControl.injectKeyEvent((KeyEvent) event);
            } else {
                remoteControl.injectMotionEvent((MotionEvent) event);
            }
        } catch (RemoteControl.ServiceExitedException e) {
            logger.info("RCS exited, input event dropped");
        } catch (Throwable t) {
            logger.log(Level.SEVERE, "Unexpected exception injecting input", t);
        }
    }
}
