/*
 * Callback pair for frame-buffer changes: one receives the RemoteControl whose info changed, the
 * other the new VncPixelFormat.
 */
package com.lantarex.vncserver.android.implementation;

import android.os.RemoteControl;

import com.lantarex.vncserver.core.VncPixelFormat;

/**
 * Told when the remote control's device info or the session's pixel format changes.
 */
interface FrameBufferListener {
    void onRemoteControlChanged(RemoteControl remoteControl);

    void onPixelFormatChanged(VncPixelFormat pixelFormat);
}
