/*
 * Runs a VNC server inside Robolectric until one viewer has connected and then left. serve sets up
 * a fake touchscreen, starts the server with its callbacks delivered on a HandlerThread, asks it
 * to listen on loopback, and then blocks on a latch. The listener methods below run on that
 * thread. connectedCb accepts the viewer, runningCb paints colour bars into the frame buffer, and
 * disconnectedCb, errorCb or a failed accept releases the latch. After that, serve destroys the
 * server and stops the thread. Every other callback only prints its name.
 */
package com.lantarex.vncserver.example;

import android.content.Context;
import android.hardware.input.InputManager;
import android.os.Handler;
import android.os.HandlerThread;
import android.view.InputDevice;

import com.lantarex.vncserver.android.VncCommandString;
import com.lantarex.vncserver.android.VncServer;
import com.lantarex.vncserver.android.VncServerListener;
import com.lantarex.vncserver.android.implementation.VncServerImpl;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowInputDevice;
import org.robolectric.util.ReflectionHelpers;

import java.nio.ByteBuffer;
import java.util.concurrent.CountDownLatch;

/**
 * The SDK example (README: Start the SDK example). Robolectric is its Android host, giving it the
 * built-in touchscreen a server asks for. It creates a VncServer on the stand-in remote-control
 * service, listens on 127.0.0.1 (port from -Dvnc.port, default 5900), accepts the first viewer,
 * writes colour bars into the frame buffer once the session runs, serves until the viewer leaves
 * and prints each callback.
 */
@RunWith(RobolectricTestRunner.class)
public class SdkExample implements VncServerListener {
    /**
     * A count of one: the first of disconnect, error or failed accept lets serve finish, and any
     * later countDown has no effect.
     */
    private final CountDownLatch done = new CountDownLatch(1);

    @Test
    public void serve() throws Exception {
        // A value that is not a number makes parseInt throw NumberFormatException before any setup
        // is done.
        int port = Integer.parseInt(System.getProperty("vnc.port", "5900"));
        // The id and source are private fields of the InputDevice, so they are set by reflection;
        // the device then reports itself as a touchscreen with id 1.
        InputDevice touchscreen = ShadowInputDevice.makeInputDeviceNamed("touchscreen");
        ReflectionHelpers.setField(touchscreen, "mId", 1);
        ReflectionHelpers.setField(touchscreen, "mSources", InputDevice.SOURCE_TOUCHSCREEN);
        // Registers the device with Robolectric's InputManager, so the server finds it when it
        // looks for a touchscreen.
        Shadows.shadowOf((InputManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.INPUT_SERVICE)).addInputDevice(touchscreen);

        // Callbacks need a looper that is not blocked: the test thread sits in done.await, so
        // callbacks posted to it would never run.
        HandlerThread callbacks = new HandlerThread("callbacks");
        callbacks.start();
        VncServer server = VncServer.create(RuntimeEnvironment.getApplication(), this,
                new Handler(callbacks.getLooper()));
        server.setDesktopName("SDK example");
        VncCommandString cmd = new VncCommandString();
        // Only the port changes; with -Dvnc.port=5901 the string ends in p=5901.
        cmd.parse("vnccmd:v=1;t=L;a=127.0.0.1;p=" + port);
        // connect only starts listening; what happens next arrives through the callbacks on the
        // callbacks thread.
        server.connect(cmd);
        done.await();
        // The server is destroyed before its callback thread quits, and quitSafely still delivers
        // the messages already due, so late callbacks are printed rather than dropped.
        server.destroy();
        callbacks.quitSafely();
    }

    /** Eight vertical colour bars, RGBA: white, yellow, magenta, red, cyan, green, blue, black. */
    private static void writePattern(VncServer server) {
        // The buffer comes from the implementation class, so this works only for a server made by
        // VncServer.create that is a VncServerImpl.
        ByteBuffer fb = ((VncServerImpl) server).getFrameBuffer();
        // Each pixel takes four bytes, R, G, B and A, so the pixel count is the capacity divided
        // by four.
        int pixels = fb.capacity() / 4;
        // Treats the buffer as rows exactly widthPixels wide; i % width gives a pixel's column.
        int width = RuntimeEnvironment.getApplication().getResources().getDisplayMetrics().widthPixels;
        for (int i = 0; i < pixels; i++) {
            // Splits each row into eighths and counts down from 7. With width 1080, column 0 gives
            // 7 - 0 = 7 (white), column 540 gives 7 - 4 = 3 (cyan) and column 1079 gives 7 - 7 = 0
            // (black).
            int bar = 7 - (i % width) * 8 / width;
            // Bit 4 of bar sets red, bit 2 green and bit 1 blue, so bar 3 (binary 011) gives cyan.
            fb.put(i * 4, (byte) ((bar & 4) != 0 ? 255 : 0));
            fb.put(i * 4 + 1, (byte) ((bar & 2) != 0 ? 255 : 0));
            fb.put(i * 4 + 2, (byte) ((bar & 1) != 0 ? 255 : 0));
            // Alpha is always fully opaque.
            fb.put(i * 4 + 3, (byte) 255);
        }
    }

    private static void print(String callback) {
        System.out.println("SdkExample: " + callback);
    }

    public void listeningCb(VncServer server, String bearer) { print("listeningCb " + bearer); }
    public void connectingCb(VncServer server) { print("connectingCb"); }

    public void connectedCb(VncServer server, String name) {
        print("connectedCb " + name);
        try {
            // An exception from accept ends the run, because no disconnect callback can be counted
            // on after it.
            server.accept(true);
        } catch (Exception e) {
            print("accept failed: " + e);
            done.countDown();
        }
    }

    public void runningCb(VncServer server) {
        print("runningCb");
        // Called on the callbacks thread once the session runs; the pattern is written a single
        // time and never refreshed.
        writePattern(server);
    }

    /**
     * A normal end to the session: counting down here lets serve go on to destroy the server.
     */
    public void disconnectedCb(VncServer server) {
        print("disconnectedCb");
        done.countDown();
    }

    /**
     * Any error ends the run, whatever its code.
     */
    public void errorCb(VncServer server, int code, Exception e) {
        print("errorCb " + code + " " + e);
        done.countDown();
    }

    public void authCb(VncServer server, String user, String sessionId) { print("authCb " + user); }
    public void loginCb(VncServer server, boolean a, boolean b) { print("loginCb"); }
    public void remoteControlAvailableCb(VncServer server, int status) { print("remoteControlAvailableCb " + status); }
    public void keygenCb(VncServer server, byte[] key) { print("keygenCb"); }
    public void remoteKeyCb(VncServer server, byte[] pub, byte[] priv) { print("remoteKeyCb"); }
}
