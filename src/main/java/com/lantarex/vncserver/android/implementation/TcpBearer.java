/*
 * Supplies the two TCP bearers. createConnection validates the port; a listener binds its server
 * socket at once, while a connector only stores host and port. The returned Connection is driven
 * by establish(), after which its streams and addresses are read. close() may come from another
 * thread at any time and makes a pending establish() give up.
 */
package com.lantarex.vncserver.android.implementation;

import com.lantarex.vncserver.core.VncBearer;
import com.lantarex.vncserver.core.VncBearerCallbacks;
import com.lantarex.vncserver.core.VncBearerInfo;
import com.lantarex.vncserver.core.VncCommandStringBase;
import com.lantarex.vncserver.core.VncConnection;
import com.lantarex.vncserver.core.VncException;
import com.lantarex.vncserver.core.VncServerCoreErrors;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.net.BindException;
import java.net.ConnectException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.NoRouteToHostException;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;

/**
 * The TCP bearers. Listening ("L") binds port p at once, on the address a when the command
 * string gives one (127.0.0.1 for loopback only) and on any address otherwise, and establish()
 * accepts one viewer. Connecting ("C") connects to a:p in establish(). A connection closed while
 * it is being established makes establish() return false.
 */
class TcpBearer implements VncBearer
{
    private final String name;
    private final boolean listen;

    TcpBearer(String name, boolean listen)
    {
        this.name = name;
        this.listen = listen;
    }

    public VncBearerInfo getInfo()
    {
        return new VncBearerInfo()
        {
            public String getName()
            {
                return name;
            }

            public String getFullName()
            {
                return listen ? "TCP listen" : "TCP connect";
            }

            public String getDescription()
            {
                return listen ? "Waits for a viewer to connect over TCP"
                        : "Connects to a listening viewer over TCP";
            }

            public String getVersionString()
            {
                return "1.0";
            }
        };
    }

    public VncConnection createConnection(VncCommandStringBase cmd, VncBearerCallbacks callbacks)
            throws VncException
    {
        int port = cmd.getInt("p");
        // Listening allows port 0, which binds a port chosen by the system that getLocalAddress
        // then reports; connecting needs 1 to 65535. Example: p=70000 fails with
        // VNCSERVER_ERR_BAD_PORT before any socket exists.
        if (port < (listen ? 0 : 1) || port > 65535)
        {
            throw new VncException(VncServerCoreErrors.VNCSERVER_ERR_BAD_PORT);
        }
        if (!listen)
        {
            // No socket is opened yet; lookup and connect happen in establish().
            return new Connection(null, cmd.getString("a"), port);
        }
        ServerSocket server = null;
        try
        {
            server = new ServerSocket();
            // Set before bind, where the option takes effect for the listening port.
            server.setReuseAddress(true);
            // A failed lookup here is an UnknownHostException and maps to
            // VNCSERVER_ERR_NAME_LOOKUP_FAILED; a null address binds on all interfaces.
            InetAddress local = cmd.parameterPresent("a") ? InetAddress.getByName(cmd.getString("a")) : null;
            server.bind(new InetSocketAddress(local, port), 1);
            return new Connection(server, null, port);
        }
        catch (IOException e)
        {
            // Releases the port if binding fails; server is still null when the constructor itself
            // threw.
            closeQuietly(server);
            throw toVncException(e);
        }
    }

    private static VncException toVncException(IOException e)
    {
        int code = VncServerCoreErrors.VNCSERVER_ERR_NETWORK;
        // Maps the known exception types to core error codes; anything else becomes
        // VNCSERVER_ERR_NETWORK. The cause is kept in the VncException.
        if (e instanceof BindException)
            code = VncServerCoreErrors.VNCSERVER_ERR_PORT_IN_USE;
        else if (e instanceof UnknownHostException)
            code = VncServerCoreErrors.VNCSERVER_ERR_NAME_LOOKUP_FAILED;
        else if (e instanceof ConnectException)
            code = VncServerCoreErrors.VNCSERVER_ERR_CONNECTION_REFUSED;
        else if (e instanceof NoRouteToHostException)
            code = VncServerCoreErrors.VNCSERVER_ERR_HOST_UNREACHABLE;
        else if (e instanceof SocketTimeoutException)
            code = VncServerCoreErrors.VNCSERVER_ERR_TIMED_OUT;
        return new VncException(code, e);
    }

    private static void closeQuietly(java.io.Closeable c)
    {
        try
        {
            if (c != null)
                c.close();
        }
        catch (IOException ignore)
        {
        }
    }

    private static String format(InetAddress address, int port)
    {
        return address.getHostAddress() + ":" + port;
    }

    private static class Connection implements VncConnection
    {
        /**
         * Set only for a listening bearer; host is set only for a connecting one.
         */
        private final ServerSocket server;
        private final String host;
        private final int port;
        private Socket socket;
        /**
         * Once true it stays true; establish() checks it after each step that could race with
         * close().
         */
        private boolean closed;

        Connection(ServerSocket server, String host, int port)
        {
            this.server = server;
            this.host = host;
            this.port = port;
        }

        public boolean establish() throws VncException
        {
            Socket s;
            try
            {
                if (server != null)
                {
                    // Blocks until a viewer connects; the listening socket is then closed so that
                    // no second viewer is accepted.
                    s = server.accept();
                    closeQuietly(server);
                }
                else
                {
                    synchronized (this)
                    {
                        if (closed)
                            return false;
                        // Published before connecting, so a concurrent close() can close it and
                        // abort the blocking connect.
                        socket = s = new Socket();
                    }
                    InetSocketAddress address = new InetSocketAddress(host, port);
                    // InetSocketAddress tries to resolve host; an unresolved result is reported as
                    // a lookup failure instead of being attempted.
                    if (address.isUnresolved())
                        throw new UnknownHostException(host);
                    // Connects with no timeout, so this blocks until the connection succeeds or
                    // fails, or until close() closes the socket.
                    s.connect(address);
                }
                s.setTcpNoDelay(true);
            }
            catch (IOException e)
            {
                synchronized (this)
                {
                    // A failure caused by close() is not an error; establish() just reports false.
                    if (closed)
                        return false;
                }
                throw toVncException(e);
            }
            synchronized (this)
            {
                // close() may have run after accept returned, when it could not yet see this
                // socket, so the socket is closed here. Closing an already closed connecting
                // socket again does nothing.
                if (closed)
                {
                    closeQuietly(s);
                    return false;
                }
                socket = s;
            }
            return true;
        }

        public void close()
        {
            Socket s;
            synchronized (this)
            {
                closed = true;
                s = socket;
            }
            closeQuietly(server);
            closeQuietly(s);
        }

        public InputStream getInputStream()
        {
            try
            {
                // Valid only after establish() returned true; an IOException is rethrown
                // unchecked.
                return socket.getInputStream();
            }
            catch (IOException e)
            {
                throw new UncheckedIOException(e);
            }
        }

        public OutputStream getOutputStream()
        {
            try
            {
                return socket.getOutputStream();
            }
            catch (IOException e)
            {
                throw new UncheckedIOException(e);
            }
        }

        /**
         * The listening address, or the local end once connected; null while connecting out.
         */
        public synchronized String getLocalAddress()
        {
            // Listening and not yet accepted: reports the bound address, including the
            // system-chosen port when p was 0.
            if (server != null && socket == null)
                return format(server.getInetAddress(), server.getLocalPort());
            if (socket != null && socket.isConnected())
                return format(socket.getLocalAddress(), socket.getLocalPort());
            return null;
        }

        /**
         * The viewer's address once connected; while connecting out, the address being connected
         * to; while listening, null.
         */
        public synchronized String getRemoteAddress()
        {
            if (socket != null && socket.isConnected())
                return format(socket.getInetAddress(), socket.getPort());
            // While connecting out, reports host and port as given, before any lookup.
            return server == null ? host + ":" + port : null;
        }
    }
}
