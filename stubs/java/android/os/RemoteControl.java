/*
 * Stand-in for android.os.RemoteControl, the client class of the remote-control service (RCS)
 * that device firmware provides; it is not part of Android. Only the members the SDK calls are
 * here, with two the tests call (getInjectedEvents, reportDeviceInfoChanged). Its static side
 * stands in for the RCS app on the device: the service is always available,
 * a session serves a frame buffer in shared memory sized to the context's display (4 bytes a
 * pixel, holding what the caller writes into it), reports device info from the display, keeps
 * the key and motion events injected into it in order, and answers custom requests as a service
 * without those extras would: with null. The shared memory is a file in the cache directory
 * mapped by both sides: Robolectric's SharedMemory cannot be closed without opening JDK
 * internals. Closing a ParcelFileDescriptor under Robolectric needs
 * --add-opens java.base/java.io=ALL-UNNAMED.
 */
package android.os;

import android.content.Context;
import android.graphics.PixelFormat;
import android.graphics.Point;
import android.graphics.Rect;
import android.view.Display;
import android.view.InputEvent;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.WindowManager;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.util.ArrayList;
import java.util.List;

public class RemoteControl {

    /** Base of the checked exceptions the service reports. */
    public static class RemoteControlException extends Exception {
        public RemoteControlException() {
        }

        public RemoteControlException(String message) {
            super(message);
        }
    }

    /** The service process has gone away. */
    public static class ServiceExitedException extends RemoteControlException {
        public ServiceExitedException() {
        }

        public ServiceExitedException(String message) {
            super(message);
        }
    }

    /** No frame buffer can be served. */
    public static class FrameBufferUnavailableException extends RemoteControlException {
        public FrameBufferUnavailableException() {
        }

        public FrameBufferUnavailableException(String message) {
            super(message);
        }
    }

    /** Session events from the service. connectionStatus 0 means connected. */
    public interface ICallbacks {
        void connectionStatus(int connectionStatus);

        void deviceInfoChanged();

        void authorizationChanged(boolean isControlAuthorized, boolean isRotationAllowed);
    }

    /** Vendor-specific callbacks from the service. */
    public interface ICustomCallbacks {
        void customCallback(String request, Bundle arg);
    }

    /**
     * Display and frame buffer layout. The frameBuffer* fields describe the mapped buffer; -1
     * (0 for frameBufferFormat) means "same as the display" (fb* fields).
     */
    public static class DeviceInfo {
        public int fbWidth;
        public int fbHeight;
        public int fbPixelFormat;
        public int displayOrientation;
        public int frameBufferWidth = -1;
        public int frameBufferHeight = -1;
        public int frameBufferFormat;
        public int frameBufferStride = -1;
        public int frameBufferSize = -1;
        public int frameBufferRotation = -1;
        public boolean deviceHandlesPointerTransformation;
    }

    /** A shared memory area handed to the client: its descriptor and size in bytes. */
    public static class MemoryAreaInformation {
        private final ParcelFileDescriptor parcelFd;
        private final int size;

        public MemoryAreaInformation(ParcelFileDescriptor parcelFd, int size) {
            this.parcelFd = parcelFd;
            this.size = size;
        }

        public ParcelFileDescriptor getParcelFd() {
            return parcelFd;
        }

        public int getSize() {
            return size;
        }
    }

    private Context context;
    private ICallbacks callbacks;
    private boolean released;
    private RandomAccessFile frameFile;
    private ByteBuffer frame;
    private int frameWidth;
    private byte[] lastFrame;
    private final List<InputEvent> injectedEvents = new ArrayList<InputEvent>();

    /** For subclasses that provide a session of their own. */
    protected RemoteControl() {
    }

    private RemoteControl(Context context, ICallbacks callbacks) {
        this.context = context;
        this.callbacks = callbacks;
        // The service answers from its own process: the status arrives after this returns.
        new Thread("RemoteControl-connect") {
            @Override
            public void run() {
                synchronized (RemoteControl.this) {
                    if (released) {
                        return;
                    }
                }
                RemoteControl.this.callbacks.connectionStatus(0);
                RemoteControl.this.callbacks.authorizationChanged(true, true);
            }
        }.start();
    }

    public static boolean serviceAvailable(Context context) {
        return true;
    }

    public static boolean serviceAvailable(Context context, String packageName) {
        return true;
    }

    public static RemoteControl getRemoteControl(Context context, ICallbacks callbacks,
            ICustomCallbacks customCallbacks) throws RemoteControlException, SecurityException {
        return new RemoteControl(context, callbacks);
    }

    public static RemoteControl getRemoteControl(Context context, ICallbacks callbacks,
            ICustomCallbacks customCallbacks, String packageName)
            throws RemoteControlException, SecurityException {
        return new RemoteControl(context, callbacks);
    }

    /** This service knows no custom static request. */
    public static Bundle customStaticRequest(Context context, String request, Bundle params) {
        return null;
    }

    private void checkAlive() throws ServiceExitedException {
        if (released) {
            throw new ServiceExitedException("released");
        }
    }

    private Display display() {
        return ((WindowManager) context.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
    }

    public synchronized DeviceInfo getDeviceInfo() throws ServiceExitedException {
        checkAlive();
        Display display = display();
        Point size = new Point();
        display.getRealSize(size);
        DeviceInfo info = new DeviceInfo();
        info.displayOrientation = display.getRotation();
        // The frame buffer keeps the panel's natural orientation; the SDK swaps for odd rotations.
        boolean swap = (info.displayOrientation & 1) == 1;
        info.fbWidth = swap ? size.y : size.x;
        info.fbHeight = swap ? size.x : size.y;
        info.fbPixelFormat = PixelFormat.RGBA_8888;
        if (frame != null) {
            info.frameBufferFormat = PixelFormat.RGBA_8888;
            info.frameBufferWidth = frameWidth;
            info.frameBufferHeight = frame.capacity() / (frameWidth * 4);
            info.frameBufferStride = frameWidth;
            info.frameBufferSize = frame.capacity();
        }
        return info;
    }

    /**
     * Maps a frame buffer of the display's size, 4 bytes a pixel, and hands out a descriptor of
     * it. Only RGBA_8888 (or 0, the display's format) is served.
     */
    public synchronized MemoryAreaInformation getFrameBufferFd(int pixelFormat, boolean shared)
            throws ServiceExitedException, FrameBufferUnavailableException {
        checkAlive();
        if (pixelFormat != 0 && pixelFormat != PixelFormat.RGBA_8888) {
            throw new FrameBufferUnavailableException("pixel format " + pixelFormat);
        }
        DeviceInfo info = getDeviceInfo();
        int size = info.fbWidth * info.fbHeight * 4;
        try {
            if (frameFile == null || frame.capacity() != size) {
                releaseMemory();
                frameFile = new RandomAccessFile(fbFile(), "rw");
                frameFile.setLength(size);
                frame = frameFile.getChannel().map(FileChannel.MapMode.READ_WRITE, 0, size);
                frameWidth = info.fbWidth;
                lastFrame = null;
            }
            return new MemoryAreaInformation(ParcelFileDescriptor.open(
                    fbFile(),
                    ParcelFileDescriptor.MODE_READ_WRITE), size);
        } catch (IOException e) {
            throw new FrameBufferUnavailableException(e.toString());
        }
    }

    private File fbFile() {
        return new File(context.getCacheDir(),
                "RemoteControl-fb-" + Integer.toHexString(System.identityHashCode(this)));
    }

    public synchronized void releaseFrameBuffer() throws ServiceExitedException {
        checkAlive();
        releaseMemory();
    }

    private void releaseMemory() {
        if (frameFile != null) {
            try {
                frameFile.close();
            } catch (IOException ignore) {
            }
            fbFile().delete();
            frameFile = null;
            frame = null;
            lastFrame = null;
        }
    }

    /**
     * Brings the frame buffer up to date and returns the rectangle whose pixels changed since the
     * last grab (all of it when not incremental), or null when nothing changed. The stand-in's
     * frame buffer holds what callers write into it, so it compares it with its last copy.
     */
    public synchronized Rect grabScreen(boolean incremental)
            throws ServiceExitedException, FrameBufferUnavailableException {
        checkAlive();
        if (frame == null) {
            throw new FrameBufferUnavailableException("not mapped");
        }
        int width = frameWidth;
        int rowBytes = width * 4;
        int height = frame.capacity() / rowBytes;
        byte[] now = new byte[frame.capacity()];
        frame.duplicate().get(now);
        byte[] before = lastFrame;
        lastFrame = now;
        if (!incremental || before == null) {
            return new Rect(0, 0, width, height);
        }
        int left = width, top = height, right = 0, bottom = 0;
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < rowBytes; x++) {
                int i = y * rowBytes + x;
                if (now[i] != before[i]) {
                    left = Math.min(left, x / 4);
                    right = Math.max(right, x / 4 + 1);
                    top = Math.min(top, y);
                    bottom = y + 1;
                }
            }
        }
        return bottom == 0 ? null : new Rect(left, top, right, bottom);
    }

    public synchronized void injectKeyEvent(KeyEvent event) throws ServiceExitedException {
        checkAlive();
        injectedEvents.add(new KeyEvent(event));
    }

    public synchronized void injectMotionEvent(MotionEvent event) throws ServiceExitedException {
        checkAlive();
        injectedEvents.add(MotionEvent.obtain(event));
    }

    /** The key and motion events injected so far, in order. */
    public synchronized List<InputEvent> getInjectedEvents() {
        return new ArrayList<InputEvent>(injectedEvents);
    }

    /** The service tells the session that the device info changed (as on a display change). */
    public void reportDeviceInfoChanged() {
        callbacks.deviceInfoChanged();
    }

    /** This service knows no custom request. */
    public Bundle customRequest(String request, Bundle params) throws ServiceExitedException {
        checkAlive();
        return null;
    }

    /** This service knows no custom client request. */
    public Bundle customClientRequest(String request, Bundle params) throws ServiceExitedException {
        checkAlive();
        return null;
    }

    /** Ends the session; later calls fail with ServiceExitedException. */
    public synchronized void release() {
        released = true;
        releaseMemory();
    }
}
