/*
 * Plain holder for one extension's name, index, listener and enabled flag, which starts as false.
 */
package com.lantarex.vncserver.android.implementation;

import com.lantarex.vncserver.android.VncExtension;
import com.lantarex.vncserver.android.VncExtensionListener;

class ExtensionHolder implements VncExtension {
    String name;
    int index;
    VncExtensionListener listener;
    boolean enabled = false;
}
