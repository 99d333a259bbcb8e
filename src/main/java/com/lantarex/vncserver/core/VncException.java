/*
 * Carries a numeric error code with an optional message and cause. Every constructor funnels into
 * one of the two three-argument forms, and getMessage always appends the code to the stored
 * message.
 */
package com.lantarex.vncserver.core;

/// Exception type for errors that include an error code from VNC Server.
public class VncException
    extends Exception
{
    /// For Java serialization purposes, to avoid a compiler warning.
    public static final long serialVersionUID = 1L;

    public int errorCode;
    /**
     * Set only when the cause is passed as an Exception; the Throwable constructors leave it null.
     */
    public Exception cause;

    public VncException(int errorCode_)
    {
        errorCode = errorCode_;
    }

    public VncException(int errorCode_,
                        String message)
    {
        // The cast to Exception picks the three-argument overload, since a bare null would match
        // both.
        this(errorCode_, message, (Exception)null);
    }

    public VncException(int errorCode_,
                        Exception cause)
    {
        this(errorCode_, (String)null, cause);
    }

    public VncException(int errorCode_,
                        Throwable cause)
    {
        this(errorCode_, (String)null, cause);
    }

    public VncException(int errorCode_,
                        String message,
                        Exception cause)
    {
        // An explicit message wins; otherwise the cause's message is used, or null when neither
        // exists.
        super(message == null ? (cause == null ? null : cause.getMessage()) : message, cause);
        errorCode = errorCode_;
        this.cause = cause;
    }

    public VncException(int errorCode_,
                        String message,
                        Throwable cause)
    {
        super(message == null ? cause.getMessage() : message, cause);
        errorCode = errorCode_;
        this.cause = null;
    }

    public String getMessage()
    {
        String msg = super.getMessage();

        // Code 44 with message "bad" gives "bad (Code 44)"; with no message, "Code 44".
        return msg == null ?
               "Code " + errorCode :
               msg + " (Code " + errorCode + ")";
    }
}
