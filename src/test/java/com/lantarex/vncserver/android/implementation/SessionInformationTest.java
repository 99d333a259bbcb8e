/*
 * Runs full sessions against VncServerImpl on Robolectric and checks what its context information,
 * display information and orientation managers report, and how it moves the clipboard. Each test
 * starts a server with Callbacks and opens a session through RfbTestClient. It then changes the
 * host's state, such as the top task, keyguard, broadcasts, accessibility events, display or
 * settings. It waits for recorded lines or conditions because reports arrive from other threads
 * and from the main looper. settle() shows that nothing more arrives, and await() waits for
 * something that should. tearDown resets and destroys the server after every test.
 */
package com.lantarex.vncserver.android.implementation;

import static com.lantarex.vncserver.android.implementation.RfbTestClient.await;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.accessibilityservice.AccessibilityService;
import android.app.ActivityManager;
import android.app.Application;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.XmlResourceParser;
import android.graphics.Rect;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Parcelable;
import android.os.RemoteControl;
import android.provider.Settings;
import android.view.Display;
import android.view.Surface;
import android.view.accessibility.AccessibilityEvent;

import com.lantarex.vncserver.android.VncContextInformationManager;
import com.lantarex.vncserver.android.VncContextInformationManager.CapturedContextInformation;
import com.lantarex.vncserver.android.VncDisplayInformationManager;
import com.lantarex.vncserver.android.VncOrientationManager;
import com.lantarex.vncserver.android.VncOrientationManager.OrientationLockDisablingActivity;
import com.lantarex.vncserver.android.VncOrientationManager.OrientationLockDisablingActivity.OrientationLockRestriction;
import com.lantarex.vncserver.android.VncServer;
import com.lantarex.vncserver.android.VncServerCallbackHandler;
import com.lantarex.vncserver.core.VncPixelFormat;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDisplayManager;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/** Context, display and orientation information and the clipboard during a session. */
@RunWith(RobolectricTestRunner.class)
public class SessionInformationTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private final Callbacks callbacks = new Callbacks();
    private VncServerImpl server;
    private int port;

    /** The server's callbacks, recorded like RfbTestClient.Events, with the orientation ones. */
    static class Callbacks extends VncServerCallbackHandler {
        /**
         * Recording goes through RfbTestClient.Events, so RfbTestClient.session can wait on the
         * same lines here as in other tests.
         */
        final RfbTestClient.Events events = new RfbTestClient.Events();
        public String getDataCb(int key) { return null; }
        public void saveDataCb(int key, String data) { }
        /**
         * Both the done flag and the lock value go into the line, so a test can wait for one exact
         * outcome.
         */
        public void restoreOrientationLockCb(boolean done, int lock) { events.queue.add("restore:" + done + ":" + lock); }
        public void displayOrientationChangeNeededCb(int o) { }
        public void displayOrientationChangedCb(int o) { }
        public void authCb(VncServer s, String user, String id) { events.authCb(s, user, id); }
        public void errorCb(VncServer s, int code, Exception e) { events.errorCb(s, code, e); }
        public void connectingCb(VncServer s) { events.connectingCb(s); }
        public void connectedCb(VncServer s, String name) { events.connectedCb(s, name); }
        public void disconnectedCb(VncServer s) { events.disconnectedCb(s); }
        public void listeningCb(VncServer s, String bearer) { events.listeningCb(s, bearer); }
        public void runningCb(VncServer s) { events.runningCb(s); }
        public void loginCb(VncServer s, boolean a, boolean b) { }
        public void remoteControlAvailableCb(VncServer s, int status) { }
        public void keygenCb(VncServer s, byte[] key) { }
        public void remoteKeyCb(VncServer s, byte[] pub, byte[] priv) { }
    }

    /** Records each context information report as "package/class rect flags;...|flags". */
    static class CiListener implements VncContextInformationManager.Listener {
        /**
         * The list is synchronized because reports arrive on threads other than the test thread.
         */
        final List<String> seen = Collections.synchronizedList(new ArrayList<String>());

        @Override
        public void contextInformationChanged(List<CapturedContextInformation> info, int flags) {
            StringBuilder b = new StringBuilder();
            for (CapturedContextInformation i : info) {
                b.append(i.getActivity().flattenToShortString()).append(' ')
                        .append(i.getRect().toShortString()).append(' ').append(i.getFlags()).append(';');
            }
            // Items are joined with ';' and followed by '|' and the flags, so a report with no
            // items reads "|4".
            seen.add(b + "|" + flags);
        }
    }

    private void startServer() throws Exception {
        RfbTestClient.addTouchscreen();
        HandlerThread thread = new HandlerThread("callbacks");
        thread.start();
        server = (VncServerImpl) VncServer.create(app, callbacks, new Handler(thread.getLooper()));
        // The port is picked once per test, after the server exists; session() makes the server
        // listen on it.
        port = RfbTestClient.freePort();
    }

    @After
    public void tearDown() {
        // Runs after every test, including those that never opened a session or ended without
        // closing one.
        server.reset();
        server.destroy();
    }

    private static void settle() throws Exception {
        // Runs the main looper 30 times, 20 ms apart, so for about 600 ms. This gives a report
        // that should not come time to show up before the test asserts on the lists.
        for (int i = 0; i < 30; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
    }

    private void setTopActivity(String pkg) {
        ActivityManager.RunningTaskInfo task = new ActivityManager.RunningTaskInfo();
        task.topActivity = new ComponentName(pkg, pkg + ".Main");
        // Replaces the whole task list, so the next poll sees pkg.Main as the only and top task.
        shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE))
                .setTasks(Collections.singletonList(task));
    }

    private void grantRealGetTasks() {
        PackageInfo info = shadowOf(app.getPackageManager())
                .getInternalMutablePackageInfo(app.getPackageName());
        // Marking REAL_GET_TASKS as granted in the app's own package info is what these tests use
        // to select the task-polling source.
        info.requestedPermissions = new String[]{"android.permission.REAL_GET_TASKS"};
        info.requestedPermissionsFlags = new int[]{PackageInfo.REQUESTED_PERMISSION_GRANTED};
    }

    private String desktop() {
        android.graphics.Point size = new android.graphics.Point();
        // Uses the default display's real size, in the same toShortString form that CiListener
        // records.
        app.getSystemService(android.view.WindowManager.class).getDefaultDisplay().getRealSize(size);
        return new Rect(0, 0, size.x, size.y).toShortString();
    }

    @Test
    public void contextInformationFromTheActivityMonitorAndScreenState() throws Exception {
        grantRealGetTasks();
        setTopActivity("com.example.a");
        startServer();
        RfbTestClient c = RfbTestClient.session(server, callbacks.events, port);
        VncContextInformationManager ci = server.getContextInformationManager();
        CiListener first = new CiListener(), second = new CiListener();
        // first is registered at HIGHEST priority and second at the default priority, and both
        // must hear every report made while they are registered.
        ci.addListener(first, VncContextInformationManager.ListenerPriority.HIGHEST);
        ci.addListener(second);
        // Polled and estimated (5), the whole desktop as the area.
        String a = "com.example.a/.Main " + desktop() + " 0;|5";
        await(() -> first.seen.size() == 1 && second.seen.size() == 1);
        assertEquals(List.of(a), first.seen);

        // A screen state broadcast with nothing changed sends nothing; the keyguard does.
        app.sendBroadcast(new Intent(Intent.ACTION_USER_PRESENT));
        settle();
        assertEquals(List.of(a), first.seen);
        // Restricted input mode stands for the locked keyguard, and the report for it carries item
        // flag 1.
        shadowOf(app.getSystemService(android.app.KeyguardManager.class)).setinRestrictedInputMode(true);
        app.sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
        await(() -> first.seen.size() == 2);
        assertEquals("android.uid.system/com.android.internal.KeyguardView " + desktop() + " 1;|5",
                first.seen.get(1));
        shadowOf(app.getSystemService(android.app.KeyguardManager.class)).setinRestrictedInputMode(false);
        app.sendBroadcast(new Intent(Intent.ACTION_USER_PRESENT));
        await(() -> first.seen.size() == 3);
        // Unlocking brings back the same report that came before the lock.
        assertEquals(a, first.seen.get(2));

        // A new foreground activity reaches both; a removed listener hears no more.
        setTopActivity("com.example.b");
        await(() -> first.seen.size() == 4 && second.seen.size() == 4);
        assertEquals("com.example.b/.Main " + desktop() + " 0;|5", second.seen.get(3));
        ci.removeListener(first);
        setTopActivity("com.example.c");
        await(() -> second.seen.size() == 5);
        ci.removeListener(second);
        setTopActivity("com.example.d");
        settle();
        // first stopped at 4 reports after its removal, and second at 5.
        assertEquals(4, first.seen.size());
        assertEquals(5, second.seen.size());
        // A listener added after all were removed hears the top activity of now, not a stale one.
        CiListener third = new CiListener();
        ci.addListener(third);
        await(() -> third.seen.size() >= 1);
        // Settling after the first report shows that no second, stale report follows it.
        settle();
        assertEquals(List.of("com.example.d/.Main " + desktop() + " 0;|5"), third.seen);
        c.close();
        callbacks.events.await("disconnected");
    }

    @Test
    public void contextInformationFromTheAccessibilityService() throws Exception {
        // The manifest lets the system bind the service.
        Intent bind = new Intent(AccessibilityService.SERVICE_INTERFACE).setPackage(app.getPackageName());
        List<ResolveInfo> found = app.getPackageManager().queryIntentServices(bind, PackageManager.GET_META_DATA);
        // Robolectric resolves the service from the app's manifest, so the name and permission
        // checked are the declared ones.
        assertEquals(ContextInformationAccessibilityService.class.getName(), found.get(0).serviceInfo.name);
        assertEquals("android.permission.BIND_ACCESSIBILITY_SERVICE", found.get(0).serviceInfo.permission);
        // Its config asks for the window changes that it reports.
        XmlResourceParser config = app.getResources().getXml(
                found.get(0).serviceInfo.metaData.getInt(AccessibilityService.SERVICE_META_DATA));
        // Skips to the first start tag, the root element of the service's configuration.
        while (config.next() != XmlResourceParser.START_TAG) { }
        assertEquals(AccessibilityEvent.TYPE_WINDOW_STATE_CHANGED, config.getAttributeIntValue(
                "http://schemas.android.com/apk/res/android", "accessibilityEventTypes", 0));

        startServer();
        RfbTestClient c = RfbTestClient.session(server, callbacks.events, port);
        VncContextInformationManager ci = server.getContextInformationManager();
        List<String> required = Collections.synchronizedList(new ArrayList<String>());
        // The provider is called when the manager needs the accessibility service, and each call
        // is recorded as "required".
        ci.addAccessibilityServiceProvider(() -> required.add("required"));
        CiListener listener = new CiListener();
        // Without REAL_GET_TASKS the accessibility service is the source; it isn't running yet.
        ci.addListener(listener);
        await(() -> required.size() == 1 && listener.seen.size() == 1);
        // No items and flags 4 while the service is not yet connected.
        assertEquals("|4", listener.seen.get(0));

        ContextInformationAccessibilityService service =
                Robolectric.setupService(ContextInformationAccessibilityService.class);
        // The test calls onServiceConnected itself, in place of a system bind.
        service.onServiceConnected();
        for (String pkg : new String[]{"com.example.b", "com.example.b", "com.example.c"}) {
            AccessibilityEvent e = new AccessibilityEvent(AccessibilityEvent.TYPE_WINDOW_STATE_CHANGED);
            e.setPackageName(pkg);
            e.setClassName(pkg + ".Main");
            service.onAccessibilityEvent(e);
        }
        // The same window twice is reported once.
        await(() -> listener.seen.size() >= 3);
        settle();
        assertEquals(List.of("|4", "com.example.b/.Main " + desktop() + " 0;|4",
                "com.example.c/.Main " + desktop() + " 0;|4"), listener.seen);

        ci.removeListener(listener);
        AccessibilityEvent e = new AccessibilityEvent(AccessibilityEvent.TYPE_WINDOW_STATE_CHANGED);
        e.setPackageName("com.example.d");
        e.setClassName("com.example.d.Main");
        // With its only listener removed, this event reaches no one, and the count stays at 3.
        service.onAccessibilityEvent(e);
        settle();
        assertEquals(3, listener.seen.size());
        // Unbinds the service before the session ends.
        service.onUnbind(new Intent());
        c.close();
        callbacks.events.await("disconnected");
    }

    @Test
    public void rcsReportsStopWithTheLastListener() throws Exception {
        startServer();
        ContextInfoReporter ci = (ContextInfoReporter) server.getContextInformationManager();
        // A service that takes the first request (err 0) and answers no later one.
        ci.onRemoteControlAttached(new RemoteControl() {
            int requests;
            @Override
            public Bundle customClientRequest(String request, Bundle params) {
                return requests++ == 0 ? new Bundle() : null;
            }
        });
        Bundle report = new Bundle();
        report.putParcelableArrayList("items", new ArrayList<Parcelable>());
        CiListener first = new CiListener(), second = new CiListener();
        ci.addListener(first);
        // A report with an empty items list arrives through the first callback object and reaches
        // first as "|0".
        ci.getRemoteControlCallbacks().get(0).customCallback("com.lantarex.ciReporting", report);
        assertEquals(List.of("|0"), first.seen);
        // The next listener gets the accessibility source; the service's reports go unheard.
        ci.removeListener(first);
        ci.addListener(second);
        await(() -> second.seen.size() == 1);
        ci.getRemoteControlCallbacks().get(0).customCallback("com.lantarex.ciReporting", report);
        settle();
        // Only the "|4" from switching sources arrived; the service's second report added nothing.
        assertEquals(List.of("|4"), second.seen);
    }

    @Test
    public void displaySizeAndPixelFormatCallbacks() throws Exception {
        startServer();
        RfbTestClient c = RfbTestClient.session(server, callbacks.events, port);
        List<String> seen = Collections.synchronizedList(new ArrayList<String>());
        server.getDisplayInformationManager().addListener(new VncDisplayInformationManager.Listener() {
            public void screenSizeChangedCb(Rect rect) { seen.add(rect.toShortString()); }
            public void sessionPixelFormatChangedCb(VncPixelFormat f) {
                seen.add(f == null ? "none" : f.equals(VncPixelFormat.RGB_565) ? "565" : "other");
            }
        });
        String before = desktop();
        // Two reports are expected at first: the screen size and the session's pixel format.
        await(() -> seen.size() == 2);
        assertEquals(before, seen.get(0));

        // RGB565: 16 bits per pixel, channel maxima 31, 63, 31 and shifts 11, 5, 0.
        c.setPixelFormat(16, 16, 31, 63, 31, 11, 5, 0);
        await(() -> seen.contains("565"));

        ShadowDisplayManager.changeDisplay(Display.DEFAULT_DISPLAY, "w300dp-h400dp");
        // reportDeviceInfoChanged prompts the server to report the changed display, and the
        // expected rectangle uses the dp values as pixels, 300 by 400.
        server.getRemoteControl().reportDeviceInfoChanged();
        await(() -> seen.contains(new Rect(0, 0, 300, 400).toShortString()));
        c.close();
        callbacks.events.await("disconnected");
    }

    private int setting(String name) {
        // -1 stands in for a setting that is not set at all.
        return Settings.System.getInt(app.getContentResolver(), name, -1);
    }

    @Test
    public void orientationLockFallsBackToTheSettingsAndIsRestored() throws Exception {
        // Auto-rotate starts on, so the test can see it turn off on lock and back on when the lock
        // is lifted.
        Settings.System.putInt(app.getContentResolver(), Settings.System.ACCELEROMETER_ROTATION, 1);
        grantRealGetTasks();
        setTopActivity("com.example.a");
        startServer();
        RfbTestClient c = RfbTestClient.session(server, callbacks.events, port);
        VncOrientationManager om = server.getOrientationManager();
        // The stand-in service answers null to com.lantarex.lockFramebuffer.
        om.lockOrientationEx(VncOrientationManager.ORIENTATION_PORTRAIT_LOCK);
        await(() -> setting(Settings.System.ACCELEROMETER_ROTATION) == 0
                && setting(Settings.System.USER_ROTATION) == Surface.ROTATION_0);
        om.lockOrientation(VncOrientationManager.ORIENTATION_LANDSCAPE_LOCK);
        await(() -> setting(Settings.System.USER_ROTATION) == Surface.ROTATION_90);

        // An activity that allows no landscape lock lifts it while it is on top.
        om.setLockDisablingActivities(List.of(new OrientationLockDisablingActivity(
                "com.example.a.Main", null, null, OrientationLockRestriction.LANDSCAPE_LOCK_NOT_ALLOWED)));
        // While com.example.a is on top, the landscape lock is lifted and auto-rotate returns to
        // 1; once com.example.b is on top, the lock applies again.
        await(() -> setting(Settings.System.ACCELEROMETER_ROTATION) == 1);
        setTopActivity("com.example.b");
        await(() -> setting(Settings.System.ACCELEROMETER_ROTATION) == 0);

        om.restoreOrientationLockEx(VncOrientationManager.ORIENTATION_LANDSCAPE_LOCK);
        // done is false and the lock is 0: the service could not restore the lock.
        callbacks.events.await("restore:false:0");
        // The service can't restore the lock at the end, so the session's end unlocks.
        c.close();
        callbacks.events.await("disconnected");
        // Ending the session restores auto-rotate to 1.
        await(() -> setting(Settings.System.ACCELEROMETER_ROTATION) == 1);
    }

    @Test
    public void clipboardBothWaysInLatin1UnlessFeature1IsOff() throws Exception {
        startServer();
        ClipboardManager clipboard = app.getSystemService(ClipboardManager.class);
        RfbTestClient c = RfbTestClient.session(server, callbacks.events, port);
        String fromViewer = "caf\u00e9 \u00fc";
        c.cutText(fromViewer);
        await(() -> clipboard.hasPrimaryClip()
                && fromViewer.equals(String.valueOf(clipboard.getPrimaryClip().getItemAt(0).getText())));
        clipboard.setPrimaryClip(ClipData.newPlainText("t", "na\u00efve \u20ac"));
        shadowOf(Looper.getMainLooper()).idle();
        // Outside Latin-1 becomes '?'.
        assertEquals("na\u00efve ?", new String(c.expect(3, 4).data, StandardCharsets.ISO_8859_1));
        c.close();
        callbacks.events.await("disconnected");

        // Feature 1 off: no clipboard either way.
        server.enableFeature(1, false);
        c = RfbTestClient.session(server, callbacks.events, port);
        c.cutText("ignored");
        clipboard.setPrimaryClip(ClipData.newPlainText("t", "kept"));
        settle();
        // The bell gives a known message to read. If it is the first one, no ServerCutText for
        // "kept" was sent before it.
        server.bell();
        assertEquals(2, c.read(4).type);
        // The viewer's "ignored" did not replace the clipboard.
        assertEquals("kept", String.valueOf(clipboard.getPrimaryClip().getItemAt(0).getText()));
        c.close();
        callbacks.events.await("disconnected");
    }
}
