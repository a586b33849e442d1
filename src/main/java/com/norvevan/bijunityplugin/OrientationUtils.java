package com.norvevan.bijunityplugin;

import android.app.Activity;
import android.content.Context;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.os.Build;
import android.provider.Settings;
import android.view.Surface;
import android.view.WindowManager;

/**
 * Helper-class for locking and unlocking the screen orientation of an activity.
 * <p>
 * <i>NOTE:</i> <code>SCREEN_ORIENTATION_REVERSE_LANDSCAPE</code> and <code>SCREEN_ORIENTATION_REVERSE_PORTRAIT</code>
 *              are only used above API 8; up to API 8 the plain landscape and portrait orientations are used instead.
 * </p>
 */
public class OrientationUtils {
    /**
     * Hidden Constructor since this is a utiliy-class.
     */
    private OrientationUtils() {
    }

    /**
     * Locks the orientation of the given activity to <code>SCREEN_ORIENTATION_LANDSCAPE</code>.
     *
     * @param activity
     *            the activity whose orientation is locked
     */
    public static void lockOrientationLandscape(Activity activity) {
        activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
    }

    /**
     * Locks the orientation of the given activity to <code>SCREEN_ORIENTATION_PORTRAIT</code>.
     *
     * @param activity
     *            the activity whose orientation is locked
     */
    public static void lockOrientationPortrait(Activity activity) {
        activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
    }

    /**
     * Locks the orientation of the given activity to its current orientation.
     * @param activity
     *            the activity whose orientation is locked
     */
    public static void lockOrientation(Activity activity) {
        // Configuration values other than portrait and landscape fall through the switch below
        // without changing the requested orientation.
        int orientation = activity.getResources().getConfiguration().orientation;
        // Rotation is measured from the display's natural orientation, which is why it is checked
        // together with the configuration orientation.
        int rotation = ((WindowManager)activity.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay().getRotation();

        int reverseLandscape;
        int reversePortrait;
        // FROYO is API 8. The reverse constants exist only from API 9, so older devices get the
        // plain orientation and may lock upside down.
        if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.FROYO) {
            reversePortrait = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
            reverseLandscape = ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE;
        } else {
            reversePortrait = ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT;
            reverseLandscape = ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE;
        }

        // Rotations of 0 and 90 degrees keep the plain orientations, 180 and 270 degrees use the reverse ones,
        // except portrait on a device whose natural orientation is landscape: reverse at 90 degrees, plain at 270.
        switch(rotation) {
            // Rotation values not listed here leave the requested orientation unchanged.
            case Surface.ROTATION_0:
            case Surface.ROTATION_90:
                if (orientation == Configuration.ORIENTATION_PORTRAIT) {
                    activity.setRequestedOrientation(rotation == Surface.ROTATION_90 ? reversePortrait : ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
                } else if (orientation == Configuration.ORIENTATION_LANDSCAPE) {
                    activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
                }
                break;

            case Surface.ROTATION_180:
            case Surface.ROTATION_270:
                if (orientation == Configuration.ORIENTATION_PORTRAIT) {
                    activity.setRequestedOrientation(rotation == Surface.ROTATION_270 ? ActivityInfo.SCREEN_ORIENTATION_PORTRAIT : reversePortrait);
                } else if (orientation == Configuration.ORIENTATION_LANDSCAPE) {
                    activity.setRequestedOrientation(reverseLandscape);
                }
                break;

        }

    }

    /**
     * Unlocks the orientation of the given activity by setting it to <code>SCREEN_ORIENTATION_USER</code>.
     *
     * @param activity
     *            the activity whose orientation is unlocked
     */
    public static void unlockOrientation(Activity activity) {
        // This does not restore an earlier requested orientation; the user's rotation setting
        // applies again.
        activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_USER);
    }

    /**
     * Checks if the orientation is locked (=<code>true</code>) or not (<code>false</code>)
     * @param activity
     *          the acitvity which is checked if it is locked rotated
     * @return
     *          <code>true</code> if the accelerometer rotation setting is not enabled (<code>false</code> otherwise)
     */
    public static boolean isLockedOrientaton(Activity activity) {
        // If the setting cannot be read, the orientation is reported as locked.
        boolean canRotate = false;
        try {
            // This reads the system auto-rotate setting, not the activity's requested orientation,
            // so lockOrientation and unlockOrientation do not change the result.
            canRotate = (Settings.System.getInt(activity.getContentResolver(), Settings.System.ACCELEROMETER_ROTATION) == 1);
        } catch (Settings.SettingNotFoundException e) {
        }

        return !canRotate;
    }
}
