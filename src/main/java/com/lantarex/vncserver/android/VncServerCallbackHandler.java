package com.lantarex.vncserver.android;

import android.os.Bundle;

/**
 *
 * A convenience class that adds data storage callbacks
 * to the orientation listener.
 *
 */
abstract public class VncServerCallbackHandler implements VncServerOrientationListener
{
    /**
     * Returns the data associated with a key, as saved by
     * {@link VncServerCallbackHandler#saveDataCb(int, String)}.
     *
     * @param key
     *   The key of the data.
     *
     * @return the data associated with the key.
     */
    abstract public String getDataCb(int key);

    /**
     * Save data associated with the key.
     *
     * @param key
     *  The key to use to store the data.
     * @param data
     *  The data to store.
     */
    abstract public void saveDataCb(int key, String data);

    /**
     * Called when the orientation lock should be restored.
     * Does nothing by default.
     */
    public void restoreOrientationLockCb(boolean wasAroundLongEnoughForUserToGetFrustrated, int appliedOrientation)
    {
    }

    /**
     * Called for a custom remote control service callback.
     * Does nothing by default.
     */
    public void customRemoteControlServiceCb(String customControlServiceIdentifier, Bundle sessionContext)
    {
    }

}
