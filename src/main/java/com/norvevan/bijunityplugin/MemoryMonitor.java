/*
 * Runs a single background thread that writes memory figures to logcat at a fixed interval.
 * registerMemoryStats sets the tag and interval and restarts the thread. unregisterMemoryStats
 * stops it, and pause and resume only toggle sampling. Each line holds tab-separated values: time
 * in ms, native heap allocated, VM total, VM free and remaining head room, all in megabytes.
 */
package com.norvevan.bijunityplugin;

import android.app.Activity;
import android.os.Debug;
import android.util.Log;

public class MemoryMonitor implements Runnable {
    // <editor-fold defaultstate="collapsed" desc="Constants">

    private static final String[] UNITS = new String[]{"GB", "MB", "KB", "B"};

    private static final String LOG_TAG = "BIJ_MM";

    // </editor-fold>

    // <editor-fold defaultstate="collapsed" desc="Member Variables">
    private final Activity mActivity;

    private Thread mThread;

    private volatile boolean mQuit;
    private volatile boolean mPausing;

    /**
     * Tag for the periodic lines; null or empty means the default tag, resolved at log time.
     */
    private String mLogTag;

    /**
     * Sleep between lines in milliseconds, clamped to zero or more by registerMemoryStats, and 0
     * if start runs first.
     */
    private int mWaitTime;


    // </editor-fold>

    private MemoryMonitor(Activity activity) {
        mActivity = activity;
    }

    private static MemoryMonitor mInstance;

    /**
     * Only the first activity passed is kept; later calls get the same instance.
     */
    public static synchronized MemoryMonitor getInstance(Activity activity) {
        if (mInstance == null) {
            mInstance = new MemoryMonitor(activity);
        }

        return mInstance;
    }

    public void start() {
        Log.v(LOG_TAG, "***** >>> START >>> *****");
        if (mThread != null) {
            stop();
        }

        mQuit = false;
        mPausing = false;

        mThread = new Thread(this);
        mThread.start();

        Log.v(LOG_TAG, "***** <<< START <<< *****");
    }

    public void stop() {
        Log.v(LOG_TAG, "***** >>> STOP >>> *****");

        if (mThread != null) {
            // Up to three 500 ms rounds, about 1.5 s in all, before falling back to interrupt and
            // join; the worker checks mQuit only after its own sleep.
            for (int i = 0; mThread.isAlive() && i < 3; i++) {
                mQuit = true;

                try {
                    notifyAll();

                } catch (Exception ex) {
                }

                if (!mThread.isAlive()) {
                    break;
                }

                try {
                    Thread.sleep(500L);
                } catch (InterruptedException e) {
                }
            }
            if (mThread.isAlive()) {
                Log.i(LOG_TAG, "***** >>> THREAD INTERRUPT >>> *****");
                try {
                    mThread.interrupt();
                    mThread.join();
                } catch (InterruptedException e) {
                }
                Log.i(LOG_TAG, "***** <<< THREAD INTERRUPT <<< *****");
            }

            mThread = null;
        }

        // Flags are reset so a later start begins cleanly.
        mQuit = false;
        mPausing = false;

        Log.v(LOG_TAG, "***** <<< STOP <<< *****");
    }

    public void pause() {
        Log.v(LOG_TAG, "***** >>> PAUSE >>> *****");

        // The thread keeps sleeping and waking, but it writes no lines until resume.
        mPausing = true;

        Log.v(LOG_TAG, "***** <<< PAUSE <<< *****");
    }


    public void resume() {
        Log.v(LOG_TAG, "***** >>> RESUME >>> *****");

        mPausing = false;

        Log.v(LOG_TAG, "***** <<< RESUME <<< *****");
    }

    @Override
    public void run() {
        while (!mQuit) {
            try {
                if (!mPausing) {
                    // Uses the tag resolution in the overload below.
                    showMemoryStats(mActivity);
                }

                Thread.sleep(mWaitTime);

                if (mQuit) {
                    Log.v(LOG_TAG, "QUIT");
                    break;
                }
            } catch (InterruptedException ex) {
                Log.v(LOG_TAG, "ABORTED: " + ex.getLocalizedMessage());
                break;
            } catch (Exception ex) {
                Log.w(LOG_TAG, "MONITORING EXCEPTION: " + ex.getLocalizedMessage());
            }
        }
    }


    public static void registerMemoryStats(Activity activity, String logTag, int waitTime) {
        final MemoryMonitor monitor = getInstance(activity);

        // May be null; the null check happens later in showMemoryStats, not here.
        monitor.mLogTag = logTag;
        // A negative interval becomes 0.
        monitor.mWaitTime = Math.max(0, waitTime);

        // Restarts the worker if one is already running, so calling register again applies the new
        // interval.
        monitor.start();
    }

    public static void unregisterMemoryStats(Activity activity) {
        final MemoryMonitor monitor = getInstance(activity);
        monitor.stop();
    }

    public static void showMemoryStats(Activity activity) {
        final MemoryMonitor monitor = getInstance(activity);
        final String logTag = monitor.mLogTag;
        // Falls back to the default tag when the stored one is null or empty.
        showMemoryStats(activity, (logTag == null || "".equals(logTag)) ? LOG_TAG : monitor.mLogTag);
    }

    public static void showMemoryStats(Activity activity, String tag) {

        final double allocNative = Debug.getNativeHeapAllocatedSize();
        final double total = Runtime.getRuntime().totalMemory();
        final double free = Runtime.getRuntime().freeMemory();
        // Head room is max heap minus used Java heap (total minus free) minus native allocations,
        // e.g. 256 - (64 - 16) - 30 = 178 MB; it can go negative.
        final double vmAvailMem = Runtime.getRuntime().maxMemory() - (total - free) - allocNative;

        final StringBuffer sb = new StringBuffer();
        sb.append(System.currentTimeMillis()).append('\t');
        sb.append(getMB(allocNative)).append('\t');
        sb.append(getMB(total)).append('\t');
        sb.append(getMB(free)).append('\t');
        sb.append(getMB(vmAvailMem));
        Log.i(tag, sb.toString());
    }

    private static String getMB(double memo) {
        return getMB(memo, 2);
    }

    private static String getMB(double memo, int digitAfterDot) {
        // The value is floored rather than rounded: 5,000,000 bytes is 4.768 MB, times 100 is
        // 476.8, floored to 476, giving 4.76; a negative value floors downward, so -1.234 gives
        // -1.24.
        memo = memo / (1024 * 1024) * Math.pow(10.0, digitAfterDot);
        return "" + (Math.floor(memo) / Math.pow(10.0, digitAfterDot));
    }
}
