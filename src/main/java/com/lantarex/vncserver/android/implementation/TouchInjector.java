/*
 * Turns remote pointer input into MotionEvents for an EventSink, in two modes. In single-pointer
 * mode, updatePointer turns a button mask and a position into DOWN, MOVE and UP events. In
 * multi-pointer mode, sendPointers compares the previous PointerSet with a new one: it sends
 * pointer-up events for ids that have gone, pointer-down events for new ids, then one MOVE with
 * the new positions. The constructor checks once whether fractional pressure survives a Parcel
 * round trip. If it does not, pressure is sent as 0 or 1.
 */
package com.lantarex.vncserver.android.implementation;

import android.os.Parcel;
import android.os.SystemClock;
import android.util.SparseArray;
import android.view.InputDevice;
import android.view.MotionEvent;

import java.util.logging.Logger;

public class TouchInjector {

    /**
     * Receives each built event. flush() is called at the start of every update, before anything
     * new is dispatched.
     */
    public interface EventSink {

        void dispatch(MotionEvent event);

        void flush();
    }

    /**
     * One touch point; pressure and buttons are taken as given from the input arrays.
     */
    protected static class Pointer
    {
        int x;
        int y;
        int pressure;
        int buttons;
        int id;
    }

    /**
     * Pointers are stored in a SparseArray keyed by id, which keeps keys sorted. The index used
     * throughout is therefore the position in id order, and it matches the MotionEvent pointer
     * index built by getProperties and getCoords.
     */
    protected static class PointerSet
    {
        private SparseArray<Pointer> pointers = new SparseArray<Pointer>(256);

        private boolean pressureIsBinary;

        PointerSet(boolean pressureIsBinary)
        {
            this.pressureIsBinary = pressureIsBinary;
        }

        /**
         * Replaces the contents; entries with pressure of zero or less are dropped. For a
         * duplicate id, the later entry replaces the earlier one.
         */
        void setPointers(int count, int[] x, int[] y, int[] id,
                         int[] pressure, int[] buttons)
        {
            pointers.clear();
            for (int i = 0; i < count; i++) {
                Pointer pointer = new Pointer();
                pointer.x = x[i];
                pointer.y = y[i];
                pointer.pressure = pressure[i];
                pointer.buttons = buttons[i];
                pointer.id = id[i];
                        
                // Only keep and process events that are "active" (pressure > 0)
                if (pointer.pressure > 0) {
                    pointers.append(pointer.id, pointer);
                }
            }
        }

        /**
         * Takes an index, not an id.
         */
        void removePointer(int index)
        {
            int id = pointers.keyAt(index);
            pointers.delete(id);
        }

        /**
         * Returns the new pointer's index after insertion, which may be before pointers with
         * larger ids.
         */
        int addPointer(Pointer pointer)
        {
            pointers.append(pointer.id, pointer);
            return pointers.indexOfKey(pointer.id);
        }

        /**
         * A pointer marked by releasePointer still sits in the set but is not counted.
         */
        int countActive()
        {
            // NOTE: we zero the pressure if we are going to remove the pointer
            // during a batch of pointer updates
            int c = 0;
            for (int i = 0; i < pointers.size(); i++) {
                if (pointers.valueAt(i).pressure != 0) {
                    c++;
                }
            }
            return c;
        }

        /**
         * Zeroes the pressure so the pending up event still carries this pointer; an index out of
         * range is logged and ignored.
         */
        void releasePointer(int index)
        {
            Pointer p = index >= 0 && index < pointers.size() ?
                pointers.valueAt(index) : null;
            if (p == null) {
                logger.severe("Attempting to set zero pressure on unknown index");
                return;
            }
            p.pressure = 0;
        }

        /**
         * Returns the index of the first pointer here whose id is absent from newSet, or -1.
         */
        int findReleased(PointerSet newSet)
        {
            for (int i = 0; i < pointers.size(); i++) {
                int id = pointers.keyAt(i);
                Pointer p = newSet.pointers.get(id);
                if (p == null) {
                    return i;
                }
            }

            return -1;
        }

        /**
         * Returns the first pointer of newSet whose id is not yet here, or null.
         */
        Pointer findAdded(PointerSet newSet)
        {
            for (int i = 0; i < newSet.pointers.size(); i++) {
                int id = newSet.pointers.keyAt(i);
                Pointer p = pointers.get(id);
                if (p == null) {
                    return newSet.pointers.valueAt(i);
                }
            }

            return null;
        }

        int size()
        {
            return pointers.size();
        }

        MotionEvent.PointerCoords[] getCoords()
        {
            MotionEvent.PointerCoords dst[] = new MotionEvent.PointerCoords[pointers.size()];
            for (int i = 0; i < dst.length; i++) {
                Pointer src = pointers.valueAt(i);
                dst[i] = new MotionEvent.PointerCoords();
                dst[i].x = src.x;
                dst[i].y = src.y;
                if (pressureIsBinary) {
                    dst[i].pressure = src.pressure > 0 ? 1.0f : 0.0f;
                } else {
                    // Scales pressure from the 0..255 range; for example, 128 gives about 0.502.
                    dst[i].pressure = src.pressure / 255.0f;
                }
                dst[i].size = 0.1f;
                dst[i].touchMajor = 0.1f;
                dst[i].touchMinor = 0.1f;
                dst[i].toolMajor = 0.1f;
                dst[i].toolMinor = 0.1f;
            }

            return dst;
        }

        MotionEvent.PointerProperties[] getProperties()
        {
            MotionEvent.PointerProperties dst[] = new MotionEvent.PointerProperties[pointers.size()];
            for (int i = 0; i < dst.length; i++) {
                dst[i] = new MotionEvent.PointerProperties();
                dst[i].id = pointers.valueAt(i).id;
            }

            return dst;
        }

        /**
         * ORs together the button bits of all pointers.
         */
        int getButtonState()
        {
            int state = 0;
            for (int i = 0; i < pointers.size(); i++) {
                Pointer src = pointers.valueAt(i);
                state |= src.buttons;
            }

            return state;
        }

        @Override
        public String toString()
        {
            StringBuilder sb = new StringBuilder();
            sb.append(super.toString() + ": count = ");
            sb.append(pointers.size());
            sb.append(" events = ");
            for (int i = 0; i < pointers.size(); i++) {
                Pointer p = pointers.valueAt(i);
                sb.append("(");
                sb.append(p.x);
                sb.append(", ");
                sb.append(p.y);
                sb.append(") [id: ");
                sb.append(p.id);
                sb.append(", p: ");
                sb.append(p.pressure);
                sb.append("], ");
            }

            return sb.toString();
        }
    }

    private EventSink mSink;
    /**
     * Event time of the last sendPointers call, the base for the next call's relative timing.
     */
    private long mLastEventTime;

    // State for single pointer mode
    private boolean mPressed;
    private int mLastX;
    private int mLastY;
    private long mDownTime;

    // State for multi pointer mode
    private PointerSet mPointers;
    /**
     * Also passed to each PointerSet as its binary-pressure switch.
     */
    private boolean mIntegerPressure;

    private static final Logger logger = Logger.getLogger("com.lantarex.serversdk");

    // Checks whether a fractional pressure survives a round trip through a Parcel
    private static boolean supportsFractionalPressure() {
        Parcel p = null;
        MotionEvent e1 = null, e2 = null;
        boolean supported;

        try {
            p = Parcel.obtain();

            long now = SystemClock.uptimeMillis();
            e1 = MotionEvent.obtain(now, now,
                                    MotionEvent.ACTION_DOWN,
                                    0.4f, 0.4f, 0.4f, 0.1f, 0,
                                    1, 1, 0, 0);

            e1.writeToParcel(p, 0);
            p.setDataPosition(0);
            e2 = MotionEvent.CREATOR.createFromParcel(p);

            // Exact float comparison: the test passes only if 0.4 comes back unchanged from the
            // Parcel.
            supported = e2.getPressure() == 0.4f;
        } finally {
            if (e1 != null) {
                e1.recycle();
            }

            if (e2 != null) {
                e2.recycle();
            }

            if (p != null) {
                p.recycle();
            }
        }

        return supported;
    }

    TouchInjector(EventSink sink) {
        mSink = sink;

        // The result is stored and then logged.
        if ((mIntegerPressure = !supportsFractionalPressure())) {
            logger.info("Device only supports integer pressures");
        } else {
            logger.info("Device supports non-integer pressures");
        }

        mPointers = new PointerSet(mIntegerPressure);
    }

    void setFlag(int key) {
        // Flags are currently ignored
    }

    boolean isPressed() {
       return mPressed;
    }

    /**
     * Counts only pointers with non-zero pressure.
     */
    boolean hasPointers() {
        return (mPointers.countActive() != 0);
    }

    /**
     * Sends mask 0 at the last position, which sends UP if a press is held.
     */
    void sendCurrentPosition() {
        updatePointer(0, mLastX, mLastY);
    }

    /**
     * Uses bit 0 of the mask as the press. For example, after a release, mask 1 at (10,20) sends
     * DOWN; then mask 0 at (15,20) sends MOVE to (15,20) followed by UP. Always returns false.
     */
    boolean updatePointer(int buttonMask, int x, int y) {
        long now = SystemClock.uptimeMillis();
        mSink.flush();

        // Moves are dispatched only while pressed, but the position is always recorded.
        if (mLastX != x || mLastY != y) {
            if (mPressed) {
                MotionEvent e = obtainEvent(mDownTime, now, MotionEvent.ACTION_MOVE, x, y, 0);
                mSink.dispatch(e);
            }
            mLastX = x;
            mLastY = y;
        }

        boolean press = isBitSet(buttonMask, 0);
        if (mPressed != press) {
            // UP reuses the stored down time; DOWN starts a new one at now.
            long pressTime = mPressed ? mDownTime : now;
            MotionEvent e = obtainEvent(pressTime, now,
                                        mPressed ? MotionEvent.ACTION_UP : MotionEvent.ACTION_DOWN,
                                        x, y, 0);
            mSink.dispatch(e);
            mPressed = press;
            if (mPressed) {
                mDownTime = pressTime;
            }
        }

        return false;
    }

    /**
     * A non-zero sec/nsec gives the delay since the previous event. For example, with the last
     * event at 1000 ms and nsec 16000000, the event time is at least 1016. Always returns false.
     */
    boolean sendPointers(int sec, int nsec, int count, int[] x, int[] y, int[] id,
                         int[] pressure, int[] buttons) {
        long now = SystemClock.uptimeMillis();
        if (sec != 0 || nsec != 0) {
            long eventDelta = 0;

            // Multiplied as long so that large sec values do not overflow int.
            eventDelta += sec * 1000l;
            eventDelta += nsec / 1000000l;

            long delta = mLastEventTime + eventDelta;
            if (now <= delta) now = delta;
        }

        mLastEventTime = now;

        mSink.flush();

        PointerSet newPointers = new PointerSet(mIntegerPressure);
        newPointers.setPointers(count, x, y, id, pressure, buttons);

        int removed;
        // Each pass removes one pointer, so the loop ends; removals are dispatched before
        // additions.
        while ((removed = mPointers.findReleased(newPointers)) >= 0) {
            int action;

            action = removed << MotionEvent.ACTION_POINTER_INDEX_SHIFT;
            action |= MotionEvent.ACTION_POINTER_UP;
            // When the pointer leaving is the last active one, plain UP replaces POINTER_UP.
            if (mPointers.countActive() == 1)
                action = MotionEvent.ACTION_UP;

            // Zeroed before the event is built, and removed only after it is dispatched.
            mPointers.releasePointer(removed);
            MotionEvent e = obtainPointerEvent(mDownTime, now, action, mPointers, 0);
            mSink.dispatch(e);

            mPointers.removePointer(removed);
        }

        Pointer added;
        // Each pass adds one pointer, so findAdded eventually returns null.
        while ((added = mPointers.findAdded(newPointers)) != null) {
            int action;

            int addedIndex = mPointers.addPointer(added);
            action = addedIndex << MotionEvent.ACTION_POINTER_INDEX_SHIFT;
            action |= MotionEvent.ACTION_POINTER_DOWN;
            // The first active pointer starts a new gesture, with a fresh down time and plain
            // DOWN.
            if (mPointers.countActive() == 1) {
                mDownTime = now;
                action = MotionEvent.ACTION_DOWN;
            }

            MotionEvent e = obtainPointerEvent(mDownTime, now, action, mPointers, 0);
            mSink.dispatch(e);
        }

        // The MOVE carries the new positions, because pointers kept in mPointers still hold their
        // old coordinates.
        if (newPointers.countActive() > 0) {
            MotionEvent e = obtainPointerEvent(mDownTime, now, MotionEvent.ACTION_MOVE,
                                               newPointers, 0);
            mSink.dispatch(e);
        }

        // The new set becomes the reference for the next call.
        mPointers = newPointers;
        return false;
    }

    /**
     * Uses fixed pressure 1.0, size 0.1, precision 1.0, device id 0 and no edge flags.
     */
    private static MotionEvent obtainEvent(long downTime, long eventTime, int action, float x, float y, int metaState) {
        return MotionEvent.obtain(downTime, eventTime, action, x, y, 1.0f, 0.1f, metaState, 1.0f, 1.0f, 0, 0);
    }

    /**
     * The event's pointer count, properties, coordinates and button state all come from the same
     * set, in the same index order.
     */
    private MotionEvent obtainPointerEvent(long downTime, long eventTime, int action,
                                           PointerSet pointers, int metaState)
    {
        return MotionEvent.obtain(downTime, eventTime, action,
                                  pointers.size(), pointers.getProperties(), pointers.getCoords(),
                                  metaState, pointers.getButtonState(), 1.0f, 1.0f, 0, 0,
                                  InputDevice.SOURCE_TOUCHSCREEN, 0);
    }

    /**
     * For example, flags 5 and bit 0 give true, and bit 1 gives false.
     */
    private static boolean isBitSet(int flags, int bit) {
        return ((flags >> bit) & 0x1) == 1;
    }
}
