/*
 * Puts a BaseRemoteControl behind the RemoteControl API inside one process. The constructor starts
 * the session once, every RemoteControl call goes straight to the session's member of the same
 * name, and release stops it; the session's own synchronization and stopped flag govern threads
 * and liveness.
 */
package com.lantarex.license;

import android.graphics.Rect;
import android.os.Bundle;
import android.os.RemoteControl;
import android.view.KeyEvent;
import android.view.MotionEvent;

/**
 * A {@link RemoteControl} whose session is a {@link BaseRemoteControl} in this process: the
 * session starts when the proxy is made, and every call is forwarded to it.
 */
public class RemoteControlProxy extends RemoteControl {
    private final BaseRemoteControl session;

    protected RemoteControlProxy(BaseRemoteControl session)
            throws RemoteControl.RemoteControlException, SecurityException {
        // The session is started only after the RemoteControl base is built, and it runs once per
        // proxy.
        super();
        this.session = session;
        session.start();
    }

    @Override
    public DeviceInfo getDeviceInfo() throws ServiceExitedException {
        return session.getDeviceInfo();
    }

    @Override
    public MemoryAreaInformation getFrameBufferFd(int pixelFormat, boolean shared)
            throws ServiceExitedException, FrameBufferUnavailableException {
        return session.getFrameBufferFd(pixelFormat, shared);
    }

    @Override
    public void releaseFrameBuffer() throws ServiceExitedException {
        session.releaseFrameBuffer();
    }

    @Override
    public Rect grabScreen(boolean incremental)
            throws ServiceExitedException, FrameBufferUnavailableException {
        return session.grabScreen(incremental);
    }

    @Override
    public void injectKeyEvent(KeyEvent event) throws ServiceExitedException {
        session.injectKeyEvent(event);
    }

    @Override
    public void injectMotionEvent(MotionEvent event) throws ServiceExitedException {
        session.injectMotionEvent(event);
    }

    @Override
    public Bundle customRequest(String request, Bundle params) throws ServiceExitedException {
        return session.customRequest(request, params);
    }

    @Override
    public Bundle customClientRequest(String request, Bundle params) throws ServiceExitedException {
        return session.customClientRequest(request, params);
    }

    @Override
    public void release() {
        // stop does nothing when called again, so a second release has no effect.
        session.stop();
    }
}
