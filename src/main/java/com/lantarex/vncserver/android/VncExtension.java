package com.lantarex.vncserver.android;

/**
 * This interface represents a handle to an extension, used with
 * {@link VncServer#sendExtensionMessage(VncExtension, byte[], int, int)}
 * and {@link VncExtensionListener#extensionMessageReceived(VncServer, VncExtension, byte[], int, int)}.
 */
public interface VncExtension
{
}
