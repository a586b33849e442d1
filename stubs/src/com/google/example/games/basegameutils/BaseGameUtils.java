/*
 * Stand-in for the Play Games sample helper BaseGameUtils (stubs/, see README).
 */
package com.google.example.games.basegameutils;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.IntentSender;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;

public class BaseGameUtils {
    /**
     * Starts the result's resolution for requestCode and answers true. Without a resolution, or
     * when it cannot be started, errorText is shown in a dialog and the answer is false.
     */
    public static boolean resolveConnectionFailure(Activity activity, GoogleApiClient client,
            ConnectionResult result, int requestCode, String errorText) {
        if (result.hasResolution()) {
            try {
                result.startResolutionForResult(activity, requestCode);
                return true;
            } catch (IntentSender.SendIntentException e) {
                // fall through to the dialog
            }
        }
        new AlertDialog.Builder(activity)
                .setMessage(errorText)
                .setNeutralButton(android.R.string.ok, null)
                .create()
                .show();
        return false;
    }
}
