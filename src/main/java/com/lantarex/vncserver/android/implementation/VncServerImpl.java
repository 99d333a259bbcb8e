/*
 * Runs a remote-display server session on Android by joining a native protocol core, imp, to a
 * remote control service that maps the framebuffer and injects input. App calls move an integer
 * state through key, security, connect and running phases, and events from the native core, the
 * server thread and the service are posted to the app's Handler as PostedCallback runnables.
 * Services are tried in rcsPriorityOrder, skipping blacklisted kinds; rcsGeneration discards
 * callbacks from replaced services, and rcsLock's write side makes callbacks back off during
 * release. Scaling and orientation are recomputed from the service's DeviceInfo, and license
 * registrations are replayed into the native core by completeSetup.
 */
package com.lantarex.vncserver.android.implementation;

import android.app.ActivityManager;
import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.ConfigurationInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.hardware.input.InputManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.ParcelFileDescriptor;
import android.os.RemoteControl;
import android.os.SystemClock;
import android.util.Pair;
import android.util.SparseArray;
import android.view.InputDevice;
import android.view.KeyEvent;

import com.lantarex.vncserver.android.RemoteControlServiceCodes;
import com.lantarex.vncserver.android.VncCommandString;
import com.lantarex.vncserver.android.VncContextInformationManager;
import com.lantarex.vncserver.android.VncDisplayInformationManager;
import com.lantarex.vncserver.android.VncExtension;
import com.lantarex.vncserver.android.VncExtensionListener;
import com.lantarex.vncserver.android.VncH264Encoder;
import com.lantarex.vncserver.android.VncOrientationManager;
import com.lantarex.vncserver.android.VncRemoteControlInfo;
import com.lantarex.vncserver.android.VncRemoteFeatureCheckListener;
import com.lantarex.vncserver.android.VncServer;
import com.lantarex.vncserver.android.VncServerCallbackHandler;
import com.lantarex.vncserver.android.VncServerListener;
import com.lantarex.vncserver.android.VncServerOrientationListener;
import com.lantarex.vncserver.android.VncSizeInt;
import com.lantarex.vncserver.core.VncAuthType;
import com.lantarex.vncserver.core.VncBearer;
import com.lantarex.vncserver.core.VncBearerCallbacks;
import com.lantarex.vncserver.core.VncBearerInfo;
import com.lantarex.vncserver.core.VncConnection;
import com.lantarex.vncserver.core.VncEncryptionType;
import com.lantarex.vncserver.core.VncException;
import com.lantarex.vncserver.core.VncLicenseNotValidException;
import com.lantarex.vncserver.core.VncPixelFormat;
import com.lantarex.vncserver.core.VncServerCoreErrors;
import com.lantarex.vncserver.core.VncServerState;

import java.io.FileDescriptor;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.UndeclaredThrowableException;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.EnumSet;
import java.util.Enumeration;
import java.util.Formatter;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Objects;
import java.util.Set;
import java.util.Vector;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.atomic.AtomicReference;
import java.util.concurrent.locks.ReentrantReadWriteLock;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Pattern;

public class VncServerImpl extends VncServer
        implements RemoteControlCallbacks.RemoteControlSink, ClipboardBridge.ClipboardListener, VncBearerCallbacks
{

    static final Logger logger = Logger.getLogger("sdk.VncServerImpl");
    /**
     * Both strings are built once at class load by buildHiddenTerm and appear only in log messages
     * and in the callback name that ViewTextsCallbacks matches.
     */
    private static final String hiddenTerm = buildHiddenTerm(false);
    public static final String hiddenTermCapitalized = buildHiddenTerm(true);
    /**
     * Native protocol core; its monitor guards serverThread, state reads, connection start and
     * extension sends.
     */
    final NativeServerCore imp;
    /**
     * The write lock is held while a service is released in resetInternal; service callbacks take
     * the read lock with tryLock and drop their work rather than wait, so they do not run against
     * a service being torn down.
     */
    private final ReentrantReadWriteLock rcsLock;
    /**
     * Incremented whenever a service's callbacks are created and whenever a service is dropped.
     * Callbacks carry the value from their creation, so after one increment every callback from
     * the previous service fails the equality test in onConnectionStatus and onDeviceInfoChanged.
     */
    final AtomicLong rcsGeneration;
    Context context;
    ServerThread serverThread;
    /**
     * Set to imp in the constructor, so synchronized blocks on either object exclude each other;
     * here it guards displayChanged.
     */
    private Object nativeLock;
    /**
     * Guards remoteControl, connectionStatus and connectionCancelled; waitForRemoteControl waits
     * on it, and onConnectionStatus and signalConnectionFailed notify it.
     */
    Object stateLock;
    private Object userData;
    /**
     * Viewer-requested scaling size; 0 means no explicit size, which lets computeScaledSize pick
     * one when H.264 is in use.
     */
    private int scaledWidth;
    private int scaledHeight;
    /**
     * Stored with the requested size and passed again each time the request is replayed.
     */
    private boolean scalingVariableAspect;
    /**
     * Current scaling outcome, one of the ScalingMode values; PENDING is set only when a request
     * arrives before any service exists.
     */
    private ScalingMode scalingMode;
    SoftwareScaler scaler;
    /**
     * Set by setKey and pushed to the native core by reapplyServerKey; while it is null,
     * encryption or any auth type other than none keeps the state at awaiting-key.
     */
    private byte[] serverKey;
    boolean encryptionEnabled;
    /**
     * At most four entries, checked by setAuthentication; the caller's array is stored as is, and
     * getAuthentication returns that same array.
     */
    int authTypes[];
    /**
     * One of the VncServerState values; written from app calls, the key thread and the OLC
     * callbacks, and read under imp in getState.
     */
    private int state;
    private BearerManager bearerManager;
    HandlerThread asyncThread;
    Handler asyncHandler;
    BroadcastReceiver screenReceiver;
    /**
     * Cleared by the thread itself when generation finishes.
     */
    RsaKeyThread keyGenerator;
    private String desktopName;
    /**
     * Desktop size cached by getDesktopRect from the service's DeviceInfo and cleared when the
     * service is released.
     */
    private Rect fbRect;
    /**
     * NullCodec until completeServerSetup picks Latin-1 or UTF-8 from the negotiated protocol
     * version.
     */
    private StringCodec clipboardCodec;
    /**
     * Registered extensions by name, at most 20; onThreadExit only disables them, and
     * refreshExtensionHandles gives each a fresh native index.
     */
    private Hashtable<String, ExtensionHolder> extensions;
    /**
     * Allows only ASCII letters, digits, dots and underscores; matches() requires the whole name
     * to fit.
     */
    private Pattern extensionNamePattern;
    /**
     * Serials accepted by the native core, kept so completeSetup can replay them and
     * ViewTextsCallbacks can report them.
     */
    private Vector<String> licenseSerials;
    private Vector<Pair<Integer, byte[]>> licenseFeatures;
    private Vector<Integer> providedFeatures;
    private Vector<RemoteFeatureCheck> remoteFeatureChecks;
    /**
     * Maps the id the native core returns for a remote feature check to that check; rebuilt on
     * every replay because those ids come from the native core.
     */
    private SparseArray<RemoteFeatureCheck> remoteFeatureByRuntimeId;
    final VncServerListener serverListener;
    final VncServerOrientationListener orientationListener;
    final VncServerCallbackHandler callbackHandler;
    private final AtomicReference<Handler> handlerRef;
    /**
     * Set by markTearingDown when a reset starts; cleared whenever the state is put back to
     * disconnected by setKey, setEncryption, setAuthentication, RsaKeyThread or the constructor.
     */
    final AtomicBoolean tearingDown;
    /**
     * Set only while disconnected, by setH264Encoder; the atomic reference lets scaling and
     * session code read it without a lock.
     */
    final AtomicReference<ExternalH264Encoder> h264Encoder;
    /**
     * Rebuilt from each SetEncodings message; true when the viewer listed either of the two H.264
     * encoding values.
     */
    private boolean viewerSupportsH264;
    /**
     * Size in bytes of the last mapped framebuffer, -1 before any; handleDisplayModeUpdate remaps
     * when the reported frame size exceeds it.
     */
    private int mappedFbSize;
    /**
     * Orientation and rotation last committed by handleDisplayModeUpdate; -1 until the first
     * commit.
     */
    int lastOrientation;
    private int lastRotation;
    /**
     * Orientation and rotation recorded by processScalingRequest; handleDisplayModeUpdate uses
     * them instead of the live values only while scaling is enabled, and -1 means none.
     */
    private int overrideOrientation;
    private int overrideRotation;
    /**
     * Remaining service kinds to try; replaced with a fresh iterator after a release or a failed
     * initialisation so the next attempt starts from the top of the order.
     */
    Iterator<RcsType> rcsCandidates;
    /**
     * The kind last taken from rcsCandidates, RCS_NONE before any; several callbacks compare
     * against it to act for one service kind only.
     */
    private RcsType rcsType;
    /**
     * Kinds skipped by tryNextRcs; changed only while disconnected, through
     * blacklistRemoteControl.
     */
    private Set<RcsType> blacklistedRcs;
    /**
     * Filled by the background thread in checkRemoteControlAvailable; null until that check has
     * run.
     */
    private List<VncRemoteControlInfo> remoteControlInfos;
    /**
     * Descriptor of the framebuffer mapped from the service; replaced and closed only through
     * setFrameBufferFd.
     */
    private ParcelFileDescriptor frameBufferFd;
    private String remoteControlPackage;
    /**
     * Desktop size last asked for by the viewer; while either is non-zero, requestScaling ignores
     * scaling requests.
     */
    private int clientDesktopWidth;
    private int clientDesktopHeight;
    /**
     * How rotation is detected: UNKNOWN until initRemoteControlSession probes the service, then
     * polling (SYNCHRONOUS) or service-driven (ASYNCHRONOUS).
     */
    private RotationMode rotationMode;
    /**
     * Polling thread started in synchronous mode; clearing or replacing this field tells the
     * thread to stop.
     */
    private Thread rotationThread;
    private boolean screenOn;
    /**
     * -1 while a status callback from the service is awaited; otherwise a
     * RemoteControlServiceCodes value, or 1 after signalConnectionFailed.
     */
    private int connectionStatus;
    private boolean connectionCancelled;
    RemoteControl remoteControl;
    /**
     * Set by the enableRemoteControl request; while true, onConnectionStatus initialises the
     * session at once and releaseRemoteControl keeps the service instead of releasing it.
     */
    boolean remoteControlEnabled;
    /**
     * True once initRemoteControlSession has completed for the current service; cleared in
     * releaseRemoteControl when the service is released.
     */
    boolean remoteControlBound;
    /**
     * Told when a service is attached or detached; filled in the constructor.
     */
    private ArrayList<RemoteControlListener> sessionComponents;
    /**
     * Custom callbacks from the service are offered to each of these in list order.
     */
    private ArrayList<RemoteControl.ICustomCallbacks> customCallbacks;
    private ArrayList<OrientationChangeListener> orientationListeners;
    private ArrayList<FrameBufferListener> frameBufferListeners;
    /**
     * Callbacks posted but not yet run; PostedCallback.run removes itself, and cancelCallbacks
     * removes the rest from the handler.
     */
    List<PostedCallback> pendingCallbacks;
    private BlockingState viewportTracker;
    /**
     * viewport is what getViewportRect reports; pendingViewport holds one for a framebuffer size
     * the native core has not switched to yet, and applyPendingViewport adopts it.
     */
    private volatile ViewportPair viewport;
    private volatile ViewportPair pendingViewport;
    private boolean setupDone;
    private boolean connectRequested;
    /**
     * True when the replayed scaling size exceeds 1280x720 in both axes; it selects a parameter in
     * the encoder's resolution search.
     */
    private final AtomicBoolean largeDisplay;
    private int attemptCount;
    /**
     * Set when device info changes and cleared by consumeDisplayChange, both under nativeLock.
     */
    private boolean displayChanged;
    ScreenStateMonitor displayManager;
    private ScreenStateMonitor.ScreenStateListener pendingDisplayRegistration;
    /**
     * New InputInjector for each service accepted by tryNextRcs or by a timeout reconnection; null
     * when none is available.
     */
    private InputInjector rcsSession;
    private boolean clipboardEnabled;
    private boolean sendClipboardOnStart;
    private ClipboardBridge clipboardBridge;
    private SamsungCallbacks samsungCallbacks;
    private ViewTextsCallbacks viewCallbacks;
    private ExtensionCallbacks extensionCallbacks;
    ActivityMonitor inputManager;
    ContextInfoReporter contextInfo;
    DisplayInfoManager displayInfo;
    RotationLockManager orientationManager;
    private boolean sessionActive;
    /**
     * Order in which service kinds are tried and checked; RCS_NONE is not included, so it is never
     * attempted.
     */
    static List<RcsType> rcsPriorityOrder = Arrays.asList(new RcsType[]{
            RcsType.RCS_EXPLICIT_EXTERNAL, RcsType.RCS_EMBEDDED, RcsType.RCS_SAMSUNG, RcsType.RCS_EXTERNAL, RcsType.RCS_ROOTED, RcsType.RCS_VIEW
    });
    private final static String version = "4.4.5.1964";

    /**
     * Builds every collaborator before returning. The order matters: completeSetup needs the
     * loaded native library and callbackHandler, ContextInfoReporter needs asyncHandler, and
     * RotationLockManager needs the chosen handler's Looper.
     */
    public VncServerImpl(Context context, VncServerListener svr,
            VncServerOrientationListener orientSvr, VncServerCallbackHandler cbHandler, Handler inHandler) {
        logger.info("Created new VNC Automotive server");
        logger.info("VNC Automotive server SDK version: " + getVersionString());
        imp = new NativeServerCore(this);
        rcsLock = new ReentrantReadWriteLock();
        rcsGeneration = new AtomicLong();
        viewerSupportsH264 = false;
        mappedFbSize = -1;
        lastOrientation = -1;
        lastRotation = -1;
        overrideOrientation = -1;
        overrideRotation = -1;
        rcsCandidates = rcsPriorityOrder.iterator();
        rcsType = RcsType.RCS_NONE;
        blacklistedRcs = EnumSet.noneOf(RcsType.class);
        clientDesktopWidth = 0;
        clientDesktopHeight = 0;
        rotationMode = RotationMode.UNKNOWN;
        screenOn = true;
        authTypes = new int[]{VncAuthType.VNC_AUTH_NONE};
        sessionComponents = new ArrayList<RemoteControlListener>();
        customCallbacks = new ArrayList<RemoteControl.ICustomCallbacks>();
        orientationListeners = new ArrayList<OrientationChangeListener>();
        frameBufferListeners = new ArrayList<FrameBufferListener>();
        pendingCallbacks = new ArrayList<PostedCallback>();
        viewportTracker = new BlockingState();
        viewport = new ViewportPair(new Rect(), new Rect());
        pendingViewport = null;
        setupDone = false;
        connectRequested = false;
        largeDisplay = new AtomicBoolean(false);
        displayChanged = false;
        clipboardCodec = new NullCodec();
        extensions = new Hashtable<String, ExtensionHolder>();
        extensionNamePattern = Pattern.compile("[A-Za-z0-9._]*");
        licenseSerials = new Vector<String>();
        licenseFeatures = new Vector<Pair<Integer, byte[]>>();
        providedFeatures = new Vector<Integer>();
        remoteFeatureChecks = new Vector<RemoteFeatureCheck>();
        remoteFeatureByRuntimeId = new SparseArray<RemoteFeatureCheck>();
        tearingDown = new AtomicBoolean();
        h264Encoder = new AtomicReference<>();
        clipboardEnabled = true;
        sendClipboardOnStart = false;
        // Loaded here because completeSetup below calls imp.initialize.
        imp.loadNativeLibrary();
        // With no handler supplied, new Handler() binds to the constructing thread's Looper and
        // throws if that thread has none, so posted callbacks then run on the constructing thread.
        if (inHandler != null)
        {
            handlerRef = new AtomicReference<Handler>(inHandler);
        }
        else
        {
            handlerRef = new AtomicReference<Handler>(new Handler());
        }

        this.context = context;
        serverListener = svr;
        orientationListener = orientSvr;
        callbackHandler = cbHandler;
        ensureInitialized(context);

        // From here nativeLock and imp are one monitor.
        nativeLock = imp;
        stateLock = new Object();
        scalingMode = ScalingMode.DISABLED;
        scaler = new SoftwareScaler(this);
        // Initialises the native core; the registration lists are still empty, so nothing is
        // replayed yet.
        completeSetup();
        state = VncServerState.VNC_STATE_DISCONNECTED;
        tearingDown.set(false);
        bearerManager = new BearerManager(this.context);
        // Background thread for screen-state and configuration work from ScreenReceiver; if its
        // Looper is null, asyncHandler stays null and ScreenReceiver skips that work.
        asyncThread = new HandlerThread("AsyncMicroServerThread");
        asyncThread.start();
        Looper lpr = asyncThread.getLooper();
        if (lpr == null)
        {
            logger.severe("Unable to start AsyncMicroServerThread");
        }
        else
        {
            asyncHandler = new Handler(lpr);
        }

        // Screen on/off and configuration broadcasts; the receiver runs on the main thread and
        // hands native calls to asyncHandler.
        IntentFilter intf = new IntentFilter(Intent.ACTION_SCREEN_ON);
        intf.addAction(Intent.ACTION_SCREEN_OFF);
        intf.addAction(Intent.ACTION_CONFIGURATION_CHANGED);
        screenReceiver = new ScreenReceiver();
        context.registerReceiver(screenReceiver, intf);
        encryptionEnabled = false;
        displayManager = new ScreenStateMonitor(this.context);
        // Attachment listeners, orientation listeners, framebuffer listeners and custom callbacks
        // are gathered here; ContextInfoReporter contributes to several lists, and its custom
        // callbacks come first in dispatch order, ahead of the three local handlers added below.
        sessionComponents.add(displayManager);
        inputManager = new ActivityMonitor(this.context, imp);
        sessionComponents.add(inputManager);
        contextInfo = new ContextInfoReporter(this, displayManager, inputManager, imp, asyncHandler);
        sessionComponents.add(contextInfo);
        Iterator<RemoteControl.ICustomCallbacks> customCallbacksIter = contextInfo.getRemoteControlCallbacks().iterator();
        while (customCallbacksIter.hasNext())
        {
            customCallbacks.add(customCallbacksIter.next());
        }

        Iterator<OrientationChangeListener> infoSources = contextInfo.getOrientationListeners().iterator();
        while (infoSources.hasNext())
        {
            orientationListeners.add(infoSources.next());
        }

        displayInfo = new DisplayInfoManager(handlerRef.get());
        frameBufferListeners.add(displayInfo);
        orientationManager = new RotationLockManager(this.context, this, handlerRef.get().getLooper(), callbackHandler);
        sessionComponents.add(orientationManager);
        orientationListeners.add(orientationManager);

        samsungCallbacks = new SamsungCallbacks();
        customCallbacks.add(samsungCallbacks);
        viewCallbacks = new ViewTextsCallbacks();
        customCallbacks.add(viewCallbacks);
        extensionCallbacks = new ExtensionCallbacks();
        customCallbacks.add(extensionCallbacks);

        // The host package's versionName is reported to the native core; a lookup failure reports
        // "<unknown>".
        String platformVersion;
        try
        {
            platformVersion = this.context.getPackageManager().getPackageInfo(this.context.getPackageName(), 0).versionName;
        }
        catch (PackageManager.NameNotFoundException e)
        {
            logger.log(Level.SEVERE, "Failed to get package info", e);
            platformVersion = "<unknown>";
        }

        imp.configure(this.context.getPackageName(), platformVersion,
                "Android", Build.VERSION.RELEASE,
                "Android Server SDK", getVersionString());
    }

    /**
     * Reads the field once into a local so a concurrent setFrameBufferFd cannot null it between
     * the test and the call; null when nothing is mapped.
     */
    public FileDescriptor getFrameBufferFileDescriptor()
    {
        ParcelFileDescriptor fd = frameBufferFd;
        return fd == null ? null : fd.getFileDescriptor();
    }

    public ByteBuffer getFrameBuffer()
    {
        return imp.getFrameBufferAsByteBuffer();
    }

    /**
     * Closes the previous descriptor before keeping the new one, so passing null simply releases
     * the mapping; a close failure is only logged.
     */
    void setFrameBufferFd(ParcelFileDescriptor fd)
    {
        if (frameBufferFd != null)
        {
            try
            {
                frameBufferFd.close();
            }
            catch (IOException e)
            {
                logger.severe("Failed to ParcelFileDescriptor");
            }
        }
        frameBufferFd = fd;
    }

    /**
     * Blocks until every read-lock holder is done; callers pair it with releaseRcsWriteLock in a
     * finally block, as resetInternal does.
     */
    public void acquireRcsWriteLock()
    {
        logger.info("Acquiring RCS write lock");
        rcsLock.writeLock().lock();
        logger.info("RCS write lock is acquired");
    }

    public void releaseRcsWriteLock()
    {
        rcsLock.writeLock().unlock();
        logger.info("RCS write lock is released");
    }

    /**
     * Runs under stateLock. A status from the current generation is stored and wakes
     * waitForRemoteControl; if remote control is enabled, initRemoteControl runs here on the
     * calling thread, re-entering stateLock, and posts the outcome to the app.
     */
    @Override
    public void onConnectionStatus(long rcsId, int err)
    {
        logger.info("connectionStatus(" + err + ")");
        synchronized (stateLock)
        {
            if (rcsGeneration.get() == rcsId)
            {
                connectionStatus = err;
                stateLock.notifyAll();
                if (remoteControlEnabled)
                {
                    initRemoteControl();
                }
            }
            else
            {
                logger.info("Disregarding connectionStatus callback from old RCS");
            }
        }
    }

    /**
     * Uses the current generation, so the id test in onDeviceInfoChanged always passes.
     */
    public void notifyDeviceInfoChanged()
    {
        onDeviceInfoChanged(rcsGeneration.get());
    }

    @Override
    public void onDeviceInfoChanged(long rcsId)
    {
        // tryLock instead of lock: while the write lock is held the service is being released, so
        // the change is dropped rather than waiting.
        if (!rcsLock.readLock().tryLock())
        {
            logger.info("RCS is being disconnected, ignore deviceInfoChanged");
            return;
        }
        try
        {
            if (rcsGeneration.get() == rcsId)
            {
                synchronized (imp)
                {
                    // Nothing to refresh before a framebuffer is mapped; the finally block still
                    // releases the read lock on this early return.
                    if (getFrameBufferFileDescriptor() == null)
                    {
                        return;
                    }
                }

                Iterator<FrameBufferListener> dispIt = frameBufferListeners.iterator();
                while (dispIt.hasNext())
                {
                    dispIt.next().onRemoteControlChanged(remoteControl);
                }

                // The flag is read and cleared by consumeDisplayChange; imp.markDisplayChanged
                // passes the change to the native side.
                synchronized (nativeLock)
                {
                    displayChanged = true;
                }

                imp.markDisplayChanged();
            }
            else
            {
                logger.info("Disregarding deviceInfoChanged callback from old RCS");
            }
        }
        finally
        {
            rcsLock.readLock().unlock();
        }
    }

    /**
     * Test-and-clear under nativeLock, so each burst of changes is reported once even if several
     * arrive before the next check.
     */
    boolean consumeDisplayChange()
    {
        synchronized (nativeLock)
        {
            if (displayChanged)
            {
                displayChanged = false;
                return true;
            }
            return false;
        }
    }

    /**
     * The rcsId is not compared here; each handler in customCallbacks sees every callback and
     * decides by extension name or the current rcsType.
     */
    @Override
    public void onCustomCallback(final long rcsId, final String extensionName, final Bundle data)
    {
        if (!rcsLock.readLock().tryLock())
        {
            logger.info("RCS is being disconnected, ignore the customCallback with extensionName " + extensionName);
            return;
        }
        try
        {
            synchronized (imp)
            {
                for (RemoteControl.ICustomCallbacks cb : customCallbacks)
                {
                    cb.customCallback(extensionName, data);
                }
            }
        }
        finally
        {
            rcsLock.readLock().unlock();
        }
    }

    public InputInjector getRcsSession()
    {
        return rcsSession;
    }

    /**
     * handlerRef becoming null marks the server destroyed: pending callbacks are removed while the
     * handler is still known, later postCallback calls are dropped, and ServerDestroyTask is
     * posted to the old handler. A second call only logs.
     */
    public synchronized void destroy()
    {
        Handler h = handlerRef.get();
        if (h == null)
        {
            logger.warning("VncServer.destroy() already called");
            return;
        }

        cancelCallbacks();
        handlerRef.set(null);
        h.post(new ServerDestroyTask(this));
    }

    /**
     * Runs reset on the handler's thread; does nothing after destroy.
     */
    public void postReset()
    {
        Handler h = handlerRef.get();
        if (h != null)
        {
            h.post(new Runnable() {
                public void run()
                {
                    reset();
                }
            });
        }
    }

    public void reset()
    {
        reset(true);
    }

    public void reset(boolean keepBrowser)
    {
        resetInternal(keepBrowser, 0);
    }

    /**
     * keepBrowser true keeps an enabled remote control service; t is a join timeout in
     * milliseconds, and 0 waits until the server thread ends.
     */
    void resetInternal(boolean keepBrowser, int t)
    {
        logger.info("Resetting");
        synchronized (stateLock)
        {
            // Wakes any waitForRemoteControl with status 1 and the cancel flag, unless an enabled
            // service is to be kept.
            if (!remoteControlEnabled || !keepBrowser)
            {
                signalConnectionFailed();
            }
        }

        ServerThread st;
        // serverThread is read under imp so it matches what startConnection published.
        synchronized (imp)
        {
            st = serverThread;
        }

        if (st != null)
        {
            markTearingDown();
            // The thread is asked to reset first and then joined; an interrupt during the join is
            // swallowed and the reset goes on.
            st.reset(keepBrowser);

            try
            {
                if (t > 0)
                {
                    st.join(t);
                }
                else
                {
                    st.join();
                }
            }
            catch (InterruptedException e)
            {
            }

            synchronized (imp)
            {
                // Cleared only if no newer thread has replaced it while this one was being joined.
                if (serverThread == st)
                {
                    imp.clearListener(st);
                    serverThread = null;
                }
            }
        }
        else
        {
            // With no server thread, the app is still told it is disconnected.
            resetToIdle();
        }

        synchronized (stateLock)
        {
            // Releasing goes on only when remote control was enabled and keepBrowser is false; the
            // flag is cleared first so releaseRemoteControl actually releases, and the write lock
            // makes concurrent callbacks back off.
            if (!remoteControlEnabled || keepBrowser)
            {
                return;
            }

            remoteControlEnabled = false;
            acquireRcsWriteLock();
            try
            {
                releaseRemoteControl();
            }
            finally
            {
                releaseRcsWriteLock();
            }
        }
    }

    private static synchronized void ensureInitialized(Context context)
    {
    }

    /**
     * Called when the server thread exits. Exit codes 0 and 30 count as a clean end and post a
     * disconnected callback; any other code posts an error callback carrying ex.
     */
    void onThreadExit(int exitCode, Exception ex)
    {
        logger.info("Server SDK thread exiting (code " + exitCode + ")");
        cancelCallbacks();
        imp.clearListener(serverThread);
        serverThread = null;

        try
        {
            // A 0x0 scaling request tells the service to capture at full size again; a service
            // that has already exited is expected here.
            abortScalingRequest();
        }
        catch (RemoteControl.ServiceExitedException e)
        {
            logger.info("Failed to reset framebuffer capture dimensions as RCS appears to have exited");
        }
        catch (IllegalStateException e)
        {
            logger.log(Level.SEVERE, "Unexpected exception from RCS on resetting framebuffer capture dimensions", e);
        }

        // Enabled extensions are told synchronously on this thread, not through the handler, and
        // every holder is marked disabled for the next session.
        for (ExtensionHolder h : extensions.values())
        {
            if (h != null)
            {
                if (h.enabled && h.listener != null)
                {
                    h.listener.extensionEnabled(this, h, false);
                }

                h.enabled = false;
            }
        }

        this.state = VncServerState.VNC_STATE_DISCONNECTED;

        if (exitCode != 0 && exitCode != 30)
        {
            failWithException(exitCode, ex);
        }
        else
        {
            resetToIdle();
        }
    }

    public void bell()
            throws VncException
    {
        requireState(VncServerState.VNC_STATE_RUNNING);
        imp.sendBellMessage();
    }

    /**
     * Synchronized on this together with removeCallback and cancelCallbacks, so a callback is
     * recorded before it can run and remove itself; after destroy the callback is dropped with a
     * warning.
     */
    synchronized void postCallback(PostedCallback cb)
    {
        Handler h = handlerRef.get();
        if (h == null)
        {
            logger.warning("Not posting callback due to null handler");
            return;
        }
        pendingCallbacks.add(cb);
        h.post(cb);
    }

    synchronized void removeCallback(PostedCallback cb)
    {
        pendingCallbacks.remove(cb);
    }

    /**
     * The list is replaced rather than cleared; a callback already running still calls
     * removeCallback on the new list, which simply finds nothing.
     */
    synchronized void cancelCallbacks()
    {
        Handler h = handlerRef.get();
        if (h == null)
        {
            logger.warning("Not reclaiming callbacks due to null handler");
            return;
        }

        Iterator<PostedCallback> which = pendingCallbacks.iterator();
        while (which.hasNext())
        {
            h.removeCallbacks(which.next());
        }

        pendingCallbacks = new ArrayList<PostedCallback>();
    }

    void notifyListening(final String addr)
    {
        postCallback(new ListeningCallback(this, addr));
    }

    void notifyConnecting()
    {
        postCallback(new ConnectingCallback(this));
    }

    void notifyConnectedTo(final String addr)
    {
        postCallback(new ConnectedCallback(this, addr));
    }

    /**
     * Custom data is forwarded only when a VncServerCallbackHandler was supplied.
     */
    void notifyCallbackData(final String tag, final Bundle bundle)
    {
        if (callbackHandler != null)
        {
            postCallback(new CustomRemoteControlServiceCallback(this, tag, bundle));
        }
    }

    /**
     * Starts remote control and sends ServerInit before choosing a clipboard codec, because the
     * codec depends on the negotiated protocol: major version 3 uses Latin-1, anything else UTF-8,
     * which also sets the bridge's enabled flag from feature 2. A VncException resets the thread
     * with that error; the result is always 0.
     */
    protected int completeServerSetup()
    {
        try
        {
            serverThread.startRemoteControlLocked();
            imp.sendServerInitMessage();
            if (imp.getMajorRfbVersion() == 3)
            {
                clipboardCodec = new Latin1Converter();
            }
            else
            {
                clipboardCodec = new Utf8Converter();
                ClipboardBridge bridge = clipboardBridge;
                if (bridge != null)
                {
                    bridge.setEnabled(sendClipboardOnStart);
                }
            }
        }
        catch (VncException e)
        {
            logger.severe("completeServerSetup failed with error " + e.getMessage() + ", reset VNC Automotive connection");
            serverThread.resetWithError(e);
        }
        return 0;
    }

    void markTearingDown()
    {
        logger.info("connection tearing down starts");
        tearingDown.set(true);
    }

    /**
     * Unregisters the display listener, tells framebuffer listeners the pixel format is gone, then
     * posts the disconnected callback; failWithException does the same but posts an error.
     */
    private void resetToIdle()
    {
        unregisterDisplayListener();
        Iterator<FrameBufferListener> dispIt = frameBufferListeners.iterator();
        while (dispIt.hasNext())
        {
            dispIt.next().onPixelFormatChanged(null);
        }

        postCallback(new DisconnectedCallback(this));
    }

    /**
     * The state becomes running before the callback is posted, so bell and freeze already pass
     * their state check when the app hears of it.
     */
    protected void notifyRunning()
    {
        state = VncServerState.VNC_STATE_RUNNING;
        postCallback(new RunningCallback(this));
    }

    void failWithCode(int err)
    {
        failWithException(err, null);
    }

    private void failWithException(final int err, final Exception ex)
    {
        unregisterDisplayListener();
        Iterator<FrameBufferListener> dispIt = frameBufferListeners.iterator();
        while (dispIt.hasNext())
        {
            dispIt.next().onPixelFormatChanged(null);
        }

        postCallback(new ErrorCallback(this, err, ex));
    }

    /**
     * Adding 256 makes every byte print as three hex digits, and substring(1) drops the leading 1
     * to leave two zero-padded digits. For {0x0A, 0xFF}: 266 gives "10a", then "0a"; 511 gives
     * "1ff", then "ff"; the result is "0a-ff". An empty array makes the final substring throw
     * StringIndexOutOfBoundsException.
     */
    static String toDashedHex(byte buf[])
    {
        String result = "";
        for (int i = 0; i < buf.length; i++)
        {
            result += "-" + Integer.toString((buf[i] & 0xff) + 256, 16).substring(1);
        }
        return result.substring(1);
    }

    protected void onRemoteKeyReceived(final byte key[], final byte signature[])
    {
        postCallback(new RemoteKeyCallback(this, signature, key));
    }

    /**
     * The state moves to auth before the callback is posted, so the app's authenticate call passes
     * its state check.
     */
    protected void onAuthRequested(final byte user[], final byte password[])
    {
        setState(VncServerState.VNC_STATE_AUTH);
        postCallback(new AuthCallback(this, user, password));
    }

    /**
     * Likewise moves to reverse-auth, which login requires.
     */
    protected void onLoginRequested(final boolean eav, final boolean auth)
    {
        setState(VncServerState.VNC_STATE_REVERSE_AUTH);
        postCallback(new LoginCallback(this, eav, auth));
    }

    protected void onKeyGenerated(final byte key[])
    {
        postCallback(new KeygenCallback(this, key));
    }

    /**
     * Non-zero values are kept, so later requestScaling calls are ignored, and post a callback
     * asking for an orientation change; 0x0 only clears the stored size.
     */
    protected void onDesktopSizeRequested(final int width, final int height)
    {
        logger.info(
                String.format(Locale.US, "Client requires desktop size: %d,%d", width, height));
        clientDesktopWidth = width;
        clientDesktopHeight = height;
        if (width != 0 || height != 0)
        {
            postCallback(new OrientationChangeNeededCallback(this, width, height));
        }
    }

    /**
     * Ignored once the viewer has asked for a desktop size. Otherwise the size is stored; with a
     * service present the request is processed now from fresh DeviceInfo, and without one it is
     * marked PENDING for applyPendingViewport to replay.
     */
    void requestScaling(int width, int height, boolean variableAspectRatio)
    {
        logger.severe(
                String.format(Locale.US, "Server-side scaling requested, width: %d and height: %d", width, height));
        if (this.clientDesktopWidth != 0 || this.clientDesktopHeight != 0)
        {
            logger.info("Client doesn't support DesktopSize so scaling request ignored");
            return;
        }

        scaledWidth = width;
        scaledHeight = height;
        scalingVariableAspect = variableAspectRatio;
        RemoteControl rc = remoteControl;
        if (rc != null)
        {
            RemoteControl.DeviceInfo info = null;
            try
            {
                info = rc.getDeviceInfo();
            }
            catch (RemoteControl.ServiceExitedException e)
            {
                logger.info("Failed to handle scaling request as the RCS appears to have exited");
            }
            catch (Throwable ex)
            {
                logger.log(Level.SEVERE, "Failed to communiate with remote control service", ex);
            }

            if (info != null)
            {
                processScalingRequest(info);
            }
        }
        else
        {
            scalingMode = ScalingMode.PENDING;
        }
    }

    /**
     * Only when both ends use H.264 and no explicit size is set: the display size in its current
     * orientation, each axis capped at 1920 and 1080. For fbWidth 1080, fbHeight 2400 and an odd
     * orientation, width 2400 becomes 1920 and height stays 1080. Otherwise the stored size is
     * returned, possibly 0x0.
     */
    private VncSizeInt computeScaledSize(RemoteControl.DeviceInfo info)
    {
        if (this.viewerSupportsH264 && h264Encoder.get() != null && (scaledWidth == 0 || scaledHeight == 0))
        {
            int rotated = info.displayOrientation & 1;
            int width,height;
            if (rotated == 1)
            {
                width = info.fbHeight;
            }
            else
            {
                width = info.fbWidth;
            }

            if (rotated == 1)
            {
                height = info.fbWidth;
            }
            else
            {
                height = info.fbHeight;
            }

            if (width >= 1920)
            {
                width = 1920;
            }
            if (height >= 1080)
            {
                height = 1080;
            }

            logger.info(
                    String.format(Locale.US, "Server-side scaling not requested, set scale size to width: %d and height: %d", width, height));
            return new VncSizeInt(width, height);
        }
        return new VncSizeInt(scaledWidth, scaledHeight);
    }

    /**
     * Fits the requested box to the display's aspect ratio, adjusts for the H.264 encoder,
     * converts to framebuffer axes, checks the result against the display, then asks the service
     * to scale and falls back to the software scaler.
     */
    private void processScalingRequest(RemoteControl.DeviceInfo info)
    {
        logger.info("Processing scaling request. DeviceInfo: " +
                " fbWidth=" + info.fbWidth + " fbHeight=" + info.fbHeight +
                " displayOrientation=" + info.displayOrientation +
                " frameBufferWidth=" + info.frameBufferWidth + " frameBufferHeight=" + info.frameBufferHeight +
                " frameBufferRotation=" + info.frameBufferRotation);
        VncSizeInt scaledSize = computeScaledSize(info);

        if (scaledSize.getWidth() == 0 || scaledSize.getHeight() == 0)
        {
            logger.info("Scaling size is not set, ignoring the scaling request.");
            return;
        }

        // Display size in its current orientation: an odd orientation swaps width and height.
        int correctWidth;
        int correctHeight;
        if ((info.displayOrientation & 1) == 1)
        {
            correctWidth = info.fbHeight;
            correctHeight = info.fbWidth;
        }
        else
        {
            correctWidth = info.fbWidth;
            correctHeight = info.fbHeight;
        }

        int destWidth, destHeight;
        if (!scalingVariableAspect)
        {
            logger.info("The Server-side scaling with a variable aspect ratio is not supported");
        }

        // Scales to the box height, rounding to nearest; if that is too wide, scales to the box
        // width instead. For a display 2400 wide and 1080 high with an 800x600 box:
        // (600*2400+540)/1080 = 1333 exceeds 800, so height becomes (800*1080+1200)/2400 = 360 and
        // the result is 800x360.
        destWidth = (scaledSize.getHeight() * correctWidth + (correctHeight / 2)) / correctHeight;
        destHeight = scaledSize.getHeight();

        if (destWidth > scaledSize.getWidth())
        {
            destHeight = (scaledSize.getWidth() * correctHeight + (correctWidth / 2)) / correctWidth;
            destWidth = scaledSize.getWidth();
        }

        final ExternalH264Encoder encoder = this.h264Encoder.get();
        if (encoder == null)
        {
            logger.info("Not checking H.264 encoder support as server does not support H.264");
        }
        else if (!this.viewerSupportsH264)
        {
            logger.info("Not checking H.264 encoder support as viewer does not support H.264");
        }
        else
        {
            // Odd sizes are rounded down to even before the encoder is asked; an unsupported size
            // is replaced by the encoder's nearest resolution when it offers one.
            destWidth -= destWidth % 2;
            destHeight -= destHeight % 2;
            logger.info("Rounded size for scaling: " + destWidth + "x" + destHeight);
            logger.info("Checking H.264 encoder support");

            try
            {
                final int width = destWidth;
                final int height = destHeight;
                if (!encoder.checkKeyState(1211250228, width, height))
                {
                    logger.info(String.format(
                            Locale.US,
                            "External encoder doesn't support resolution %dx%d",
                            width, height));

                    VncSizeInt res = encoder.getNearestResolution(
                            width,
                            height,
                            isLargeDisplay() ? 41 : 31,
                            1);

                    if (res != null)
                    {
                        destWidth = res.getWidth();
                        destHeight = res.getHeight();

                        logger.info(String.format(
                                Locale.US,
                                "Choosing new resolution %dx%d for encoder",
                                destWidth, destHeight));
                    }
                }
            }
            catch (RuntimeException e)
            {
                logger.log(Level.SEVERE, "Got exception when selecting resolution", e);
                // The reset is posted to the handler, so this request still completes with the
                // size chosen so far.
                postReset();
            }
        }

        // Converts to framebuffer axes. After this block destHeight holds the width to send and
        // destWidth the height, and in both branches the comparison below checks scaled width
        // against display width and scaled height against display height.
        if ((getFrameRotation(info) & 1) == 1)
        {
            int t = correctHeight;
            correctHeight = correctWidth;
            correctWidth = t;
        }
        else
        {
            int t = destWidth;
            destWidth = destHeight;
            destHeight = t;
        }

        // Remembered so handleDisplayModeUpdate keeps this orientation while scaling is enabled.
        overrideOrientation = info.displayOrientation;
        overrideRotation = getFrameRotation(info);

        // Accepted only if no larger than the display in both axes and smaller in at least one; a
        // size equal to the display, or larger in either axis, takes the else branch.
        if (destHeight <= correctWidth &&
                destWidth <= correctHeight &&
                (destHeight != correctWidth || destWidth != correctHeight))
        {
            // 0x0 disables scaling, which is skipped entirely if it is already disabled.
            if (destHeight == 0 && destWidth == 0)
            {
                if (scalingMode == ScalingMode.DISABLED)
                {
                    return;
                }
                logger.info("Disabling scaling as requested by viewer");
                scalingMode = ScalingMode.DISABLED;
                scaler.disable();
            }
            else
            {
                logger.info(
                        String.format(Locale.US, "Scaled dimensions: %d width, %d height", destHeight, destWidth));
                scalingMode = ScalingMode.ENABLED_ON;
            }
        }
        else
        {
            // A rejected size sends 0x0, so the service returns to full size, and records scaling
            // as off.
            logger.severe(
                    String.format(Locale.US, "Scaled dimensions disallowed: (%d, %d) > (%d, %d)",
                            destHeight, destWidth,
                            info.fbWidth, info.fbHeight));
            scalingMode = ScalingMode.ENABLED_OFF;
            scaler.disable();
            destHeight = 0;
            destWidth = 0;
        }

        Bundle result = null;
        try
        {
            result = sendScalingRequest(destHeight, destWidth);
        }
        catch (RemoteControl.ServiceExitedException e)
        {
            logger.info("Failed to process scaling request as RCS appears to have exited");
        }
        catch (Throwable t)
        {
            logger.log(Level.SEVERE, "Unexpected exception from RCS", t);
        }

        // A null reply means no service or an unrecognised request; a non-zero err means refusal,
        // which first cancels any non-zero request and then tries the software scaler. An err of 0
        // leaves the service doing the scaling.
        if (result == null)
        {
            logger.info("RCS didn't understand scaling request");
            tryScaler(info, destHeight, destWidth);
        }
        else
        {
            int err = result.getInt("err");
            logger.info(
                    String.format(Locale.US, "RCS response to scaling request was: %d", err));

            if (err != 0)
            {
                if (destHeight != 0 || destWidth != 0)
                {
                    try
                    {
                        result = abortScalingRequest();
                    }
                    catch (RemoteControl.ServiceExitedException e)
                    {
                        logger.info("Failed to abort scaling request as RCS appears to have exited");
                    }
                    catch (Throwable t)
                    {
                        logger.log(Level.SEVERE, "Unexpected exception from RCS on abort", t);
                    }

                    if (result == null)
                    {
                        logger.info("RCS didn't understand abort scaling request");
                    }
                    else if (result.getInt("err") != 0)
                    {
                        logger.info("RCS failed to abort scaling request: " + result.getInt("err"));
                    }
                }
                tryScaler(info, destHeight, destWidth);
            }
        }
    }

    /**
     * Called with the framebuffer-axis width first; 0x0 asks the service to stop scaling. Held
     * under stateLock so the service cannot be swapped during the request; returns null with no
     * service.
     */
    private Bundle sendScalingRequest(int width, int height)
            throws RemoteControl.ServiceExitedException
    {
        synchronized (stateLock)
        {
            if (remoteControl == null)
            {
                return null;
            }

            Bundle req = new Bundle();
            req.putInt("v", 1);
            req.putInt("width", width);
            req.putInt("height", height);
            return remoteControl.customClientRequest("com.lantarex.serversidescaling", req);
        }
    }

    private Bundle abortScalingRequest()
            throws RemoteControl.ServiceExitedException
    {
        return sendScalingRequest(0, 0);
    }

    /**
     * Logs with the exception attached and throws the state error when the state differs.
     */
    private void requireState(int requiredState)
            throws VncException
    {
        if (state != requiredState)
        {
            VncException exception = new VncException(VncServerCoreErrors.VNCSERVER_ERR_STATE);
            logger.log(Level.INFO, "In state " + state + ", but only valid in state " + requiredState, exception);
            throw exception;
        }
    }

    private void requireStates(int possibleState1, int possibleState2)
            throws VncException
    {
        if (state != possibleState1 && state != possibleState2)
        {
            logger.info(
                    "In state " + state + ", but only valid in states " + possibleState1 + " or " + possibleState2);

            throw new VncException(VncServerCoreErrors.VNCSERVER_ERR_STATE);
        }
    }

    public int getState()
    {
        synchronized (imp)
        {
            return state;
        }
    }

    public boolean isConnectionTearingDown()
    {
        return tearingDown.get();
    }

    /**
     * Builds a version 1 command string of type L with the port and hands it to connect, under imp
     * like the other connect paths.
     */
    public void listen(int port)
            throws VncException
    {
        synchronized (imp)
        {
            final VncCommandString cmd = new VncCommandString();
            cmd.parse(String.format(Locale.US, "vnccmd:v=1;t=L;p=%d", port));
            connect(cmd);
        }
    }

    /**
     * reqGlEsVersion packs the major version in the upper 16 bits, so 0x20000 and above means
     * OpenGL ES 2.0 or later.
     */
    private boolean supportsGlEs2()
    {
        ActivityManager manager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        ConfigurationInfo configInfo = manager.getDeviceConfigurationInfo();
        boolean supported = configInfo.reqGlEsVersion >= 0x20000;
        logger.info("OpenGL ES Version is " + Integer.toHexString(configInfo.reqGlEsVersion));
        return supported;
    }

    /**
     * Allowed only while disconnected; null disables H.264. The encoder needs Lollipop or later
     * and OpenGL ES 2.0, and construction failures become VncException, with out-of-memory mapped
     * to a resources error.
     */
    public void setH264Encoder(VncH264Encoder encoder, boolean useFbHeap)
            throws VncException
    {
        synchronized (imp)
        {
            requireState(VncServerState.VNC_STATE_DISCONNECTED);
            if (encoder == null)
            {
                h264Encoder.set(null);
                logger.info("H.264 support is disabled.");
                return;
            }

            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP)
            {
                throw new VncException(VncServerCoreErrors.VNCSERVER_ERR_TOO_LOW_ANDROID_VERSION, "H.264 support is not available on this version of Android");
            }

            if (!supportsGlEs2())
            {
                throw new VncException(VncServerCoreErrors.VNCSERVER_ERR_TOO_LOW_OPENGL_ES_VERSION, "H.264 support requires OpenGL ES 2.0 or higher");
            }

            try
            {
                h264Encoder.set(new ExternalH264Encoder(this, encoder, useFbHeap));
                logger.info("H.264 support is enabled.");
            }
            catch (RuntimeException ex)
            {
                throw new VncException(VncServerCoreErrors.VNCSERVER_ERR_INTERNAL_ERROR, ex);
            }
            catch (OutOfMemoryError ex)
            {
                throw new VncException(VncServerCoreErrors.VNCSERVER_ERR_RESOURCES, "Out of memory in registering H.264 encoder.");
            }
        }
    }

    /**
     * Address and port are put into a type C command string as given, without escaping, and parsed
     * by VncCommandString.
     */
    public void connect(String addr, int port)
            throws VncException
    {
        synchronized (imp)
        {
            VncCommandString cmd = new VncCommandString();
            cmd.parse(String.format(Locale.US, "vnccmd:v=1;t=C;a=%s;p=%d", addr, port));
            connect(cmd);
        }
    }

    public void connect(VncCommandString cmd)
            throws VncException
    {
        logger.info("Connection requested: " + cmd);

        synchronized (imp)
        {
            // State 1 is rejected with error 45, which the log describes as connecting without a
            // server key.
            if (state == 1)
            {
                VncException exception = new VncException(45);
                logger.log(Level.INFO, "Attempt to connect without generating server key", exception);
                throw exception;
            }

            // Local feature 494 selects which devices are accepted. With it, a device that has an
            // input device passing hasExternalInputDevice's test is refused; without it, a device
            // that has none is refused; and with it, a device that has none must also pass the
            // Build-property check. Each refusal uses error 54 and comes before the state check.
            boolean cobaltCube = localFeatureCheck(new int[]{
                    494
            });

            if (cobaltCube && hasExternalInputDevice())
            {
                logger.severe("This app is designed to work only on a headless device");
                throw new VncException(54);
            }

            if (!cobaltCube && !hasExternalInputDevice())
            {
                logger.severe("This app is designed to work only on a device with a screen");
                throw new VncException(54);
            }

            if (!hasExternalInputDevice() && !isCobaltCube())
                throw new VncException(54);

            // State must be 0 to go on.
            requireState(0);
            final String type = cmd.getString(VncCommandString.TYPE);

            // Features 497, 498 and 499 configure the OLC check: 498 skips it, 499 selects the
            // staging environment, and 497 makes the connection wait for the result.
            boolean olcEnforcing = localFeatureCheck(new int[]{
                    497
            });
            boolean olcDisabled = localFeatureCheck(new int[]{
                    498
            });
            boolean olcStaging = localFeatureCheck(new int[]{
                    499
            });
            logger.info("OLC configuration: enforced=" + olcEnforcing + " disabled=" + olcDisabled + " test=" + olcStaging);

            if (olcDisabled)
            {
                logger.info("Not performing OLC check");
                startConnection(cmd, type);
            }
            else
            {
                Environment env = olcStaging ? Environment.STAGING : Environment.PRODUCTION;

                if (olcEnforcing)
                {
                    logger.info("Performing enforcing OLC check");
                    // State 13 marks the wait; both callbacks restore 0 before starting the
                    // connection or failing with 132 for an unreachable server and 53 otherwise.
                    state = 13;

                    imp.performCheck(
                            env,
                            CheckType.CONNECTION,
                            new NativeServerCore.Callback() {
                                @Override
                                public void onSuccess()
                                {
                                    logger.info("Enforcing OLC check succeeded");

                                    state = 0;
                                    startConnection(cmd, type);
                                }

                                @Override
                                public void onFailure(ServerFailureReason failureReason)
                                {
                                    state = 0;
                                    logger.info("Enforcing OLC check failed: " + failureReason.label);

                                    if (failureReason == ServerFailureReason.SERVER_UNREACHABLE)
                                    {
                                        failWithCode(132);
                                    }
                                    else
                                    {
                                        failWithCode(53);
                                    }
                                }
                            });
                }
                else
                {
                    logger.info("Performing non-enforcing OLC check");

                    imp.performCheck(
                            env,
                            CheckType.CONNECTION,
                            new NativeServerCore.Callback() {
                                @Override
                                public void onSuccess()
                                {
                                    logger.info("Non-enforcing OLC check succeeded");
                                }

                                @Override
                                public void onFailure(ServerFailureReason failureReason)
                                {
                                    logger.info("Non-enforcing OLC check failed: " + failureReason.label);
                                }
                            });

                    // Non-enforcing mode starts the connection immediately; the check's result is
                    // only logged.
                    startConnection(cmd, type);
                }
            }
        }
    }

    /**
     * Looks up the bearer by command type and creates the connection; an unknown bearer, a null
     * connection or any other Throwable becomes a VncException, which is posted as an error
     * callback rather than thrown.
     */
    public void startConnection(VncCommandString cmd, String type)
    {
        synchronized (imp)
        {
            ServerThread st;
            logger.info("Starting connection of type: " + type);

            try
            {
                VncConnection connection;
                try
                {
                    VncBearer bearer = bearerManager.getBearer(type);
                    if (bearer == null)
                    {
                        throw new VncException(VncServerCoreErrors.VNCSERVER_ERR_BEARER_NOT_FOUND);
                    }

                    connection = bearer.createConnection(cmd, this);
                }
                catch (VncException ex)
                {
                    // Rethrown as is so the Throwable handler below does not wrap it.
                    throw ex;
                }
                catch (Throwable ex)
                {
                    UndeclaredThrowableException thrown =
                            new UndeclaredThrowableException(ex, "Throwable from bearer");

                    throw new VncException(VncServerCoreErrors.VNCSERVER_ERR_INTERNAL_ERROR, thrown);
                }

                if (connection == null)
                {
                    logger.severe("Bearer returned null connection");
                    throw new VncException(VncServerCoreErrors.VNCSERVER_ERR_NETWORK);
                }
                // The thread is published in serverThread and passed to imp.setListener before it
                // starts; reset paths read serverThread under imp.
                st = serverThread = new ServerThread(connection, this, imp);
                imp.setListener(st);
                connectRequested = false;
                attemptCount = 0;
                String addr = connection.getLocalAddress();

                // A local address means a listening connection and moves to listening; otherwise
                // it is outgoing and moves to connecting.
                if (addr != null)
                {
                    logger.info("Listening on " + addr);
                    state = VncServerState.VNC_STATE_LISTENING;
                    notifyListening(addr);
                }
                else
                {
                    addr = connection.getRemoteAddress();
                    if (addr != null)
                    {
                        logger.info("Connecting to " + addr);
                    }
                    else
                    {
                        logger.info("Connecting");
                    }
                    state = VncServerState.VNC_STATE_CONNECTING;
                    notifyConnecting();
                }

                ExternalH264Encoder encoder = h264Encoder.get();
                if (encoder != null)
                {
                    // The encoder is attached before the thread starts so the session can offer
                    // H.264.
                    imp.addExternalEncoder(encoder);
                    logger.info("H.264 support will be enabled for the VNC Automotive connection.");
                }
                else
                {
                    logger.info("H.264 support will be disabled for the VNC Automotive connection.");
                }
                st.start();
            }
            catch (VncException ex)
            {
                handleVncException(ex);
                return;
            }
        }
        return;
    }

    /**
     * True only when the model prefix and the manufacturer, brand and board strings all match
     * fixed values.
     */
    private boolean isCobaltCube()
    {
        return Build.MODEL.startsWith("CobaltCube") &&
                Build.MANUFACTURER.equals("rockchip") &&
                Build.BRAND.equals("rockchip") &&
                Build.BOARD.equals("rk30sdk");
    }

    /**
     * True only when some input device reports every bit of source mask 0x1002 and
     * isExternalDevice says it is not external; any exception, such as an absent input service or
     * a null device, makes the whole result false.
     */
    private boolean hasExternalInputDevice()
    {
        boolean result;

        try
        {
            InputManager service = (InputManager) context.getSystemService(Context.INPUT_SERVICE);
            int[] devices = service.getInputDeviceIds();
            int length = devices.length;
            InputDevice device;
            for (int i = 0; i < length; ++i)
            {
                device = service.getInputDevice(devices[i]);
                if ((device.getSources() & 0x1002) == 0x1002 && !isExternalDevice(device))
                {
                    result = true;
                    return result;
                }
            }

            result = false;
        }
        catch (Exception ignored)
        {
            result = false;
        }

        return result;
    }

    /**
     * Calls the hidden InputDevice.isExternal by reflection; where it cannot be found or called,
     * the device counts as not external.
     */
    private boolean isExternalDevice(InputDevice device)
    {
        boolean result;
        try
        {
            Method method = InputDevice.class.getMethod("isExternal");
            result = (boolean) method.invoke(device);
        }
        catch (NoSuchMethodException e)
        {
            result = false;
        }
        catch (IllegalAccessException e)
        {
            result = false;
        }
        catch (InvocationTargetException e)
        {
            result = false;
        }

        return result;
    }

    /**
     * Valid only in the accepting state; passes the app's verdict to the server thread.
     */
    public void accept(boolean valid)
            throws VncException
    {
        requireState(VncServerState.VNC_STATE_ACCEPTING);
        serverThread.setSuccess(valid);
    }

    void handleVncException(VncException ex)
    {
        logger.severe("Caught VncException");
        failWithException(ex.errorCode, ex);
    }

    /**
     * Stored so reapplyDesktopName can repeat it on later sessions.
     */
    public void setDesktopName(String name)
    {
        desktopName = name;
        imp.setDesktopName(desktopName);
    }

    /**
     * Allowed while disconnected or awaiting a key; generation runs on RsaKeyThread, and the key
     * bytes reach the app through onKeyGenerated.
     */
    public void generateKey(int bits)
            throws VncException
    {
        requireStates(VncServerState.VNC_STATE_DISCONNECTED, VncServerState.VNC_STATE_AWAITING_KEY);
        state = VncServerState.VNC_STATE_GENERATING_KEY;
        keyGenerator = new RsaKeyThread(bits);
        keyGenerator.start();
    }

    /**
     * Stored for reapplyServerKey; the state returns to disconnected even if a key was being
     * awaited.
     */
    public void setKey(byte[] key)
            throws VncException
    {
        requireStates(VncServerState.VNC_STATE_DISCONNECTED, VncServerState.VNC_STATE_AWAITING_KEY);
        state = VncServerState.VNC_STATE_DISCONNECTED;
        tearingDown.set(false);
        serverKey = key;
    }

    public byte[] getServerSignature()
    {
        try
        {
            return imp.getServerSignature();
        }
        catch (VncException ex)
        {
            logger.warning("Failed to get server signature: " + ex.getMessage());
            return null;
        }
    }

    public void acceptRemoteKey(boolean accept)
            throws VncException
    {
        imp.acceptRemoteKey(accept);
    }

    /**
     * Only none and AES-128 are accepted. Without a server key, enabling AES or having any auth
     * type other than none sets awaiting-key; otherwise the state becomes disconnected. For
     * example, authTypes {VNC_AUTH_PASS}, no key and encryption none give awaiting-key.
     */
    public void setEncryption(int enc)
            throws VncException
    {
        requireStates(VncServerState.VNC_STATE_DISCONNECTED, VncServerState.VNC_STATE_AWAITING_KEY);

        if (enc != VncEncryptionType.VNC_ENCRYPTION_NONE && enc != VncEncryptionType.VNC_ENCRYPTION_AES_128)
        {
            throw new VncException(VncServerCoreErrors.VNCSERVER_ERR_INVALID_PARAMETER);
        }

        boolean newEnable = (enc == VncEncryptionType.VNC_ENCRYPTION_AES_128 ? true : false);
        encryptionEnabled = newEnable;

        if (serverKey == null)
        {
            if (newEnable)
            {
                state = VncServerState.VNC_STATE_AWAITING_KEY;
                return;
            }
            for (int t : authTypes)
            {
                if (t != VncAuthType.VNC_AUTH_NONE)
                {
                    state = VncServerState.VNC_STATE_AWAITING_KEY;
                    return;
                }
            }
        }

        state = VncServerState.VNC_STATE_DISCONNECTED;
        tearingDown.set(false);
    }

    public int getEncryption()
    {
        return encryptionEnabled ? VncEncryptionType.VNC_ENCRYPTION_AES_128 : VncEncryptionType.VNC_ENCRYPTION_NONE;
    }

    public void setAuthentication(int auth)
            throws VncException
    {
        int[] data = {
                auth
        };
        setAuthentication(data);
    }

    /**
     * Each entry must be none, reverse, password or user-password; all but none need a server key,
     * as does enabled encryption. An empty array is accepted and leaves only encryption to decide.
     * An invalid entry or more than four entries throws before anything is stored.
     */
    public void setAuthentication(int[] auth)
            throws VncException
    {
        requireStates(VncServerState.VNC_STATE_DISCONNECTED, VncServerState.VNC_STATE_AWAITING_KEY);
        boolean authNeedsKey = false;

        if (auth.length > 4)
        {
            logger.severe("Too many auth types: " + auth.length + " supplied");
            throw new VncException(VncServerCoreErrors.VNCSERVER_ERR_INVALID_PARAMETER);
        }

        if (encryptionEnabled)
        {
            authNeedsKey = true;
        }

        for (int t : auth)
        {
            if (t == VncAuthType.VNC_AUTH_NONE)
                continue;

            if (t == VncAuthType.VNC_AUTH_REV || t == VncAuthType.VNC_AUTH_PASS || t == VncAuthType.VNC_AUTH_USER_PASS)
            {
                authNeedsKey = true;
                continue;
            }

            logger.severe("Unknown auth type: " + t);
            throw new VncException(VncServerCoreErrors.VNCSERVER_ERR_INVALID_PARAMETER);
        }

        authTypes = auth;
        if (authNeedsKey && serverKey == null)
        {
            state = VncServerState.VNC_STATE_AWAITING_KEY;
        }
        else
        {
            state = VncServerState.VNC_STATE_DISCONNECTED;
            tearingDown.set(false);
        }
    }

    public int[] getAuthentication()
    {
        return authTypes;
    }

    public void addBearer(String name, String clazz)
    {
        bearerManager.addBearer(name, clazz);
    }

    public void addBearer(String name, Class<? extends VncBearer> clazz)
    {
        bearerManager.addBearer(name, clazz);
    }

    public Enumeration<VncBearerInfo> getBearerInfo()
    {
        return bearerManager.getBearerInfo();
    }

    /**
     * Valid only in state 8, which onAuthRequested sets; login likewise needs state 9, set by
     * onLoginRequested. Both move to state 6.
     */
    public void authenticate(boolean valid)
            throws VncException
    {
        // Moving the state before imp.acceptAuth makes a second call fail the state check.
        requireState(VncServerState.VNC_STATE_AUTH);
        setState(VncServerState.VNC_STATE_ACCEPTING);
        imp.acceptAuth(valid);
    }

    public void login(String username, String password)
            throws VncException
    {
        requireState(VncServerState.VNC_STATE_REVERSE_AUTH);
        setState(VncServerState.VNC_STATE_ACCEPTING);
        imp.provideAuth(username, password);
    }

    public void freeze(boolean freeze)
            throws VncException
    {
        requireState(VncServerState.VNC_STATE_RUNNING);
        imp.freezeServer(freeze);
    }

    /**
     * Local clipboard text is encoded with the codec chosen for the session; a null encoding sends
     * nothing, and nothing is sent while there is no clipboard bridge.
     */
    @Override
    public void onClipboardChanged(String text)
    {
        if (clipboardBridge == null)
        {
            return;
        }
        byte clip[] = clipboardCodec.encode(text);
        if (clip != null)
        {
            imp.sendClipboard(clip);
        }
    }

    /**
     * Text from the viewer is decoded and written to the local clipboard, only while a bridge
     * exists.
     */
    void onRemoteClipboard(byte data[])
    {
        StringCodec translator = clipboardCodec;
        if (translator == null || clipboardBridge == null)
        {
            return;
        }

        String copy = translator.decode(data);
        if (copy != null)
        {
            clipboardBridge.setText(copy);
        }
    }

    /**
     * Slot 0 is the same one completeSetup reads with getDataCb and passes to imp.initialize.
     */
    void saveData(String base64data)
    {
        if (callbackHandler != null)
        {
            callbackHandler.saveDataCb(0, base64data);
        }
    }

    /**
     * 1 only when the hardware keyboard is reported as not hidden; hidden and undefined both give
     * 0.
     */
    void updateFlipMode()
    {
        int flip = context.getResources().getConfiguration().hardKeyboardHidden;
        flip = (flip == Configuration.HARDKEYBOARDHIDDEN_NO) ? 1 : 0;
        logger.info("Flip mode is " + flip);
        imp.sendFlipMode(flip);
    }

    /**
     * Features 1 and 2 are Java flags read when the clipboard bridge is created and just after
     * ServerInit is sent, so they must be set before those points; 5, 7 and
     * FEATURE_START_IN_LANDSCAPE map to native features 0, 7 and 2. Native failures are only
     * logged and unknown ids are ignored.
     */
    public void enableFeature(int feature, boolean enabled)
    {
        switch (feature)
        {
            case 1:
                clipboardEnabled = enabled;
                break;
            case 2:
                sendClipboardOnStart = enabled;
                break;
            case 5:
                try
                {
                    imp.enableFeature(0, enabled);
                }
                catch (VncException ex)
                {
                    logger.severe("Enabling/Disabling RFB4 support failed");
                }
                break;
            case 7:
                try
                {
                    imp.enableFeature(7, enabled);
                }
                catch (VncException ex)
                {
                    logger.severe("Enabling/Disabling compareFb support failed");
                }
                break;
            case FEATURE_START_IN_LANDSCAPE:
                try
                {
                    imp.enableFeature(2, enabled);
                }
                catch (VncException ex)
                {
                    logger.severe("Setting landscape on start failed");
                }
                break;
            default:
                logger.info("enableFeature: unknown feature " + feature);
                break;
        }
    }

    public void setUserData(Object userData)
    {
        this.userData = userData;
    }

    public Object getUserData()
    {
        return userData;
    }

    /**
     * A key event with a zero down time, zero event time or device 0 is rebuilt before injection.
     * Zero times become the current uptime, the event time is raised to at least the down time,
     * and device 0 becomes InputInjector.virtualKeyboardDeviceId() unless that value is 0 itself. For example,
     * down=0, time=500 and now=1000 give down=time=1000. Events are dropped when there is no
     * remote control, and service errors are logged only.
     */
    public void injectKeyEvent(KeyEvent ev)
    {
        long down = ev.getDownTime();
        long time = ev.getEventTime();
        int device = ev.getDeviceId();
        long now = SystemClock.uptimeMillis();
        if (down == 0 || time == 0 || (device == 0 && InputInjector.virtualKeyboardDeviceId() != device))
        {
            if (down == 0)
            {
                down = now;
            }
            if (time == 0)
            {
                time = now;
            }
            if (time < down)
            {
                time = down;
            }
            if (device == 0 && InputInjector.virtualKeyboardDeviceId() != device)
                device = InputInjector.virtualKeyboardDeviceId();

            // Every field other than the two times and the device is copied from ev.
            ev = new KeyEvent(down, time, ev.getAction(),
                    ev.getKeyCode(), ev.getRepeatCount(), ev.getMetaState(),
                    device, ev.getScanCode(), ev.getFlags(), ev.getSource());
        }

        try
        {
            // Read once into a local so a concurrent release cannot null it between the test and
            // the call.
            RemoteControl rc = remoteControl;
            if (rc != null)
            {
                rc.injectKeyEvent(ev);
            }
        }
        catch (RemoteControl.ServiceExitedException ignore)
        {
        }
        catch (Throwable ex)
        {
            logger.log(Level.SEVERE, "Unexpected exception when requesting from RCS", ex);
        }
    }

    /**
     * Runs under stateLock. The enableRemoteControl type sets the flag and answers at once with an
     * err bundle: if a service is already bound the outcome is also posted now, otherwise
     * ensureRemoteControl starts a connection and the later onConnectionStatus posts it. Other
     * types need a bound service and are passed through, with an exited service and other failures
     * mapped to VncException.
     */
    public Bundle customRemoteControlServiceRequest(String type, Bundle data)
            throws VncException
    {
        synchronized (stateLock)
        {
            if (type.equals("com.lantarex.enableRemoteControl"))
            {
                int err = RemoteControlServiceCodes.RC_SUCCESS;
                remoteControlEnabled = true;
                if (remoteControl == null || !remoteControlBound)
                {
                    if (!ensureRemoteControl())
                    {
                        err = RemoteControlServiceCodes.RC_SERVICE_UNAVAILABLE;
                    }
                }
                else
                {
                    notifyRcsEnabled();
                }
                data = new Bundle();
                data.putInt("err", err);
                return data;
            }

            RemoteControl rc = remoteControl;
            if (rc == null || !remoteControlBound)
            {
                throw new VncException(VncServerCoreErrors.VNCSERVER_ERR_RCS_NOT_ENABLED);
            }

            try
            {
                return rc.customClientRequest(type, data);
            }
            catch (RemoteControl.ServiceExitedException e)
            {
                logger.log(Level.SEVERE, "RemoteControlService exited when queried with customClientRequest", e);
                throw new VncException(VncServerCoreErrors.VNCSERVER_ERR_RCS_EXITED);
            }
            catch (Throwable ex)
            {
                logger.log(Level.SEVERE, "RemoteControlService threw unexpected error in customClientRequest", ex);
                throw new VncException(VncServerCoreErrors.VNCSERVER_ERR_INTERNAL_ERROR);
            }
        }
    }

    /**
     * Asks the bound service first; when there is none, or it returns no bundle or fails, falls
     * back to BluetoothAdapter. A permission that is not granted is only logged and the adapter is
     * still read; returns null without an adapter.
     */
    public String getBluetoothAdapterAddress()
    {
        synchronized (stateLock)
        {
            if (remoteControl != null)
            {
                Bundle req = new Bundle();
                req.putInt("v", 1);

                try
                {
                    Bundle result = remoteControl.customClientRequest(
                            "com.lantarex.bluetoothAdapterAddress",
                            req);
                    if (result != null)
                    {
                        return result.getString("address");
                    }
                    logger.warning("RemoteControlService did not understand the customClientRequest: com.lantarex.bluetoothAdapterAddress");
                }
                catch (RemoteControl.ServiceExitedException e)
                {
                    logger.log(
                            Level.SEVERE,
                            "RemoteControlService exited when queried with customClientRequest", e);
                }
                catch (Throwable ex)
                {
                    logger.log(
                            Level.SEVERE,
                            "RemoteControlService threw unexpected error in customClientRequest", ex);
                }
            }
            else
            {
                logger.warning("RemoteControlService not yet enabled, falling back to use the BluetoothAdapter API directly");
            }
        }

        if (!hasPermission("android.permission.LOCAL_MAC_ADDRESS", Build.VERSION_CODES.M))
        {
            logger.warning("android.permission.LOCAL_MAC_ADDRESS not granted, cannot read bluetooth hardware address");
        }

        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        if (adapter != null)
        {
            return adapter.getAddress();
        }
        return null;
    }

    /**
     * Below minSdk the permission counts as granted.
     */
    private boolean hasPermission(String permission, int minSdk)
    {
        return Build.VERSION.SDK_INT < minSdk ||
                context.checkCallingOrSelfPermission(permission) == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * Waits for the current service's status and completes the session. On failure the service is
     * released, the generation bumped and the candidate order restarted; either way
     * connectionStatus is then sent to the app under the enableRemoteControl tag when a callback
     * handler exists.
     */
    private void initRemoteControl()
    {
        try
        {
            waitForRemoteControl();
            initRemoteControlSession();
        }
        catch (VncException e)
        {
            logger.log(Level.SEVERE, "VncException when creating RemoteControl", e);
            RemoteControl rc = remoteControl;
            if (rc != null)
            {
                try
                {
                    rc.release();
                }
                catch (Throwable ex)
                {
                    logger.log(Level.SEVERE, "Unexpected error in release", ex);
                }
            }
            remoteControl = null;
            rcsGeneration.incrementAndGet();
            rcsCandidates = rcsPriorityOrder.iterator();
        }

        notifyRcsEnabled();
    }

    private void notifyRcsEnabled()
    {
        Bundle data = new Bundle();
        data.putInt("err", connectionStatus);
        notifyCallbackData("com.lantarex.enableRemoteControl", data);
    }

    /**
     * Allowed only while disconnected. Checks run in order: at most 255 characters, not empty,
     * containing a dot, not already registered, only permitted characters, and fewer than 20
     * existing registrations. "my.ext" passes; "myext" fails the dot check. The native index is
     * assigned later by refreshExtensionHandles.
     */
    public VncExtension registerExtension(String name, VncExtensionListener listener)
            throws VncException
    {
        requireState(VncServerState.VNC_STATE_DISCONNECTED);

        if (name.length() > 255)
        {
            logger.info("Error 60: Extension '" + name + "' name too long");
            throw new VncException(VncServerCoreErrors.VNCSERVER_ERR_INVALID_PARAMETER);
        }
        if (name.length() == 0)
        {
            logger.info("Error 60: Extension '" + name + "' name is null");
            throw new VncException(VncServerCoreErrors.VNCSERVER_ERR_INVALID_PARAMETER);
        }
        if (!name.contains("."))
        {
            logger.info("Error 60: Extension '" + name + "' has invalid name");
            throw new VncException(VncServerCoreErrors.VNCSERVER_ERR_INVALID_PARAMETER);
        }
        if (extensions.containsKey(name))
        {
            logger.info("Error 65: Extension '" + name + "' is already registered");
            throw new VncException(VncServerCoreErrors.VNCSERVER_ERR_ALREADY_EXISTS);
        }
        if (!extensionNamePattern.matcher(name).matches())
        {
            logger.info("Error 60: Extension '" + name + "' has forbidden characters in name");
            throw new VncException(VncServerCoreErrors.VNCSERVER_ERR_INVALID_PARAMETER);
        }
        if (extensions.size() >= 20)
        {
            logger.info("Error 66: Extension '" + name + "': too many extensions already registered");
            throw new VncException(VncServerCoreErrors.VNCSERVER_ERR_TOO_MANY_EXTENSIONS);
        }

        logger.info("Registering extension '" + name + "'");
        ExtensionHolder ext = new ExtensionHolder();
        ext.name = name;
        ext.listener = listener;
        extensions.put(name, ext);
        return ext;
    }

    /**
     * Registers each name with the native core and keeps the returned index, which
     * sendExtensionMessage uses.
     */
    void refreshExtensionHandles()
    {
        Enumeration<String> keys = extensions.keys();
        while (keys.hasMoreElements())
        {
            String key = keys.nextElement();
            ExtensionHolder h = extensions.get(key);
            h.index = imp.registerExtension(key);
        }
    }

    /**
     * Valid while accepting or running; ext must be a holder returned by registerExtension. Length
     * must be 0 to 4096 bytes, and a message for an extension that is not enabled is dropped
     * without error.
     */
    public void sendExtensionMessage(VncExtension ext, byte[] message, int offset, int length)
            throws VncException
    {
        ExtensionHolder holder = (ExtensionHolder) ext;
        requireStates(VncServerState.VNC_STATE_ACCEPTING, VncServerState.VNC_STATE_RUNNING);
        synchronized (imp)
        {
            if (length > 4096)
            {
                logger.info("Error 60: Transmit message size " + length + " is too large (>4096)");

                throw new VncException(VncServerCoreErrors.VNCSERVER_ERR_INVALID_PARAMETER);
            }
            else if (length < 0)
            {
                logger.info("Error 60: Transmit message size " + length + " is negative");

                throw new VncException(VncServerCoreErrors.VNCSERVER_ERR_INVALID_PARAMETER);
            }

            if (!holder.enabled)
            {
                logger.info("Extension " + holder.name + " is not enabled");
                return;
            }
            imp.queueExtensionMessage(holder.index, message, offset, length);
        }
    }

    /**
     * name must be registered. The flag is updated at once and the listener told through the
     * handler.
     */
    protected void setExtensionEnabled(String name, boolean enabled)
    {
        ExtensionHolder holder = extensions.get(name);
        VncExtensionListener listener = holder.listener;
        holder.enabled = enabled;
        postCallback(new ExtensionEnabledCallback(this, listener, holder, enabled));
    }

    /**
     * Messages over 4096 bytes are dropped; others go to the listener through the handler.
     */
    protected void onExtensionMessage(String name, byte[] message)
    {
        ExtensionHolder h = extensions.get(name);
        VncExtensionListener listener = h.listener;
        if (message.length > 4096)
        {
            logger.info("Receive message size " + message.length + " is too large (>4096)");
            return;
        }
        postCallback(new ExtensionMessageCallback(this, listener, h, message));
    }

    /**
     * Asks the encoder, if one is set, for a key frame.
     */
    void requestH264IFrame()
    {
        final ExternalH264Encoder enc = h264Encoder.get();
        if (enc != null)
        {
            enc.requestIFrame();
        }
    }

    protected void notifyPixelFormat(final VncPixelFormat pf)
    {
        Iterator<FrameBufferListener> which = frameBufferListeners.iterator();
        while (which.hasNext())
        {
            which.next().onPixelFormatChanged(pf);
        }
    }

    /**
     * Each SetEncodings replaces the viewer's H.264 support: either of the two H.264 values sets
     * it, and -223 sets haveSetDs. If support changed, the server has an encoder and haveSetDs is
     * set, the stored scaling request is replayed so the size can be recomputed.
     */
    protected void onSetEncodings(int[] encodings)
    {
        final StringBuilder sb = new StringBuilder("Got SetEncodings with values:");

        for (int encoding : encodings)
        {
            sb.append(" ");
            sb.append(encoding);
        }
        sb.append(".");

        logger.info(sb.toString());

        boolean haveSetDs = false;
        boolean haveH264 = false;
        boolean oldViewerSupports = viewerSupportsH264;
        viewerSupportsH264 = false;

        for (int encoding : encodings)
        {
            if (encoding == 1211250228 || encoding == 23)
            {
                viewerSupportsH264 = true;
            }
            if (encoding == -223)
            {
                haveSetDs = true;
            }
        }

        logger.info("Setting viewer H.264 support to " + viewerSupportsH264);

        ExternalH264Encoder encoder = h264Encoder.get();
        haveH264 = encoder != null;

        if (oldViewerSupports != viewerSupportsH264 && haveH264 && haveSetDs)
        {
            logger.info("Viewer H.264 encoder support changed, requesting server side scaling");
            requestScaling(scaledWidth, scaledHeight, scalingVariableAspect);
        }
    }

    /**
     * Names used in logs; RCS_NONE throws.
     */
    private String rcsDisplayName(RcsType type)
    {
        switch (type)
        {
        case RCS_EXPLICIT_EXTERNAL:
            return "ExplicitExternalRCS";
        case RCS_EMBEDDED:
            return "eRCS";
        case RCS_SAMSUNG:
            return "SamsungRCS";
        case RCS_VIEW:
            return "vRCS";
        case RCS_EXTERNAL:
            return "ExternalRCS";
        case RCS_ROOTED:
            return "suRCS";
        }

        throw new IllegalArgumentException("Not an RCS");
    }

    /**
     * Class names for the four kinds loaded in-process by reflection; the two external kinds and
     * RCS_NONE throw.
     */
    private String internalRcsClassName(RcsType type)
    {
        switch (type)
        {
        case RCS_EMBEDDED:
            return "com.lantarex.android.remote.embedded.EmbeddedRemoteControl";
        case RCS_SAMSUNG:
            return "com.lantarex.android.remote.samsung.SamsungRemoteControl";
        case RCS_VIEW:
            return "com.lantarex.android.remote.view.ViewRemoteControl";
        case RCS_ROOTED:
            return "com.lantarex.android.remote.rooted.RootedRemoteControl";
        }

        throw new IllegalArgumentException("Not an internal RCS");
    }

    /**
     * Asks the service kind whether it can inject motion and key events. A null reply, from an
     * unavailable service or an unrecognised request, counts as both supported, and an absent key
     * defaults to true.
     */
    private InjectionSupport queryInjectionSupport(RcsType type)
    {
        Bundle req = new Bundle();
        req.putInt("v", 1);
        Bundle result = null;

        switch (type)
        {
        case RCS_EXPLICIT_EXTERNAL:
        case RCS_EXTERNAL:
            result = RemoteControl.customStaticRequest(
                    context,
                    "com.lantarex.injectionSupport",
                    req);
            break;
        case RCS_EMBEDDED:
        case RCS_SAMSUNG:
        case RCS_VIEW:
        case RCS_ROOTED:
            result = customStaticRequestFor(
                    type,
                    "com.lantarex.injectionSupport",
                    req);
            break;
        default:
            throw new IllegalArgumentException("Not an RCS");
        }

        if (result == null)
        {
            return new InjectionSupport(true, true);
        }
        return new InjectionSupport(
                result.getBoolean("motion", true),
                result.getBoolean("key", true));
    }

    /**
     * Invokes the class's static customStaticRequest by reflection; reflection failures are
     * logged, NoSuchMethodException silently, and return null.
     */
    private Bundle customStaticRequestFor(RcsType type, String code, Bundle data)
    {
        String name = rcsDisplayName(type);
        String clazz = internalRcsClassName(type);

        try
        {
            Class<?> rcsClass = Class.forName(clazz);
            Method customStaticRequest = rcsClass.getMethod(
                    "customStaticRequest",
                    Context.class,
                    String.class,
                    Bundle.class);

            return (Bundle) customStaticRequest.invoke(null, context, code, data);
        }
        catch (ClassNotFoundException e)
        {
            logger.info("Failed to find class for " + name);
        }
        catch (NoSuchMethodException e)
        {
        }
        catch (SecurityException e)
        {
            logger.info("Failed due to security for " + name);
        }
        catch (IllegalAccessException e)
        {
            logger.info("Failed due to access exception for " + name);
        }
        catch (InvocationTargetException e)
        {
            logger.info("Failed due to ite for " + name);
        }
        return null;
    }

    /**
     * Invokes the class's static serviceAvailable by reflection; any reflection failure counts as
     * unavailable.
     */
    private boolean isServiceAvailable(RcsType type)
    {
        String name = rcsDisplayName(type);
        String clazz = internalRcsClassName(type);

        try
        {
            Class<?> rcsClass = Class.forName(clazz);
            Method serviceAvailable = rcsClass.getMethod("serviceAvailable", Context.class);
            return (boolean) serviceAvailable.invoke(null, context);
        }
        catch (ClassNotFoundException e)
        {
            logger.info("Failed to find class for " + name);
        }
        catch (NoSuchMethodException e)
        {
            logger.info("Failed to find method for " + name);
        }
        catch (SecurityException e)
        {
            logger.info("Failed due to security for " + name);
        }
        catch (IllegalAccessException e)
        {
            logger.info("Failed due to access exception for " + name);
        }
        catch (InvocationTargetException e)
        {
            logger.info("Failed due to ite for " + name);
        }
        return false;
    }

    private void notifyRcsAvailability(final int err)
    {
        postCallback(new RemoteControlAvailableCallback(this, err));
    }

    /**
     * Allowed only while disconnected. A background thread rebuilds the list in priority order,
     * checking the explicit kind only when a package is set and the rooted kind only below Android
     * M, then posts 64 if nothing was found and 0 otherwise.
     */
    public void checkRemoteControlAvailable()
            throws VncException
    {
        requireState(VncServerState.VNC_STATE_DISCONNECTED);

        new Thread("CheckRCS") {
            public void run()
            {
                remoteControlInfos = new ArrayList<VncRemoteControlInfo>();

                for (RcsType type : rcsPriorityOrder)
                {
                    logger.info("Checking availability of: " + rcsDisplayName(type));
                    boolean available = false;

                    switch (type)
                    {
                    case RCS_EXPLICIT_EXTERNAL:
                        available = remoteControlPackage != null &&
                                RemoteControl.serviceAvailable(context, remoteControlPackage);
                        break;
                    case RCS_EMBEDDED:
                    case RCS_SAMSUNG:
                    case RCS_VIEW:
                        available = isServiceAvailable(type);
                        break;
                    case RCS_ROOTED:
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
                        {
                            break;
                        }
                        available = isServiceAvailable(type);
                        break;
                    case RCS_EXTERNAL:
                        available = RemoteControl.serviceAvailable(context);
                        break;
                    }

                    if (available)
                    {
                        logger.info("Available: " + rcsDisplayName(type));
                        remoteControlInfos.add(new RemoteControlInfoImpl(type, queryInjectionSupport(type)));
                    }
                }

                notifyRcsAvailability(remoteControlInfos.isEmpty() ? 64 : 0);
            }
        }.start();
    }

    /**
     * null until a check has run; otherwise an unmodifiable view of the last list.
     */
    public List<VncRemoteControlInfo> getRemoteControlInfo()
            throws VncException
    {
        requireState(VncServerState.VNC_STATE_DISCONNECTED);
        List<VncRemoteControlInfo> infos = remoteControlInfos;
        if (infos == null)
        {
            return null;
        }
        return Collections.unmodifiableList(infos);
    }

    /**
     * Only objects from getRemoteControlInfo are accepted; the change applies from the next
     * tryNextRcs.
     */
    public void blacklistRemoteControl(VncRemoteControlInfo remoteControl, boolean blacklisted)
            throws VncException
    {
        requireState(VncServerState.VNC_STATE_DISCONNECTED);
        Objects.requireNonNull(remoteControl, "remoteControl may not be null");
        if (!(remoteControl instanceof RemoteControlInfoImpl))
        {
            throw new IllegalArgumentException("remoteControl must be an object returned by getRemoteControlInfo()");
        }

        RcsType type = ((RemoteControlInfoImpl) remoteControl).getRcsType();
        if (blacklisted)
        {
            logger.info("Blacklisting " + rcsDisplayName(type));
            blacklistedRcs.add(type);
        }
        else
        {
            logger.info("Making sure " + rcsDisplayName(type) + " is not blacklisted");
            blacklistedRcs.remove(type);
        }
    }

    /**
     * The four reregister methods replay registrations kept in Java into the native core; each
     * failure is logged and skipped. completeSetup calls them after initialize.
     */
    private void reregisterLicenses()
    {
        Iterator<String> which = licenseSerials.iterator();
        while (which.hasNext())
        {
            try
            {
                imp.addDescription(which.next());
            }
            catch (VncLicenseNotValidException e)
            {
                logger.severe("Failed to re-register item with serial: " + Arrays.toString(e.getSerialNumber()));
            }
            catch (VncException e)
            {
                logger.severe("Failed to re-register item with err: " + e.errorCode);
            }
        }
    }

    /**
     * Unless feature 498 is set, starts a periodic OLC check in the environment chosen by feature
     * 499; the result is only logged.
     */
    public void allLicensesAdded()
            throws VncLicenseNotValidException, VncException
    {
        boolean olcDisabled = localFeatureCheck(new int[]{
                498
        });
        boolean olcStaging = localFeatureCheck(new int[]{
                499
        });
        if (olcDisabled)
        {
            logger.info("Skipping pre-connect check as OLC is disabled");
        }
        else
        {
            logger.info("Performing pre-connect OLC check");

            Environment env = olcStaging ? Environment.STAGING : Environment.PRODUCTION;

            imp.performCheck(
                    env,
                    CheckType.PERIODIC,
                    new NativeServerCore.Callback() {
                        @Override
                        public void onSuccess()
                        {
                            logger.info("OLC pre-connect check succeeded");
                        }

                        @Override
                        public void onFailure(ServerFailureReason failureReason)
                        {
                            logger.info("OLC pre-connect check failed: " + failureReason.label);
                        }
                    });
        }
    }

    public String getLicenseExpiryDate()
            throws VncException
    {
        return imp.getLicenseExpiryDate();
    }

    /**
     * Allowed only in state 0. The serial is recorded only after the native core accepts it, so
     * replays contain only accepted serials; the returned bytes come from the native core.
     */
    public byte[] addLicense(String serialNumber)
            throws VncLicenseNotValidException, VncException
    {
        requireState(0);
        byte sn[];
        try
        {
            sn = imp.addDescription(serialNumber);
            licenseSerials.add(serialNumber);
            logger.info(hiddenTermCapitalized + " " + formatSerial(sn) + " added successfully.");
            return sn;
        }
        catch (VncLicenseNotValidException e)
        {
            if (e.getSerialNumber() == null)
                logger.info("A " + hiddenTerm + " could not be added because it is not valid.");
            else
                logger.info(hiddenTermCapitalized + " " + formatSerial(e.getSerialNumber()) + " could not be added because it is not valid.");
            throw e;
        }
        catch (VncException e)
        {
            logger.info("A " + hiddenTerm + " could not be added because it is not valid.");
            throw e;
        }
    }

    private void reregisterLicenseFeatures()
    {
        Iterator<Pair<Integer, byte[]>> which = licenseFeatures.iterator();
        while (which.hasNext())
        {
            Pair<Integer, byte[]> p = which.next();
            try
            {
                imp.addDescriptionFeature(p.first, p.second);
            }
            catch (VncException e)
            {
                logger.severe("Failed to re-register feature " + p.first + " with error: " + e.errorCode);
            }
        }
    }

    /**
     * subId must be exactly 16 bytes; the pair is recorded after the native core accepts it,
     * keeping the caller's array.
     */
    public void addLicenseFeature(int featureId, byte[] subId)
            throws VncException
    {
        requireState(0);
        if (subId == null || subId.length != 16)
        {
            throw new VncException(60);
        }

        imp.addDescriptionFeature(featureId, subId);
        licenseFeatures.add(new Pair<Integer, byte[]>(featureId, subId));
    }

    private void reregisterProvidedFeatures()
    {
        Iterator<Integer> which = providedFeatures.iterator();
        while (which.hasNext())
        {
            Integer id = which.next();
            try
            {
                imp.provideDescriptionFeature(id);
            }
            catch (VncException e)
            {
                logger.severe("Failed to re-register provides for " + id + " with error: " + e.errorCode);
            }
        }
    }

    /**
     * Recorded after the native core accepts it, for replay by completeSetup.
     */
    public void provideLicenseFeature(int featureId)
            throws VncException
    {
        requireState(0);
        imp.provideDescriptionFeature(featureId);
        providedFeatures.add(featureId);
    }

    /**
     * A null or empty list throws error 60 before the native core is asked.
     */
    public boolean localFeatureCheck(int[] featureIds)
            throws VncException
    {
        if (featureIds == null || featureIds.length < 1)
        {
            logger.severe("Local feature check requested with blank featureId list.");
            throw new VncException(60);
        }
        return imp.localFeatureCheck(featureIds);
    }

    /**
     * The map is cleared first because each re-registration returns a new native id; the key given
     * to the app stays the same.
     */
    private void reregisterRemoteFeatureChecks()
    {
        remoteFeatureByRuntimeId.clear();

        Iterator<RemoteFeatureCheck> which = remoteFeatureChecks.iterator();
        while (which.hasNext())
        {
            RemoteFeatureCheck r = which.next();
            try
            {
                int runtimeFeatureId = imp.addRemoteFeatureCheck(r.featureIds);
                remoteFeatureByRuntimeId.put(runtimeFeatureId, r);
            }
            catch (VncException e)
            {
                logger.severe("Failed to re-register remote feature check " + r.runtimeFeatureKey + " with err " + e.errorCode);
            }
        }
    }

    /**
     * Allowed only in state 0. The returned key is the check's position in the list, so the first
     * check gets 0 and the second 1; the listener later receives this key, not the native id.
     */
    public int addRemoteFeatureCheck(int[] featureIds, VncRemoteFeatureCheckListener listener)
            throws VncException
    {
        requireState(0);
        if (featureIds == null || featureIds.length < 1 || listener == null)
        {
            throw new VncException(60);
        }

        int key = remoteFeatureChecks.size();
        RemoteFeatureCheck check = new RemoteFeatureCheck(listener, featureIds, key);
        int runtimeId = imp.addRemoteFeatureCheck(check.featureIds);
        remoteFeatureByRuntimeId.put(runtimeId, check);
        remoteFeatureChecks.add(check);
        return key;
    }

    protected void onRemoteFeatureSucceeded(int runtimeFeatureId, int multiplicity)
    {
        RemoteFeatureCheck r = remoteFeatureByRuntimeId.get(runtimeFeatureId);
        if (r != null)
        {
            r.listener.remoteFeatureCheckSucceeded(this, r.runtimeFeatureKey, multiplicity);
            return;
        }
        logger.severe("Failed to find mapping for feature check with runtime id: " + runtimeFeatureId);
    }


    /**
     * Returns the listener's answer, or true when no check matches the id.
     */
    protected boolean onRemoteFeatureFailed(int runtimeFeatureId)
    {
        RemoteFeatureCheck r = remoteFeatureByRuntimeId.get(runtimeFeatureId);
        if (r != null)
        {
            return r.listener.remoteFeatureCheckFailed(this, r.runtimeFeatureKey);
        }
        logger.severe("Failed to find mapping for feature check with runtime id: " + runtimeFeatureId);
        return true;
    }

    /**
     * A single 497, 498 or 499 is one of the OLC switches that connect queries and is only logged.
     * Otherwise the ids are listed in a log message; ending the session is not handled here.
     */
    protected void onFeatureUnsupported(int[] offending, boolean fatal)
    {
        if (offending.length == 1 && (offending[0] == 497 || offending[0] == 498 || offending[0] == 499))
        {
            logger.info("Feature " + offending[0] + " is disabled");
            return;

        }

        StringBuilder msg = new StringBuilder();
        msg.append(
                "The following features are not " + hiddenTerm + "d: ");
        if (offending.length == 0)
        {
            msg.append("unknown features");
        }
        else
        {
            for (int i = 0; i < offending.length; ++i)
            {
                msg.append(offending[i]);
                if (i + 1 < offending.length)
                {
                    msg.append(", ");
                }
            }
        }
        if (fatal)
        {
            msg.append(". This session will now terminate.");
        }
        else
        {
            msg.append(". These features will not be available in this session.");
        }
        logger.info(msg.toString());
    }

    protected void onLicenseExpired(final byte serial[])
    {
        logger.info(hiddenTermCapitalized + " " + formatSerial(serial) + " has expired.");
    }

    /**
     * Does nothing unless the chosen service is of the kind tested; the body goes under an empty
     * key in a request with an empty type, and any failure, including an absent service, is only
     * logged.
     */
    protected void sendSamsungRequest(String requestBody)
    {
        if (rcsType != RcsType.RCS_SAMSUNG)
        {
            return;
        }
        try
        {
            Bundle data = new Bundle();
            data.putString("", requestBody);
            remoteControl.customRequest("", data);
        }
        catch (RemoteControl.ServiceExitedException e)
        {
            logger.log(Level.SEVERE, "RemoteControlService exited when queried with customRequest", e);
        }
        catch (Throwable t)
        {
            logger.log(Level.SEVERE, "RemoteControlService threw unexpected error in customRequest", t);
        }
    }

    /**
     * Prints the first 16 bytes as 8-4-4-4-12 lowercase hex; Formatter prints a negative byte as
     * its unsigned value, so 0xAB prints "ab". Fewer than 16 bytes throw, and null gives a
     * placeholder.
     */
    private static String formatSerial(byte[] serial)
    {
        if (serial == null)
        {
            return "'unknown serial'";
        }
        Formatter f = new Formatter();
        f.format("%02x%02x%02x%02x-%02x%02x-%02x%02x-%02x%02x-%02x%02x%02x%02x%02x%02x", serial[0], serial[1], serial[2], serial[3], serial[4], serial[5], serial[6], serial[7], serial[8], serial[9], serial[10], serial[11], serial[12], serial[13], serial[14], serial[15]);
        return f.toString();
    }

    /**
     * Removes and forgets the display-state registration, if one is held.
     */
    private void unregisterDisplayListener()
    {
        ScreenStateMonitor.ScreenStateListener registration = pendingDisplayRegistration;
        if (registration != null)
        {
            displayManager.removeListener(registration);
            pendingDisplayRegistration = null;
        }
    }

    /**
     * Saved data is fetched from the app outside the imp lock; then the native core is initialised
     * with a product string built from Build, the native library directory and that data, and the
     * four registration kinds are replayed in this order.
     */
    void completeSetup()
    {
        String freeStorage = null;
        if (callbackHandler != null)
        {
            freeStorage = callbackHandler.getDataCb(0);
        }
        synchronized (imp)
        {
            ApplicationInfo appInfo = context.getApplicationInfo();
            String productId = "Android " + Build.DISPLAY + " (SDK_INT = " + Build.VERSION.SDK_INT + ")";
            imp.initialize(productId, Build.MANUFACTURER, Build.MODEL, appInfo.nativeLibraryDir, freeStorage);

            reregisterLicenses();
            reregisterLicenseFeatures();
            reregisterProvidedFeatures();
            reregisterRemoteFeatureChecks();
        }
    }

    /**
     * Each of the three H.264 helpers below returns false or does nothing when no encoder is set.
     */
    public boolean isH264EncoderReady()
    {
        final ExternalH264Encoder enc = h264Encoder.get();
        if (enc != null)
        {
            return enc.isStarted();
        }
        return false;
    }

    public boolean isH264EncoderActive()
    {
        final ExternalH264Encoder enc = h264Encoder.get();
        if (enc != null)
        {
            return enc.isDirectCaptureActive();
        }
        return false;
    }

    public void setH264Enabled(boolean enabled)
    {
        final ExternalH264Encoder enc = h264Encoder.get();
        if (enc != null)
        {
            enc.setEnabled(enabled);
        }
    }

    /**
     * Releases native session state and returns rotation mode to UNKNOWN so the next service is
     * probed again.
     */
    void resetSession()
    {
        imp.release();
        viewportTracker.reset();
        rotationMode = RotationMode.UNKNOWN;
        ExternalH264Encoder enc = h264Encoder.get();
        if (enc != null)
        {
            enc.reset();
        }
        largeDisplay.set(false);
        sessionActive = false;
    }

    /**
     * Back to no scaling, no requested size and no known orientation or overrides.
     */
    void resetScalingState()
    {
        scalingMode = ScalingMode.DISABLED;
        scaler.disable();
        scaledWidth = 0;
        scaledHeight = 0;
        scalingVariableAspect = false;
        lastOrientation = -1;
        lastRotation = -1;
        overrideOrientation = -1;
        overrideRotation = -1;
    }

    void resetViewport()
    {
        viewport = new ViewportPair(new Rect(), new Rect());
        pendingViewport = null;
    }

    /**
     * Clearing the stored size lets requestScaling act on later requests.
     */
    void resetClientSize()
    {
        clientDesktopWidth = 0;
        clientDesktopHeight = 0;
    }

    void resetViewerSupport()
    {
        viewerSupportsH264 = false;
    }

    /**
     * Adopts a pending viewport. A PENDING scaling request is replayed here; largeDisplay needs
     * more than 1280x720 in both axes, so 1920x1080 is large and 1280x720 is not. The mode is set
     * to DISABLED first; without a service, requestScaling sets PENDING again.
     */
    void applyPendingViewport()
    {
        if (pendingViewport != null)
        {
            viewport = pendingViewport;
            pendingViewport = null;
        }
        if (scalingMode == ScalingMode.PENDING)
        {
            largeDisplay.set(scaledWidth > 1280 && scaledHeight > 720);
            scalingMode = ScalingMode.DISABLED;
            requestScaling(scaledWidth, scaledHeight, scalingVariableAspect);
        }
    }

    /**
     * Only in synchronous mode: polls DeviceInfo about every 10 ms and requests a device-info
     * refresh when the orientation changes, never on the first sample. The loop ends when the
     * service goes, when rotationThread is replaced or cleared, on interrupt, or on a service
     * error.
     */
    void startRotationMonitor()
    {
        if (rotationMode == RotationMode.SYNCHRONOUS)
        {
            rotationThread = new Thread() {
                private int previousOrientation = -1;

                public void run()
                {
                    while (remoteControl != null && rotationThread == this)
                    {
                        checkOrientation();
                        try
                        {
                            synchronized (this)
                            {
                                wait(10L);
                            }
                        }
                        catch (InterruptedException ex)
                        {
                            break;
                        }
                    }
                }

                private void checkOrientation()
                {
                    RemoteControl svc = remoteControl;
                    RemoteControl.DeviceInfo info;
                    if (svc != null)
                    {
                        try
                        {
                            if ((info = svc.getDeviceInfo()) == null)
                            {
                                return;
                            }
                        }
                        catch (RemoteControl.ServiceExitedException e)
                        {
                            rotationThread = null;
                            return;
                        }
                        catch (NullPointerException ex)
                        {
                            rotationThread = null;
                            return;
                        }
                        catch (Throwable ex)
                        {
                            logger.log(Level.SEVERE, "Unexpected exception in rthread", ex);
                            rotationThread = null;
                            return;
                        }

                        if (previousOrientation != -1 && info.displayOrientation != previousOrientation)
                        {
                            notifyDeviceInfoChanged();
                        }
                        previousOrientation = info.displayOrientation;
                    }
                }
            };
            rotationThread.start();
        }
    }

    /**
     * The field is cleared before the interrupt so the loop's own check also ends it.
     */
    void stopRotationMonitor()
    {
        Thread t = rotationThread;
        rotationThread = null;
        if (t != null)
        {
            t.interrupt();
        }
    }

    /**
     * These two push settings stored in Java into the native core and do nothing when none was
     * set.
     */
    void reapplyServerKey()
            throws VncException
    {
        if (serverKey != null)
        {
            imp.setServerKey(serverKey);
        }
    }

    void reapplyDesktopName()
    {
        if (desktopName != null)
        {
            imp.setDesktopName(desktopName);
        }
    }

    /**
     * A non-zero native result is thrown as that error code.
     */
    void applySecurityParams()
            throws VncException
    {
        int err = imp.negotiateSecurity(encryptionEnabled, authTypes);
        if (err != 0)
        {
            throw new VncException(err, "Invalid security parameters.");
        }
    }

    /**
     * Created only when feature 1 is on.
     */
    void initClipboardBridge()
    {
        if (clipboardEnabled)
        {
            clipboardBridge = ClipboardBridge.create(this, context);
        }
    }

    void releaseClipboardBridge()
    {
        ClipboardBridge bridge = clipboardBridge;
        if (bridge != null)
        {
            bridge.release();
            clipboardBridge = null;
        }
    }

    void setState(int newState)
    {
        state = newState;
    }

    /**
     * connectionCancelled stops waitForRemoteControl from moving on to the next service, so status 1
     * is reported as error 3.
     */
    void signalConnectionFailed()
    {
        synchronized (stateLock)
        {
            connectionStatus = 1;
            connectionCancelled = true;
            stateLock.notifyAll();
        }
    }

    /**
     * Without a mapped descriptor nothing happens. Service errors are ignored, and the descriptor
     * is closed afterwards either way.
     */
    void releaseFrameBuffer()
    {
        if (getFrameBufferFileDescriptor() == null)
        {
            return;
        }

        synchronized (stateLock)
        {
            RemoteControl rc = remoteControl;
            if (rc != null)
            {
                try
                {
                    rc.releaseFrameBuffer();
                }
                catch (RemoteControl.ServiceExitedException ignore)
                {
                }
                catch (IllegalStateException ignore)
                {
                }
                catch (Throwable ex)
                {
                    logger.log(Level.SEVERE, "Unknown exception when attempting to release framebuffer", ex);
                }
            }
        }

        setFrameBufferFd(null);
    }

    /**
     * Under stateLock. With remote control enabled, the service is kept; only the cached desktop
     * rect is dropped and the candidate order is left as is. Otherwise listeners are told of the
     * detach, the service is released, the generation bumped, and the candidate order restarted.
     */
    void releaseRemoteControl()
    {
        synchronized (stateLock)
        {
            if (remoteControl != null){
                if(!remoteControlEnabled){
                    Iterator<RemoteControlListener> comp = sessionComponents.iterator();
                    while (comp.hasNext())
                    {
                        comp.next().onRemoteControlDetached();
                    }

                    try
                    {
                        remoteControl.release();
                    }
                    catch (IllegalStateException ignore)
                    {
                    }
                    catch (Throwable ex)
                    {
                        logger.log(Level.SEVERE, "Unexpected error in release", ex);
                    }
                    fbRect = null;
                    remoteControl = null;
                    rcsGeneration.incrementAndGet();
                    remoteControlBound = false;

                }
                else {
                    fbRect = null;
                    return;
                }
            }
            rcsCandidates = rcsPriorityOrder.iterator();
        }
    }

    /**
     * Loads the kind's class, returns null unless its serviceAvailable says yes, then calls its
     * static getRemoteControl with fresh callbacks. Reflection failures return null.
     */
    private RemoteControl createRemoteControl(RcsType type)
    {
        String name = rcsDisplayName(type);
        String clazz = internalRcsClassName(type);

        try
        {
            Class<?> rcsClass = Class.forName(clazz);
            Method serviceAvailable = rcsClass.getMethod("serviceAvailable", Context.class);

            Boolean isAvailable = (Boolean) serviceAvailable.invoke(null, context);
            if (!isAvailable)
            {
                return null;
            }

            logger.info("Connecting to " + name);
            Method getRemoteControl = rcsClass.getMethod(
                    "getRemoteControl",
                    Context.class,
                    RemoteControl.ICallbacks.class,
                    RemoteControl.ICustomCallbacks.class);

            RemoteControlCallbacks cb = createRemoteControlCallbacks();
            return (RemoteControl) getRemoteControl.invoke(null, context, cb, cb);
        }
        catch (ClassNotFoundException e)
        {
            logger.info("Failed to find class for " + name);
        }
        catch (NoSuchMethodException e)
        {
            logger.info("Failed to find method for " + name);
        }
        catch (SecurityException e)
        {
            logger.info("Failed due to security for " + name);
        }
        catch (IllegalAccessException e)
        {
            logger.info("Failed due to access exception for " + name);
        }
        catch (InvocationTargetException e)
        {
            logger.info("Failed due to ite for " + name);
        }
        return null;
    }

    /**
     * Each call makes a new generation, so callbacks from any earlier service stop matching.
     */
    private RemoteControlCallbacks createRemoteControlCallbacks()
    {
        long gen = rcsGeneration.incrementAndGet();
        return new RemoteControlCallbacks(gen, this);
    }

    /**
     * Connects to the kind in rcsType, leaving remoteControl null on failure. The explicit kind
     * needs a package; if getting an external service throws, whatever service the field still
     * holds is released and the generation bumped.
     */
    private void connectToCurrentRcs()
    {
        logger.info("Considering connecting to " + rcsDisplayName(rcsType));

        switch (rcsType)
        {
        case RCS_EXPLICIT_EXTERNAL:
            if (remoteControlPackage != null)
            {
                logger.info("Connecting to explicit RCS");
                try
                {
                    RemoteControlCallbacks cb = createRemoteControlCallbacks();
                    remoteControl = RemoteControl.getRemoteControl(context, cb, cb, remoteControlPackage);
                }
                catch (Throwable ex)
                {
                    logger.log(Level.SEVERE, "Failed to connect to explicit RCS", ex);
                    RemoteControl rc = remoteControl;
                    if (rc != null)
                    {
                        try
                        {
                            rc.release();
                        }
                        catch (Throwable e)
                        {
                            logger.log(Level.SEVERE, "Failed to cleanup after failure", e);
                        }
                        remoteControl = null;
                        rcsGeneration.incrementAndGet();
                    }
                }
            }
            break;
        case RCS_EMBEDDED:
        case RCS_SAMSUNG:
        case RCS_VIEW:
        case RCS_ROOTED:
            remoteControl = createRemoteControl(rcsType);
            break;
        case RCS_EXTERNAL:
            logger.info("Connecting to external RCS");
            try
            {
                RemoteControlCallbacks cb = createRemoteControlCallbacks();
                remoteControl = RemoteControl.getRemoteControl(context, cb, cb);
            }
            catch (Throwable ex)
            {
                logger.log(Level.SEVERE, "Failed to connect to RCS", ex);
                RemoteControl rc = remoteControl;
                if (rc != null)
                {
                    try
                    {
                        rc.release();
                    }
                    catch (Throwable e)
                    {
                        logger.log(Level.SEVERE, "Failed to cleanup after failure", e);
                    }
                    remoteControl = null;
                    rcsGeneration.incrementAndGet();
                }
            }
            break;
        default:
            throw new IllegalArgumentException("Not an RCS");
        }
    }

    /**
     * Takes stateLock around tryNextRcs; callers that already hold it re-enter.
     */
    private void advanceRcs()
    {
        synchronized (stateLock)
        {
            tryNextRcs();
        }
    }

    /**
     * Caller holds stateLock. Clears the cancel flag. With no candidates left, success becomes
     * unavailable while an earlier error is kept. Otherwise status -1 marks the wait for a
     * callback, the current service is released, and kinds are taken in order, skipping
     * blacklisted ones, until one connects. With no package set, no in-process classes and the
     * external service installed, the loop passes the first three kinds and connects the external
     * one.
     */
    private void tryNextRcs()
    {
        connectionCancelled = false;

        if (!rcsCandidates.hasNext())
        {
            if (connectionStatus == RemoteControlServiceCodes.RC_SUCCESS)
            {
                connectionStatus = RemoteControlServiceCodes.RC_SERVICE_UNAVAILABLE;
            }
            return;
        }

        connectionStatus = -1;

        RemoteControl rc = remoteControl;
        if (rc != null)
        {
            try
            {
                rc.release();
            }
            catch (Throwable ex)
            {
                logger.log(Level.SEVERE, "Failed to cleanup after RCS failure", ex);
            }
            remoteControl = null;
            rcsGeneration.incrementAndGet();
        }

        while (remoteControl == null && rcsCandidates.hasNext())
        {
            rcsType = rcsCandidates.next();

            if (blacklistedRcs.contains(rcsType))
            {
                logger.info(rcsDisplayName(rcsType) + " blacklisted, skipping");
                continue;
            }

            connectToCurrentRcs();
        }

        if (remoteControl != null)
        {
            logger.info("Attempting to use " + rcsDisplayName(rcsType));
            rcsSession = new InputInjector(context, remoteControl, null, imp);
        }
        else
        {
            connectionStatus = RemoteControlServiceCodes.RC_SERVICE_UNAVAILABLE;
            rcsSession = null;
        }
    }

    /**
     * Starts a connection only when there is no service; true if one is now held, though its
     * status callback may still be pending.
     */
    boolean ensureRemoteControl()
    {
        synchronized (stateLock)
        {
            if (remoteControl == null)
            {
                advanceRcs();
            }
            return remoteControl != null;
        }
    }

    RemoteControl getRemoteControl()
    {
        return remoteControl;
    }

    /**
     * Waits on stateLock, releasing it so onConnectionStatus can deliver, until the current
     * service reports; each round allows 10 seconds in total, so a wake after 3 s waits 7 s more.
     * On timeout the same kind is reconnected and given a fresh 10 s. Any failure, including a
     * failed reconnection, moves to the next kind unless cancelled; once kinds run out the last
     * status is mapped to an error, and only success returns the service.
     */
    RemoteControl waitForRemoteControl()
            throws VncException
    {
        synchronized (stateLock)
        {
            while (true)
            {
                long totalWait = 0;
                if (connectionStatus < 0)
                {
                    long started = SystemClock.uptimeMillis();
                    boolean timedOut = false;

                    while (connectionStatus < 0)
                    {
                        try
                        {
                            stateLock.wait(10000L - totalWait);
                            totalWait = SystemClock.uptimeMillis() - started;

                            if (totalWait < 10000L)
                            {
                                continue;
                            }

                            if (connectionStatus >= 0)
                            {
                                continue;
                            }
                            timedOut = true;
                            break;
                        }
                        catch (InterruptedException ex)
                        {
                            throw new VncException(VncServerCoreErrors.VNCSERVER_ERR_INTERNAL_ERROR);
                        }
                    }

                    if (timedOut)
                    {
                        logger.warning("Timeout waiting for connectionStatus callback from RCS. Attempting reconnection.");
                        RemoteControl rc = remoteControl;
                        if (rc != null)
                        {
                            try
                            {
                                rc.release();
                            }
                            catch (Throwable ex)
                            {
                                logger.log(Level.SEVERE, "Failed to cleanup after RCS connection timeout", ex);
                            }
                            remoteControl = null;
                            rcsGeneration.incrementAndGet();
                        }
                        // Only the current kind is retried here; moving to the next kind happens
                        // in the failure check below.
                        connectToCurrentRcs();
                        if (remoteControl != null)
                        {
                            logger.info("Reconnecting to " + rcsDisplayName(rcsType));
                            rcsSession = new InputInjector(context, remoteControl, null, imp);
                            continue;
                        }
                        logger.info("Reconnection to " + rcsDisplayName(rcsType) + " failed");
                        connectionStatus = RemoteControlServiceCodes.RC_SERVICE_UNAVAILABLE;
                        rcsSession = null;
                    }
                }

                // A failure moves on to the next candidate only when connectionCancelled is clear.
                // signalConnectionFailed sets that flag with status 1, so a reset makes this
                // method throw error 3 instead of trying further services.
                if (connectionStatus != RemoteControlServiceCodes.RC_SUCCESS && !connectionCancelled)
                {
                    logger.info(rcsDisplayName(rcsType) + " failed with error " + connectionStatus);
                    advanceRcs();
                }

                if (connectionStatus < 0)
                {
                    continue;
                }

                if (connectionStatus == RemoteControlServiceCodes.RC_SERVICE_UNAVAILABLE)
                {
                    throw new VncException(VncServerCoreErrors.VNCSERVER_ERR_UNABLE_TO_START_SERVICE);
                }

                if (connectionStatus == RemoteControlServiceCodes.RC_PERMISSION_DENIED)
                {
                    throw new VncException(VncServerCoreErrors.VNCSERVER_ERR_PERMISSIONS);
                }

                if (connectionStatus == RemoteControlServiceCodes.RC_DEVICE_ADMIN_NOT_ENABLED)
                {
                    throw new VncException(VncServerCoreErrors.VNCSERVER_ERR_PERMISSIONS);
                }

                if (connectionStatus == RemoteControlServiceCodes.RC_SERVICE_ITSELF_LACKING_PERMISSIONS)
                {
                    throw new VncException(VncServerCoreErrors.VNCSERVER_ERR_RCS_LACKS_PERMISSIONS);
                }

                if (connectionStatus == RemoteControlServiceCodes.RC_SERVICE_LACKING_OTHER_OS_FACILITIES)
                {
                    throw new VncException(VncServerCoreErrors.VNCSERVER_ERR_ENVIRONMENT);
                }

                if (connectionStatus != RemoteControlServiceCodes.RC_SUCCESS)
                {
                    throw new VncException(VncServerCoreErrors.VNCSERVER_ERR_INTERNAL_ERROR);
                }

                logger.info("Using " + rcsDisplayName(rcsType));
                return remoteControl;
            }
        }
    }

    /**
     * Completes the set-up of the connected RemoteControl service; does nothing if this
     * has already been done.
     */
    void initRemoteControlSession()
            throws VncException
    {
        synchronized (stateLock)
        {
            // Already bound to this service: nothing to do.
            if (remoteControlBound)
            {
                return;
            }

            try
            {
                // Failure here is fatal: an exited service or an IllegalStateException aborts
                // set-up with a VncException.
                BinaryAcceleration.apply(context, remoteControl);
            }
            catch (RemoteControl.ServiceExitedException e)
            {
                logger.log(Level.SEVERE, "RemoteControlService exited when queried with customClientRequest", e);
                throw new VncException(VncServerCoreErrors.VNCSERVER_ERR_INTERNAL_ERROR);
            }
            catch (IllegalStateException ex)
            {
                logger.log(Level.SEVERE, "Fatal - binary acceleration failed");
                throw new VncException(3);
            }
            // Probed once per session; a null reply, an unsupported answer or an unexpected error
            // selects polling, only a supported answer selects service-driven notification, and an
            // exited service aborts.
            if (rotationMode == RotationMode.UNKNOWN)
            {
                try
                {
                    Bundle result = remoteControl.customRequest("com.lantarex.asyncRotationNotifier", null);
                    if (result == null)
                    {
                        logger.severe("Warning - Installed RemoteControlServer does not support com.lantarex.asyncRotationNotifier custom request.");
                        rotationMode = RotationMode.SYNCHRONOUS;
                    }
                    else if (!result.getBoolean("supported"))
                    {
                        logger.severe("Warning - Installed RemoteControlServer does not support aynchronous rotation notification.");
                        rotationMode = RotationMode.SYNCHRONOUS;
                    }
                    else
                    {
                        logger.info("RemoteControlService supports asynchronous rotation notification");
                        rotationMode = RotationMode.ASYNCHRONOUS;
                    }
                }
                catch (RemoteControl.ServiceExitedException e)
                {
                    logger.log(Level.SEVERE, "RemoteControlService exited when queried with customClientRequest", e);
                    throw new VncException(VncServerCoreErrors.VNCSERVER_ERR_INTERNAL_ERROR);
                }
                catch (Throwable ex)
                {
                    logger.log(Level.SEVERE, "RemoteControlService threw unexpected error in customClientRequest", ex);
                    rotationMode = RotationMode.SYNCHRONOUS;
                }
            }

            // Asks the service to rotate the framebuffer; every answer is only logged, and only an
            // exited service aborts.
            try
            {
                Bundle data = new Bundle();
                data.putInt("v", 1);
                data.putBoolean("enable", true);
                Bundle result = remoteControl.customClientRequest("com.lantarex.rotateFramebuffer", data);
                if (result == null)
                {
                    logger.info("RemoteControlService does not recognise framebuffer rotation.");
                }
                else if (result.getBoolean("enabled"))
                {
                    logger.info("RemoteControlService supports framebuffer rotation.");
                }
                else
                {
                    logger.info("RemoteControlService does not support framebuffer rotation.");
                }
            }
            catch (RemoteControl.ServiceExitedException e)
            {
                logger.log(Level.SEVERE, "RemoteControlService exited when queried with customClientRequest", e);
                throw new VncException(VncServerCoreErrors.VNCSERVER_ERR_INTERNAL_ERROR);
            }
            catch (Throwable ex)
            {
                logger.log(Level.SEVERE, "RemoteControlService threw unexpected error in customClientRequest", ex);
            }

            // Lack of motion injection sets native capability 1 to 0 and critical; lack of key
            // injection sets capabilities 3 and 6 to 0 and makes 6 critical. Capability 1 is set
            // to 3 whenever motion is supported or the query failed.
            boolean motionFallback = false;
            try
            {
                InjectionSupport injSupport = queryInjectionSupport(rcsType);
                if (!injSupport.motionSupported)
                {
                    logger.info("RemoteControlService does not support motion injection.");
                    imp.setCapability(1, 0);
                    imp.setCapabilityCritical(1, true);
                    motionFallback = true;
                }
                if (!injSupport.keySupported)
                {
                    logger.info("RemoteControlService does not support key injection.");
                    imp.setCapability(3, 0);
                    imp.setCapability(6, 0);
                    imp.setCapabilityCritical(6, true);
                }
            }
            catch (Throwable ex)
            {
                logger.log(Level.SEVERE, "RemoteControlService threw unexpected error in customClientRequest", ex);
            }

            if (!motionFallback)
            {
                imp.setCapability(1, 3);
            }

            // Listeners are told before the bound flag is set.
            Iterator<RemoteControlListener> comp = sessionComponents.iterator();
            while (comp.hasNext())
            {
                comp.next().onRemoteControlAttached(remoteControl);
            }
            remoteControlBound = true;
        }
    }

    /**
     * ScreenReceiver passes true when the screen turns off and false when it turns on.
     */
    public void setFrozenState(boolean frozen)
    {
        imp.setRemoteKeyAccepted(frozen);
    }

    void refreshDeviceInfo()
            throws RemoteControl.ServiceExitedException, RemoteControl.FrameBufferUnavailableException, VncException
    {
        applyDeviceInfo(remoteControl.getDeviceInfo());
    }

    /**
     * Maps the framebuffer and checks the service's layout fits. The last row needs only width
     * times bytes per pixel, so 1080x2400 at 4 bytes with a 4352-byte stride needs 2399*4352+4320
     * = 10,444,768 bytes. A layout larger than the frame size or the mapping is released and
     * retried once with the freshly reported info; a second failure throws an environment error.
     */
    void applyDeviceInfo(RemoteControl.DeviceInfo info)
            throws RemoteControl.ServiceExitedException, RemoteControl.FrameBufferUnavailableException, VncException
    {
        logger.info("size: " + info.fbWidth + "x" + info.fbHeight +
                " orient: " + info.displayOrientation +
                " pf: " + info.fbPixelFormat);

        Iterator<FrameBufferListener> dispIt = frameBufferListeners.iterator();
        while (dispIt.hasNext())
        {
            dispIt.next().onRemoteControlChanged(remoteControl);
        }
        int retry = 0;

        while (true)
        {
            boolean error = false;
            ++retry;
            RemoteControl.MemoryAreaInformation mem = remoteControl.getFrameBufferFd(info.fbPixelFormat, true);
            setFrameBufferFd(mem.getParcelFd());
            RemoteControl.DeviceInfo mappedInfo = remoteControl.getDeviceInfo();

            int bpp = getBytesPerPixel(mappedInfo);
            int pixFormat = getPixelFormat(mappedInfo);
            int rowLength = getStride(mappedInfo);
            int fbWidth = getFrameWidth(mappedInfo);
            int fbHeight = getFrameHeight(mappedInfo);
            int fbSize = getFrameSize(mappedInfo);
            int mappedSize = mem.getSize();

            logger.info("frameBuffer dimensions: " + fbWidth +
                    "x" + fbHeight + " format: " + pixFormat + " bpp: " + bpp +
                    " stride: " + rowLength + " size: " + fbSize + " mapped size: " + mappedSize);

            int bytesNeeded = (fbHeight - 1) * rowLength + fbWidth * bpp;
            if (bytesNeeded > fbSize)
            {
                logger.severe("RCS reports an fb which doesn't fit");
                error = true;
            }
            else if (bytesNeeded > mappedSize)
            {
                logger.severe("RCS reports an fb which doesn't fit mapped");
                error = true;
            }

            if (error)
            {
                if (retry >= 2)
                {
                    throw new VncException(VncServerCoreErrors.VNCSERVER_ERR_ENVIRONMENT);
                }
                remoteControl.releaseFrameBuffer();
                if (retry < 2)
                {
                    info = mappedInfo;
                    continue;
                }
                return;
            }

            // The mapped size, not the frame size, is given to the native core; the frame size is
            // kept to detect later growth.
            imp.setFrameBuffer(fbWidth, fbHeight, bpp, pixFormat,
                    rowLength, mappedSize, getFrameBufferFileDescriptor());
            mappedFbSize = fbSize;

            // The software scaler is reconfigured for the new mapping; if that fails, scaling
            // turns off and a device-info refresh is requested.
            if (scalingMode == ScalingMode.ENABLED_SOFTWARE)
            {
                if (!scaler.configure(mappedInfo))
                {
                    logger.severe("Failed to update software scaler on remap");
                    scalingMode = ScalingMode.ENABLED_OFF;
                    notifyDeviceInfoChanged();
                }
            }

            updateFrameBuffer(mappedInfo);
            return;
        }
    }

    /**
     * Orientation is updated under imp; listeners are told outside the lock and only when
     * lastOrientation changed.
     */
    public void updateFrameBuffer(RemoteControl.DeviceInfo info)
            throws RemoteControl.ServiceExitedException, RemoteControl.FrameBufferUnavailableException, VncException
    {
        int oldState;
        int newState;

        synchronized (imp)
        {
            oldState = lastOrientation;
            handleDisplayModeUpdate(info);
            newState = lastOrientation;
        }

        if (newState != oldState)
        {
            Iterator<OrientationChangeListener> reps = orientationListeners.iterator();
            while (reps.hasNext())
            {
                OrientationChangeListener rep = reps.next();
                rep.onOrientationChanged(newState);
            }
        }
    }

    void resetRotationCounter()
    {
        attemptCount = 0;
    }

    /**
     * Remaps first if the frame grew. With software scaling, the scaler's view size replaces the
     * frame size, and orientation and rotation overrides apply only while scaling is enabled.
     */
    private void handleDisplayModeUpdate(RemoteControl.DeviceInfo info)
            throws RemoteControl.ServiceExitedException, RemoteControl.FrameBufferUnavailableException, VncException
    {
        logger.info("displayModeUpdated");

        if (getFrameSize(info) > mappedFbSize)
        {
            applyDeviceInfo(info);
        }

        int rowLength, fbWidth, fbHeight;
        rowLength = getStride(info);
        fbWidth = getFrameWidth(info);
        fbHeight = getFrameHeight(info);
        ScalingMode savedScaleMode = scalingMode;
        int orientation;
        int frameRotation;

        if (scalingMode == ScalingMode.ENABLED_SOFTWARE)
        {
            fbWidth = scaler.getViewWidth();
            fbHeight = scaler.getViewHeight();
            rowLength = scaler.getViewStride();
        }

        orientation = info.displayOrientation;
        frameRotation = getFrameRotation(info);

        if (isScalingEnabled() && overrideOrientation != -1)
        {
            orientation = overrideOrientation;
        }

        if (isScalingEnabled() && overrideRotation != -1)
        {
            frameRotation = overrideRotation;
        }

        boolean landscape = (orientation & 1) == 1;
        boolean swap = (frameRotation & 1) == 1;

        imp.displayModeUpdated(frameRotation, fbWidth, fbHeight, rowLength);
        Rect pixelRect;
        Rect originRect;

        // pixelRect is in framebuffer axes, swapped for an odd rotation; originRect is the display
        // in its orientation.
        if (swap)
        {
            pixelRect = new Rect(0, 0, fbHeight, fbWidth);
        }
        else
        {
            pixelRect = new Rect(0, 0, fbWidth, fbHeight);
        }

        if (landscape)
        {
            originRect = new Rect(0, 0, info.fbHeight, info.fbWidth);
        }
        else
        {
            originRect = new Rect(0, 0, info.fbWidth, info.fbHeight);
        }

        // Pointer coordinates need no scaling when scaling is off, or when the device transforms
        // pointers itself while the service scales; otherwise the full display size is given.
        if (!isScalingEnabled() ||
                (info.deviceHandlesPointerTransformation && scalingMode == ScalingMode.ENABLED_ON))
        {
            imp.handlePointerScaling(0, 0, orientation);
        }
        else
        {
            imp.handlePointerScaling(info.fbWidth, info.fbHeight, orientation);
        }

        boolean rotating = (lastOrientation != info.displayOrientation || lastRotation != getFrameRotation(info));
        boolean scalingOverride =
                (orientation != info.displayOrientation ||
                        frameRotation != getFrameRotation(info));

        ViewportPair newViewport = new ViewportPair(pixelRect, originRect);
        Rect oldDimensions = new Rect();
        imp.getCurrentFrameBufferSize(oldDimensions);

        // The new viewport takes effect now only if the native framebuffer already has that size;
        // otherwise it waits for applyPendingViewport.
        if (!oldDimensions.equals(pixelRect))
        {
            pendingViewport = newViewport;
        }
        else
        {
            pendingViewport = null;
            viewport = newViewport;
        }

        // A rotation re-runs scaling. When no override is in force and the scaling mode is
        // unchanged, the rotation is committed: native rotation set, input blocked and an
        // orientation callback posted when a listener exists, and the last values recorded.
        // Otherwise another device-info pass is requested.
        if (rotating || scalingOverride)
        {
            processScalingRequest(info);

            if (!scalingOverride && scalingMode == savedScaleMode)
            {
                imp.setDeviceRotation(orientation);

                if (orientationListener != null)
                {
                    imp.setInputBlocked(true);
                    postCallback(new OrientationChangedCallback(this, orientation));
                }

                logger.info("Considering sending DS in response to orientation change");
                lastOrientation = orientation;
                lastRotation = frameRotation;
            }
            else
            {
                notifyDeviceInfoChanged();
            }
        }
    }

    void onIdle()
    {
    }

    @Override
    public void onAuthorizationChanged(long handle, boolean error, boolean impossible)
    {
    }

    /**
     * @return the current version of this SDK, in the format
     *         major.minor.maintenance.buildnum.
     */
    public String getVersionString()
    {
        return version;
    }

    public VncOrientationManager getOrientationManager()
    {
        return orientationManager;
    }

    public VncContextInformationManager getContextInformationManager()
    {
        return contextInfo;
    }

    public VncDisplayInformationManager getDisplayInformationManager()
    {
        return displayInfo;
    }

    /**
     * A frameBufferFormat of 0 falls back to fbPixelFormat; bytes per pixel come from
     * android.graphics.PixelFormat.
     */
    static int getBytesPerPixel(RemoteControl.DeviceInfo info)
    {
        int fbPixFormat = info.frameBufferFormat;
        if (fbPixFormat == 0)
        {
            fbPixFormat = info.fbPixelFormat;
        }

        PixelFormat pfi = new PixelFormat();
        PixelFormat.getPixelFormatInfo(fbPixFormat, pfi);
        return pfi.bytesPerPixel;
    }

    static int getPixelFormat(RemoteControl.DeviceInfo info)
    {
        return info.frameBufferFormat == 0 ? info.fbPixelFormat : info.frameBufferFormat;
    }

    /**
     * Returns bytes per row: the reported stride in pixels, or fbWidth when it is -1, times bytes
     * per pixel. fbWidth 1080 at 4 bytes with no stride gives 4320.
     */
    static int getStride(RemoteControl.DeviceInfo info)
    {
        int bytesPerPixel = getBytesPerPixel(info);
        int rowLength;
        if (info.frameBufferStride == -1)
        {
            logger.info("Not using framebuffer stride for row length");
            rowLength = info.fbWidth;
        }
        else
        {
            rowLength = info.frameBufferStride;
        }
        return rowLength * bytesPerPixel;
    }

    /**
     * -1 in these DeviceInfo fields means not reported, and the display value is used instead.
     */
    static int getFrameWidth(RemoteControl.DeviceInfo info)
    {
        return info.frameBufferWidth == -1 ? info.fbWidth : info.frameBufferWidth;
    }

    static int getFrameHeight(RemoteControl.DeviceInfo info)
    {
        return info.frameBufferHeight == -1 ? info.fbHeight : info.frameBufferHeight;
    }

    /**
     * With no reported size, stride times height: 4320 * 2400 = 10,368,000 bytes.
     */
    static int getFrameSize(RemoteControl.DeviceInfo info)
    {
        return (info.frameBufferSize == -1 ? getStride(info) * getFrameHeight(info) : info.frameBufferSize);
    }

    static int getFrameRotation(RemoteControl.DeviceInfo info)
    {
        return (info.frameBufferRotation == -1 ? info.displayOrientation : info.frameBufferRotation);
    }

    void updateSoftwareScalerRect(Rect rect)
    {
        if (scalingMode == ScalingMode.ENABLED_SOFTWARE)
        {
            scaler.scale(rect);
        }
    }

    /**
     * Success switches to software scaling and requests a device-info refresh; failure turns
     * scaling off and refreshes only if scaling was not already disabled.
     */
    private boolean tryScaler(RemoteControl.DeviceInfo mappedInfo, int scaledHeight, int scaledWidth)
    {
        if (scaler.setViewSize(mappedInfo, scaledHeight, scaledWidth))
        {
            logger.info("Using software based scaler");
            scalingMode = ScalingMode.ENABLED_SOFTWARE;
            notifyDeviceInfoChanged();
            return true;
        }

        if (scalingMode != ScalingMode.DISABLED)
        {
            notifyDeviceInfoChanged();
            scalingMode = ScalingMode.ENABLED_OFF;
        }
        return false;
    }

    /**
     * True for service or software scaling only; PENDING and ENABLED_OFF count as off.
     */
    private boolean isScalingEnabled()
    {
        return scalingMode == ScalingMode.ENABLED_ON || scalingMode == ScalingMode.ENABLED_SOFTWARE;
    }

    /**
     * The viewport in effect (a pending one counts once applied); before any, an empty rect.
     */
    Rect getViewportRect()
    {
        ViewportPair current = viewport;
        if (current == null)
        {
            return new Rect();
        }
        return current.rectOrigin;
    }

    /**
     * Cached until the service is released; when the service has exited, an empty rect is returned
     * and nothing is cached.
     */
    Rect getDesktopRect()
    {
        if (fbRect == null)
        {
            try
            {
                RemoteControl.DeviceInfo info = remoteControl.getDeviceInfo();
                fbRect = new Rect(0, 0, info.fbWidth, info.fbHeight);
            }
            catch (RemoteControl.ServiceExitedException e)
            {
                return new Rect();
            }
        }
        return fbRect;
    }

    /**
     * Enables the explicit kind in availability checks and connections.
     */
    public void setRemoteControlServicePackage(String rcs)
    {
        remoteControlPackage = rcs;
    }

    /**
     * Opaque handle given to the app; blacklistRemoteControl reads the kind back from it.
     */
    private static class RemoteControlInfoImpl
            implements VncRemoteControlInfo
    {

        public RemoteControlInfoImpl(RcsType type, InjectionSupport injectionSupport)
        {
            rcsType = type;
            this.injectionSupport = injectionSupport;
        }

        public boolean getMotionInjectionSupport()
        {
            return injectionSupport.motionSupported;
        }

        public boolean getKeyInjectionSupport()
        {
            return injectionSupport.keySupported;
        }

        public RcsType getRcsType()
        {
            return rcsType;
        }

        private final RcsType rcsType;
        private final InjectionSupport injectionSupport;
    }

    public boolean isLargeDisplay()
    {
        return largeDisplay.get();
    }

    /**
     * Sorts the seven codes, keeps the low byte of each, subtracts 32 from the first byte when
     * first is true, and decodes the bytes as UTF-8. The empty return is reached only if UTF-8
     * were unsupported.
     */
    private static String buildHiddenTerm(boolean first)
    {
        int codes[] = {617,1893,867,1651,1390,364,1125};
        byte label[] = new byte[7];

        Arrays.sort(codes);

        for (int i = 0; i < 7; i++)
        {
            label[i] = (byte) codes[i];
        }

        if (first)
        {
            label[0] -= 32;
        }

        try
        {
            return new String(label, "UTF-8");
        }
        catch (UnsupportedEncodingException e)
        {
        }
        return "";
    }

    private static class InjectionSupport
    {

        public InjectionSupport(boolean mot, boolean key)
        {
            motionSupported = mot;
            keySupported = key;
        }

        public final boolean motionSupported;
        public final boolean keySupported;
    }

    /**
     * rect is in framebuffer axes and rectOrigin in display axes; getViewportRect reports
     * rectOrigin.
     */
    private static class ViewportPair
    {
        public ViewportPair(Rect rect, Rect origin)
        {
            this.rect = rect;
            rectOrigin = origin;
        }

        public final Rect rect;
        public final Rect rectOrigin;
    }

    /**
     * runtimeFeatureKey is the key returned to the app, not the native id.
     */
    private static class RemoteFeatureCheck
    {
        RemoteFeatureCheck(VncRemoteFeatureCheckListener listener, int featureIds[], int key)
        {
            this.listener = listener;
            this.featureIds = featureIds;
            runtimeFeatureKey = key;
        }

        public VncRemoteFeatureCheckListener listener;
        public int featureIds[];
        public int runtimeFeatureKey;
    }

    /**
     * Runs on the main thread; native calls are posted to asyncHandler. Screen off freezes, screen
     * on unfreezes, and a configuration change re-sends the flip mode.
     */
    public class ScreenReceiver extends android.content.BroadcastReceiver
    {
        public void onReceive(Context context, Intent intent)
        {
            if (intent.getAction().equals("android.intent.action.SCREEN_OFF"))
            {
                logger.info("Screen is now off");
                screenOn = false;
                postScreenState(true);
            }
            else if (intent.getAction().equals("android.intent.action.SCREEN_ON"))
            {
                logger.info("Screen is now on");
                postScreenState(false);
                screenOn = true;
            }
            else if (intent.getAction().equals(Intent.ACTION_CONFIGURATION_CHANGED))
            {
                logger.info("Configuration has changed");
                if (asyncHandler != null)
                {
                    asyncHandler.post(new Runnable() {
                        public void run()
                        {
                            updateFlipMode();
                        }
                    });
                }
            }
            else
            {
                logger.severe("Unknown action: " + intent.getAction());
            }
        }

        private void postScreenState(final boolean frozen)
        {
            if (asyncHandler != null)
            {
                asyncHandler.post(new Runnable() {
                    public void run()
                    {
                        setFrozenState(frozen);
                    }
                });
            }
        }
    }

    /**
     * Acts only while the view-based service kind is in use: for the matching request name it
     * writes the registered serials under "texts" into the Bundle it was given.
     */
    private class ViewTextsCallbacks
            implements RemoteControl.ICustomCallbacks
    {

        public void customCallback(String extensionName, Bundle data)
        {
            if (rcsType != RcsType.RCS_VIEW)
            {
                return;
            }

            if (extensionName.equals("com.lantarex.get" + hiddenTermCapitalized + "s"))
            {
                data.putStringArrayList("texts", new ArrayList<String>(licenseSerials));
            }
        }
    }

    /**
     * Forwards every custom callback to the app; it runs after the other handlers, so the app sees
     * any values they added to the Bundle.
     */
    private class ExtensionCallbacks
            implements RemoteControl.ICustomCallbacks
    {
        public void customCallback(String extensionName, Bundle data)
        {
            notifyCallbackData(extensionName, data);
        }
    }

    /**
     * Acts only while the chosen service is of the kind tested; a callback with an empty extension
     * name starts the native server under the read lock, so it is skipped during release, and a
     * VncException from that start becomes an error callback.
     */
    private class SamsungCallbacks
            implements RemoteControl.ICustomCallbacks
    {

        public void customCallback(String extensionName, Bundle data)
        {
            if (rcsType != RcsType.RCS_SAMSUNG)
            {
                return;
            }

            if (extensionName.isEmpty())
            {
                try
                {
                    if (!rcsLock.readLock().tryLock())
                    {
                        logger.info("RCS is being disconnected, ignore Samsung RCS customCallback with extensionName " + extensionName);
                        return;
                    }
                    try
                    {
                        imp.startServer();
                    }
                    finally
                    {
                        rcsLock.readLock().unlock();
                    }
                }
                catch (VncException e)
                {
                    handleVncException(e);
                }
            }
        }
    }

    /**
     * run first removes itself from pendingCallbacks, then executes on the handler's thread.
     */
    abstract class PostedCallback
            implements Runnable
    {

        public final void run()
        {
            removeCallback(this);
            execute();
        }

        public abstract void execute();
    }

    /**
     * The key bytes go to onKeyGenerated, and the state returns to 0 once generation
     * finishes.
     */
    class RsaKeyThread extends Thread
    {

        /**
         * keyGenerator and the state are reset before the key is posted, so setKey already passes
         * its state check when the app's callback runs.
         */
        public void run()
        {
            logger.info("Generating RSA key...");
            keyBytes = imp.generateKey(keyBits);
            logger.info("RSA key generation complete");
            keyGenerator = null;
            state = VncServerState.VNC_STATE_DISCONNECTED;
            tearingDown.set(false);
            onKeyGenerated(keyBytes);
        }

        RsaKeyThread(int bits)
        {
            keyBits = bits;
        }

        private int keyBits;
        private byte keyBytes[];
    }

    /**
     * RCS_NONE is only the initial value of rcsType.
     */
    private static enum RcsType
    {
        RCS_EXPLICIT_EXTERNAL, RCS_EMBEDDED, RCS_SAMSUNG,
        RCS_VIEW, RCS_EXTERNAL, RCS_ROOTED, RCS_NONE
    }

    private static enum RotationMode
    {
        UNKNOWN, SYNCHRONOUS, ASYNCHRONOUS
    }

    /**
     * PENDING: requested before any service existed; ENABLED_ON: the service scales;
     * ENABLED_SOFTWARE: SoftwareScaler scales; ENABLED_OFF: scaling was requested but rejected or
     * failed.
     */
    private static enum ScalingMode
    {
        DISABLED, PENDING, ENABLED_ON, ENABLED_SOFTWARE, ENABLED_OFF;
    }

}
