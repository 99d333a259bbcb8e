/*
 * Runs a VNC session end to end under Robolectric, with a test client speaking RFB to the server
 * over a local port, and checks what the client receives, what getState returns and which
 * lifecycle events arrive, in order. The first test writes a known pattern into the server's frame
 * buffer and reads it back over the wire. It then changes one rectangle until an incremental
 * update carries just that rectangle, sends pointer and key input and checks the events injected
 * into the remote control, rings the bell and reconnects. The other tests cover refusing a viewer,
 * a reset during a session and a reverse connection to a listening viewer.
 */
package com.lantarex.vncserver.android.implementation;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.graphics.Point;
import android.view.InputEvent;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.WindowManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.net.InetAddress;
import java.net.ServerSocket;
import java.nio.ByteBuffer;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class VncSessionTest extends SessionTestBase {
    private RfbTestClient session(int port) throws Exception {
        return RfbTestClient.session(server, events, port);
    }

    /**
     * Gives a repeatable byte for pixel (x, y) and channel c, so that neighbouring pixels and
     * channels differ and shifted or swapped data fails the comparison. The & 0xff keeps it in
     * byte range; for example x=2, y=1, c=1 gives 14+3+85 = 102.
     */
    private static int channel(int x, int y, int c) {
        return (x * 7 + y * 3 + c * 85) & 0xff;
    }

    @Test
    public void viewerSeesFrameBufferAndDrivesInput() throws Exception {
        int port = RfbTestClient.freePort();
        RfbTestClient c = session(port);
        Point size = new Point();
        ((WindowManager) RuntimeEnvironment.getApplication().getSystemService(Context.WINDOW_SERVICE))
                .getDefaultDisplay().getRealSize(size);
        // The client's reported size must equal the display's real size, because the frame buffer
        // is sized to the display.
        int w = size.x, h = size.y;
        assertEquals(w, c.width);
        assertEquals(h, c.height);
        assertEquals(12, server.getState());

        // The pattern written into the stand-in's frame buffer (RGBA_8888) comes back exactly.
        ByteBuffer fb = server.getFrameBuffer();
        for (int y = 0; y < h; y++) {
            for (int x = 0; x < w; x++) {
                for (int ch = 0; ch < 4; ch++) {
                    // Pixels are 4 bytes each, row after row with a stride of w, so x=1, y=0, ch=2
                    // writes byte 6. Alpha is fixed at 255 and is never compared below.
                    fb.put((y * w + x) * 4 + ch, (byte) (ch == 3 ? 255 : channel(x, y, ch)));
                }
            }
        }
        // A non-incremental request for the whole screen, so the full frame comes back whatever
        // was sent before.
        c.requestUpdate(false, 0, 0, w, h);
        RfbTestClient.Message m = c.expect(0, 4);
        assertEquals(w * h * 4, m.data.length);
        // i % w and i / w recover x and y from the pixel index. Only the three colour channels are
        // compared.
        for (int i = 0; i < w * h; i++) {
            for (int ch = 0; ch < 3; ch++) {
                assertEquals(channel(i % w, i / w, ch), m.data[i * 4 + ch] & 0xff);
            }
        }

        // A changed rectangle comes as an incremental update of just that rectangle.
        boolean seen = false;
        // Each round writes a new value (round * 8) into channel 0 of the 20x30 block at (10, 20)
        // and asks for an incremental update. The loop stops once a reply covers exactly that
        // block and carries the new value, so a reply that misses one round only costs another
        // round. 29 * 8 = 232 still fits an unsigned byte, so the & 0xff comparison holds, and
        // round starts at 1 so the first write differs from the pattern value 130 at that corner.
        for (int round = 1; round < 30 && !seen; round++) {
            for (int y = 20; y < 50; y++) {
                for (int x = 10; x < 30; x++) {
                    fb.put((y * w + x) * 4, (byte) (round * 8));
                }
            }
            c.requestUpdate(true, 0, 0, w, h);
            m = c.expect(0, 4);
            // m.data[0] is the first byte of the rectangle's top-left pixel, (10, 20), where the
            // round's value was written.
            seen = m.x == 10 && m.y == 20 && m.w == 20 && m.h == 30
                    && (m.data[0] & 0xff) == round * 8;
        }
        assertTrue(seen);

        // Pointer press, move, release and a key reach the stand-in service.
        c.pointer(1, 10, 20);
        c.pointer(1, 15, 25);
        c.pointer(0, 15, 25);
        c.key(true, 'a');
        c.key(false, 'a');
        // Injection is not synchronous with the client's writes, so the test waits for the events.
        // It then asserts exactly five, which catches extra events.
        RfbTestClient.await(() -> server.getRemoteControl().getInjectedEvents().size() >= 5);
        List<InputEvent> injected = server.getRemoteControl().getInjectedEvents();
        assertEquals(5, injected.size());
        int[] actions = {MotionEvent.ACTION_DOWN, MotionEvent.ACTION_MOVE, MotionEvent.ACTION_UP};
        for (int i = 0; i < 3; i++) {
            MotionEvent e = (MotionEvent) injected.get(i);
            assertEquals(actions[i], e.getActionMasked());
            // The casts truncate the float coordinates. The first event is at (10, 20) and the
            // other two at (15, 25).
            assertEquals(i == 0 ? 10 : 15, (int) e.getX());
            assertEquals(i == 0 ? 20 : 25, (int) e.getY());
        }
        assertEquals(KeyEvent.ACTION_DOWN, ((KeyEvent) injected.get(3)).getAction());
        assertEquals(KeyEvent.KEYCODE_A, ((KeyEvent) injected.get(3)).getKeyCode());
        assertEquals(KeyEvent.ACTION_UP, ((KeyEvent) injected.get(4)).getAction());

        // Bell.
        server.bell();
        // The client must receive the RFB Bell message, server message type 2.
        c.expect(2, 2);

        // The viewer leaves: disconnectedCb and state 0; a second session on the same server works.
        c.close();
        // Waits for the disconnect before reading the state, so the check does not race the
        // server's teardown.
        events.await("disconnected");
        assertEquals(0, server.getState());
        // Reuses the same port, so the server must take a new viewer after the first one leaves,
        // and that viewer must get a full-size update.
        c = session(port);
        c.requestUpdate(false, 0, 0, w, h);
        m = c.expect(0, 4);
        assertEquals(w, m.w);
        assertEquals(h, m.h);
        c.close();
        events.await("disconnected");
    }

    @Test
    public void acceptFalseRefusesTheViewer() throws Exception {
        int port = RfbTestClient.freePort();
        // Drives listen and connect by hand instead of through the session helper, so the test can
        // answer accept(false) once the connected event has arrived.
        server.listen(port);
        events.await("listening");
        RfbTestClient c = RfbTestClient.connect(port);
        events.await("connected");
        server.accept(false);
        // read() returning -1 means the server closed the socket on the refused viewer.
        assertEquals(-1, c.in.read());
        events.await("disconnected");
        assertEquals(0, server.getState());
    }

    @Test
    public void resetDuringSessionEndsIt() throws Exception {
        RfbTestClient c = session(RfbTestClient.freePort());
        // A reset while running must end the session with a disconnected event and bring the state
        // back to 0.
        server.reset();
        events.await("disconnected");
        assertEquals(0, server.getState());
        c.close();
    }

    @Test
    public void reverseConnectReachesListeningViewer() throws Exception {
        // Port 0 picks a free port on loopback, and a backlog of 1 is enough for the single
        // reverse connection.
        try (ServerSocket viewer = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"))) {
            // The server dials out. The order is connecting, then the viewer accepts, then
            // connected, then accept(true) and the handshake, and only then running.
            server.connect("127.0.0.1", viewer.getLocalPort());
            events.await("connecting");
            RfbTestClient c = new RfbTestClient(viewer.accept());
            events.await("connected");
            server.accept(true);
            c.handshakeNone();
            events.await("running");
            c.close();
            events.await("disconnected");
        }
    }
}
