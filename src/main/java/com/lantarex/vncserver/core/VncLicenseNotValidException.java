package com.lantarex.vncserver.core;

/**
 * Exception type for errors where the issue is a lack of license.
 * It will always have VncServerCoreErrors.VNCSERVER_ERR_LICENSE_NOT_VALID (53) as an
 * error code.
 */
public class VncLicenseNotValidException
        extends VncException
{
    /** For Java serialization purposes, to avoid a compiler warning. */
    public static final long serialVersionUID = 1L;

    /**
     * Null unless the byte-array constructor was used.
     */
    private byte [] serialNumber = null;

    public VncLicenseNotValidException()
    {
        super(VncServerCoreErrors.VNCSERVER_ERR_LICENSE_NOT_VALID);
    }

    /** Constructs the exception with the given serial number.
     *
     * @param sn is the serial number
     */
    public VncLicenseNotValidException(byte [] sn)
    {
        super(VncServerCoreErrors.VNCSERVER_ERR_LICENSE_NOT_VALID);
        // Stored by reference, so later changes the caller makes to the array show through
        // getSerialNumber.
        serialNumber = sn;
    }

    public byte [] getSerialNumber()
    {
        return serialNumber;
    }
}
