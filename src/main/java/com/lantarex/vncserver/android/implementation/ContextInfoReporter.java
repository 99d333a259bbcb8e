package com.lantarex.vncserver.android.implementation;

import android.content.ComponentName;
import android.graphics.Rect;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Parcelable;
import android.os.RemoteControl;

import com.dorribex.android.common.TreeMultiMap;
import com.dorribex.android.common.SortedMultiMap;
import com.lantarex.vncserver.android.VncContextInformationManager;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Handles VNC context information.
 * <p/>
 * This class integrates three sources of CI: RCS, an ActivityMonitor
 * implementation, and the accessibility service. When the first listener is
 * registered, the first available source is started. Accessibility service
 * providers are told when the accessibility service is required.
 */
class ContextInfoReporter extends VncContextInformationManager implements RemoteControlListener {
    private static final Logger LOGGER = Logger.getLogger("com.lantarex.serversdk");
    /**
     * A listener appears at most once across all priorities, because it is removed before being
     * added.
     */
    private final SortedMultiMap<ListenerPriority, Listener> listeners = new TreeMultiMap<ListenerPriority, Listener>();
    private final HashSet<AccessibilityServiceProvider> providers = new HashSet<AccessibilityServiceProvider>();
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private final VncServerImpl displayInfo;
    /**
     * Monitor for all mutable state here. Public calls and source callbacks synchronize on it.
     */
    private final NativeServerCore lock;

    // Cache CI to generate synthetics, which can be accessed from any thread
    private ArrayList<CapturedContextInformation> cachedInfo;
    private int cachedFlags;
    private boolean accessibilityRequired;
    private RemoteControl remoteControl;

    private RcsSource rcsSource;
    private ActivityMonitorSource activitySource;
    private AccessibilitySource accessibilitySource;

    /**
     * The keyguard is always reported under this fixed name with flag 1, whatever activity is on
     * top.
     */
    private static final ComponentName KEYGUARD_COMPONENT = new ComponentName(PACKAGE_SYSTEM, CLASS_KEYGUARD);

    ContextInfoReporter(VncServerImpl displayInfo, ScreenStateMonitor screenMonitor, ActivityMonitor activityMonitor, NativeServerCore core, Handler handler) {
        this.displayInfo = displayInfo;
        this.lock = core;

        this.rcsSource = new RcsSource();
        this.activitySource = new ActivityMonitorSource(screenMonitor, activityMonitor);
        this.accessibilitySource = new AccessibilitySource(handler, screenMonitor);
    }

    /**
     * Return a callback bundle to register with RCS.
     */
    public List<RemoteControl.ICustomCallbacks> getRemoteControlCallbacks() {
        return Arrays.asList(rcsSource);
    }

    /**
     * Return a callback bundle to register with the activity monitor.
     */
    public List<OrientationChangeListener> getOrientationListeners() {
        return Arrays.asList(activitySource);
    }

    /**
     * Reset any mutable state between restarts.
     */
    void reset() {
        synchronized (lock) {
            listeners.clear();
            providers.clear();
        }
    }

    @Override
    public void addListener(Listener listener) {
        addListener(listener, ListenerPriority.NORMAL);
    }

    @Override
    public void addListener(Listener listener, ListenerPriority priority) {
        synchronized (lock) {
            // Taken before the add. Reporting starts only for the first listener, and only once
            // RCS is attached. Otherwise onRemoteControlAttached starts it.
            boolean isFirst = listeners.isEmpty();
            // Drop any earlier registration before adding at the new priority
            listeners.removeValue(listener);
            listeners.add(priority, listener);
            // Dispatch only happens on change, so a later listener is sent the cached state
            // straight away.
            if (isFirst && remoteControl != null) {
                startReporting();
            } else if (cachedInfo != null && remoteControl != null) {
                // If not first, but we have CI, send CI to this listener
                listener.contextInformationChanged(cachedInfo, cachedFlags);
            }
        }
    }

    @Override
    public void removeListener(Listener listener) {
        synchronized (lock) {
            listeners.removeValue(listener);
            if (listeners.isEmpty()) {
                // Removing the last listener stops every source and clears the cache.
                stopReporting();
            }
        }
    }

    @Override
    public void addAccessibilityServiceProvider(AccessibilityServiceProvider provider) {
        synchronized (lock) {
            providers.add(provider);
            // A provider added while accessibility is needed is told at once, because
            // setAccessibilityRequired only notifies on a false-to-true change.
            if (accessibilityRequired) {
                provider.accessibilityServiceRequired();
            }
        }
    }

    @Override
    public void removeAccessibilityServiceProvider(AccessibilityServiceProvider provider) {
        synchronized (lock) {
            providers.remove(provider);
        }
    }

    /**
     * Start reporting context information changes. This attempts to start the
     * first available monitor source.
     */
    private void startReporting() {
        LOGGER.info("Starting context information reporting");
        // Preference order is RCS, then activity monitor, then accessibility. Only the first that
        // starts runs. The accessibility start always returns true, so it is the final fallback.
        if (rcsSource.enable()) {
            LOGGER.info("Using context information from the RCS");
        } else if (activitySource.start()) {
            LOGGER.info("Using context information from the activity monitor");
        } else if (accessibilitySource.start()) {
            LOGGER.info("Using context information from the accessibility service");
        } else {
            LOGGER.warning("No context information source available");
        }
    }

    /**
     * Stop reporting context information changes.
     */
    private void stopReporting() {
        // Stop all monitors and clear state
        accessibilitySource.stop();
        // Every source is stopped whichever one started. Each stop does nothing unless that source
        // is active.
        activitySource.stop();
        rcsSource.disable();
        // Cleared so the first report after a restart reaches every listener.
        cachedInfo = null;
        cachedFlags = 0;
        accessibilityRequired = false;
    }

    /**
     * Handle an incoming CI event from a monitor source. Listeners are only
     * told about changed information.
     */
    private void dispatchContextInfo(ArrayList<CapturedContextInformation> newCapturedInfo, int flags) {
        // Lists compare item by item with CapturedInfo.equals, so only changes are sent.
        if (cachedInfo == null || !newCapturedInfo.equals(cachedInfo) || flags != cachedFlags) {
            for (Set<Listener> group : listeners.values()) {
                for (Listener l : group) {
                    l.contextInformationChanged(newCapturedInfo, flags);
                }
            }
        }
        // The cache is updated even when nothing was dispatched.
        cachedInfo = newCapturedInfo;
        cachedFlags = flags;
    }

    /**
     * Helper class to contain information from the device
     */
    private static class CapturedInfo implements CapturedContextInformation {
        final ComponentName activity;
        final Rect rect;
        /**
         * Bit 1 marks the keyguard or system component.
         */
        final int flags;

        private CapturedInfo(ComponentName activity, Rect rect, int flags) {
            this.activity = activity;
            this.rect = rect;
            this.flags = flags;
        }

        @Override
        public ComponentName getActivity() {
            return activity;
        }

        @Override
        public Rect getRect() {
            return rect;
        }

        @Override
        public int getFlags() {
            return flags;
        }

        @Override
        public boolean equals(Object o) {
            if (!(o instanceof CapturedInfo)) {
                return false;
            }
            CapturedInfo other = (CapturedInfo) o;
            return Objects.equals(activity, other.activity) && Objects.equals(rect, other.rect) && flags == other.flags;
        }

        @Override
        public int hashCode() {
            return Objects.hash(activity, rect, flags);
        }
    }

    /**
     * Source of context information that uses RCS.
     */
    private class RcsSource implements RemoteControl.ICustomCallbacks {
        private boolean enabled = false;

        /**
         * Try to enable the RCS monitor mode; return true if successful.
         */
        public boolean enable() {
            Bundle bundle = requestContextInfo(true);

            // A null bundle means RCS is absent, has exited or threw. Only an "err" of 0 counts as
            // accepted.
            if (bundle != null && bundle.getInt("err") == 0) {
                enabled = true;
                return true;
            } else {
                LOGGER.info("RCS failed to enable context information reporting");
                return false;
            }
        }

        public void disable() {
            if (enabled) {
                requestContextInfo(false);
                // Cleared so later RCS callbacks are ignored until the next successful enable.
                enabled = false;
            }
        }

        /**
         * Low-level; send a properly formatted request to the RCS, doing
         * necessary IPC.
         * 
         * @param enable
         *            whether to enable the monitor on the system
         */
        private Bundle requestContextInfo(boolean enable) {
            // Read once so a concurrent detach cannot null it between the check and the call.
            RemoteControl currentRcs = remoteControl;
            if (currentRcs == null) {
                LOGGER.severe("Ignoring CI request for RCS due to null pointer");
                return null;
            }

            Bundle out = new Bundle();
            // Request format version 1. The same action string names both the request and the
            // callback.
            out.putInt("v", 1);
            out.putBoolean("enable", enable);

            try {
                return currentRcs.customClientRequest("com.lantarex.ciReporting", out);
            } catch (RemoteControl.ServiceExitedException e) {
                LOGGER.info("RCS appears to have exited");
                return null;
            } catch (Throwable e) {
                LOGGER.log(Level.SEVERE, "Unexpected exception from RCS", e);
                return null;
            }
        }

        /**
         * Receive context information reported by the remote control system.
         */
        @Override
        public void customCallback(String action, Bundle data) {
            if (action.equals("com.lantarex.ciReporting")) {
                // RCS calls in on its own thread, so the cache and the listeners are used under
                // the lock.
                synchronized (lock) {
                    // Callbacks arriving before a successful enable are ignored.
                    if (!enabled) {
                        LOGGER.fine("RCS sent ci without being asked, ignoring");
                        return;
                    }
                    ArrayList<CapturedContextInformation> result = new ArrayList<CapturedContextInformation>();
                    for (Parcelable i : data.getParcelableArrayList("items")) {
                        Bundle bundle = (Bundle) i;
                        Rect rect = bundle.getParcelable("area");
                        ComponentName name = new ComponentName(bundle.getString("package"), bundle.getString("class"));
                        boolean isKeyguard = bundle.getBoolean("system");
                        // Each item bundle carries area, package, class and system. The system flag
                        // maps to CI flag 1.
                        result.add(new CapturedInfo(name, rect, isKeyguard ? CONTEXT_FLAG_SYSTEM_UI : 0));
                    }

                    // Flag bits: 1 polled, 2 synchronous, 4 estimated
                    int flags = data.getBoolean("polled") ? CHANGE_FLAG_POLLED : 0;
                    if (data.getBoolean("synchronous")) {
                        flags |= CHANGE_FLAG_SYNCHRONOUS;
                    }
                    if (data.getBoolean("estimated")) {
                        flags |= CHANGE_FLAG_ESTIMATED;
                    }
                    dispatchContextInfo(result, flags);
                }
            }
        }
    }

    /**
     * Source of context information that uses an ActivityMonitor
     * implementation, from which it derives appropriate CI.
     * <p/>
     * Input is a top-activity event, with keyguard events from the
     * ScreenStateMonitor.
     */
    private class ActivityMonitorSource implements ActivityMonitor.ActivityListener, OrientationChangeListener, ScreenStateMonitor.ScreenStateListener {
        private final ScreenStateMonitor registry;
        private final ActivityMonitor activityMonitor;

        private boolean active = false;
        private ComponentName componentName;
        private boolean keyguardShown;

        public ActivityMonitorSource(ScreenStateMonitor registry, ActivityMonitor activityMonitor) {
            this.registry = registry;
            this.activityMonitor = activityMonitor;
        }

        /**
         * If the activity monitor is available, install our listeners to start
         * receiving updates, and record the fact that it is active. Otherwise,
         * do nothing.
         */
        public boolean start() {
            if (!activityMonitor.hasPermission()) {
                LOGGER.info("Activity monitor not available");
                return false;
            }

            // Set before registering, so callbacks that arrive during registration are not dropped
            // by notifyChange.
            active = true;
            activityMonitor.addListener(this);
            registry.addListener(this);
            return true;
        }

        /**
         * Detach from the activity monitor. Only attempts removal if we
         * recorded a successful attach.
         */
        public void stop() {
            if (active) {
                activityMonitor.removeListener(this);
                registry.removeListener(this);
                // Cleared so a restart does not report a stale component.
                componentName = null;
                active = false;
            }
        }

        /**
         * Push out a new event, obeying the current active state.
         */
        private void notifyChange() {
            if (!active) {
                return;
            }

            // The keyguard always has a specific ComponentName, regardless of
            // the top activity.
            ComponentName c;
            int f;
            // Keyguard takes precedence over the top activity. Nothing is dispatched until one of
            // them is known.
            if (keyguardShown) {
                c = KEYGUARD_COMPONENT;
                f = CONTEXT_FLAG_SYSTEM_UI;
            } else if (componentName != null) {
                c = componentName;
                f = 0;
            } else {
                return;
            }

            // The full viewport is reported as the area.
            Rect bounds = new Rect(displayInfo.getViewportRect());

            // Flags 5 = polled (1) | estimated (4).
            dispatchContextInfo(new ArrayList<CapturedContextInformation>(Arrays.asList(new CapturedInfo(c, bounds, f))), 5);
        }

        /**
         * Handle a top-level component change in the activity monitor.
         */
        @Override
        public void onTopActivityChanged(final ComponentName componentName) {
            // Apply the change on the main thread.
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    // Runs later on the main thread, so it takes the lock itself.
                    synchronized (lock) {
                        ActivityMonitorSource.this.componentName = componentName;
                        ActivityMonitorSource.this.notifyChange();
                    }
                }
            });
        }

        /**
         * Receive notification of keyguard entry/exit.
         */
        @Override
        public void onScreenStateChanged(boolean keyguard) {
            synchronized (lock) {
                this.keyguardShown = keyguard;
                this.notifyChange();
            }
        }

        /**
         * Re-send the current information on an orientation change.
         */
        @Override
        public void onOrientationChanged(int orientation) {
            // The orientation is not used; the current state is simply re-sent.
            synchronized (lock) {
                notifyChange();
            }
        }
    }

    /**
     * Receive callbacks from an accessibility service to generate context
     * events.
     */
    private class AccessibilitySource implements ContextInformationAccessibilityService.ServiceListener, ScreenStateMonitor.ScreenStateListener {
        private final ContextInformationAccessibilityService.ListenerHandle service;
        private final ScreenStateMonitor registry;

        private boolean active = false;
        private ComponentName componentName;
        private boolean keyguardShown;

        public AccessibilitySource(Handler handler, ScreenStateMonitor registry) {
            this.service = new ContextInformationAccessibilityService.ListenerHandle(this, handler);
            this.registry = registry;
        }

        /**
         * Install our listener onto the accessibility monitor, and solicit
         * additional keyguard state updates from the state monitor. Records the
         * fact that the service is active so it is able to detach correctly.
         */
        public boolean start() {
            // Always succeeds, even when the accessibility service is not enabled. That state
            // arrives through onServiceEnabledChanged.
            active = true;
            ContextInformationAccessibilityService.addListener(service);
            registry.addListener(this);
            return true;
        }

        /**
         * Detach from the accessibility service. Only attempts removal if we
         * recorded a successful attach.
         */
        public void stop() {
            if (active) {
                registry.removeListener(this);
                ContextInformationAccessibilityService.removeListener(service);
                // Cleared so a restart does not report a stale component.
                componentName = null;
                active = false;
            }
        }

        /**
         * Push out a new event, obeying the current active state.
         */
        private void notifyChange() {
            if (!active) {
                return;
            } else if (keyguardShown) {
                CapturedInfo info = new CapturedInfo(KEYGUARD_COMPONENT, new Rect(displayInfo.getViewportRect()),
                        CONTEXT_FLAG_SYSTEM_UI);
                ArrayList<CapturedContextInformation> newCapturedInfo = new ArrayList<CapturedContextInformation>(Arrays.asList(info));
                // Flags 4 = estimated only; accessibility CI is never polled or synchronous.
                dispatchContextInfo(newCapturedInfo, CHANGE_FLAG_ESTIMATED);
            } else if (componentName != null) {
                CapturedInfo info = new CapturedInfo(componentName, new Rect(displayInfo.getViewportRect()), 0);
                ArrayList<CapturedContextInformation> newCapturedInfo = new ArrayList<CapturedContextInformation>(Arrays.asList(info));
                dispatchContextInfo(newCapturedInfo, CHANGE_FLAG_ESTIMATED);
            } else {
                // No component known: report empty context information.
                dispatchContextInfo(new ArrayList<CapturedContextInformation>(), CHANGE_FLAG_ESTIMATED);
            }
        }

        /**
         * Receive a new component name from the accessibility service.
         */
        @Override
        public void onComponentChanged(ComponentName componentName) {
            synchronized (lock) {
                this.componentName = componentName;
                this.notifyChange();
            }
        }

        /**
         * Receive a notification when the status of our service changes; tell
         * the accessibility service providers whether the service is required,
         * and clear the component name if the service is disabled.
         */
        @Override
        public void onServiceEnabledChanged(boolean enabled) {
            synchronized (lock) {
                if (active) {
                    // Providers are asked for the service only while this source is the active
                    // one.
                    setAccessibilityRequired(!enabled);
                    if (!enabled) {
                        componentName = null;
                        notifyChange();
                    }
                }
            }
        }

        /**
         * Receive notification of keyguard entry/exit.
         */
        @Override
        public void onScreenStateChanged(boolean keyguard) {
            synchronized (lock) {
                this.keyguardShown = keyguard;
                this.notifyChange();
            }
        }
    }

    private void setAccessibilityRequired(boolean need) {
        // Providers are notified only on a false-to-true change. Repeated requests do not notify
        // them again.
        if (!accessibilityRequired && need) {
            for (AccessibilityServiceProvider s : providers) {
                s.accessibilityServiceRequired();
            }
        }
        accessibilityRequired = need;
    }

    /**
     * Handle the RCS service connecting. This may trigger a request to enable
     * context information monitoring.
     */
    @Override
    public void onRemoteControlAttached(RemoteControl remoteControl) {
        synchronized (lock) {
            this.remoteControl = remoteControl;
            if (!listeners.isEmpty()) {
                // Listeners that registered before RCS attached start reporting here.
                startReporting();
            }
        }
    }

    /**
     * Handle the RCS service disconnecting: stop reporting, clear the cache
     * and drop the remote control.
     */
    @Override
    public void onRemoteControlDetached() {
        synchronized (lock) {
            // Stop before dropping remoteControl, so the RCS source can still send its disable
            // request.
            stopReporting();
            remoteControl = null;
        }
    }
}
