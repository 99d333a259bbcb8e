/*
 * Checks KeyMap's two lookups. getKeyForChar turns an X keysym or a character into a KeyMap.Key
 * with a key code and meta state, and returns null for a modifier keysym that has no key.
 * lookupKey takes a keysym and a key code. Keys are compared with equals, so each expected Key's
 * constructor arguments must match exactly.
 */
package com.lantarex.vncserver.android.implementation;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.view.KeyEvent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class KeyMapTest {
    @Test
    public void keysymsAndKeyCodesMapToKeys() {
        KeyMap map = new KeyMap();
        // 0xFF08 is the X BackSpace keysym and maps to KEYCODE_DEL; 0xFFB5, keypad 5, maps to the
        // plain digit key.
        assertEquals(new KeyMap.Key(KeyEvent.KEYCODE_DEL), map.getKeyForChar(0xFF08L));
        assertEquals(new KeyMap.Key(KeyEvent.KEYCODE_5), map.getKeyForChar(0xFFB5L));
        assertEquals(KeyEvent.KEYCODE_A, map.getKeyForChar('a').keyCode);
        assertEquals(0, map.getKeyForChar('a').metaState);
        KeyMap.Key upper = map.getKeyForChar('A');
        assertEquals(KeyEvent.KEYCODE_A, upper.keyCode);
        // Upper and lower case share KEYCODE_A; only the shift bit in metaState tells them apart.
        assertEquals(KeyEvent.META_SHIFT_ON, upper.metaState & KeyEvent.META_SHIFT_ON);
        assertNull(map.getKeyForChar(0xFFE1L));

        // Without a keysym the key code is looked up in the table; with one it is the key itself.
        assertEquals(new KeyMap.Key(KeyEvent.KEYCODE_DPAD_DOWN, true), map.lookupKey(0, 'j'));
        assertEquals(new KeyMap.Key(KeyEvent.KEYCODE_7), map.lookupKey(0, '7'));
        assertNull(map.lookupKey(0, 'z'));
        assertEquals(new KeyMap.Key(KeyEvent.KEYCODE_Z, 0, true), map.lookupKey(0x7A, KeyEvent.KEYCODE_Z));
    }
}
