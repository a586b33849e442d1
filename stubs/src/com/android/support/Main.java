/*
 * Stand-in for the outside start hook com.android.support.Main (stubs/, see README): its code is
 * not part of this project. Start only notes that the activity has started.
 */
package com.android.support;

import android.content.Context;
import android.util.Log;

public class Main {
    public static void Start(Context context) {
        Log.i("Main", "Start " + context.getPackageName());
    }
}
