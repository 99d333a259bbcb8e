package com.lantarex.vncserver.android;

/** Custom requests for the remote control service.
 */
public class CustomRemoteControlServiceRequests {

    /** Input key '{@value}':
     *
     * Enable remote control.
     */
    public static final String ENABLE_REMOTE_CONTROL = "com.lantarex.enableRemoteControl";

    /** Input key '{@value}':
     *
     * Enables or disables heads-up notifications.
     */
    public static final String ENABLE_HEADS_UP_NOTIFICATIONS = "com.lantarex.enableHeadsUpNotifications";

    /** Input key '{@value}':
     *
     * Change the system UI visibility configuration.
     */
    public static final String SET_SYSTEM_UI_VISIBILITY = "com.lantarex.setSystemUiVisibility";

    /** Input key '{@value}':
     *
     * Change the state of items on the status bar.
     */
    public static final String SET_STATUS_BAR_INFO = "com.lantarex.setStatusBarInfo";

}
