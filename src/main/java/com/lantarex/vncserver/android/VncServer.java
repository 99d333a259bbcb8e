package com.lantarex.vncserver.android;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.view.KeyEvent;

import com.lantarex.vncserver.android.implementation.VncServerImpl;
import com.lantarex.vncserver.core.VncBearer;
import com.lantarex.vncserver.core.VncBearerInfo;
import com.lantarex.vncserver.core.VncException;
import com.lantarex.vncserver.core.VncLicenseNotValidException;

import java.util.Enumeration;
import java.util.List;

/** VNC Server Interface. This class represents a VNC server.
 */
abstract public class VncServer
{

    /**
     * Protected, so instances come from the create() factories or from subclasses.
     */
    protected VncServer()
    {
    }

    /*******************************************************************
     * Creates a server notifying the given listener.
     *******************************************************************/
    public static VncServer create(Context context, VncServerListener listener)
    {
        // A plain VncServerListener fills only the first listener slot. The orientation,
        // callback-handler and Handler slots are passed as null.
        return new VncServerImpl(context, listener, null, null, null);
    }

    /*******************************************************************
     * Creates a server notifying the given listener on the given handler.
     *******************************************************************/
    public static VncServer create(Context context, VncServerListener listener, Handler handler)
    {
        // Same as the one-listener form, but the given Handler is passed through. The orientation
        // and callback-handler slots stay null.
        return new VncServerImpl(context, listener, null, null, handler);
    }

    /*******************************************************************
     * Creates a server notifying the given orientation listener.
     *******************************************************************/
    public static VncServer create(Context context, VncServerOrientationListener listener)
    {
        // VncServerOrientationListener extends VncServerListener, so one object fills both
        // listener slots. The callback-handler and Handler slots stay null.
        return new VncServerImpl(context, listener, listener, null, null);
    }

    /*******************************************************************
     * Creates a server notifying the given orientation listener on the
     * given handler.
     *******************************************************************/
    public static VncServer create(Context context, VncServerOrientationListener listener, Handler handler)
    {
        // Same two listener slots as the form above, plus the given Handler.
        return new VncServerImpl(context, listener, listener, null, handler);
    }

    /*******************************************************************
     * Creates a server notifying the given callback handler.
     *******************************************************************/
    public static VncServer create(Context context, VncServerCallbackHandler callbackHandler)
    {
        // VncServerCallbackHandler implements VncServerOrientationListener, which extends
        // VncServerListener. So the same object fills all three listener slots, and only the
        // Handler is null.
        return new VncServerImpl(context, callbackHandler, callbackHandler, callbackHandler, null);
    }

    /*******************************************************************
     * Creates a server notifying the given callback handler on the
     * given handler.
     *******************************************************************/
    public static VncServer create(Context context, VncServerCallbackHandler callbackHandler, Handler handler)
    {
        // All three listener slots take the callback handler, and the Handler is passed through.
        return new VncServerImpl(context, callbackHandler, callbackHandler, callbackHandler, handler);
    }

    /*******************************************************************
     * Accessor for the VncServer Class version string
     *******************************************************************/
    abstract public String getVersionString();    
    
    /** Returns the state of the server.
     */
    abstract public int getState();

    /** Enables or disables a feature, such as
     *  {@link VncServer#FEATURE_CLIPBOARD}.
     */
    abstract public void enableFeature(int feature, boolean enable);

    /**
     * Indicates that the display should start in landscape orientation.
     */
    public static final int FEATURE_START_IN_LANDSCAPE = 8;

    /*******************************************************************
     * Accessor for the server's signature.
     *******************************************************************/
    abstract public byte[] getServerSignature();

    /*******************************************************************
     * Mutator for the authentication feature.
     * @param auth
     *      The authentication method to be used.
     *******************************************************************/
    abstract public void setAuthentication(int auth) throws VncException;

    /*******************************************************************
     * Mutator for the authentication feature.
     * @param auth
     *      The authentication methods to be used.
     *******************************************************************/
    abstract public void setAuthentication(int[] auth) throws VncException;

    /*******************************************************************
     * Accessor for the authentication methods currently configured.
     * @return The authentication methods.

     *******************************************************************/
    abstract public int[] getAuthentication();

    /*******************************************************************
     * Mutator for the property representing encryption
     * @param enc
     *      The encryption to be used.
     *******************************************************************/
    abstract public void setEncryption (int enc) throws VncException;


    /*******************************************************************
     * Accessor for the property representing encryption
     *******************************************************************/
    abstract public int getEncryption();

    /*******************************************************************
     * Accepts or rejects the incoming connection.
     *******************************************************************/
    abstract public void accept(boolean exclusive) throws VncException;


    /*******************************************************************
     * This method makes the server listen on the given port.
     *******************************************************************/
    abstract public void listen(int port) throws VncException;

    /*******************************************************************
     * This method connects the server to the host and port specified.
     * @param host
     *      the host client to which server connects
     * @param port
     *      the port of host to which the server connects
     *******************************************************************/
    abstract public void connect(String host, int port) throws VncException;
    
    /*******************************************************************
     * This method connects the server using the command string specified.
     * 
     * @param commands
     *      The parsed command string
     *******************************************************************/
    abstract public void connect(VncCommandString commands) throws VncException;

    /*******************************************************************
     * Method to disconnect from a host.
     * @param requireReset
     *      Indicates if the caller wants to completely reset the
     *      protocol engine.
     *******************************************************************/
    abstract public void reset(boolean requireReset);

    /*******************************************************************
     * Method to disconnect from a host.
     *******************************************************************/
    abstract public void reset();

    /*******************************************************************
     * Destroys the server.
     *******************************************************************/
    abstract public void destroy();

    /*******************************************************************
     * Accessor for any user data being related to this server
     *******************************************************************/
    abstract public Object getUserData();
    /*******************************************************************
     * Mutator for the user's data.
     * @param userData
     *      Any user specified data.
     *******************************************************************/
    abstract public void setUserData(Object userData);

    /** Sets the desktop name of the VNC server to the specified value.
     * @param desktopName The desktop name to set.
     */

    abstract public void setDesktopName(String desktopName);



    /* ------------------------- REMOTE KEY MANAGEMENT -------------------------------------- */
    /** Enables or disables acceptance of the remote key.
     */
    abstract public void acceptRemoteKey(boolean enable) throws VncException;

    /** Generate a key.
     * @param keySize
     *      the size of the key
     */
    abstract public void generateKey(int keySize) throws VncException;

    /** Set a key.
     * @param keyData
     *      the key data
     */
    abstract public void setKey(byte[] keyData) throws VncException;


    /*******************************************************************
     * Freezes or unfreezes the server.
     *******************************************************************/
    abstract public void freeze(boolean freeze) throws VncException;

    /*******************************************************************
     * Accessor for the context information manager.
     *******************************************************************/
    abstract public VncContextInformationManager getContextInformationManager();

    /*******************************************************************
     * Accessor for the display information manager.
     *******************************************************************/
    abstract public VncDisplayInformationManager getDisplayInformationManager();

    /*******************************************************************
     * Accessor for the orientation manager.
     *******************************************************************/
    abstract public VncOrientationManager getOrientationManager();

    /*******************************************************************
     * Retrieves the licence expiry date.
     *******************************************************************/
    abstract public String getLicenseExpiryDate() throws VncException;

    /**
     * Performs a local feature check for the given features.
     */
    abstract public boolean localFeatureCheck(int exclusiveTags [] ) throws VncException;

    /**
     * Adds a licence.
     */
    abstract public byte[] addLicense(String license) throws VncLicenseNotValidException, VncException;

    /**
     * Adds a licence feature.
     */
    abstract public void addLicenseFeature(int coupling, byte
    [] context) throws VncException;


    /** Indicates that all licences have been added.
     */
    abstract public void allLicensesAdded() throws VncLicenseNotValidException, VncException;


    /** 
     * Checks whether remote control is available.
     */
    abstract public void checkRemoteControlAvailable() throws VncException;


    /** 
     * Gets the information about the input devices which may receive
     * events.
     */
    abstract public List<VncRemoteControlInfo> getRemoteControlInfo() throws VncException;

    /**
     * Blacklists or un-blacklists a remote control device.
     */
    abstract public void blacklistRemoteControl(VncRemoteControlInfo remoteControlId, boolean isBlackListed) throws VncException;

    /*******************************************************************
     * Retrieves the Bluetooth Adapter address as a string.
     * @return
     *     the bluetooth adapter's address
     *******************************************************************/
    abstract public String getBluetoothAdapterAddress();

    /*******************************************************************
     * Injects a key event.
     *
     * @param event 
     *      the Android {@link android.view.KeyEvent}
     */
    abstract public void injectKeyEvent(KeyEvent event);

    /**
     * Request that the client will sound the system bell
     */
    abstract public void bell() throws VncException;

    /**
     * Verifies if the current connection is tearing down.
     * @return
     *  Returns true if the connection is currently tearing down, false otherwise.
     */
    abstract public boolean isConnectionTearingDown();

    /** Adds a bearer.
     * @param bearerName
     *     The name of the bearer.
     * @param bearerClass
     *     The class that implements the {@link VncBearer} interface.
     */
     public abstract void addBearer(String bearerName, Class<? extends VncBearer> bearerClass);

   
    /** Adds a bearer.
     * @param bearerName
     *     The name of the bearer.
     * @param bearerClassName
     *     The name of the class that implements the {@link VncBearer} interface.
     */
     public abstract void addBearer(String bearerName, String bearerClassName);


    /**
     * Feature ids for enableFeature, which takes one id at a time. They are plain numbers, not
     * bits: 3 is 1|2 and 7 is 1|2|4, so OR-ing them together gives a different feature id. Keep
     * new ids distinct from these and from FEATURE_START_IN_LANDSCAPE (8).
     */
    public final static int FEATURE_CLIPBOARD = 1;
    public final static int FEATURE_SEND_CLIPBOARD_ON_CONNECTION = 2;
    /**
     * Used with enableFeature like the other ids.
     */
    public final static int FEATURE_WINCE_SET_DISPLAY_POLL_FREQUENCY = 3;
    public final static int FEATURE_VIEW_ONLY = 4;
    public final static int FEATURE_RFB4 = 5;
    /**
     * Value 7, next to the other feature ids and below 8.
     */
    public final static int FEATURE_COMPARE_FB = 7;
    
    /** Sets the H264 encoder.
     *
     */
    public abstract void setH264Encoder(VncH264Encoder h264Encoder, boolean enable) throws VncException;

    /** Registers an extension.
     *
     * @param extensionName
     *  extension name
     * @param extensionHandler
     *  extension handler for this extension
     */
    public abstract VncExtension registerExtension(String extensionName, VncExtensionListener extensionHandler ) throws VncException;

    /**
     * Sends an extension message to the client.
     * @param extension
     *  The {@link VncExtension} handle that represents the extension.
     *
     * @param buffer
     *  Contains the message.
     * @param offset
     *  The offset in buffer to the first byte of the message
     * @param length
     *   The length of the message, in bytes
     */
    public abstract void sendExtensionMessage(VncExtension extension, byte[] buffer, int offset, int length) throws VncException;

    /**
     * Provides a licence feature.
     *
     * @param exclusiveFeatureTag
     *  A constant feature tag representing the feature
     */
    public abstract void provideLicenseFeature(int exclusiveFeatureTag) throws VncException;

    /***
     * Adds a remote feature check for the specified tags.
     *
     * @param remoteTags
     *  A set of feature tags that should be tested
     * @param listener
     *  The listener notified of the result
     */
    abstract public int addRemoteFeatureCheck( int [] remoteTags, VncRemoteFeatureCheckListener listener) throws VncException;


    /**
     * Retrieves information about the bearers.
     */
    abstract public Enumeration<VncBearerInfo> getBearerInfo();


    /** Sets the package of the remote control service.
     */
    abstract public void setRemoteControlServicePackage(String remoteControlServiceIdentifier);

    /**
     * Accepts or rejects the authentication.
     */
    public abstract void authenticate(boolean realContext) throws VncException;

    /**
     * Logs in with the given credentials.
     */
    public abstract void login(String client, String freeform) throws VncException;

    /**
     * Sends a custom request to the remote control service.
     *
     * @param remoteControlServiceRequest
     *  The identifier of the request.
     *
     * @param remoteControlServiceOptions
     *  The request options.
     *
     * @return
     *  The reply.
     */
    public abstract Bundle customRemoteControlServiceRequest(String remoteControlServiceRequest, Bundle remoteControlServiceOptions) throws VncException;
}
