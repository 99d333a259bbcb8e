package com.lantarex.vncserver.android.implementation;

import android.os.SystemClock;
import android.view.KeyCharacterMap;
import android.view.KeyEvent;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

/**
 * Provide mappings between characters and keycodes that can be used to emulate
 * those characters on the host platform.
 */
public class KeyMap {

  private static class KeysymEntry {
    long keysym;
    Key key;
  }

  public static class Key {
    final int keyCode;
    final int metaState;
    final boolean shifted;
    final long flags;

    public Key(int theKc, int theMetaState, boolean isShifted, long theFlags) {
      keyCode = theKc;
      metaState = theMetaState;
      shifted = isShifted;
      flags = theFlags;
    }

    public Key(int theKc, int theMetaState, boolean isShifted) {
      this(theKc, theMetaState, isShifted, 0xFFFFFFL);
    }

    public Key(int theKc, int theMetaState) {
      this(theKc, theMetaState, false);
    }

    public Key(int theKc, boolean isShifted) {
      this(theKc, 0, isShifted);
    }

    public Key(int theKc) {
      this(theKc, 0);
    }

    public Key(Key other) {
      this(other.keyCode, other.metaState, other.shifted, other.flags);
    }

    @Override
    public boolean equals(Object other) {
      if (this == other)
        return true;
      if (other instanceof Key) {
        Key otherKey = (Key) other;
        return (keyCode == otherKey.keyCode &&
            metaState == otherKey.metaState &&
            shifted == otherKey.shifted);
      } else {
        return false;
      }
    }

    @Override
    public int hashCode() {
      int result = keyCode + 41;
      result = 41 * result + metaState;
      result += shifted ? 17 : 29;
      return result;
    }

    @Override
    public String toString() {
      return String.format("Key(0x%08x, %08x, %s, 0x%08x)", keyCode, metaState,
          shifted ? "true" : "false", flags);
    }
  }

  // Keysyms of special keys.
  private final Collection<KeysymEntry> specialKeys =
    Arrays.asList(
        makeEntry(0xFF08L, KeyEvent.KEYCODE_DEL),        // BackSpace
        makeEntry(0xFF09L, KeyEvent.KEYCODE_TAB),        // Tab
        makeEntry(0xFF1BL, KeyEvent.KEYCODE_BACK),       // Escape
        makeEntry(0xFF54L, KeyEvent.KEYCODE_DPAD_DOWN),  // Down
        makeEntry(0xFF51L, KeyEvent.KEYCODE_DPAD_LEFT),  // Left
        makeEntry(0xFF53L, KeyEvent.KEYCODE_DPAD_RIGHT), // Right
        makeEntry(0xFF52L, KeyEvent.KEYCODE_DPAD_UP),    // Up
        makeEntry(0xFFE9L, KeyEvent.KEYCODE_SOFT_LEFT),  // Alt_L
        makeEntry(0xFFEAL, KeyEvent.KEYCODE_SOFT_RIGHT), // Alt_R
        makeEntry(0xFF0DL, KeyEvent.KEYCODE_ENTER),      // Return
        makeEntry(0xFFABL, KeyEvent.KEYCODE_PLUS),       // KP_Add
        makeEntry(0xFFADL, KeyEvent.KEYCODE_MINUS),      // KP_Subtract
        makeEntry(0xFFAAL, KeyEvent.KEYCODE_STAR),       // KP_Multiply
        makeEntry(0xFFAFL, KeyEvent.KEYCODE_SLASH),      // KP_Divide
        makeEntry(0xFF8DL, KeyEvent.KEYCODE_ENTER),      // KP_Enter
        makeEntry(0xFFAEL, KeyEvent.KEYCODE_PERIOD),     // KP_Decimal
        makeEntry(0xFF50L, KeyEvent.KEYCODE_MOVE_HOME),  // Home
        makeEntry(0xFF57L, KeyEvent.KEYCODE_MOVE_END)    // End
    );

  private final Collection<KeysymEntry> asciiKeys =
    Arrays.asList(
        makeShiftedEntry('j', KeyEvent.KEYCODE_DPAD_DOWN, true),
        makeShiftedEntry('k', KeyEvent.KEYCODE_DPAD_UP, true),
        makeShiftedEntry('h', KeyEvent.KEYCODE_DPAD_LEFT, true),
        makeShiftedEntry('l', KeyEvent.KEYCODE_DPAD_RIGHT, true),
        makeShiftedEntry('\00', KeyEvent.KEYCODE_SOFT_LEFT, true),
        makeShiftedEntry('\01', KeyEvent.KEYCODE_SOFT_RIGHT, true),
        makeShiftedEntry('S', KeyEvent.KEYCODE_DPAD_CENTER, true),
        makeShiftedEntry('D', KeyEvent.KEYCODE_BACK, true),
        makeShiftedEntry('M', KeyEvent.KEYCODE_MENU, true),
        makeShiftedEntry('*', KeyEvent.KEYCODE_STAR, true),
        makeShiftedEntry('#', KeyEvent.KEYCODE_POUND, true),
        makeShiftedEntry('P', KeyEvent.KEYCODE_POWER, true),
        makeShiftedEntry('-', KeyEvent.KEYCODE_VOLUME_DOWN, true),
        makeShiftedEntry('+', KeyEvent.KEYCODE_VOLUME_UP, true),
        makeShiftedEntry('H', KeyEvent.KEYCODE_HOME, true),
        makeShiftedEntry('B', KeyEvent.KEYCODE_BACK, true),
        makeShiftedEntry('\u0000', KeyEvent.KEYCODE_SOFT_LEFT, true),
        makeShiftedEntry('\u0001', KeyEvent.KEYCODE_SOFT_RIGHT, true),
        makeShiftedEntry('\u0002', KeyEvent.KEYCODE_CALL, true),
        makeShiftedEntry('\u0003', KeyEvent.KEYCODE_ENDCALL, true)
    );

  private final Collection<Collection<?>> digitKeys =
    Arrays.asList(
        makeRange('0', '9', KeyEvent.KEYCODE_0)
    );

  // Keysyms KP_0 to KP_9.
  private final Collection<Collection<?>> numpadKeys = Arrays.asList(
      makeRange(0xFFB0L, 0xFFB9L, KeyEvent.KEYCODE_0)
  );

  private KeysymEntry makeEntry(long keysym, int keyCode) {
    KeysymEntry entry = new KeysymEntry();
    entry.keysym = keysym;
    entry.key = new Key(keyCode);
    return entry;
  }

  private KeysymEntry makeShiftedEntry(long keysym, int keyCode,
      boolean isShifted) {
    KeysymEntry entry = new KeysymEntry();
    entry.keysym = keysym;
    entry.key = new Key(keyCode, isShifted);
    return entry;
  }

  private Collection<KeysymEntry> makeRange(long base, long max, int codeBase) {
    Collection<KeysymEntry> keys = new ArrayList<KeysymEntry>();
    long keysym = base;
    int keycode = codeBase;
    while (keysym <= max) {
      keys.add(makeEntry(keysym, keycode));
      keysym++;
      keycode++;
    }
    return keys;
  }

  private void fillMap(Map<Long, Key> map, Collection<KeysymEntry> keys) {
    for (KeysymEntry entry: keys) {
      map.put(entry.keysym, entry.key);
    }
  }

  public KeyMap() {
    // Make the mapping tables for converting to and from
    // keysyms.
    keyByCharacter = new HashMap<Long, Key>();
    keyByKeycode = new HashMap<Long, Key>();

    deadKeyChars = new HashMap<Long, char[]>();

    // Fill them.
    fillMap(keyByCharacter, specialKeys);
    fillMap(keyByKeycode, asciiKeys);
    for (Collection<?> lister: numpadKeys) {
      fillMap(keyByCharacter, (Collection<KeysymEntry>) lister);
    }
    for (Collection<?> lister: digitKeys) {
      fillMap(keyByKeycode, (Collection<KeysymEntry>) lister);
    }

    buildDeadKeyTable();
  }

  private Map<Long, Key> keyByCharacter;
  private Map<Long, Key> keyByKeycode;
  private Map<Long, char[]> deadKeyChars;
  private static int combiningStart = 0x0300;
  private static int combiningEnd = 0x0308;

  void buildDeadKeyTable() {
    int maxKey = KeyEvent.getMaxKeyCode();
    for (int keycode = 0; keycode < maxKey; keycode++) {
      recordKeyForChar(keycode, KeyEvent.META_SYM_ON);
      recordKeyForChar(keycode, KeyEvent.META_ALT_ON | KeyEvent.META_ALT_LEFT_ON);
      recordKeyForChar(keycode, KeyEvent.META_SHIFT_ON | KeyEvent.META_SHIFT_LEFT_ON);
      recordKeyForChar(keycode, 0);
    }

    KeyCharacterMap map = KeyCharacterMap.load(InputInjector.virtualKeyboardDeviceId());

    // Record the letters that each combining accent can be composed with.
    for (int ch = combiningStart; ch <= combiningEnd; ch++) {
      KeyEvent[] events = map.getEvents(new char[] {(char) ch});
      int deadCombo = 0;
      if (events != null) {
        for (int i = 0; i < events.length; i++) {
          deadCombo = map.get(events[i].getKeyCode(), events[i].getMetaState());
          if ((deadCombo & KeyCharacterMap.COMBINING_ACCENT) != 0) {
            break;
          }
        }
        if ((deadCombo & KeyCharacterMap.COMBINING_ACCENT) != 0) {
          deadCombo &= KeyCharacterMap.COMBINING_ACCENT_MASK;

          for (int key = 'A'; key <= 'Z'; key++) {
            int combined = KeyCharacterMap.getDeadChar(deadCombo, key);
            if (combined != 0) {
              putDeadKey(combined, ch, key);
            }
          }
          for (int key = 'a'; key <= 'z'; key++) {
            int combined = KeyCharacterMap.getDeadChar(deadCombo, key);
            if (combined != 0) {
              putDeadKey(combined, ch, key);
            }
          }
        }
      }
    }
  }

  private void putDeadKey(long cp, int accent, int second) {
    deadKeyChars.put(cp, new char[] {(char) accent, (char) second});
  }

  char[] getDeadKey(long cp) {
    return deadKeyChars.get(cp);
  }

  void recordKeyForChar(int keycode, int mods) {
    long now = SystemClock.uptimeMillis();
    KeyEvent event = new KeyEvent(now, now, KeyEvent.ACTION_DOWN,
        keycode, 0, mods, InputInjector.virtualKeyboardDeviceId(), 0);
    int cpInt = event.getUnicodeChar(mods);
    if (cpInt != 0) {
      Key key = new Key(keycode, mods);
      keyByCharacter.put((long) cpInt, key);
    }
  }

  public Key getKeyForChar(long keysym) {
    return keyByCharacter.get(keysym);
  }

  /** Returns a key that is expected to produce the given keysym.
   * @param keysym If non-zero, the key is made directly from the keycode.
   * @param keycode The keycode that is used for the key or looked up in the table.
   * @return the key, or null if the keycode has no mapping.
   */
  public Key lookupKey(long keysym, long keycode) {
    if (keysym != 0) {
      return new Key((int) keycode, 0, true);
    }

    return keyByKeycode.get(keycode);
  }

}
