package com.lantarex.android.remote.view;

import android.content.Context;
import android.os.Bundle;
import android.os.RemoteControl;

import com.lantarex.android.remote.view.implementation.ProjectionRemoteControl;
import com.lantarex.license.RemoteControlProxy;

import java.util.logging.Logger;

/**
 * A {@link RemoteControl} implementation which views the screen only, without providing capacity
 * for remote input. It depends on Android's MediaProjection API, which requires at-runtime
 * confirmation of the capture operation, so the request happens
 * <b>after</b> a successful start of the remote control session.
 */
public class ViewRemoteControl extends RemoteControlProxy {
    private static final Logger logger = Logger.getLogger("com.lantarex.vrcs");

    /**
     * Capture starts only after super(r) has started the session, so the projection prompt never
     * appears for a session that failed to start.
     */
    private ViewRemoteControl(ProjectionRemoteControl r)
            throws RemoteControl.RemoteControlException, SecurityException {
        super(r);

        // Failures from here onwards are reported through the client callbacks, not thrown.
        r.startCapture();
    }

    /**
     * Create a new {@link RemoteControl} object for the requested session.
     *
     * @param callbacks  Client callbacks for control related events.
     * @param customCallbacks  Callbacks for custom requests.
     * @return A new {@link RemoteControl} object for the requested session.
     * @throws RemoteControl.RemoteControlException if the session could not be started.
     * @throws java.lang.SecurityException if insufficient permissions.
     */
    public static RemoteControl getRemoteControl(
            Context context,
            RemoteControl.ICallbacks callbacks,
            RemoteControl.ICustomCallbacks customCallbacks)
            throws RemoteControl.RemoteControlException, SecurityException {
        ProjectionRemoteControl r = new ProjectionRemoteControl(context, callbacks, customCallbacks);
        return new ViewRemoteControl(r);
    }

    /**
     * Check if remote control is available. If not available,
     * {@link #getRemoteControl(Context, RemoteControl.ICallbacks, RemoteControl.ICustomCallbacks)}
     * will always fail.
     *
     * @return whether remote control service is available
     */
    public static boolean serviceAvailable(Context context) {
        // Availability means only that a capture backend can be constructed; a projection has not
        // been granted yet.
        return ProjectionRemoteControl.isAvailable(context);
    }

    /**
     * Handle low-level custom calls without requiring a RemoteControl instance.
     *
     * @param request  A string representing the custom operation requested.
     * @param params   Optional parameters associated with the custom request.
     * @return The result of the custom operation, or {@code null} if the
     *         request is not handled.
     */
    public static Bundle customStaticRequest(Context context, String request, Bundle params) {
        return ProjectionRemoteControl.handleCustomRequest(context, request, params);
    }
}
