/*
 * One static call per RemoteControl builds a version-1 request naming the app's native library
 * directory, sends it, and turns the reply into a log line or an IllegalStateException.
 */
package com.lantarex.vncserver.android.implementation;

import android.content.Context;
import android.os.Bundle;
import android.os.RemoteControl;

import java.util.logging.Logger;

/**
 * Offers the remote-control service the SDK's native library directory, from which a service
 * that supports it loads its accelerated capture code. A service that does not know the request
 * answers null and is used as it is; one that answers with a nonzero "err" has refused, which
 * the session cannot survive.
 */
final class BinaryAcceleration
{
    private static final Logger logger = Logger.getLogger("com.lantarex.serversdk");

    private BinaryAcceleration()
    {
    }

    /**
     * @throws IllegalStateException if the service refuses
     */
    static void apply(Context context, RemoteControl remoteControl)
            throws RemoteControl.ServiceExitedException
    {
        if (remoteControl == null)
        {
            // Without a remote control there is nothing to negotiate, so the call returns without
            // logging.
            return;
        }
        Bundle req = new Bundle();
        req.putInt("v", 1);
        req.putString("path", context.getApplicationInfo().nativeLibraryDir);
        Bundle result = remoteControl.customClientRequest("com.lantarex.binaryAcceleration", req);
        if (result == null)
        {
            logger.info("RemoteControlService does not support binary acceleration");
            return;
        }
        // Bundle.getInt yields 0 when the key is absent, so a reply without err counts as
        // accepted.
        int err = result.getInt("err");
        if (err != 0)
        {
            throw new IllegalStateException("Binary acceleration refused: " + err);
        }
        logger.info("RemoteControlService uses binary acceleration");
    }
}
