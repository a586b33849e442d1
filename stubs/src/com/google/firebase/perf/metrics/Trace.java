/*
 * Stand-in for a Firebase Performance trace (stubs/, see README): stop logs the time since start
 * under the tag "FirebasePerformance".
 */
package com.google.firebase.perf.metrics;

import android.os.SystemClock;
import android.util.Log;

public class Trace {
    private final String mName;
    private long mStart = -1;

    public Trace(String name) {
        mName = name;
    }

    public void start() {
        mStart = SystemClock.elapsedRealtime();
    }

    public void stop() {
        if (mStart < 0) {
            return;
        }
        Log.i("FirebasePerformance", "Trace " + mName + ": " + (SystemClock.elapsedRealtime() - mStart) + " ms");
        mStart = -1;
    }
}
