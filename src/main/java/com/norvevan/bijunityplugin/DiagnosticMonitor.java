/*
 * Samples this process's memory on a background worker thread and keeps the last battery level and
 * data network type, all in static volatile fields that the static getters read from any thread.
 * register creates the single instance and starts the worker. It also subscribes a battery
 * broadcast receiver and a telephony listener on the given activity, and unregister undoes those
 * three steps. Between them, pause and resume only switch sampling off and on. The worker keeps
 * running, and it checks its quit flag only after each sleep.
 */
package com.norvevan.bijunityplugin;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.BatteryManager;
import android.os.Debug;
import android.telephony.PhoneStateListener;
import android.telephony.SignalStrength;
import android.telephony.TelephonyManager;
import android.util.Log;

/**
 * Periodically samples the used memory and keeps track of the battery level and the data connection type.
 */
public class DiagnosticMonitor implements Runnable {
    // <editor-fold defaultstate="collapsed" desc="Constants">

    private static final String LOG_TAG = "BIJ_Diagnostic";

    private static final boolean DEBUG = false;
    private static final boolean LOG = false;
    private static final boolean LOG_E = true;

    // </editor-fold>

    // <editor-fold defaultstate="collapsed" desc="Member Variables">
    private final Activity mActivity;

    /**
     * Worker thread, or null when none is running; start and stop read and write it without
     * locking, so calls to them should come from one thread.
     */
    private Thread mThread;

    /**
     * Volatile so the worker sees flags set by the caller's thread without any lock.
     */
    private volatile boolean mQuit;
    private volatile boolean mPausing;

    /**
     * Static tag used by every log_e call; register sets it, and it is null before the first
     * register.
     */
    private static String mLogTag;

    /**
     * Milliseconds the worker sleeps between samples; register clamps it to zero or more, and it
     * stays 0 if start is called before any register.
     */
    private int mWaitTime;


    /**
     * These fields are written by the worker thread, the battery receiver and the phone listener,
     * and read through the static getters; each read gets the latest single value, but two reads
     * may come from different samples.
     */
    static volatile int mSignalType;
    static volatile float mSignalStrength;
    static volatile float mUsedMemory;
    static volatile float mBatteryPower;
    static volatile float mDataNetworkStrength;
    static volatile int mDataNetworkType;

    // </editor-fold>

    private static void log_e(String format, Object... args) {
        // The catch keeps a format error, such as a '%' in a message passed with no arguments,
        // from escaping the logger.
        if (LOG_E) {
            try {
                Log.e(mLogTag, String.format(format, args));
            } catch (Throwable t) {
            }
        }
    }

    private DiagnosticMonitor(Activity activity) {
        mActivity = activity;
    }

    private static DiagnosticMonitor mInstance;

    /**
     * The activity is used only on the first call; later calls return the existing instance
     * whatever activity they pass.
     */
    public static synchronized DiagnosticMonitor getInstance(Activity activity) {
        if (mInstance == null) {
            mInstance = new DiagnosticMonitor(activity);
        }

        return mInstance;
    }


    public void start() {
        dbg("***** >>> START >>> *****");
        // Calling start while a worker exists stops it first, so start also serves as restart and
        // never leaves two workers running.
        if (mThread != null) {
            stop();
        }

        mQuit = false;
        mPausing = false;

        mThread = new Thread(this);
        mThread.start();

        dbg("***** <<< START <<< *****");
    }

    public void stop() {
        dbg("***** >>> STOP >>> *****");

        if (mThread != null) {
            // Up to three rounds of setting mQuit and sleeping 100 ms, about 300 ms in all; since
            // the worker checks mQuit only after its own sleep, a wait time longer than that
            // usually ends in the interrupt path below.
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
                    Thread.sleep(100L);
                } catch (InterruptedException e) {
                }
            }
            if (mThread.isAlive()) {
                log("***** >>> THREAD INTERRUPT >>> *****");
                try {
                    // The interrupt breaks the worker's sleep with InterruptedException, which
                    // makes run leave its loop; join then blocks until the thread has ended.
                    mThread.interrupt();
                    mThread.join();
                } catch (InterruptedException e) {
                }
                log("***** <<< THREAD INTERRUPT <<< *****");
            }

            mThread = null;
        }

        // Reset so a later start begins unpaused and not quitting.
        mQuit = false;
        mPausing = false;

        dbg("***** <<< STOP <<< *****");
    }

    public void pause() {
        dbg("***** >>> PAUSE >>> *****");

        // Sampling stops, but the getters keep returning the last sampled values.
        mPausing = true;

        dbg("***** <<< PAUSE <<< *****");
    }


    public void resume() {
        dbg("***** >>> RESUME >>> *****");

        mPausing = false;

        dbg("***** <<< RESUME <<< *****");
    }

    @Override
    public void run() {
        while (!mQuit) {
            try {
                if (!mPausing) {
                    Debug.MemoryInfo info = new Debug.MemoryInfo();
                    Debug.getMemoryInfo(info);

                    // Total PSS comes in kilobytes and is divided by 1024 to give megabytes, e.g.
                    // 153600 kB gives 150.0.
                    mUsedMemory = (float)(info.getTotalPss() / 1024.0);

                    try {
                        mSignalType = 0;
                        mSignalStrength = 0;
                    } catch (Throwable e) {
                        dbg("Fatal error: signal strength: " + e.toString());
                    }
                }

                // The sleep runs even while paused, so a paused worker still wakes once per
                // interval to recheck both flags.
                Thread.sleep(mWaitTime);

                if (mQuit) {
                    dbg("QUIT");
                    break;
                }
            } catch (InterruptedException ex) {
                log_e("ABORTED: " + ex.getLocalizedMessage());
                break;
            } catch (Exception ex) {
                log_e("MONITORING EXCEPTION: " + ex.getLocalizedMessage());
            }
        }
    }



    public static void register(Activity activity, String logTag, int waitTime) {
        dbg("DiagnosticMonitor.register 0");
        final DiagnosticMonitor monitor = getInstance(activity);
        dbg("DiagnosticMonitor.register 1");

        // A null or empty tag falls back to the default; being static, the tag applies to all
        // later log_e calls.
        mLogTag = (logTag == null || "".equals(logTag)) ? LOG_TAG : logTag;
        // A negative interval becomes 0, e.g. -5 gives 0.
        monitor.mWaitTime = Math.max(0, waitTime);

        monitor.start();

        dbg("DiagnosticMonitor.register 2");

        // Battery changes are a sticky broadcast, so the receiver gets the current level soon
        // after registering rather than only at the next change.
        activity.registerReceiver(monitor.mBatteryInfoReceiver, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));

        dbg("DiagnosticMonitor.register 3");

        TelephonyManager telephonyManager = (TelephonyManager) activity.getSystemService(Context.TELEPHONY_SERVICE);
        telephonyManager.listen(monitor.mPhoneStateListener, PhoneStateListener.LISTEN_SIGNAL_STRENGTHS | PhoneStateListener.LISTEN_DATA_CONNECTION_STATE);

        dbg("DiagnosticMonitor.register 4");
    }

    /**
     * Should receive the same activity that register used; unregisterReceiver throws
     * IllegalArgumentException if the receiver was not registered on that context.
     */
    public static void unregister(Activity activity) {
        dbg("DiagnosticMonitor.unregister 0");
        final DiagnosticMonitor monitor = getInstance(activity);

        dbg("DiagnosticMonitor.unregister 1");
        monitor.stop();

        dbg("DiagnosticMonitor.unregister 2");

        activity.unregisterReceiver(monitor.mBatteryInfoReceiver);

        dbg("DiagnosticMonitor.unregister 3");

        TelephonyManager telephonyManager = (TelephonyManager) activity.getSystemService(Context.TELEPHONY_SERVICE);
        // LISTEN_NONE removes this listener from both events it was subscribed to.
        telephonyManager.listen(monitor.mPhoneStateListener, PhoneStateListener.LISTEN_NONE);

        dbg("DiagnosticMonitor.unregister 4");
    }


    // <editor-fold defaultstate="collapsed" desc="GETTERS">

    public static float getUsedMemory() {
        return mUsedMemory;
    }

    public static float getBatteryPower() {
        return mBatteryPower;
    }

    public static int getSignalType() {
        return mSignalType;
    }

    public static float getSignalStrength() {
        return mSignalStrength;
    }

// </editor-fold>

    private BroadcastReceiver mBatteryInfoReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // A missing level extra counts as 0; a level of 57 gives 0.57.
            final int level = intent.getIntExtra(BatteryManager.EXTRA_LEVEL, 0);
            mBatteryPower = level / 100f;
        }
    };


    private PhoneStateListener mPhoneStateListener = new PhoneStateListener() {

        @Override
        public void onDataConnectionStateChanged(int state, int networkType) {
            // A disconnected data state is stored as unknown network type, whatever type was
            // reported.
            mDataNetworkType = (state == TelephonyManager.DATA_DISCONNECTED) ? TelephonyManager.NETWORK_TYPE_UNKNOWN : networkType;
        }

        @Override
        public void onSignalStrengthsChanged(SignalStrength signalStrength) {
            mDataNetworkStrength = 0;
        }
    };



    // <editor-fold defaultstate="collapsed" desc="Memory stats">

    public static void showMemoryStats(Activity activity, String tag) {

        final double allocNative = Debug.getNativeHeapAllocatedSize();

        final double total = Runtime.getRuntime().totalMemory();
        final double free = Runtime.getRuntime().freeMemory();
        // Head room is the VM maximum minus the used Java heap (total minus free) minus native
        // allocations, so it can be negative.
        final double vmAvailMem = Runtime.getRuntime().maxMemory() - (total - free) - allocNative;

        StringBuffer sb = new StringBuffer();
        sb.append(System.currentTimeMillis()).append('\t');
        sb.append(getMB(allocNative)).append('\t');
        sb.append(getMB(total)).append('\t');
        sb.append(getMB(free)).append('\t');
        sb.append(getMB(vmAvailMem));
        log(sb.toString());
    }

    private static String getMB(double memo) {
        return getMB(memo, 2);
    }

    private static String getMB(double memo, int digitAfterDot) {
        // Scales bytes to megabytes times 10^digits, floors, then scales back, so the value is cut
        // off, not rounded: 5,000,000 bytes gives 4.76.
        memo = memo / (1024 * 1024) * Math.pow(10.0, digitAfterDot);
        return ""+ (Math.floor(memo) / Math.pow(10.0, digitAfterDot));
    }

// </editor-fold>


    private static void dbg(String format, Object... args) {
    }

    private static void log(String format, Object... args) {
    }
}
