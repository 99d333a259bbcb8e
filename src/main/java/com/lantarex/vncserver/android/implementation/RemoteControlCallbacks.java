/*
 * Adapts one connection's RemoteControl callbacks to a RemoteControlSink. Each call passes through
 * unchanged except that the connection id fixed at construction is added in front. One sink can
 * therefore serve several connections, each with its own instance, and tell their calls apart.
 * Calls are forwarded synchronously on whatever thread delivers them.
 */
package com.lantarex.vncserver.android.implementation;

import android.os.Bundle;
import android.os.RemoteControl;

public class RemoteControlCallbacks implements RemoteControl.ICallbacks, RemoteControl.ICustomCallbacks {
    private final long connectionId;
	private final RemoteControlSink sink;

    /**
     * Receives every callback together with the id of the connection it came from.
     */
    public interface RemoteControlSink {
        public void onConnectionStatus(long id, int status);
        public void onDeviceInfoChanged(long id);
        public void onAuthorizationChanged(long id, boolean authorized, boolean rotationAllowed);
        public void onCustomCallback(long id, String request, Bundle arg);
    }

    public RemoteControlCallbacks(long connectionId, RemoteControlSink sink) {
        this.connectionId = connectionId;
        this.sink = sink;
    }

	@Override
	public void connectionStatus(int connectionStatus) {
		sink.onConnectionStatus(connectionId, connectionStatus);
	}

	@Override
	public void deviceInfoChanged() {
		sink.onDeviceInfoChanged(connectionId);
	}

	@Override
	public void authorizationChanged(boolean isControlAuthorized, boolean isRotationAllowed) {
		sink.onAuthorizationChanged(connectionId, isControlAuthorized, isRotationAllowed);
	}

	@Override
	public void customCallback(String request, Bundle arg) {
	    sink.onCustomCallback(connectionId, request, arg);
	}
}
