/*
 * Tests IniFile.parse on small texts: sections, keys and comments, the lines it skips, and the
 * error for a key outside any section.
 */
package com.lantarex.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

import org.junit.Test;

public class IniFileTest {

    private static InputStream text(String s) {
        return new ByteArrayInputStream(s.getBytes(StandardCharsets.UTF_8));
    }

    @Test
    public void parsesSectionsKeysAndComments() throws Exception {
        IniFile ini = new IniFile();
        ini.parse(text("# comment\n[server]\nport=5900\nurl=a=b\nnoequals\n=nokey\n"
                + "[client]\nname=x\n[server]\nport=5901\n"));
        // [server] appears twice, and its entries merge, so the later port=5901 replaces 5900.
        assertEquals("5901", ini.get("server", "port"));
        // Only the first '=' splits key from value.
        assertEquals("a=b", ini.get("server", "url"));
        assertEquals("x", ini.get("client", "name"));
        // A line without '=' and a line with an empty key are both dropped.
        assertNull(ini.get("server", "noequals"));
        assertNull(ini.get("server", ""));
        assertNull(ini.get("missing", "port"));
        // Section names keep the order in which they first appear, and the repeated [server] is
        // listed once.
        assertEquals(Arrays.asList("server", "client"), ini.sectionNames);
        assertEquals(2, ini.allSections().size());
    }

    @Test
    public void keyBeforeAnySectionIsBadFormat() {
        IniFile ini = new IniFile();
        assertThrows(IniFile.BadFormatException.class, () -> ini.parse(text("port=5900\n")));
    }
}
