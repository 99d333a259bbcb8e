/*
 * Holds two integer state fields, plus a static table naming states 2 and 4; reset() sets both
 * fields back to zero under the object's lock.
 */
package com.lantarex.vncserver.android.implementation;

import android.util.SparseArray;

import java.util.logging.Logger;

class BlockingState {
    private static final SparseArray<String> stateNames = new SparseArray<String>();
    static {
        stateNames.put(2, "event mapping");
        stateNames.put(4, "framebuffer blocking");
    }

    private int blockingState = 0;
    private int eventState;

    private static final Logger logger = Logger.getLogger("com.lantarex.serversdk");

    synchronized void reset()
    {
        blockingState = 0;
        eventState = 0;
    }
}
