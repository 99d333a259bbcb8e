package com.lantarex.vncserver.android;

/** Callback Listener for VNC Server
 * Interface. Listeners should implement this interface
 * to receive asyncronous callbacks
 */
public interface VncServerListener
{
    /** 
     * Handler for authentication events.
     */
    public void authCb(VncServer server, String user, String sessionId);

    /**
     * Handler for error events.
     * @param errorCode
     *  The error code
     * @param exception
     *  The exception describing the error
     */
    public void errorCb(VncServer server, int errorCode, Exception exception);

    /**
     * Handler for the connecting event.
     */
    public void connectingCb(VncServer server);

    /**
     * Handler for the connected event.
     */
    public void connectedCb(VncServer server, String name);

    /**
     * Handler for the disconnect event.
     */
    public void disconnectedCb(VncServer server);

    /**
     * Handler for the listening event.
     */
    public void listeningCb(VncServer server, String bearerName);

    /**
     * Handler for running event.
     */
    public void runningCb(VncServer server);

    /**
     * Handler for login event.
     */
    public void loginCb(VncServer server, boolean acquireUserSessionMutex, boolean unused);


    /**
     * Handles the availability of remote control.
     *
     * @param remoteControlServiceStatus
     *  The status as described in RemoteControlServiceCodes
     */
    public void remoteControlAvailableCb(VncServer server, int remoteControlServiceStatus);

    /** Key generation notification
     *
     * @param keyBytes
     *  The generated key
     */
    public void keygenCb(VncServer server, byte [] keyBytes);

    /**
     * Handler for the remote key.
     */
    public void remoteKeyCb(VncServer server, byte [] pubKeyBase64EncodedDERBytes, byte [] privKeyBase64EncodedDERBytes);
}
