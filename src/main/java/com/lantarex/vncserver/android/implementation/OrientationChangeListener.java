/*
 * Single callback that receives the new orientation as an int.
 */
package com.lantarex.vncserver.android.implementation;

/**
 * Told when the display orientation of the served frame buffer changes.
 */
interface OrientationChangeListener {
    void onOrientationChanged(int orientation);
}
