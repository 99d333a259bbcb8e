package com.lantarex.vncserver.android;

import android.content.ComponentName;
import android.graphics.Rect;

import java.util.List;

/*******************************************************************
 * A class that captures the context information of the device and
 * makes it available to subscribers.
 *
 *******************************************************************/
public abstract class VncContextInformationManager
{

    /*******************************************************************
     * Class names of system layers.
     *******************************************************************/
    /**
     * The layer which holds the button bar.
     */
    public static final String CLASS_BUTTON_BAR    = "com.android.internal.buttonbar";
    /**
     * The layer which holds the status bar.
     */
    public static final String CLASS_STATUS_BAR    = "com.android.internal.statusbar";
    /**
     * The layer which holds the keyguard.
     */
    public static final String CLASS_KEYGUARD      = "com.android.internal.KeyguardView";
    /**
     * The layer which holds a toast.
     */
    public static final String CLASS_TOAST         = "com.android.internal.toast";

    /*******************************************************************
     * The collection of package names.
     *******************************************************************/
    /**
     * The package name designated to be a system package
     */
    public static final String PACKAGE_SYSTEM      = "android.uid.system";

    // Context flag marking system UI.
    public static final int CONTEXT_FLAG_SYSTEM_UI          = 1 << 0;

    /*******************************************************************
     * Defines what occurred to require an update to the displayed
     * state. These may be OR'ed together.
     *******************************************************************/
    // The update was polled.
    public static final int CHANGE_FLAG_POLLED = (1 << 0);
    // The update was synchronous.
    public static final int CHANGE_FLAG_SYNCHRONOUS = (1 << 1);
    // The context information was estimated.
    public static final int CHANGE_FLAG_ESTIMATED = (1 << 2);

    /**
     * The context information of a particular Activity.
     */
    public interface CapturedContextInformation
    {
        /**
         * The area that the activity occupies in the display.
         *
         * @return
         *  The {@link android.graphics.Rect} containing
         *  the position and size of the activity in the display.
         */
        public Rect getRect();

        /**
         * The component name of the activity.
         *
         * @return
         *  The component name of the activity.
         */
        public ComponentName getActivity();

        /**
         * The flags associated with this activity.
         *
         * @return a bit field of flags defining additional properties
         * of the activity.
         */
        public int getFlags();
    }

    /**
     * This interface provides a notification update for the changes of
     * activities on screen.
     */
    public interface Listener
    {
        /**
         * Notifies the implementer of changes in the device screen
         * activities.
         *
         * @param contextInformation
         *  The collection of activity context information.
         *
         * @param flags
         *  A collection of the flags describing the update.
         */
        public void contextInformationChanged(List<CapturedContextInformation> contextInformation, int flags);
    }

    /**
     * Passed to addListener(Listener, ListenerPriority). The one-argument addListener takes no
     * priority.
     */
    public enum ListenerPriority
    {
        /**
         * Declaration order fixes ordinal(): HIGHEST is 0 and NORMAL is 1. Reordering the
         * constants changes any comparison by ordinal.
         */
        HIGHEST,
        /**
         * NORMAL is the second and last value.
         */
        NORMAL
    }

    /*******************************************************************
     * The interface which handles the accessibility service
     * dependencies.
     *******************************************************************/
    public interface AccessibilityServiceProvider
    {
        /**
         * Callback on a provider registered through addAccessibilityServiceProvider. It takes no
         * arguments and returns nothing, so the provider gets no detail about the request.
         */
        public void accessibilityServiceRequired();
    }

    /*******************************************************************
     * Adds a listener to the collection of listeners.
     *
     * @param listener
     *  The implementation of the Listener whose
     *  {@link Listener#contextInformationChanged} method is called when
     *  the list of activities change.
     *******************************************************************/
    public abstract void addListener(Listener listener);

    /*******************************************************************
     * Adds a listener with a specified priority to the collection of
     * listeners.
     *
     * @param listener
     *  The implementation of the Listener whose
     *  {@link Listener#contextInformationChanged} method is called when
     *  the list of activities change.
     *
     * @param priority
     *  The priority of this listener
     *******************************************************************/
    public abstract void addListener(Listener listener, ListenerPriority priority);

    /*******************************************************************
     * Removes a listener from the collection of listeners.
     *
     * @param listener
     *  The listener which should be removed from the collection of
     *  listeners.
     *******************************************************************/
    public abstract void removeListener(Listener listener);

    /**
     * Adds an accessibility service provider.
     *
     * @param accessibilityServiceProvider
     *      an object that implements the <code>AccessibilityServiceProvider</code>
     *      interface.
     */
    public abstract void  addAccessibilityServiceProvider(AccessibilityServiceProvider accessibilityServiceProvider);

    /**
     * Removes an accessibility service provider.
     *
     * @param accessibilityServiceProvider
     *      an object that implements the <code>AccessibilityServiceProvider</code>
     *      interface.
     */
    public abstract void removeAccessibilityServiceProvider(AccessibilityServiceProvider accessibilityServiceProvider);
}
