package com.lantarex.vncserver.core;

/** Encryption types supported */
public class VncEncryptionType
{
    /**
     * Plain int codes. The private constructor keeps the class from being instantiated.
     */
    public static final int VNC_ENCRYPTION_NONE   = 0;
    public static final int VNC_ENCRYPTION_AES_128 = 1;

    /// The class's constructor is private.
    private VncEncryptionType()
    {

    }
}
