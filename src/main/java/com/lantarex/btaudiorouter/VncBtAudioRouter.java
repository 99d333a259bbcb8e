package com.lantarex.btaudiorouter;

import android.content.Context;

import com.lantarex.vncserver.android.VncServer;
import com.lantarex.vncserver.core.VncException;

/*
 * The VNC BT Audio Router routes audio over a Bluetooth audio device.
 */
public class VncBtAudioRouter {


    /**
     * Creates the router and its Bluetooth audio extension.
     *
     * @param context Context from application to access Bluetooth hardware.
     */
    public VncBtAudioRouter(Context context) {
        // The router owns one extension for its lifetime; register, release and reconnectLast all
        // act on this same instance.
        m_BluetoothAudioExtension = new BluetoothAudioExtension(context);
    }

    /**
     * Registers the VNC Server with the Bluetooth audio extension.
     *
     * @param vncServer VNC Server to register with.
     */
    public void register(VncServer vncServer) throws VncException {
        // Any VncException from the extension reaches the caller unchanged; nothing is caught
        // here.
        m_BluetoothAudioExtension.register(vncServer);
    }

    /**
     * Call to release BT device.
     */
    public void disconnected() {
        m_BluetoothAudioExtension.release();
    }

    /**
     * Disconnects from the last known Bluetooth device.
     */
    public void disconnectFromLastBtDevice(){
        m_BluetoothAudioExtension.reconnectLast();
    }

    /**
     * Version for diagnose code
     * @return the version string
     */
    public String version() {
        // Fixed constant; unaffected by registration or device state.
        return VERSION;
    }

    private BluetoothAudioExtension m_BluetoothAudioExtension;

    private static final String VERSION = "4.4.5.1964";

}
