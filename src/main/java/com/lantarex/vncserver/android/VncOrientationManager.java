package com.lantarex.vncserver.android;

import com.lantarex.vncserver.core.VncException;

import java.util.List;

/**
 * A base class that allows orientation management.
 * 
 */
abstract public class VncOrientationManager
{

    /**
     * Locks the device to a landscape orientation.
     */
    public static final int ORIENTATION_LANDSCAPE_LOCK= 0;

    /**
     * Locks the device to a portrait orientation.
     */
    public static final int ORIENTATION_PORTRAIT_LOCK = 1;

    /**
     * Disables any orientation lock.
     */
    public static final int ORIENTATION_DISABLE_LOCK = -1;

   /**
    * One entry of the list passed to setLockDisablingActivities. It names an activity and the
    * orientation locks restricted while it is shown.
    */
   public static class OrientationLockDisablingActivity
   {
        //The version bounds are optional
        private final Integer minApplicablePackageVersion;
        /**
         * A null bound is allowed. Nothing checks that the minimum is not greater than the
         * maximum.
         */
        private final Integer maxApplicablePackageVersion;
        private final String activityName;
        /**
         * Not checked for null, unlike the activity name.
         */
        private final OrientationLockRestriction lockRestrictions;
   
        public OrientationLockDisablingActivity (String activity,  Integer minPackageVersion, Integer maxPackageVersion, OrientationLockRestriction restrictions)
        {
            // Only the activity name is required. A null name throws before any field is set.
            if (activity == null)
              throw new IllegalArgumentException("null activity name");
            activityName = activity;
            minApplicablePackageVersion = minPackageVersion;
            maxApplicablePackageVersion = maxPackageVersion;
            lockRestrictions = restrictions;
        }

        public String getActivityName()
        {
            return activityName;
        }

        public Integer getMinApplicablePackageVersion()
        {
            return minApplicablePackageVersion;
        }

        public Integer getMaxApplicablePackageVersion()
        {
            return maxApplicablePackageVersion;
        }

        public OrientationLockRestriction getLockRestrictions()
        {
            return lockRestrictions;
        }
        
      /**
       * Values passed as the restrictions of an OrientationLockDisablingActivity.
       */
      public enum OrientationLockRestriction        
      {
          /*
           * Orientation locks that are not allowed for an activity
           */
          LANDSCAPE_LOCK_NOT_ALLOWED,
          PORTRAIT_LOCK_NOT_ALLOWED,
          /**
           * Covers both the landscape and the portrait case.
           */
          ANY_ORIENTATION_LOCK_NOT_ALLOWED
      }
    }

  
    /**
     * Locks the orientation to {@link VncOrientationManager#ORIENTATION_LANDSCAPE_LOCK}
     * or {@link VncOrientationManager#ORIENTATION_PORTRAIT_LOCK}, or unlocks it with
     * {@link VncOrientationManager#ORIENTATION_DISABLE_LOCK}.
     */
    public abstract void lockOrientation(int activityOrientation);

    /**
     * Locks the orientation using the given lock state.
     */
    public abstract void lockOrientationEx(int optionalOSLockState) throws VncException;

    /**
     * Restores the orientation lock to the given state.
     */
    public abstract void restoreOrientationLockEx(int optionalOSLockState);

    /**
     * Sets the activities that restrict orientation locking.
     */
    public abstract void setLockDisablingActivities(List<OrientationLockDisablingActivity> activitiesAndRestrictions) throws VncException;
}
