/*
 * Drives the clipboard bridge that ClipboardBridge.create builds, against Robolectric's
 * ClipboardManager. Device clipboard changes reach the callback, and viewer text is written to the
 * clipboard without being echoed back. Enabling sends the current text, and release stops both
 * directions. The bridge's work runs on the main looper, so each step is followed by idle before
 * its effects are checked.
 */
package com.lantarex.vncserver.android.implementation;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.os.Looper;

import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The clipboard bridge as the server makes it: ClipboardBridge.create with ClipboardMonitor. */
@RunWith(RobolectricTestRunner.class)
public class ClipboardMonitorTest {
    private final Context context = RuntimeEnvironment.getApplication();
    private final ClipboardManager clipboard =
            (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
    /**
     * Each text the bridge reports, in order.
     */
    private final List<String> reported = new ArrayList<String>();

    private static void idle() {
        // Runs every task queued on the main looper, where clipboard changes and the bridge's
        // posted work are handled.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void clipboardChangesGoBothWays() {
        clipboard.setPrimaryClip(ClipData.newPlainText("old", "old"));
        ClipboardBridge bridge = ClipboardBridge.create(reported::add, context);
        assertNotNull(bridge);
        idle();
        // Text already on the clipboard is not reported at start.
        assertEquals(List.of(), reported);

        clipboard.setPrimaryClip(ClipData.newPlainText("device", "from device"));
        idle();
        assertEquals(List.of("from device"), reported);

        bridge.setText("from viewer");
        idle();
        assertEquals("from viewer", clipboard.getPrimaryClip().getItemAt(0).getText().toString());
        // The bridge's own write is not echoed back.
        assertEquals(List.of("from device"), reported);

        // Sending the current text on connection.
        bridge.setEnabled(true);
        idle();
        // Enabling reports the current clipboard text, the viewer's own write, even though that
        // write was not reported when it was made.
        assertEquals(List.of("from device", "from viewer"), reported);

        bridge.release();
        idle();
        clipboard.setPrimaryClip(ClipData.newPlainText("late", "after release"));
        idle();
        // The clipboard change after release is not reported.
        assertEquals(2, reported.size());
        // Text from the viewer after the release is dropped, not a crash.
        bridge.setText("late viewer text");
        idle();
        // The dropped text never reached the clipboard, which still holds the device's last write.
        assertEquals("after release", clipboard.getPrimaryClip().getItemAt(0).getText().toString());
    }
}
