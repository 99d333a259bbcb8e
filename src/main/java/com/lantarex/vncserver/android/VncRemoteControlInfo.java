package com.lantarex.vncserver.android;

/**
 * Provides information about an input device that the server is able to accept
 * events from.
 *
 * @see VncServer#getRemoteControlInfo()
 */
public interface VncRemoteControlInfo
{
    /**
     * If the remote control device is capable of handling motion injection
     * @return
     *  True if the device is capable of handling motion injection, false otherwise.
     */
    boolean getMotionInjectionSupport();

    /**
     * If the remote control device is capable of handling key injection
     * @return
     *  True if the device is capable of handling key injection, false otherwise.
     */
    boolean getKeyInjectionSupport();
}
