package com.lantarex.vncserver.android;

import android.graphics.Rect;

import com.lantarex.vncserver.core.VncPixelFormat;

/**
 * A class that provides display information such as pixel format and
 * screen size.
 */
public abstract class VncDisplayInformationManager
{

    /**
     * A listener that is notified of changes to display parameters.
     */
    public interface Listener {
        // Called when the screen size changes.
        public void screenSizeChangedCb( Rect rect);
        // Called when the session pixel format changes.
        public void sessionPixelFormatChangedCb(VncPixelFormat format);
    }
    
    /**
     * Adds a listener for display changes.
     */
    abstract public void addListener(Listener listener);

    /**
     * Removes a listener for display changes.
     */
    abstract public void removeListener(Listener listener);
}
