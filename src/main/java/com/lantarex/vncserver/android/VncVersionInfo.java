package com.lantarex.vncserver.android;

public class VncVersionInfo
{
    /** The version of the VNC Server code.
     */
    public static final String VNC_VERSION = "4.4.5.1964";
    /**
     * Same number as the last part of VNC_VERSION, so both values change together.
     */
    public static final int    VNC_REVISION = 1964;

}
