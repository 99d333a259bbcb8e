/*
 * Shows a translucent activity that asks the user for screen capture permission. It passes the
 * result intent to ProjectionRemoteControl.onProjectionResult, or null when the result is not OK.
 * The static projectionActive flag is shared by all instances and stops a second request while one
 * is outstanding. It is set once the system request is launched and cleared when a result with the
 * matching request code arrives.
 */
package com.lantarex.android.remote.view.implementation;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.media.projection.MediaProjectionManager;
import android.os.Bundle;

import java.util.logging.Logger;

/**
 * A transparent {@link Activity} to request a MediaProjection from the user. Launched by
 * {@link ProjectionRemoteControl}, which receives the result.
 */
public class MediaProjectionActivity extends Activity {

    public static final int REQUEST_CODE_SCREEN_CAPTURE = 1;

    private static final Logger logger = Logger.getLogger("com.lantarex.vrcs");

    private static boolean projectionActive = false;

    /** {@inheritDoc} */
    @Override
    public void onCreate(Bundle savedInstanceState) {

        // The theme is applied before super.onCreate so the window is created translucent and
        // without a title bar.
        setTheme(android.R.style.Theme_Translucent_NoTitleBar);

        super.onCreate(savedInstanceState);

        if (!projectionActive) {
            requestScreenCapture();
        } else {
            logger.info("Not requesting MediaProjection - already active");
        }
    }

    private void requestScreenCapture() {
        try {
            MediaProjectionManager manager =
                    (MediaProjectionManager) getSystemService(MEDIA_PROJECTION_SERVICE);

            logger.info("Starting screen capture request activity");
            startActivityForResult(manager.createScreenCaptureIntent(), REQUEST_CODE_SCREEN_CAPTURE);
            // Set only after startActivityForResult returns, so a missing capture activity leaves
            // the flag false and a later launch can request again.
            projectionActive = true;
        } catch (ActivityNotFoundException e) {
            logger.severe("Unable to find screen capture request activity");
            finish();
        }
    }

    /** {@inheritDoc} */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Results with any other request code leave projectionActive and the activity untouched.
        if (REQUEST_CODE_SCREEN_CAPTURE != requestCode) {
            logger.severe("Unknown request code: " + requestCode);
            return;
        }
        projectionActive = false;

        if (RESULT_OK != resultCode) {
            logger.info("MediaProjection request result is failure");
            finish();
            ProjectionRemoteControl.onProjectionResult(null);
            return;
        } else {
            logger.info("MediaProjection request result is OK");
            finish();
            ProjectionRemoteControl.onProjectionResult(data);
        }
    }
}
