package com.norvevan.bijunityplugin;

import android.app.Activity;
import android.util.Log;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * Runs a listener on the activity's UI thread and blocks the caller until it has run. On the UI
 * thread itself runOnUiThread runs the listener at once.
 */
public class BlockingOnUIRunnable {
    private static final String LOG_TAG = "bijunityplugin";

    private final Activity mActivity;
    private final BlockingOnUIRunnableListener mListener;

    public BlockingOnUIRunnable(Activity activity, BlockingOnUIRunnableListener listener) {
        mActivity = activity;
        mListener = listener;
    }

    /**
     * Waits at most waitMS when waitMS > 0, and without limit when it is 0.
     */
    public void startOnUiAndWait(long waitMS) {
        final CountDownLatch done = new CountDownLatch(1);
        mActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    mListener.onRunOnUIThread(mActivity);
                } finally {
                    done.countDown();
                }
            }
        });

        try {
            if (waitMS > 0) {
                done.await(waitMS, TimeUnit.MILLISECONDS);
            } else {
                done.await();
            }
        } catch (InterruptedException e) {
            Log.i(LOG_TAG, "startOnUiAndWait interrupted.");
        }
    }
}
