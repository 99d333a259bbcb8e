/*
 * Notifies an implementation when a RemoteControl becomes available and when it goes away; the
 * implementations here use the attached instance only until the detach call.
 */
package com.lantarex.vncserver.android.implementation;

import android.os.RemoteControl;

public interface RemoteControlListener {
    void onRemoteControlAttached(RemoteControl newRemoteControl);
    void onRemoteControlDetached();
}
