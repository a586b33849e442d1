/*
 * Forwards each received broadcast, with its context and intent unchanged, to
 * BIJUnity.consumeLocalNotification.
 */
package com.norvevan.bijunityplugin;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class AlarmReceiver extends BroadcastReceiver {
    private static final String LOG_TAG = "bijunityplugin";

    @Override
    public void onReceive(Context context, Intent intent) {
        BIJUnity.consumeLocalNotification(context, intent);
    }
}
