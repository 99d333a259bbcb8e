package com.lantarex.vncserver.core;

/**
 * Plain int codes carried in VncException.errorCode, where 0 means no error. The numbers fall in
 * loose groups: 1-3 general, 20-31 network, USB and libraries, 40-68 connection, licensing and
 * parameters, 80-83 peer messages, 100-107 commands and internal errors, 120-125 capture and RCS,
 * and 130-132 platform requirements. Declarations are not in numeric order, and Java accepts two
 * constants with the same value, so search for a number before adding a code. VncCommandStringBase
 * reports malformed command strings as 44 and missing-value lookups there as 44 too. Non-numeric
 * or undecodable values become 60. VncLicenseNotValidException always carries 53. The semicolon
 * after the class body is legal Java and has no effect.
 */
public class VncServerCoreErrors
{
    /** Error code indicating that no error occurred. */
    public static final int VNCSERVER_ERR_NONE = 0;
    
    /** Error code indicating that VNC Server ran out of resources (e.g. memory)*/
    public static final int VNCSERVER_ERR_RESOURCES = 1;
    
    /** Error indicating that VNC Server is in an invalid state for the requested operation */    
    public static final int VNCSERVER_ERR_STATE = 2;
    
    /** Error indicating that the current user does not have permissions to perform the action */    
    public static final int VNCSERVER_ERR_PERMISSIONS = 3;

    /** Error code indicating a network error */
    public static final int VNCSERVER_ERR_NETWORK = 20;
    
    /** Error code indicating the host is unreachable */
    public static final int VNCSERVER_ERR_HOST_UNREACHABLE = 21;
    
    /** Error code indicating the connection was refused */
    public static final int VNCSERVER_ERR_CONNECTION_REFUSED = 22;
    
    /** Error code indicating that the given host name could not be found */
    public static final int VNCSERVER_ERR_NAME_LOOKUP_FAILED = 23;
     
    /** Error code indicating that the port is in use. */
    public static final int VNCSERVER_ERR_PORT_IN_USE = 24;
    
    /** Error code indicating a bad port */
    public static final int VNCSERVER_ERR_BAD_PORT = 25;
    
    /** Error code indicating that the network connection was dropped. */
    public static final int VNCSERVER_ERR_NETWORK_LOST = 26;
    
    /** Error code indicating the operation timed out. */
    public static final int VNCSERVER_ERR_TIMED_OUT = 27;
    
    /** Error code indicating the Underlying system library was not found. */
    public static final int VNCSERVER_ERR_UNDERLYING_LIBRARY_NOT_FOUND = 31;

    /** Error code indicating a protocol mismatch. */
    public static final int VNCSERVER_ERR_PROTOCOL_MISMATCH = 40;
    
    /** Error code indicating that the connection between the viewer and VNC Server has closed. */
    public static final int VNCSERVER_ERR_CONNECTION_CLOSED = 43;
    
    /** Error code indicating the viewer's connection failed to login */
    public static final int VNCSERVER_ERR_LOGIN_REJECTED = 41;
    
    /** Error code indicating that encryption failed. */
    public static final int VNCSERVER_ERR_BAD_CRYPT = 47;

    /** attempted to use an unsupported authentication algorithm */
    public static final int VNCSERVER_ERR_UNSUPPORTED_AUTH = 45;
    
    /** The license is not valid */
    public static final int VNCSERVER_ERR_LICENSE_NOT_VALID = 53;
    
    /** Error code indicating an environment issue. */
    public static final int VNCSERVER_ERR_ENVIRONMENT = 107;
    
    /** Error code indicating that an internal error occurred */
    public static final int VNCSERVER_ERR_INTERNAL_ERROR = 102;

    /** Error code indicating that the capture frame buffer module is not implemented. */
    public static final int VNCSERVER_ERR_CAPTURE_FRAME_BUFFER_NOT_IMPLEMENTED = 120;

    /** Could not find the RCS library . */
    public static final int VNCSERVER_ERR_RCS_LIBRARY_NOT_FOUND = 121;

    /** No suitable RCS were found. */
    public static final int VNCSERVER_ERR_NO_SUITABLE_RCS = 122;

    /** The RCS lacks permissions. */
    public static final int VNCSERVER_ERR_RCS_LACKS_PERMISSIONS = 123;

    /** RCS not enabled. */
    public static final int VNCSERVER_ERR_RCS_NOT_ENABLED = 124;

    /** The RCS exited. */
    public static final int VNCSERVER_ERR_RCS_EXITED = 125;

    /** USB is not connected. */
    public static final int VNCSERVER_ERR_USB_NOT_CONNECTED = 30;

    /** No compatible encodings found on connecting viewer */
    public static final int VNCSERVER_ERR_NO_ENCODINGS = 48;

    /** Not licensed for the viewer. */
    public static final int VNCSERVER_ERR_NOT_LICENSED_FOR_VIEWER = 42;

    /** A command string was invalid. */
    public static final int VNCSERVER_ERR_INVALID_COMMAND_STRING = 44;

    /** There is insufficient buffer space. */
    public static final int VNCSERVER_ERR_INSUFFICIENT_BUFFER_SPACE = 52;

    /** A feature is not licensed. */
    public static final int VNCSERVER_ERR_FEATURE_NOT_LICENSED = 54;

    /** A key is too big. */
    public static final int VNCSERVER_ERR_KEY_TOO_BIG = 46;

    /** A pixel format requested was not valid */
    public static final int VNCSERVER_ERR_BAD_PIXEL_FORMAT = 49;

    /** A bearer of the requested name does not currently exist. */
    public static final int VNCSERVER_ERR_BEARER_NOT_FOUND = 50;

    /** Signature rejected. */
    public static final int VNCSERVER_ERR_SIGNATURE_REJECTED = 51;

    /** A critical capability is unsupported. */
    public static final int VNCSERVER_ERR_CRITICAL_CAPABILITY_UNSUPPORTED = 55;

    /** A reset occurred. */
    public static final int VNCSERVER_ERR_RESET = 67;

    /** There are too many external encoders. */
    public static final int VNCSERVER_ERR_TOO_MANY_EXTERNAL_ENCODERS = 56;

    /** Key generation failed. */
    public static final int VNCSERVER_ERR_KEY_GENERATION = 63;

    /** Unable to start a service. */
    public static final int VNCSERVER_ERR_UNABLE_TO_START_SERVICE = 64;

    /** There are too many extensions. */
    public static final int VNCSERVER_ERR_TOO_MANY_EXTENSIONS = 66;

    /** One of the parameters passed to a function is invalid. */
    public static final int VNCSERVER_ERR_INVALID_PARAMETER = 60;

    /** A deprecated field was used. */
    public static final int VNCSERVER_ERR_DEPRECATED_FIELD_USED = 68;

    /** The item already exists. */
    public static final int VNCSERVER_ERR_ALREADY_EXISTS = 65;

    /** Timed out waiting for the peer. */
    public static final int VNCSERVER_ERR_PEER_TIMEOUT = 83;

    /** A challenge was invalid. */
    public static final int VNCSERVER_ERR_BAD_CHALLENGE = 82;

    /** A session identifier was invalid. */
    public static final int VNCSERVER_ERR_BAD_SESSION_ID = 81;

    /** A message was invalid. */
    public static final int VNCSERVER_ERR_BAD_MESSAGE = 80;

    /** Fetching a command failed. */
    public static final int VNCSERVER_ERR_COMMAND_FETCH_FAILED = 101;

    /** A command was superseded. */
    public static final int VNCSERVER_ERR_COMMAND_SUPERSEDED = 106;

    /** The user refused the connection. */
    public static final int VNCSERVER_ERR_USER_REFUSED_CONNECTION = 100;

    /** The Android version is too low. */
    public static final int VNCSERVER_ERR_TOO_LOW_ANDROID_VERSION = 130;

    /** The OpenGL ES version is too low. */
    public static final int VNCSERVER_ERR_TOO_LOW_OPENGL_ES_VERSION = 131;

    /** Internet access is required. */
    public static final int VNCSERVER_ERR_INTERNET_ACCESS_REQUIRED = 132;

};
