/*
 * Feeds TouchInjector whole pointer sets and single-button updates, and records the MotionEvents
 * it sends to its sink. Each new set is diffed against the last one, giving down, pointer-down,
 * move, pointer-up and up actions, with pointers ordered by id and pressure 0 counting as a
 * release. actions() renders the recorded events and clears them, so each assertion sees only what
 * the most recent step produced.
 */
package com.lantarex.vncserver.android.implementation;

import static org.junit.Assert.assertEquals;

import android.view.MotionEvent;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Multi-touch sets diffed into MotionEvents. */
@RunWith(RobolectricTestRunner.class)
public class TouchInjectorTest {
    private final List<MotionEvent> events = new ArrayList<MotionEvent>();
    /**
     * The sink only collects events, and its flush does nothing, so the list holds every
     * dispatched event in order.
     */
    private final TouchInjector touch = new TouchInjector(new TouchInjector.EventSink() {
        public void dispatch(MotionEvent event) {
            events.add(event);
        }

        public void flush() {
        }
    });

    private void send(int[] x, int[] id, int[] pressure) {
        // The x array doubles as y, every pointer gets a zero in the last array, and the time
        // delta is 0, 0.
        touch.sendPointers(0, 0, x.length, x, x, id, pressure, new int[x.length]);
    }

    /**
     * Renders each event as action/pointer-count, for example "ACTION_POINTER_DOWN(0)/2". It then
     * empties the list, so the next call starts from nothing.
     */
    private String actions() {
        StringBuilder sb = new StringBuilder();
        for (MotionEvent e : events) {
            sb.append(MotionEvent.actionToString(e.getAction())).append('/').append(e.getPointerCount()).append(' ');
        }
        events.clear();
        return sb.toString().trim();
    }

    @Test
    public void pointerSetsBecomeDownMoveAndUpEvents() {
        send(new int[] {10}, new int[] {5}, new int[] {255});
        // Even a single new pointer produces two events: the DOWN and then a MOVE that carries the
        // position.
        assertEquals("ACTION_DOWN/1 ACTION_MOVE/1", actions());

        // A second pointer with a lower id goes in at index 0.
        send(new int[] {10, 20}, new int[] {5, 2}, new int[] {255, 128});
        // Ids are sorted, so id 2 goes before the existing id 5, and the new pointer's action
        // index is 0.
        MotionEvent down = events.get(0);
        assertEquals(0, down.getActionIndex());
        assertEquals(2, down.getPointerId(0));
        // Pressure is divided by 255, so 128 gives about 0.502.
        assertEquals(128 / 255f, events.get(1).getPressure(events.get(1).findPointerIndex(2)), 0.001f);
        assertEquals("ACTION_POINTER_DOWN(0)/2 ACTION_MOVE/2", actions());

        // Pressure 0 drops a pointer: it is released while still in the event.
        send(new int[] {20, 10}, new int[] {2, 5}, new int[] {128, 0});
        // With ids sorted as 2 and 5, the released id 5 sits at index 1. Its UP event still holds
        // 2 pointers, and the MOVE that follows holds only 1.
        assertEquals("ACTION_POINTER_UP(1)/2 ACTION_MOVE/1", actions());

        send(new int[0], new int[0], new int[0]);
        // An empty set releases the last pointer with a plain ACTION_UP and leaves no pointers
        // tracked.
        assertEquals("ACTION_UP/1", actions());
        assertEquals(false, touch.hasPointers());
    }

    @Test
    public void timeDeltaSetsALowerBoundOnTheEventTime() {
        send(new int[] {1}, new int[] {1}, new int[] {255});
        long first = events.get(0).getEventTime();
        // A delta of 2 and 500000000 puts the event 2500 ms after the first one. The clock does
        // not move in between, so the lower bound is the exact time.
        touch.sendPointers(2, 500000000, 1, new int[] {1}, new int[] {1}, new int[] {1},
                new int[] {255}, new int[1]);
        assertEquals(first + 2500, events.get(events.size() - 1).getEventTime());
    }

    @Test
    public void singlePointerFollowsButtonZero() {
        // Only bit 0 of the first argument counts as a press. Mask 0 while up and mask 4 produce
        // no events, mask 1 gives a DOWN, and mask 0 while down gives a MOVE to (9, 9) followed by
        // an UP.
        touch.updatePointer(0, 5, 5);
        touch.updatePointer(4, 6, 6);
        assertEquals("", actions());
        touch.updatePointer(1, 7, 8);
        assertEquals("ACTION_DOWN/1", actions());
        touch.updatePointer(0, 9, 9);
        // The release first moves to the new position, so the pointer is lifted where the button
        // was let go.
        assertEquals(9f, events.get(0).getX(), 0f);
        assertEquals("ACTION_MOVE/1 ACTION_UP/1", actions());
    }
}
