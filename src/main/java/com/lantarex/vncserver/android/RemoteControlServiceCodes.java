package com.lantarex.vncserver.android;

/** Constants representing the result codes of a remote
 * control service request. */
public class RemoteControlServiceCodes
{
    /** The request was successful. */
    public static final int RC_SUCCESS = 0;

    /** Permission for the request was denied. */
    public static final int RC_PERMISSION_DENIED = 1;

    /** Device administration has not been enabled for this application. */
    public static final int RC_DEVICE_ADMIN_NOT_ENABLED = 2;

    /** The remote control service is unavailable. */
    public static final int RC_SERVICE_UNAVAILABLE = 3;

    /** The connection to the remote control service was dropped. */
    public static final int RC_DISCONNECTED = 4;

    /** Incremental updates are unavailable. */
    public static final int RC_INCREMENTAL_UPDATES_UNAVAILABLE = 5;

    /** The remote control service itself is lacking permissions
     * to fulfil the request. */
    public static final int RC_SERVICE_ITSELF_LACKING_PERMISSIONS = 6;

    /** The remote control service is lacking other OS facilities
     * to fulfil the request. */
    public static final int RC_SERVICE_LACKING_OTHER_OS_FACILITIES = 7;

    /** The remote control service was given an illegal argument. */
    public static final int RC_SERVICE_ILLEGAL_ARGUMENT = 8;

    /** Capture is temporarily unavailable. */
    public static final int RC_CAPTURE_TEMPORARILY_UNAVAILABLE = -1;

}
