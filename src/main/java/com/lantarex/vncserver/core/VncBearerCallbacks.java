package com.lantarex.vncserver.core;

///
/// The server side of a bearer: passed to VncBearer.createConnection by the server that asks
/// for the connection. No bearer calls back into it, so it declares no methods.
///
public interface VncBearerCallbacks
{
}
