package com.lantarex.vncserver.core;

import java.io.InputStream;
import java.io.OutputStream;

///
/// A VncConnection is a connection over which the RFB protocol is sent. 
///
public interface VncConnection
{
    ///
    /// Establishes the connection.
    public boolean establish()
        throws VncException;
    
    /// 
    /// Closes the connection.
    ///
    public void close();
    
    ///
    /// Gets the input stream for the connection.
    ///
    public InputStream getInputStream();

    ///
    /// Gets the output stream for the connection.
    ///
    public OutputStream getOutputStream();

    ///
    /// Details of the local address of the connection.
    ///
    public String getLocalAddress();
    
    ///
    /// Details of the remote address of the connection.
    ///    
    public String getRemoteAddress();
}
