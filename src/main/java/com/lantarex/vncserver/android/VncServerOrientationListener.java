package com.lantarex.vncserver.android;

/**
 * A listener that is notified of display orientation changes.
 * 
 */
public interface VncServerOrientationListener extends VncServerListener
{

    /**
     * Called when a change of display orientation is needed.
     * 
     * @param desiredDisplayOrientation
     *    The desired display orientation
     *  
     */
    public void displayOrientationChangeNeededCb(int desiredDisplayOrientation);
    
    // Called when the display orientation has changed.
    public void displayOrientationChangedCb(int newOrientation);
}
