/*
 * Checks that VncLog writes java.util.logging records to a file, either directly or on its own
 * thread, and how init treats a file that already exists. Each case calls destroy before reading
 * the file, so every record has been written out. tearDown calls destroy again so no logger setup
 * carries into the next test.
 */
package com.lantarex.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.RandomAccessFile;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.logging.Logger;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class VncLogTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @After
    public void tearDown() {
        VncLog.destroy();
    }

    private static String read(File file) throws Exception {
        return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
    }

    @Test
    public void writesRecordsToTheFileDirectlyOrOnItsThread() throws Exception {
        // Runs the same check once with direct writes and once with the async flag.
        for (boolean async : new boolean[] {false, true}) {
            File file = new File(folder.getRoot(), "log-" + async + ".txt");
            VncLog.init(file.getPath(), async);
            VncLog.setTestingMode(true);
            // Only this info record reaches the file; the fine record is not kept.
            Logger.getLogger("com.lantarex.test").info("hello {0}");
            Logger.getLogger("com.lantarex.test").fine("not written");
            VncLog.destroy();
            String text = read(file);
            // The whole file must be one line: date, time, a number, then the message with {0}
            // left as written, since the record has no parameters.
            assertTrue(text, text.matches("\\d+-\\d+-\\d+ \\d+:\\d\\d:\\d\\d \\d+: hello \\{0\\}\\R"));
        }
    }

    @Test
    public void appendsToSmallFileAndRestartsLargeOne() throws Exception {
        File small = folder.newFile("small.txt");
        Files.write(small.toPath(), "old\n".getBytes(StandardCharsets.UTF_8));
        VncLog.init(small.getPath());
        Logger.getLogger("com.lantarex.test").info("new");
        VncLog.destroy();
        assertTrue(read(small).startsWith("old\n"));

        File large = folder.newFile("large.txt");
        try (RandomAccessFile f = new RandomAccessFile(large, "rw")) {
            // Just over 512 KiB, at 524289 bytes.
            f.setLength(1024 * 512 + 1);
        }
        VncLog.init(large.getPath());
        Logger.getLogger("com.lantarex.test").info("new");
        VncLog.destroy();
        // The old content is dropped rather than appended to, which leaves only the new line.
        assertTrue(large.length() < 100);
        assertEquals(1, read(large).split("\\R").length);
    }
}
