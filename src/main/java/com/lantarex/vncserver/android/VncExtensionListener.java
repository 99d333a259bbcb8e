package com.lantarex.vncserver.android;

/**
 * This interface provides a listener for receiving
 * extension messages.
 * 
 */
public interface VncExtensionListener
{
    /** 
     * The client has sent a new message via the associated
     * {@link VncExtension}.
     * 
     * @param server
     *  The server that received the message.
     * @param extension
     *  The associated {@link VncExtension}
     * @param buffer
     *  Contains the message.
     * @param offset
     *  The offset in buffer to the first byte of the message
     * @param length 
     *  The length of the message, in bytes
     */
    void extensionMessageReceived(VncServer server, VncExtension extension, byte[] buffer, int offset, int length);

    
    /**
     * Notifies whether an associated {@link VncExtension} is enabled.
     */
    void extensionEnabled(VncServer server, VncExtension extension, boolean enabled);
}
