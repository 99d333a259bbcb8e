/*
 * Speaks the client side of RFB over a plain socket to a VncServerImpl under test, and builds the
 * server and callback recorder that the session tests share. A session runs in a fixed order: the
 * server listens, the client connects, the app accepts, then the version exchange, security
 * handshake and ClientInit. Only after that can the message writers and read or expect be used.
 * Events turns each VncServerListener callback into a line on a blocking queue, so tests wait for
 * a callback by prefix instead of sleeping. await() runs the main looper until a condition holds.
 * All multi-byte fields are big-endian, as DataInputStream and DataOutputStream read and write
 * them.
 */
package com.lantarex.vncserver.android.implementation;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.hardware.input.InputManager;
import android.os.HandlerThread;
import android.os.Handler;
import android.os.Looper;
import android.view.InputDevice;

import com.lantarex.vncserver.android.VncServer;
import com.lantarex.vncserver.android.VncServerListener;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowInputDevice;
import org.robolectric.util.ReflectionHelpers;

import java.io.Closeable;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.Callable;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/**
 * A small RFB client of the tests' own on 127.0.0.1, with the host side they need: a server on
 * the stand-ins whose callbacks are recorded, and a built-in touchscreen.
 */
class RfbTestClient implements Closeable {
    final Socket socket;
    final DataInputStream in;
    final DataOutputStream out;
    int width;
    int height;

    RfbTestClient(Socket socket) throws IOException {
        this.socket = socket;
        // A ten-second read timeout makes a server that stops sending fail the test with an
        // exception instead of hanging it.
        socket.setSoTimeout(10000);
        in = new DataInputStream(socket.getInputStream());
        out = new DataOutputStream(socket.getOutputStream());
    }

    static RfbTestClient connect(int port) throws IOException {
        return new RfbTestClient(new Socket("127.0.0.1", port));
    }

    static int freePort() throws IOException {
        // Port 0 lets the OS pick a free port. The socket closes before the port is returned, so
        // the port is only likely, not certain, to be free when the server binds it.
        try (ServerSocket s = new ServerSocket(0)) {
            return s.getLocalPort();
        }
    }

    /** Version exchange; returns the security types offered (RFB 3.7/3.8). */
    byte[] version(String version) throws IOException {
        byte[] server = new byte[12];
        in.readFully(server);
        // The server must offer exactly 3.8; any other greeting fails at once.
        assertEquals("RFB 003.008\n", new String(server, StandardCharsets.US_ASCII));
        out.write(version.getBytes(StandardCharsets.US_ASCII));
        // In 3.7 and 3.8 a count byte follows the client's version, then that many security type
        // bytes; a count of 0 yields an empty array.
        byte[] types = new byte[in.readUnsignedByte()];
        in.readFully(types);
        return types;
    }

    void handshakeNone() throws IOException {
        version("RFB 003.008\n");
        // Chooses security type 1 (None), and the u32 SecurityResult must be 0, meaning success.
        out.write(1);
        assertEquals(0, in.readInt());
        clientInit();
    }

    /** VeNCrypt Plain up to the credentials; the SecurityResult follows the app's answer. */
    void handshakePlain(String user, String password) throws IOException {
        byte[] types = version("RFB 003.008\n");
        // Type 19 must be among those offered. ISO-8859-1 maps each byte to one char of the same
        // value, so indexOf can find it.
        assertTrue(new String(types, StandardCharsets.ISO_8859_1).indexOf(19) >= 0);
        out.write(19);
        // VeNCrypt version exchange: the server offers 0.2, the client echoes 0.2, and the
        // server's u8 0 accepts it.
        assertEquals(0, in.readUnsignedByte());
        assertEquals(2, in.readUnsignedByte());
        out.write(new byte[]{0, 2});
        assertEquals(0, in.readUnsignedByte());
        // A count of 1 and the single subtype 256 (Plain) must follow, and the client picks that
        // subtype.
        assertEquals(1, in.readUnsignedByte());
        assertEquals(256, in.readInt());
        out.writeInt(256);
        // Plain sends both lengths as u32 before the bytes; length() equals the byte count only
        // for ASCII names and passwords.
        out.writeInt(user.length());
        out.writeInt(password.length());
        out.write(user.getBytes(StandardCharsets.US_ASCII));
        out.write(password.getBytes(StandardCharsets.US_ASCII));
    }

    void clientInit() throws IOException {
        // Shared flag 1. ServerInit then gives the width and height, which are kept, a 16-byte
        // pixel format, which is discarded, and a u32-prefixed desktop name, also discarded.
        out.write(1);
        width = in.readUnsignedShort();
        height = in.readUnsignedShort();
        in.readFully(new byte[16]);
        in.readFully(new byte[in.readInt()]);
    }

    void setPixelFormat(int bpp, int depth, int rmax, int gmax, int bmax, int rs, int gs, int bs)
            throws IOException {
        // SetPixelFormat: type 0 and three padding bytes, then bits per pixel, depth, big-endian
        // flag 0 and true-colour flag 1.
        out.write(new byte[]{0, 0, 0, 0, (byte) bpp, (byte) depth, 0, 1});
        out.writeShort(rmax);
        out.writeShort(gmax);
        out.writeShort(bmax);
        // The shifts, then three padding bytes that complete the 20-byte message.
        out.write(new byte[]{(byte) rs, (byte) gs, (byte) bs, 0, 0, 0});
    }

    void requestUpdate(boolean incremental, int x, int y, int w, int h) throws IOException {
        // FramebufferUpdateRequest is type 3, followed by the incremental flag and the rectangle.
        out.write(new byte[]{3, (byte) (incremental ? 1 : 0)});
        out.writeShort(x);
        out.writeShort(y);
        out.writeShort(w);
        out.writeShort(h);
    }

    void key(boolean down, int keysym) throws IOException {
        // KeyEvent is type 4, with two padding bytes before the u32 keysym.
        out.write(new byte[]{4, (byte) (down ? 1 : 0), 0, 0});
        out.writeInt(keysym);
    }

    void pointer(int mask, int x, int y) throws IOException {
        out.write(new byte[]{5, (byte) mask});
        out.writeShort(x);
        out.writeShort(y);
    }

    void cutText(String text) throws IOException {
        out.write(new byte[]{6, 0, 0, 0});
        out.writeInt(text.length());
        // ClientCutText carries Latin-1. getBytes writes one byte per char, a '?' for any char
        // outside the charset, so the length sent matches the bytes that follow.
        out.write(text.getBytes(StandardCharsets.ISO_8859_1));
    }

    /** The stand-in's vendor message: u8 200, u8 0, u16 name length, u32 payload length. */
    void extension(String extension, byte[] payload) throws IOException {
        // Type and a zero byte, then both lengths, then the name and the payload; the u16 length
        // equals the name's byte count only for ASCII names.
        out.write(new byte[]{(byte) 200, 0});
        out.writeShort(extension.length());
        out.writeInt(payload.length);
        out.write(extension.getBytes(StandardCharsets.US_ASCII));
        out.write(payload);
    }

    /** One server message; a FramebufferUpdate keeps its last rectangle. */
    static class Message {
        int type;
        int x, y, w, h;
        byte[] data;
        String name;
    }

    Message read(int bytesPerPixel) throws IOException {
        Message m = new Message();
        m.type = in.readUnsignedByte();
        switch (m.type) {
            // FramebufferUpdate: a padding byte, then the rectangle count. Each rectangle
            // overwrites the fields, so only the last one's values are returned, and a count of 0
            // leaves them at their defaults.
            case 0:
                in.readUnsignedByte();
                for (int n = in.readUnsignedShort(); n > 0; n--) {
                    m.x = in.readUnsignedShort();
                    m.y = in.readUnsignedShort();
                    m.w = in.readUnsignedShort();
                    m.h = in.readUnsignedShort();
                    int encoding = in.readInt();
                    // Raw encoding (0) carries no length, so its size is w*h*bytesPerPixel; a 4x2
                    // rectangle at 4 bytes per pixel is 32 bytes. Any other encoding is read as a
                    // u32 length and that many bytes, so only encodings framed like that can be
                    // parsed.
                    m.data = new byte[encoding == 0 ? m.w * m.h * bytesPerPixel : in.readInt()];
                    in.readFully(m.data);
                }
                break;
            // Bell has no body.
            case 2:
                break;
            case 3:
                // ServerCutText: three padding bytes, then a u32 length and the text bytes.
                in.readFully(new byte[3]);
                m.data = new byte[in.readInt()];
                in.readFully(m.data);
                break;
            case 200:
                // The vendor reply has the same layout extension() writes: a zero byte, the name
                // length, the payload length, then the name and the payload.
                in.readUnsignedByte();
                byte[] n = new byte[in.readUnsignedShort()];
                m.data = new byte[in.readInt()];
                in.readFully(n);
                in.readFully(m.data);
                m.name = new String(n, StandardCharsets.US_ASCII);
                break;
            default:
                // The body length of an unknown type can't be known, so the stream can't be kept
                // in step and the read fails.
                throw new IOException("unexpected message " + m.type);
        }
        return m;
    }

    /** Reads until a message of the given type comes. */
    Message expect(int type, int bytesPerPixel) throws IOException {
        Message m;
        do {
            // Messages of other types are read in full and dropped, so their bodies never leave
            // the stream misaligned; an unknown type still throws.
            m = read(bytesPerPixel);
        } while (m.type != type);
        return m;
    }

    @Override
    public void close() throws IOException {
        socket.close();
    }

    /** Runs the main looper (where the SDK posts some work) until the condition holds. */
    static void await(Callable<Boolean> condition) throws Exception {
        // The condition is tested first, so one that already holds returns without idling.
        // Otherwise each round idles the main looper and sleeps 20 ms, and the test fails after
        // about ten seconds.
        for (long end = System.currentTimeMillis() + 10000; !condition.call(); Thread.sleep(20)) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            Shadows.shadowOf(Looper.getMainLooper()).idle();
        }
    }

    /** Gives the Robolectric host the built-in touchscreen that connect() asks for. */
    static void addTouchscreen() {
        InputDevice device = ShadowInputDevice.makeInputDeviceNamed("touchscreen");
        // The id and source bits are set by reflection, so the device shows up as a touchscreen
        // with id 1.
        ReflectionHelpers.setField(device, "mId", 1);
        ReflectionHelpers.setField(device, "mSources", InputDevice.SOURCE_TOUCHSCREEN);
        InputManager im = (InputManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.INPUT_SERVICE);
        Shadows.shadowOf(im).addInputDevice(device);
    }

    /** A server on the stand-in service, its callbacks recorded on a thread of their own. */
    static VncServerImpl startServer(Events events) {
        addTouchscreen();
        // Callbacks arrive on their own thread, so the test thread can block in Events.await while
        // they are delivered.
        HandlerThread thread = new HandlerThread("callbacks");
        thread.start();
        return (VncServerImpl) VncServer.create(RuntimeEnvironment.getApplication(), events,
                new Handler(thread.getLooper()));
    }

    /** listen, the viewer connects, accept(true), security None: a running session. */
    static RfbTestClient session(VncServerImpl server, Events events, int port) throws Exception {
        server.listen(port);
        // Waiting for each callback before the next step keeps the steps in the order the server
        // goes through them.
        events.await("listening");
        RfbTestClient c = connect(port);
        events.await("connected");
        server.accept(true);
        c.handshakeNone();
        events.await("running");
        return c;
    }

    /** Records each callback as a line: "connected", "auth:user", "error:45", ... */
    static class Events implements VncServerListener {
        final LinkedBlockingQueue<String> queue = new LinkedBlockingQueue<String>();
        volatile byte[] key;

        String await(String prefix) throws InterruptedException {
            // One 20-second deadline covers all polls. Lines that don't start with the prefix are
            // consumed and dropped, and a null from poll at the deadline fails with the prefix in
            // the message.
            long end = System.currentTimeMillis() + 20000;
            String e;
            do {
                e = queue.poll(end - System.currentTimeMillis(), TimeUnit.MILLISECONDS);
                assertNotNull("no callback " + prefix, e);
            } while (!e.startsWith(prefix));
            return e;
        }

        /** Thrown by authCb, as a faulty application would, once it is set. */
        volatile RuntimeException authFault;

        public void authCb(VncServer s, String user, String sessionId) {
            queue.add("auth:" + user);
            // The line is queued before throwing, so a test still sees the call that failed.
            if (authFault != null) throw authFault;
        }
        public void errorCb(VncServer s, int code, Exception e) { queue.add("error:" + code); }
        public void connectingCb(VncServer s) { queue.add("connecting"); }
        public void connectedCb(VncServer s, String name) { queue.add("connected"); }
        public void disconnectedCb(VncServer s) { queue.add("disconnected"); }
        public void listeningCb(VncServer s, String bearer) { queue.add("listening"); }
        public void runningCb(VncServer s) { queue.add("running"); }
        public void loginCb(VncServer s, boolean a, boolean b) { queue.add("login"); }
        public void remoteControlAvailableCb(VncServer s, int status) { }
        /**
         * key is volatile because it is written on the callback thread and read on the test
         * thread.
         */
        public void keygenCb(VncServer s, byte[] keyBytes) { key = keyBytes; queue.add("keygen"); }
        public void remoteKeyCb(VncServer s, byte[] pub, byte[] priv) { queue.add("remoteKey"); }
    }
}
