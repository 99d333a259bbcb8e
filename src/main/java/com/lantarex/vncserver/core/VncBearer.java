package com.lantarex.vncserver.core;

///
/// A VncBearer creates connections over which VNC Server can be reached.
///
public interface VncBearer
{
    ///
    /// Obtains information about the bearer.
    ///
    public VncBearerInfo getInfo();

    /// 
    /// Creates a connection.
    ///
    public VncConnection createConnection(VncCommandStringBase vncCmdString,
                                          VncBearerCallbacks callbacks)
    throws VncException;    
}
