package com.lantarex.vncserver.core;

/**
 * Connection states as ints. 0 to 13 are consecutive, while VNC_STATE_EXITING is set apart at 100,
 * so a range check such as state <= 13 does not cover it.
 */
public final class VncServerState
{
   /** VNC Server is disconnected. */
   public static final int VNC_STATE_DISCONNECTED = 0;

   /** Awaiting a key */
   public static final int VNC_STATE_AWAITING_KEY = 1;

   /** Generating a key */
   public static final int VNC_STATE_GENERATING_KEY = 2;

   /** VNC server is listening for an incoming connection. */
   public static final int VNC_STATE_LISTENING = 3;

   /** VNC server is connecting */
   public static final int VNC_STATE_CONNECTING = 4;

   /** VNC server is connecting through a relay */
   public static final int VNC_STATE_CONNECTING_RELAY = 5;

   /** Accepting the connection */
   public static final int VNC_STATE_ACCEPTING = 6;

   /** Accepting the remote key */
   public static final int VNC_STATE_ACCEPT_REMOTE_KEY = 7;

   /** Authentication is in progress */
   public static final int VNC_STATE_AUTH = 8;

   /** Reverse authentication is in progress */
   public static final int VNC_STATE_REVERSE_AUTH = 9;

   /** Performing setup */
   public static final int VNC_STATE_SETUP = 10;

   /** Handshaking is in progress */
   public static final int VNC_STATE_HANDSHAKING = 11;

   /** VNC server is running a session */
   public static final int VNC_STATE_RUNNING = 12;

   /** VNC Server is checking the license */
   public static final int VNC_STATE_CHECKING_LICENSE = 13;

   /** VNC Server is exiting. */
   public static final int VNC_STATE_EXITING = 100;

   /**
    * The class is final and holds only constants, so it can be neither instantiated nor
    * subclassed.
    */
   private VncServerState() {};   
}
