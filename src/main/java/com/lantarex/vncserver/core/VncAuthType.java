package com.lantarex.vncserver.core;

/**
 * Holds only int constants; the private constructor prevents instances. VNC_AUTH_END is one past
 * the last type.
 */
public class VncAuthType
{
    public static final int VNC_AUTH_REV       = 0;  
    public static final int VNC_AUTH_NONE      = 1;
    public static final int VNC_AUTH_PASS      = 2;
    public static final int VNC_AUTH_USER_PASS = 3;

    /* Sentinel marking the end of the authentication types. */
    public static final int VNC_AUTH_END       = 4;

    /// The class's constructor is private.
    private VncAuthType()
    {

    }
}
