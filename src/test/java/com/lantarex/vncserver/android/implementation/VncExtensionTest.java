/*
 * Carries extension traffic both ways through one viewer session. The listener records each
 * callback as a string in a queue, so the test can assert the order: enabled before the first
 * message is delivered, and disabled after the viewer disconnects. Messages from the server arrive
 * as the range of bytes it was given.
 */
package com.lantarex.vncserver.android.implementation;

import static org.junit.Assert.assertEquals;

import com.lantarex.vncserver.android.VncExtension;
import com.lantarex.vncserver.android.VncExtensionListener;
import com.lantarex.vncserver.android.VncServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.nio.charset.StandardCharsets;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class VncExtensionTest extends SessionTestBase {
    @Test
    public void extensionMessagesTravelBothWays() throws Exception {
        LinkedBlockingQueue<String> heard = new LinkedBlockingQueue<String>();
        VncExtension ext = server.registerExtension("com.test.echo", new VncExtensionListener() {
            public void extensionMessageReceived(VncServer s, VncExtension e, byte[] b, int off, int len) {
                // Decodes only off..off+len, so the test can see that the offset and length passed
                // to sendExtensionMessage are honoured.
                heard.add("message:" + new String(b, off, len, StandardCharsets.US_ASCII));
            }

            public void extensionEnabled(VncServer s, VncExtension e, boolean enabled) {
                heard.add("enabled:" + enabled);
            }
        });
        RfbTestClient c = RfbTestClient.session(server, events, RfbTestClient.freePort());

        // A message on a name nobody registered is ignored; the first on a registered name
        // enables it and is delivered.
        c.extension("com.test.unknown", new byte[]{1});
        c.extension("com.test.echo", "hello".getBytes(StandardCharsets.US_ASCII));
        assertEquals("enabled:true", heard.poll(10, TimeUnit.SECONDS));
        assertEquals("message:hello", heard.poll(10, TimeUnit.SECONDS));
        // Offset 1 and length 5 of "xworldx" send only "world", without the outer x characters.
        server.sendExtensionMessage(ext, "xworldx".getBytes(StandardCharsets.US_ASCII), 1, 5);
        RfbTestClient.Message m = c.expect(200, 4);
        assertEquals("com.test.echo", m.name);
        assertEquals("world", new String(m.data, StandardCharsets.US_ASCII));

        c.close();
        // The viewer's close is only seen once the server reports disconnected; the
        // extensionEnabled(false) callback is expected after that.
        events.await("disconnected");
        assertEquals("enabled:false", heard.poll(10, TimeUnit.SECONDS));
    }
}
