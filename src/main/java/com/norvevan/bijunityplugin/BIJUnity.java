/*
 * Bridges a Unity game to Android services through one shared instance that holds the current
 * Activity and system services it caches on first use. Unity calls the public methods and gets
 * results either as return values or, for slower work such as advertising info, permission
 * results, photo album copies and link-handling state, through UnitySendMessage to a named game
 * object and method. Clipboard and orientation reads run a listener on the UI thread and pass the
 * result back through volatile fields, which are reset before each call. Local notifications are
 * scheduled as AlarmManager broadcasts and also recorded in AlarmDatabase, so the static consume
 * and cancel paths agree on which ids are still pending. Most instance methods need getInstance or
 * setActivity to have supplied a non-null Activity first.
 */
package com.norvevan.bijunityplugin;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.verify.domain.DomainVerificationManager;
import android.content.pm.verify.domain.DomainVerificationUserState;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Point;
import android.media.MediaScannerConnection;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Environment;
import android.os.StatFs;
import android.os.SystemClock;
import android.os.Vibrator;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.view.Display;

import androidx.core.app.ActivityCompat;
import androidx.core.app.NotificationManagerCompat;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;

import com.google.android.gms.ads.identifier.AdvertisingIdClient;
import com.google.android.gms.common.GooglePlayServicesNotAvailableException;
import com.google.android.gms.common.GooglePlayServicesRepairableException;
import com.google.firebase.perf.FirebasePerformance;
import com.unity3d.player.UnityPlayer;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URLEncoder;
import java.security.MessageDigest;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

/**
 * setup registers this class as the process-wide default uncaught exception handler, so an
 * exception on any thread without its own handler reaches uncaughtException.
 */
public class BIJUnity implements Thread.UncaughtExceptionHandler
{
	// static final
	private static final boolean LOG_D = false;
	/**
	 * With these flags only error logging is on: log_d and log_i return at once, so their messages
	 * are never formatted.
	 */
	private static final boolean LOG_I = false;
	private static final boolean LOG_E = true;
	private static final String LOG_TAG = "bijunityplugin";
	
	/**
	 * Appended to the ANDROID_ID before hashing in getOriginalUniqueId; changing it changes every
	 * id that method produces.
	 */
	private static final String OID_HASH = "emPi|.OPQJb4f";
	private static final String PACKAGE_LINE = "jp.naver.line.android";
	private static final String PACKAGE_TWITTER = "com.twitter.android";
	
	/**
	 * Action of every alarm intent. The cancel paths rebuild intents with the same action, so
	 * their PendingIntent lookups match the scheduled ones.
	 */
	public static final String LOCAL_NOTIFICATION = "com.norvevan.bijunityplugin.intent.action.LOCAL_NOTIFICATION";
	/**
	 * Prefix stripped from image paths before they are opened as local files.
	 */
	private static final String SCHEME_FILE  = "file://";
	private static final String NATIVE_LIB = "BIJUnityPlugin";

	/**
	 * Set by throwRuntimeException; while it is true, uncaughtException rethrows instead of passing
	 * the exception on.
	 */
	public static boolean dummyCrash = false;

	// the default uncaught exception handler from before setup, which crashes are passed on to
	private Thread.UncaughtExceptionHandler mPrevUncaughtExceptionHandler;
	
	/**
	 * Minimum delay in milliseconds, counted from MainActivity.startTime, that must pass before
	 * class loading finishes.
	 */
	private static int splashWaitMS = 2000;
	static final int COPY_FILE_BUFSIZ = 4096;

	/**
	 * Current Activity. Many methods return early or return a default when it is null, but some
	 * dereference it directly and need it set.
	 */
	public Activity mActivity = null;
	/**
	 * These services are fetched from mActivity on first use and then kept, even when setActivity
	 * later swaps in a different Activity.
	 */
	private TelephonyManager mTM = null;
	private Vibrator mVS = null;
	private ConnectivityManager mCM = null;
	private WifiManager mWM = null;
	

	// singleton Instance
	private static BIJUnity mInstance = null;

	// screen touch
	private static volatile boolean mInputEnabled = true;
	
	// clipboard
	public volatile String mClipboardText = "";
	
	// screen orientation
	private volatile boolean mScreenOrientationLocked = false;

	// load native library
	static
	{
		try
		{
			// The native library is loaded when the class loads, so nativeSetup can be bound. A
			// failure here or during the sleep is only logged, and the class still loads.
			System.loadLibrary(NATIVE_LIB);
			Log.d(LOG_TAG, "PLUGIN PLUGIN PLUGIN ################################### BIJUnityPlugin ################################### PLUGIN PLUGIN PLUGIN");

			// keep the splash screen for at least splashWaitMS
			long elapseTime = System.currentTimeMillis() - MainActivity.startTime;
			// Example: if the class loads 500 ms after MainActivity.startTime, the thread sleeps
			// 1500 ms; at 2000 ms or later no sleep happens.
			if( splashWaitMS - elapseTime > 0 ) {
				Thread.sleep( splashWaitMS - elapseTime );
			}
		}
		catch (Throwable e)
		{
			Log.e(LOG_TAG, "Could not load native library !!!!!!! ::: "+NATIVE_LIB, e);
		}
	}

	private BIJUnity()
	{
		log_i("default ctor");
	}

	private BIJUnity(Activity currentActivity)
	{
		log_i("ctor currentActivity="+(currentActivity == null ? "(null)" : currentActivity.toString()) );
		mActivity = currentActivity;
	}

	// log
	private static void log_d(String format, Object... arg)
	{
		if (LOG_D == false)
		{
			return;
		}
		try
		{
			Log.d(LOG_TAG, String.format(format, arg));
		}
		catch (Throwable e)
		{
		}
	}

	private static void log_i(String format, Object... arg)
	{
		if (LOG_I == false)
		{
			return;
		}
		try
		{
			Log.i(LOG_TAG, String.format(format, arg));
		}
		catch (Throwable e)
		{
		}
	}

	private static void log_e(String format, Object... arg)
	{
		if (LOG_E == false)
		{
			return;
		}
		try
		{
			Log.e(LOG_TAG, String.format(format, arg));
		}
		catch (Throwable e)
		{
		}
	}

	/**
	 * Creates the instance on the first call only. The Activity passed on later calls is ignored,
	 * so a new Activity must be handed over with setActivity.
	 */
	public static synchronized BIJUnity getInstance(Activity currentActivity)
	{
		log_i("getInstance currentActivity=" + (currentActivity == null ? "(null)" : currentActivity.toString()));
		if (mInstance == null)
		{
			mInstance = new BIJUnity(currentActivity);
		}
		return mInstance;
	}

	public void setActivity(Activity currentActivity)
	{
		log_i("setActivity currentActivity=" + (currentActivity == null ? "(null)" : currentActivity.toString()) );
		mActivity = currentActivity;
	}
	
	// static helper
	public static boolean isEmpty(Object o)
	{
		if (o == null)
			return true;

		String str = o.toString();
		if ("".equals(str))
			return true;
		
		return false;
	}
	
	/**
	 * Null-safe toString: null becomes an empty string.
	 */
	public static String toSS(Object o)
	{
		if (o == null)
		{
			return "";
		}
		return o.toString();
	}

	/**
	 * Installs this instance as the default uncaught exception handler, then sends Unity an empty
	 * message so the game knows setup ran. A null object name is sent as an empty string, any send
	 * failure is swallowed, and the result is always true.
	 */
	public boolean setup(final String gameObject, final String callback)
	{
		log_i("setup gameObject=" + gameObject + "  callback=" + callback);

		// set UnCaughtException
		if (Thread.getDefaultUncaughtExceptionHandler() != this) {
			mPrevUncaughtExceptionHandler = Thread.getDefaultUncaughtExceptionHandler();
		}
		Thread.setDefaultUncaughtExceptionHandler(this);
		
		String go = gameObject;
		if (gameObject == null || "".equals(gameObject))
		{
			go = "";
		}
		try
		{
			UnityPlayer.UnitySendMessage(go, callback, "");
		}
		catch (Exception e)
		{
		}
		
		return true;
	}
		
	// implements Thread.UncaughtExceptionHandler
	public void uncaughtException(Thread t, Throwable e)
	{
		// By default the exception is logged and passed on to the handler that was the default
		// before setup. When dummyCrash is set, the throwable is rethrown inside a
		// RuntimeException.
		log_e("!!!!! uncaughtException !!!!! "+t.getName()+" @ "+t.getId(), e);
		
		if (dummyCrash) {
			throw new RuntimeException(e);
		}
		if (mPrevUncaughtExceptionHandler != null) {
			mPrevUncaughtExceptionHandler.uncaughtException(t, e);
		}
	}
	
	/**
	 * Read from the default Locale on each call, so a locale change shows up on the next call.
	 */
	public String getLanguageCode()
	{
		return Locale.getDefault().getLanguage();
	}

	public String getLanguageCodeAdditionalInfo()
	{
		// Script subtag of the default Locale; it is empty when the locale has none.
		return Locale.getDefault().getScript();
	}

	public String getCountryCode()
	{
		return Locale.getDefault().getCountry();
	}

	/**
	 * Country of the network the phone is registered on, as reported by the telephony service;
	 * null when there is no Activity.
	 */
	public String getMobileCountryCode()
	{
		if (mActivity == null) {
			return null;
		}
		
		if (mTM == null) {
			mTM =  (TelephonyManager)mActivity.getSystemService(Context.TELEPHONY_SERVICE);
		}
		return mTM.getNetworkCountryIso();
	}
	
	/**
	 * True when the active network, or failing that any known network, has both the INTERNET and
	 * VALIDATED capabilities. A null list from getAllNetworks gives false.
	 */
	public boolean netWorkCheck()
	{
		if (mActivity == null) {
			return false;
		}
		if (mCM == null) {
			mCM = (ConnectivityManager)mActivity.getSystemService(Context.CONNECTIVITY_SERVICE);
		}
		
		boolean res = true;
		Network network = mCM.getActiveNetwork();
		if (network != null) {
			NetworkCapabilities activeNc = mCM.getNetworkCapabilities(network);
			if (checkNetworkCapability(activeNc)) {
				return true;
			}
		}
		
		// Fallback scan, because the active network can be missing or not yet validated while
		// another network already qualifies.
		Network[] networks = mCM.getAllNetworks();
		if (networks == null) {
			return false;
		}

		res = false;
		for (int i = 0; i < networks.length; i++) {
			network = networks[i];
			if (network == null) {
				continue;
			}
			
			NetworkCapabilities nc = mCM.getNetworkCapabilities(network);
			if (checkNetworkCapability(nc) == false) {
				continue;
			}
			
			res = true;
			break;
		}

		return res;
	}

	/**
	 * A network counts only if it offers internet and the system has validated it. Null
	 * capabilities, such as those of a network that has gone away, count as unusable.
	 */
	public boolean checkNetworkCapability(NetworkCapabilities nc)
	{
		if (nc == null) {
			return false;
		}

		if (nc.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET) == false){
			return false;
		}
		
		if (nc.hasCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED) == false){
			return false;
		}
		
		return true;
	}

	/*
	 * 0: not reachable, 1: reachable, 2: reachable with the wifi/ethernet flag set
	 */
	public int GetInternetReachablity()
	{
		if (mActivity == null) {
			return 0;
		}
		if (mCM == null) {
			mCM = (ConnectivityManager)mActivity.getSystemService(Context.CONNECTIVITY_SERVICE);
		}

		// The active network is checked first, and the method returns as soon as it qualifies.
		Network network = mCM.getActiveNetwork();
		if (network != null) {
			NetworkCapabilities activeNc = mCM.getNetworkCapabilities(network);
			if (activeNc != null) {
				if (checkNetworkCapability(activeNc)) {

					boolean wifi = activeNc.hasTransport(NetworkCapabilities.TRANSPORT_WIFI);
					boolean ethernet = activeNc.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET);
					if (wifi || ethernet) {
						return 2;
					}

					return 1;
				}
			}
		}
		
		Network[] networks = mCM.getAllNetworks();
		if (networks == null) {
			return 0;
		}

		// Flags are combined across all qualifying networks, so a single wifi or ethernet match
		// anywhere gives 2.
		boolean valid = false;
		boolean useEthernet = false;
		boolean useWifi = false;
		for (int i = 0; i < networks.length; i++) {
			network = networks[i];
			if (network == null) {
				continue;
			}
			NetworkCapabilities nc = mCM.getNetworkCapabilities(network);
			if (checkNetworkCapability(nc) == false) {
				continue;
			}
			
			valid = true;
			useWifi |= nc.hasTransport(NetworkCapabilities.TRANSPORT_WIFI);
			useEthernet |= nc.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET);
		}

		if (valid == false) {
			return 0;
		}
		if(useWifi || useEthernet) {
			return 2;
		} else {
			return 1;
		}
	}

	
	/**
	 * Multiplies available blocks by block size; for example, 1000 blocks of 4096 bytes gives
	 * 4096000. Any failure, such as a path StatFs cannot read, gives 0.
	 */
	public double getFreeDiskSpace(final String path)
	{
		long freeSpace = 0;
		try 
		{
			StatFs stat = new StatFs(path);
			long blockSize = 0;
			long availableBlocks = 0;

			try {
				availableBlocks = stat.getAvailableBlocksLong();
				blockSize = stat.getBlockSizeLong();
			} catch (NoSuchMethodError nme) {
				try {
					availableBlocks = stat.getAvailableBlocks();
					blockSize = stat.getBlockSize();
				} catch (NoSuchMethodError nme2) {
					availableBlocks = 0;
					blockSize = 0;
				}
			}
			
			freeSpace = availableBlocks * blockSize;
		}
		catch (Exception e)
		{
			log_e("Unknown disk free space.", e);
		}
		
		return freeSpace;
	}

	public void NativeGC()
	{
		System.gc();
	}

	public void setClipboardText(final String text)
	{
		this.setClipboardText(text, 0);
	}
	
	/**
	 * The write runs on the UI thread through BlockingOnUIRunnable, with waitMS passed on to
	 * startOnUiAndWait. A null text is written as an empty clip, and exceptions on the UI side are
	 * swallowed, so the caller gets no error signal.
	 */
	public void setClipboardText(final String text, long waitMS)
	{
		if (mActivity == null) {
			return;
		}
		
		final Activity activity = mActivity;
		BlockingOnUIRunnable runnable = new BlockingOnUIRunnable(activity, new BlockingOnUIRunnableListener() {
			@Override
			public void onRunOnUIThread(Activity a)
			{
				log_i("setClipboardText");
				try
				{
					String t = text;
					if (t == null || "".equals(t))
						t = "";
					
					log_i("setClipboardText 1: " + t);
					
					ClipboardManager clipboard;
					clipboard = (ClipboardManager) a.getSystemService(Context.CLIPBOARD_SERVICE);
					// The clip's label and text are the same string.
					ClipData clip = ClipData.newPlainText(t, t);
					log_i("setClipboardText 2: " + clip);
					clipboard.setPrimaryClip(clip);
				}
				catch (Exception e)
				{
				}
			}
		});
		
		mClipboardText = "";
		runnable.startOnUiAndWait(waitMS);
	}

	public String getClipboardText()
	{
		return this.getClipboardText(0);
	}

	/**
	 * The listener stores the first clip item's text in mClipboardText. This method returns
	 * whatever that field holds once startOnUiAndWait returns, so the result is empty when there
	 * is no clip or the read failed.
	 */
	public String getClipboardText(long waitMS)
	{
		if (mActivity == null) {
			return "";
		}
		

		final Activity activity = mActivity;
		BlockingOnUIRunnable runnable = new BlockingOnUIRunnable(activity, new BlockingOnUIRunnableListener() {
			@Override
			public void onRunOnUIThread(Activity a)
			{
				try
				{
					ClipboardManager clipboard = (ClipboardManager) a.getSystemService(Context.CLIPBOARD_SERVICE);
					if (clipboard.hasPrimaryClip())
					{
						ClipData.Item item = clipboard.getPrimaryClip().getItemAt(0);
						
						// getText is null for items without text; StringBuilder then throws, and
						// the catch stores an empty string.
						StringBuilder data = new StringBuilder(item.getText());
						log_i("Clipboard data: " + data.toString());
						mClipboardText = data.toString();
					}
					else
					{
						log_i("No clipboard data");
					}
				}
				catch (Exception e)
				{
					log_e("Could not get a text from the clipboard.", e);
					mClipboardText = "";
				}
			}
		});
		
		// Reset before starting so that a value from an earlier call is never returned.
		mClipboardText = "";
		runnable.startOnUiAndWait(waitMS);

		return mClipboardText;
	}
	
	public boolean isAvailableRotation()
	{
		return isAvailableRotation(0);
	}
	
	/**
	 * Returns the inverse of the locked state. An error while checking leaves the flag false, so
	 * rotation is then reported as available.
	 */
	public boolean isAvailableRotation(long waitMS)
	{
		if (mActivity == null) {
			return false;
		}
		
		final Activity activity = mActivity;
		BlockingOnUIRunnable runnable = new BlockingOnUIRunnable(activity, new BlockingOnUIRunnableListener() {
			@Override
			public void onRunOnUIThread(Activity a)
			{
				try
				{
					mScreenOrientationLocked  = OrientationUtils.isLockedOrientaton(a);
				}
				catch (Exception e)
				{
					log_e("Could not get a screen orientation.", e);
					mScreenOrientationLocked = false;
				}
			}
		});
		
		// Reset so that a lock seen by an earlier call does not carry over.
		mScreenOrientationLocked = false;
		runnable.startOnUiAndWait(waitMS);
		
		return !mScreenOrientationLocked;
	}

	/**
	 * Returns the telephony device id; getIMEI makes the same call through the same cached
	 * service.
	 */
	public String getDeviceId()
	{
		// READ_PHONE_STATE
		if (mActivity == null) {
			return null;
		}
		if (mTM == null) {
			mTM =  (TelephonyManager)mActivity.getSystemService(Context.TELEPHONY_SERVICE);
		}
		try {
			return mTM.getDeviceId();
		} catch (SecurityException e) {
			log_e("Could not get the device id.", e);
			return null;
		}
	}

	/**
	 * Builds an id from the device's ANDROID_ID: the ANDROID_ID and OID_HASH are joined, lowercased
	 * and hashed by md5, giving 32 hex characters. Any failure leaves an empty string, and a null
	 * ANDROID_ID is appended as the text null.
	 */
	public String getOriginalUniqueId()
	{
		if (mActivity == null) {
			return null;
		}
		
		String originalId = "";
		try {
			String androidId = getAndroidID();
			StringBuffer sbuf = new StringBuffer();
			sbuf.append(androidId).append(OID_HASH);
			
			originalId = md5(sbuf.toString().toLowerCase());
		} catch (Exception e) {
			log_e("Could not get the original identifier.", e);
		}
		
		return originalId;
	}
	
	/**
	 * Hashes the string's bytes in the platform default charset and writes each of the 16 digest
	 * bytes as two lowercase hex digits. Returns an empty string if MD5 is unavailable.
	 */
	public static final String md5(final String s)
	{
	    try
	    {
	        // Create MD5 Hash
	        MessageDigest digest = java.security.MessageDigest.getInstance("MD5");
	        digest.update(s.getBytes());
	        byte messageDigest[] = digest.digest();
	
	        // Create Hex String
	        StringBuffer hexString = new StringBuffer();
	        for (int i = 0; i < messageDigest.length; i++)
	        {
	            // Masking with 0xFF maps negative bytes into 0..255; for example, byte 0x0A gives
	            // a, which the loop below pads to 0a.
	            String h = Integer.toHexString(0xFF & messageDigest[i]);
	            while (h.length() < 2)
	                h = "0" + h;
	            hexString.append(h);
	        }
	        return hexString.toString();
	 
	    } catch (Exception e) {
	        e.printStackTrace();
	    }
	    return "";
	}

	public String getIMEI()
	{
		// READ_PHONE_STATE
		if (mActivity == null) {
			return null;
		}
		if (mTM == null) {
			mTM =  (TelephonyManager)mActivity.getSystemService(Context.TELEPHONY_SERVICE);
		}

		try {
			return mTM.getDeviceId();
		} catch (SecurityException e) {
			log_e("Could not get the device id.", e);
			return null;
		}
	}

	/**
	 * ANDROID_ID from Settings.Secure, read through the Activity's content resolver; null when
	 * there is no Activity.
	 */
	public String getAndroidID()
	{
		Context context = mActivity;
		if (context == null) {
			return null;
		}
		
		return Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
	}

	public String getSIMSerial()
	{
		// READ_PHONE_STATE
		if (mActivity == null) {
			return null;
		}

		if (mTM == null) {
			mTM =  (TelephonyManager)mActivity.getSystemService(Context.TELEPHONY_SERVICE);
		}
		
		try {
			return mTM.getSimSerialNumber();
		} catch (SecurityException e) {
			log_e("Could not get the SIM serial.", e);
			return null;
		}
	}

	/**
	 * Never returns null once an Activity is set, because a failure or missing value becomes an
	 * empty string.
	 */
	public String getMacAddress()
	{
		if (mActivity == null) {
			return null;
		}
		if (mWM == null) {
			mWM =  (WifiManager)mActivity.getSystemService(Context.WIFI_SERVICE);
		}
		
		String mac = null;
		try {
			mac = mWM.getConnectionInfo().getMacAddress();
		} catch (Exception ex) {
			log_e("Could not get the MAC-ADDRESS.", ex);
		}
		
		if (mac == null) {
			mac = "";
		}
		return mac;
	}
	
	public String getDeviceSerial()
	{
		// The concatenation turns a null Build.SERIAL into the text null instead of a null result.
		return "" + Build.SERIAL;
	}

	public String getIMSI()
	{
		log_e("This function is not worked. (for google review)");
		// Always returns null; only the error log line runs.
		return null;
	}

	/**
	 * Delegates to Identifier with the current Activity; returns null when there is none.
	 */
	public String getInstallationUUID()
	{
		Activity activity = mActivity;
		
		if (activity == null) {
			return null;
		}

		return Identifier.getInstallationUUID(activity);
	}

	public void deleteInstallationUUID()
	{
		Activity activity = mActivity;
		
		if (activity == null) {
			return;
		}

		Identifier.deleteInstallationUUID(activity);
	}

	/**
	 * Cancels any running vibration first, so the new duration replaces it instead of overlapping
	 * it.
	 */
	public void vibrate(long milliseconds)
	{
		// VIBRATE
		if (mActivity == null) {
			return;
		}
		if (mVS == null) {
			mVS =  (Vibrator)mActivity.getSystemService(Context.VIBRATOR_SERVICE);
		}
		mVS.cancel();
		mVS.vibrate(milliseconds);
	}
	
	/**
	 * Forces crashes. dummyCrash is set and the default handler removed so uncaughtException no
	 * longer handles them; then one RuntimeException is posted to the UI thread and another is
	 * thrown to the caller.
	 */
	public void throwRuntimeException() throws Exception
	{
		Log.i(LOG_TAG, "throwRuntimeException");
		
		dummyCrash = true;
		Thread.setDefaultUncaughtExceptionHandler(null);

		
		mActivity.runOnUiThread(new Runnable() {
			@Override
			public void run()
			{
				Log.i(LOG_TAG, "throwRuntimeException @ Ui Thread");
				Thread.setDefaultUncaughtExceptionHandler(null);
				throw new RuntimeException("BIJUnity_throwRuntimeException @ UiThread");
			}
		});
		
		throw new RuntimeException("BIJUnity_throwRuntimeException");
	}

	/**
	 * Converts both totals to whole megabytes before subtracting; for example, 3221225472 total
	 * and 1073741824 available give 3072 - 1024 = 2048. Needs a non-null mActivity.
	 */
	public float getSystemUsedMemory()
	{
		Activity activity = mActivity;
		ActivityManager mgr = (ActivityManager) activity.getApplicationContext().getSystemService(Context.ACTIVITY_SERVICE);
		ActivityManager.MemoryInfo memInfo = new ActivityManager.MemoryInfo();
		mgr.getMemoryInfo(memInfo);

		return (memInfo.totalMem / (1024 * 1024)) - (memInfo.availMem / (1024 * 1024));
	}

	public void showMemoryStats()
	{
		MemoryMonitor.showMemoryStats(this.mActivity);
	}

	/**
	 * Passes a null os to MemoryMonitor; the overload below passes the given os through.
	 */
	public void registerMemoryStats(int periodSecond)
	{
		MemoryMonitor.registerMemoryStats(this.mActivity, null, periodSecond);
	}
	public void registerMemoryStats(String os, int periodSecond)
	{
		MemoryMonitor.registerMemoryStats(this.mActivity, os, periodSecond);
	}

	public void unregisterMemoryStats()
	{
		MemoryMonitor.unregisterMemoryStats(this.mActivity);
	}

	/**
	 * Registration runs on the UI thread, using the mActivity captured at the time of the call.
	 */
	public void registerDiagnostic(final int periodSecond)
	{
		final Activity activity = this.mActivity;
		activity.runOnUiThread(new Runnable() {
			@Override
			public void run()
			{
				DiagnosticMonitor.register(activity, null, periodSecond);
			}});
	}

	public void unregisterDiagnostic()
	{
		final Activity activity = this.mActivity;
		activity.runOnUiThread(new Runnable(){
			@Override
			public void run()
			{
				DiagnosticMonitor.unregister(activity);
			}});
	}

	public float getUsedMemory()
	{
		return DiagnosticMonitor.getUsedMemory();
	}
	public float getBatteryPower()
	{
		return DiagnosticMonitor.getBatteryPower();
	}
	public int getSignalType()
	{
		return DiagnosticMonitor.getSignalType();
	}
	public float getSignalStrength()
	{
		return DiagnosticMonitor.getSignalStrength();
	}
	
	private static Intent newScheduleLocalNotification(Context context, int id)
	{
		Intent intent = new Intent(context, AlarmReceiver.class);
		intent.setAction(LOCAL_NOTIFICATION);
		if (id != -1) {
			intent.setData(Uri.parse("bij://local_notification/?=" + id));
		}
		return intent;
	}

	/**
	 * Schedules a one-shot RTC_WAKEUP alarm earliestTriggerTime seconds from now (3600 means one
	 * hour). Its broadcast carries the id, message, title and large icon as extras. The alarm is
	 * written to AlarmDatabase first, so consumeLocalNotification can tell whether it was
	 * cancelled. Nothing happens without an Activity or an alarm service.
	 */
	public void scheduleLocalNotification(final int id, String message, String title, int earliestTriggerTime, final String largeIcon)
	{
		if (mActivity != null) {
			AlarmManager am = (AlarmManager) mActivity.getSystemService(Context.ALARM_SERVICE);
			if (am != null) {
				Context appContext = mActivity.getApplicationContext();
				
				log_i("scheduleLocalNotification  1 : ID = " + id);

				Calendar calendar = Calendar.getInstance(Locale.getDefault());
				calendar.setTimeInMillis(System.currentTimeMillis());
				log_i("scheduleLocalNotification  2 : " + calendar.getTimeInMillis());
				
				calendar.add(Calendar.SECOND, earliestTriggerTime);
				log_i("scheduleLocalNotification  3 : [schedule] " + calendar.getTimeInMillis());

				Intent intent = newScheduleLocalNotification(appContext, id);
				intent.putExtra("LN_ID", id);
				intent.putExtra("LN_Message", message);
				intent.putExtra("LN_Title", title);
				intent.putExtra("LN_LargeIcon", largeIcon);
				log_i("scheduleLocalNotification  4 ");

				// Android 12 and later need an explicit mutability flag. For ids other than 0, an
				// earlier PendingIntent for the same id is cancelled and replaced, so the new
				// extras take effect.
				int flg = (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S)? PendingIntent.FLAG_MUTABLE : 0;
				if (id!=0) flg |= PendingIntent.FLAG_CANCEL_CURRENT;
				PendingIntent pendingIntent = PendingIntent.getBroadcast(appContext, 0, intent, flg);
				log_i("scheduleLocalNotification  5 ");

				// remember the alarm so that it can be cancelled later
				AlarmDatabase alarmDB = new AlarmDatabase(appContext);
				try
				{
					alarmDB.insertAlarm(id, calendar.getTimeInMillis());
				}
				finally
				{
					alarmDB.close();
				}
				
				log_i("scheduleLocalNotification  6 ");
				
				try
				{
					// This runs after the database insert; an exception from the alarm manager is
					// swallowed.
					am.set(AlarmManager.RTC_WAKEUP, calendar.getTimeInMillis(), pendingIntent);
				}
				catch (Exception e)
				{
				}
				log_i("scheduleLocalNotification  7 ");
			}
		}
	}
	
	/**
	 * Turns a received alarm broadcast into a status-bar notification. Nothing is shown when the
	 * extras are missing, the message is empty, the id no longer has a database row, or
	 * notifications are turned off for the app.
	 */
	public static void consumeLocalNotification(Context context, Intent intent)
	{
		log_i("consumeLocalNotification  1 ");

		if (context == null || intent == null) {
			return;
		}
		
		NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
		if (notificationManager != null) {

			int id = -1;
			String message = "";
			String title = "";
			String largeicon = "";

			try
			{
				// getExtras is null when no extras were attached; the exception that follows ends
				// the method.
				id = intent.getExtras().getInt("LN_ID");
				message = intent.getExtras().getString("LN_Message");
				title = intent.getExtras().getString("LN_Title");
				largeicon = intent.getExtras().getString("LN_LargeIcon");
			}
			catch (Exception ex)
			{
			    ex.printStackTrace();
			    return;
			}
			
			if (message == null || "".equals(message)) {
				return;
			}
			
			log_i("consumeLocalNotification  2 : ID = " + id);
			
			AlarmDatabase alarmDB = new AlarmDatabase(context);
			try
			{
				int removed = alarmDB.deleteAlarm(id);
				// nothing removed: the alarm was already consumed or cancelled
				if (removed == 0)
				{
					log_i("notification "+id+" is already removed.");
					return;
				}
			}
			finally
			{
				alarmDB.close();
			}
			
			log_i("consumeLocalNotification  3 : ");
			
			if (!notificationManager.areNotificationsEnabled())
			{
				log_i("notification areNotificationsEnabled == false");
				return;
			}
			
			Calendar calendar = Calendar.getInstance(Locale.getDefault());
			calendar.setTimeInMillis(System.currentTimeMillis());
			long cTime = calendar.getTimeInMillis();
			log_i("consumeLocalNotification  4 : " + cTime );

			// The small icon is the drawable named notify_icon, found through PluginDefaults.
			int defaultNotifyIconId = PluginDefaults.getResourceIdentifier(context, "notify_icon", PluginDefaults.Type.DRAWABLE);
			log_i("consumeLocalNotification 4-2: " + defaultNotifyIconId );

			Intent activityIntent = new Intent(context, MainActivity.class);
			activityIntent.setData(Uri.parse("bij://local_notification/" + id));
			activityIntent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP |  Intent.FLAG_ACTIVITY_NEW_TASK);
			log_i("consumeLocalNotification  6 ");
			
			int flag = (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S)? PendingIntent.FLAG_MUTABLE|PendingIntent.FLAG_CANCEL_CURRENT : PendingIntent.FLAG_CANCEL_CURRENT;
			// The id is the request code, so each notification keeps its own content intent, and
			// CANCEL_CURRENT replaces an older one with the same id.
			PendingIntent pendingIntent = PendingIntent.getActivity(context, id, activityIntent, flag);
			log_i("consumeLocalNotification  7 ");
			
			// Create Notification to call from NotificationObject
			NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
			if (nm != null) {
				String default_channel = "Default";
				// The channel is created on every call with the same id; creating an existing
				// channel again does not add a second one.
				NotificationChannel channel = new NotificationChannel(
						default_channel,
						"\u901a\u77e5",
						NotificationManager.IMPORTANCE_DEFAULT);

				// Configure the notification channel.
				channel.canShowBadge();
				channel.enableLights(true);
				channel.setLightColor(Color.BLUE);
				channel.setLockscreenVisibility(Notification.VISIBILITY_PRIVATE);
				channel.setShowBadge(true);
				
				nm.createNotificationChannel(channel);

				Notification.Builder builder = new Notification.Builder(context, default_channel);
				// Setup Notification with information.
				builder.setSmallIcon(defaultNotifyIconId)
					.setAutoCancel(true)
					.setDefaults(Notification.DEFAULT_SOUND | Notification.DEFAULT_VIBRATE)
					.setContentTitle(title)
					.setContentIntent(pendingIntent)
					.setContentText(message)
					.setTicker(message)
					.setWhen(cTime);
				
				log_i("consumeLocalNotification  8 ");
				
				log_i("consumeLocalNotification  9 largeIcon="+largeicon);
				// A large icon is set only if a name was scheduled; PluginDefaults turns the name
				// into a bitmap.
				if (largeicon != null && !largeicon.isEmpty()) {
				 	Bitmap largeIconBitmap = PluginDefaults.getInstance(context).getAppLargeIconBitmap(largeicon);
				 	builder.setLargeIcon(largeIconBitmap);
				}

				Notification.BigTextStyle bigTextStyle = new Notification.BigTextStyle();
				bigTextStyle.setBigContentTitle(title);
				bigTextStyle.bigText(message);
				// BigTextStyle lets a long message expand past one line.
				Notification notification = builder.setStyle(bigTextStyle).build();
				
				// Notify PushMessage to display on StatusBar
				nm.notify(id, notification);

				log_i("consumeLocalNotification  End ");			
			}
		}
	}
	
	
	/**
	 * Removes the pending alarm for id but leaves an already shown notification, because
	 * clearOnlyAlarm is passed as true.
	 */
	public void cancelLocalNotification(final int id)
	{
		if (mActivity == null) {
			return;
		}

		final Context context = mActivity.getApplicationContext();
		doCancelLocalNotification(context, id, true);
	}
	
	/**
	 * Cancels every recorded alarm and also clears all notifications the app has shown.
	 */
	public void cancelAllLocalNotification()
	{
		if (mActivity == null) {
			return;
		}
		
		final Context context = mActivity.getApplicationContext();
		doCancelAllLocalNotification(context, false);
	}
	
	/**
	 * Deletes the database row first, so that if the alarm still fires, consumeLocalNotification
	 * finds no row and shows nothing. It then rebuilds a matching PendingIntent (same component,
	 * action, data and request code 0) to cancel the alarm. When clearOnlyAlarm is false, the
	 * shown notification with this id is removed too.
	 */
	private static void doCancelLocalNotification(Context context, int id, boolean clearOnlyAlarm)
	{
		log_i("doCancelLocalNotification mActivity="+(context == null ? "(null)" : context.toString()) );

		if (context == null) {
			return;
		}
		
		AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
		if (am != null) {
			log_i("doCancelLocalNotification  1 : ID = " + id);
			
			AlarmDatabase alarmDB = new AlarmDatabase(context);
			try
			{
				alarmDB.deleteAlarm(id);
				log_i("doCancelLocalNotification  1 OK ");
			}
			finally
			{
				alarmDB.close();
			}

			log_i("doCancelLocalNotification  2 ");

			int flg = (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S)? PendingIntent.FLAG_MUTABLE|PendingIntent.FLAG_CANCEL_CURRENT : PendingIntent.FLAG_CANCEL_CURRENT;
			PendingIntent pendingIntent = PendingIntent.getBroadcast(context, 0, newScheduleLocalNotification(context, id), flg);
			if (pendingIntent != null) {
				log_i("doCancelLocalNotification  2 OK ");
				am.cancel(pendingIntent);
				pendingIntent.cancel();
			}
			
			log_i("doCancelLocalNotification  3 ");

			if (!clearOnlyAlarm) {
				NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
				if (nm != null) {
					log_i("doCancelLocalNotification  3 OK ");
					
					nm.cancel(id);
				}
			}

			log_i("doCancelLocalNotification  4 ");			
		}
	}

	/**
	 * Works only from the ids stored in AlarmDatabase: it reads them, clears the table, then
	 * cancels each id's alarm. Alarms that were never recorded there are not found.
	 */
	public static void doCancelAllLocalNotification(Context context, boolean clearOnlyAlarm)
	{
		log_i("doCancelAllLocalNotification context="+(context == null ? "(null)" : context.toString()) );
		
		if (context == null) {
			return;
		}
		
		AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
		if (am != null) {

			log_i("doCancelAllLocalNotification  1 ");

			// clearOnlyAlarm true: alarms only, false: alarms and shown notifications
			int[] schedules = {};
			AlarmDatabase alarmDB = new AlarmDatabase(context);
			try
			{
				// Read before deleteAllAlarm, because the ids are still needed after the table is
				// cleared.
				schedules = alarmDB.queryAllAlarm();
				alarmDB.deleteAllAlarm();
				log_i("doCancelAllLocalNotification  1 OK ");
			}
			finally
			{
				alarmDB.close();
			}

			log_i("doCancelAllLocalNotification  2 ");
			
			int flg = (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S)? PendingIntent.FLAG_MUTABLE|PendingIntent.FLAG_CANCEL_CURRENT : PendingIntent.FLAG_CANCEL_CURRENT;
			
			// cancel the alarm of every stored id
			for (int i=0;i<schedules.length;i++) {
				int id = schedules[i];
				PendingIntent pendingIntent = PendingIntent.getBroadcast(context, 0, newScheduleLocalNotification(context, id), flg);
				if (pendingIntent != null) {
					log_i("doCancelAllLocalNotification  2 OK : "+ id);					
					am.cancel(pendingIntent);				
					pendingIntent.cancel();
				}
			}
			
			log_i("doCancelAllLocalNotification  3 ");	
			
			if (!clearOnlyAlarm) {
				NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
				if (nm != null) {
					log_i("doCancelAllLocalNotification  3 OK ");
					
					nm.cancelAll();
				}
			}
			
			log_i("doCancelAllLocalNotification  4 ");
		}
	}

	public void enableRemoteNotification(boolean enable)
	{
	}

	public String getRemoteNotificationToken()
	{
		if (mActivity == null) {
			return "";
		}
		
		return "";
	}

	/**
	 * Reports whether the user allows notifications for this app, not any remote registration;
	 * false on error.
	 */
	public boolean isEnableRemoteNotification()
	{
		if (mActivity == null) {
			return false;
		}
		
		try
		{
			return NotificationManagerCompat.from(mActivity.getApplicationContext()).areNotificationsEnabled();
		}
		catch (Exception e)
		{
			log_e("isEnableRemoteNotification failed.", e);
		}
		
		return false;
	}

	public String getPackageName()
	{
		if (mActivity == null) {
			return "";
		}
		
		final Context app = mActivity.getApplicationContext();
		String packageName = "";
		try
		{
			packageName = app.getPackageName();
		}
		catch (Exception e)
		{
			log_e("getPackageName failed.", e);
		}
		
		return packageName;
	}

	public String getApplicationName()
	{
		if (mActivity == null) {
			return "";
		}
		final Activity app = mActivity;
		String appName = "";
		try
		{
			appName = app.getApplicationInfo().loadLabel(mActivity.getPackageManager()).toString();
		}
		catch (Exception e)
		{
			log_e("getApplicationName failed.", e);
		}
	
		return appName;
	}

	public String getPackageVersion()
	{
		if (mActivity == null) {
			return "";
		}
		
		final Context app = mActivity;
		String packageVer = "";
		try
		{
			// Reuses getPackageName. The result is whatever versionName holds, which can be null;
			// on failure it stays an empty string.
			packageVer = app.getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
		}
		catch (Exception e)
		{
			log_e("getPackageVersion failed.", e);
		}
		return packageVer;
	}
	
	public String getOSVersion()
	{
		return "" + Build.VERSION.RELEASE;
	}

	public boolean checkInstalledPackage(String packageName)
	{
		if (mActivity == null) {
			return false;
		}
		
		return true;
	}

	/**
	 * With a class name, starts that exact component in a new task; otherwise uses the package's
	 * launch intent. Any exception, including a missing package or activity, gives false.
	 */
	public boolean runInstalledPackage(String packageName, String className)
	{
		if (mActivity == null) {
			return false;
		}
		
		try
		{
			log_i("runInstalledPackage packageName=" + packageName + "  className=" + className);
			
			Intent intent;

			if (className != null && !"".equals(className))
			{
				intent = new Intent(Intent.ACTION_MAIN);
				intent.setClassName(packageName, className);
				intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			}
			else
			{
				intent = mActivity.getPackageManager().getLaunchIntentForPackage(packageName);
			}
			mActivity.startActivity(intent);
			return true;
		}
		catch (Exception e)
		{
			log_e("runInstalledPackage failed.", e);
		}
		
		return false;
	}

	public static boolean isInputEnabled()
	{
		return mInputEnabled;
	}

	public static void enableInput(boolean flag)
	{
		enableInput(flag, -1);
	}

	// the value from before the first of overlapping timed enableInput calls, and the latest of them
	private static boolean mInputRestoreValue;
	private static boolean mInputRestorePending = false;
	private static int mInputRestoreCall = 0;

	/**
	 * Sets the static flag at once. With ms > 0, a background thread restores the value from
	 * before this call after ms milliseconds. Overlapping timed calls restore the value from
	 * before the first of them when the latest one ends: enableInput(false, 500) followed at once
	 * by enableInput(false, 1000) ends enabled after 1000 ms.
	 */
	public static void enableInput(final boolean flag, final int ms)
	{
		final boolean prev = mInputEnabled;
		
		mInputEnabled = flag;
		log_i("BIJUnity enableInput --> "+isInputEnabled());
		
		// restore the previous state after ms milliseconds
		if (0 < ms)
		{
			final int call;
			synchronized (BIJUnity.class) {
				if (!mInputRestorePending) {
					mInputRestoreValue = prev;
					mInputRestorePending = true;
				}
				call = ++mInputRestoreCall;
			}
			Thread t = null;
			try
			{
				t = new Thread(new Runnable()
				{
					@Override
					public void run()
					{
						try
						{
							Thread.sleep(ms);
						}
						catch (Exception e)
						{
						}
							
						synchronized (BIJUnity.class) {
							if (call == mInputRestoreCall) {
								mInputEnabled = mInputRestoreValue;
								mInputRestorePending = false;
							}
						}
						log_i("BIJUnity enableInput recover --> "+isInputEnabled());
					}
				});
				
				t.start();
			}
			catch (Exception e2)
			{
				log_e("BIJUnity enableInput recover failed.", e2);
				if (t != null) {
					try
					{
						t.interrupt();
					}
					catch (Throwable e3)
					{
					}
				}
			}
		}
	}
	
	// call activity as another application
	private boolean invokeApplication(Intent intent)
	{
		// Starts the intent from the current Activity. When no activity can handle it, this logs
		// and returns false; other exceptions propagate to the caller.
		if (mActivity == null) {
			return false;
		}
		
		boolean ret = false;
		try
		{
			mActivity.startActivity(intent);
			ret = true;
		}
		catch (android.content.ActivityNotFoundException e)
		{
			log_e("invokeApplication no activity : " + intent.toURI().toString());
		}
		return ret;
	}

	// launch Intet with Chooser
	private boolean invokeChooser(Intent intent, String title)
	{
		boolean ret = false;
		try
		{
			ret = invokeApplication(Intent.createChooser(intent, title));
		}
		catch (android.content.ActivityNotFoundException e)
		{
			log_e("invokeChooser error ");
		}
		return ret;
	}
	
	public boolean invokeStore(String packageName)
	{
		// Always returns false, so the SNS methods below also return false when their app cannot
		// be opened.
		return false;
	}

	public boolean invokeStore_AMZN(String packageName)
	{
		try
		{
			// The package name is appended to the amzn URI without encoding.
			Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("amzn://apps/android?p=" + packageName));
			return invokeApplication(intent);
		}
		catch (Exception e)
		{
			log_e("invoke amazon app store failed.", e);
		}
		
		return false;
	}

	public boolean invokeAndroidShareMessage(String title, String message, String subject, String imageUrl, String fileproviderAuthority)
	{
		try
		{
			Intent intent = new Intent(android.content.Intent.ACTION_SEND);
			intent.setType("text/plain");
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_DOCUMENT);
	        
 			intent.putExtra(Intent.EXTRA_TEXT, message);
 			intent.putExtra(Intent.EXTRA_SUBJECT, subject);
 			
 			Log.i(LOG_TAG, "invokeAndroidShareMessage imageUrl=" + imageUrl);
 			if (imageUrl != null)
 			{
 				try
 				{
	 				if (!"".equals(imageUrl))
	 				{
		 				File file = new File(imageUrl);
		 				if (file.exists())
		 				{
			 				intent.setType("image/*");
				 				
			 				Uri contentUri = FileProvider.getUriForFile( mActivity.getApplicationContext(), fileproviderAuthority, file );

			 	            intent.putExtra( Intent.EXTRA_STREAM, contentUri );
		 				}
	 				}
 				}
 				catch (Exception e)
 				{
 					Log.e(LOG_TAG, "invokeAndroidShareMessage Exception=" + e);
 				}
 			}
			return invokeChooser(intent, title);
		}
		catch (Exception e)
		{
			log_e("invokeAndroidShareMessage failed.", e);
		}
		
		return false;
	}
	
	public boolean snsInvokeLINEWithMessage(String packageHint, String message, String imageUrl)
	{
		try
		{
			// The message is URL-encoded as UTF-8 into a line URI; if no app handles it, the
			// method returns invokeStore's false.
			Uri uri = Uri.parse("line://msg/text/" + URLEncoder.encode(message, "utf-8"));
			Intent intent = new Intent(Intent.ACTION_VIEW);
			intent.setData(uri);
			
			if(!invokeApplication(intent))
			{
				log_i("LINE(" + PACKAGE_LINE + ") is not opened!");
				return invokeStore(PACKAGE_LINE);
			}
			
			return true;
		}
		catch (Exception e)
		{
			log_e("snsInvokeLINEWithMessage failed.", e);
		}
		
		return false;
	}
	
	public boolean snsInvokeLINEWithImage(String packageHint, String message, String imageUrl)
	{
		try
		{
			// imageUrl is appended without encoding, and the whole URI is parsed as an intent URI.
			Uri uri = Uri.parse("line://msg/image/" + imageUrl);
			Intent intent = Intent.parseUri(uri.toString(), Intent.URI_INTENT_SCHEME);
			
			if(!invokeApplication(intent))
			{
				log_i("LINE(" + PACKAGE_LINE + ") is not opened!");
				return invokeStore(PACKAGE_LINE);
			}
			
			return true;
		}
		catch (Exception e)
		{
			log_e("snsInvokeLINEWithImage failed.", e);
		}
		
		return false;
	}
	
	public boolean snsInvokeTwitterWithMessage(String packageHint, String message, String imageUrl)
	{
		try
		{
			// Same flow as the LINE message, using the twitter post URI with the encoded message.
			Uri uri = Uri.parse("twitter://post?message=" + URLEncoder.encode(message, "utf-8"));
			Intent intent = new Intent(Intent.ACTION_VIEW);
			intent.setData(uri);
			
			if(!invokeApplication(intent))
			{
				log_i("Twitter(" + PACKAGE_TWITTER + ") is not opened!");
				return invokeStore(PACKAGE_TWITTER);
			}
			
			return true;
		}
		catch (Exception e)
		{
			log_e("snsInvokeTwitterWithMessage failed.", e);
		}
		
		return false;
	}
	
	public boolean snsInvokeSMSWithMessage(String title, String message, String imageUrl)
	{
		try
		{
			Intent intent = new Intent(Intent.ACTION_VIEW);
			// The intent has only an extra and a MIME type, with no data URI.
			intent.putExtra("sms_body", message);
			intent.setType("vnd.android-dir/mms-sms");
			
			return invokeApplication(intent);
		}
		catch (Exception e)
		{
			log_e("snsInvokeSMSWithMessage failed.", e);
		}
		
		return false;
	}
	
	public boolean snsInvokeMailWithMessageAndImage(String title, String message, String imageUrl)
	{
		boolean ret = false;
		try
		{
			Intent intent = new Intent(Intent.ACTION_SEND);
			String toAddr = "";
			String[] recipients = new String[]{toAddr};
			intent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
			intent.putExtra(android.content.Intent.EXTRA_EMAIL, recipients);
			log_i("snsInvokeMailWithMessageAndImage title=" + title);
			intent.putExtra(android.content.Intent.EXTRA_SUBJECT, title);
			log_i("snsInvokeMailWithMessageAndImage message=" + message);
			intent.putExtra(android.content.Intent.EXTRA_TEXT, message);
			
			boolean fileAttachment = false;
			boolean hasImage = false;
			
			log_i("snsInvokeMailWithMessageAndImage imageUrl=" + imageUrl);
			if (imageUrl != null && !"".equals(imageUrl))
			{
				hasImage = true;
				
				if (imageUrl.startsWith(SCHEME_FILE))
				{
					String imageFile = imageUrl.substring(SCHEME_FILE.length());
					log_i("snsInvokeMailWithMessageAndImage localPath=" + imageFile);
					
					if (imageFile != null)
					{
						try
						{
							if (!"".equals(imageFile))
							{
								File file = new File(imageFile);
								if (file.exists())
								{
									fileAttachment = true;
									
									intent.setType("application/image");
									intent.putExtra(Intent.EXTRA_STREAM, FileProvider.getUriForFile(mActivity.getApplicationContext(), mActivity.getPackageName() + ".fileprovider", file));
								}
							}
						}
						catch (Exception e)
						{
						}
					}
				}
				
				// not a local file: attach the URL as is
				if (!fileAttachment)
				{
					intent.setType("application/image");
					intent.putExtra(Intent.EXTRA_STREAM, Uri.parse(imageUrl));
				}
			}
			
			if (!hasImage)
			{
				intent.setType("text/plain");
			}
			
			ret = invokeApplication(intent);
		}
		catch (Exception e)
		{
			log_e("snsInvokeMailWithMessageAndImage failed.", e);
		}
		
		return ret;
	}

	/**
	 * Stops a second lookup from starting while one is running. The worker thread clears it before
	 * the callback, and a failed thread start clears it too.
	 */
	private volatile boolean isAcquiringAdvertisingInfo = false;
	public boolean acquireAdvertisingInfo(final String gameObject)
	{
		if (mActivity == null) {
			return false;
		}
		
		if (isAcquiringAdvertisingInfo) {
			log_i("Already acquiring advertising info.");
			return false;
		}
		
		isAcquiringAdvertisingInfo = true;
		Thread t = null;
		
		try {
			// getAdvertisingIdInfo blocks, so the lookup runs on its own thread and sends its
			// result to Unity through OnAcquireAdvertisingInfo on gameObject.
			t = new Thread(new Runnable() {
				@Override
				public void run()
				{
					log_i("acquireAdvertisingInfo threading.");
					AdInfo result = getAdvertisingInfo();
					isAcquiringAdvertisingInfo = false;
					log_i("acquireAdvertisingInfo callback to: "+ gameObject + "   result=" + result.toString());
					UnityPlayer.UnitySendMessage(gameObject, "OnAcquireAdvertisingInfo", result.toString());
					log_i("acquireAdvertisingInfo end.");
				}
			});
		
			t.start();
			return true;
		} catch (Exception e) {
			log_e("Acquiring advertising info failed.", e);
			isAcquiringAdvertisingInfo = false;
			if (t != null) {
				try
				{
					t.interrupt();
				}
				catch (Throwable e2)
				{
				}
			}
		}

		return false;
	}

	/**
	 * Blocking call; enabled is the inverse of the limit-ad-tracking setting. Every failure gives
	 * an AdInfo with an empty id and enabled set to false.
	 */
	public AdInfo getAdvertisingInfo()
	{
		AdInfo result = new AdInfo("", false);
		try {
			AdvertisingIdClient.Info adInfo = AdvertisingIdClient.getAdvertisingIdInfo(mActivity);
			result.setId(adInfo.getId());
			result.setEnabled(!adInfo.isLimitAdTrackingEnabled());
			return result;
		} catch (IOException e) {
			log_e("getAdvertisingInfo :  Unrecoverable error connecting to Google Play services.", e);
			return new AdInfo("", false);
		} catch (GooglePlayServicesRepairableException e) {
			log_e("getAdvertisingInfo : Encountered a recoverable error connecting to Google Play services.", e);
			return new AdInfo("", false);
		} catch (GooglePlayServicesNotAvailableException e) {
			log_e("getAdvertisingInfo : Google Play services is not available entirely.", e);
			return new AdInfo("", false);
		} catch (Exception e) {
			log_e("getAdvertisingInfo : Unknown error.", e);
			return new AdInfo("", false);
		}
	}

	/**
	 * Creates Pictures/albumName in public external storage when a name is given, then calls back
	 * with an empty string, or with the exception text on failure. A mkdirs call that returns
	 * false is not treated as an error.
	 */
	public void createPhotoAlbum(final String gameObject, final String callback, final String albumName)
	{
		try
		{
			if (albumName != null && !"".equals(albumName)) {
				File albumDir = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES + "/"), albumName);
				
				if (! albumDir.exists()) {
					albumDir.mkdirs();
				}
			}
			
			UnityPlayer.UnitySendMessage(gameObject, callback, "");
		}
		catch (Exception e)
		{
			log_e("createPhotoAlbum failed create directory.", e);
			UnityPlayer.UnitySendMessage(gameObject, callback, e.toString());
		}
	}
	
	/**
	 * Copies a local file into public Pictures, or Pictures/albumName, as fileName or the source's
	 * own name, then asks the media scanner to index it. Returns true once scanning has started;
	 * the Unity callback comes later, with an empty string on success or a message when the
	 * scanner gave no URI. A missing source or a failed copy returns false with no callback.
	 */
	public boolean writeToPhotoAlbumAsync(String srcFileName,
										  final String fileName,
										  final String gameObject,
										  final String callback,
										  final String albumName)
	{
		try
		{
			String srcFile = srcFileName;
			
			if (srcFile != null && !"".equals(srcFile)) {
				if (srcFile.startsWith(SCHEME_FILE)) {
					// "file://"
					srcFile = srcFile.substring(SCHEME_FILE.length());
				}
				
				log_i("writeToPhotoAlbumAsync localPath=" + srcFile);
				
				if (srcFile != null) {
					try {
						if (!"".equals(srcFile)) {
							File tryFile = new File(srcFile);
							tryFile.exists();
						}
					}
					catch (Exception e) {
						log_e("writeToPhotoAlbumAsync unknown path.", e);
					}
				}
			}
			
			// A null srcFileName reaches this constructor and throws, which ends in the outer
			// catch with false.
			File f = new File(srcFile);
			if (f.isFile() == false) {
				log_e("writeToPhotoAlbumAsync not found: "+srcFileName);
				return false;
			}
			
			final Activity activity = mActivity;
			String errorMessage = null;
			File toFile = null;
			try {
				File fromFile = new File(srcFile);
				File imageRoot = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
				
				String toFileName = fileName;
				if (toFileName == null || "".equals(toFileName))
				{
					toFileName = fromFile.getName();
				}
				
				if (albumName != null && !"".equals(albumName)) {
					// The album directory is not created here; createPhotoAlbum must have made it,
					// or opening the output fails.
					toFile = new File( new File(imageRoot, albumName) , toFileName);
				} else {
					toFile = new File(imageRoot, toFileName);
				}
				
				log_i("writeToPhotoAlbumAsync copy to: "+toFile.getAbsolutePath() );
				copyFile(fromFile, toFile);
			}
			catch (Exception e) {
				log_e("writeToPhotoAlbumAsync copy failed.", e);
				errorMessage = e.toString();
			}
			
			// A failed copy can still leave a file. The message is replaced with the target path
			// when no file exists there, and either way a non-empty message returns false.
			if (errorMessage != null) {
				if (toFile == null || toFile.isFile() == false) {
					errorMessage = "writeToPhotoAlbumAsync copy failed: "+toFile;
				}
			}

			if (errorMessage != null && !"".equals(errorMessage)) {
				return false;
			}
			
			// Tell the system about the file so it shows up in the media gallery
			MediaScannerConnection.scanFile(activity,
				new String[] { toFile.getAbsolutePath() }, null,
					new MediaScannerConnection.OnScanCompletedListener() {
						@Override
						public void onScanCompleted(String path, Uri uri)
						{
							log_i("writeToPhotoAlbumAsync file saved: "+path+"  uri="+uri);
							String r = "";
							try {
								if (uri == null || "".equals(uri)) {
									r = "Scan failed at: "+path;
								}
							}
							catch (Exception e) {
								r = e.toString();
							}
							UnityPlayer.UnitySendMessage(gameObject, callback, r);
						}
			});
			
			return true;
		}
		catch (Exception e)
		{
			log_e("writeToPhotoAlbumAsync unknown error.", e);
		}
		return false;
	}
	
	/**
	 * Copies in 4096-byte chunks and overwrites dest. The loop stops when read returns 0 or -1.
	 * Streams are closed in finally with close errors ignored, so only open, read and write
	 * failures reach the caller.
	 */
	public static void copyFile(File src, File dest) throws IOException
	{
		InputStream istream = null;
		OutputStream ostream = null;
		
		try {
			istream = new FileInputStream(src);
			ostream = new FileOutputStream(dest);
			byte[] buffer = new byte[COPY_FILE_BUFSIZ];
			int len = 0;
			while( 0 < (len = istream.read(buffer)) ) {
				ostream.write(buffer, 0, len);
			}
		} finally {
			if( istream != null ) {
				try{ istream.close(); }catch(Exception e){}
			}
			if( ostream != null ) {
				try{ ostream.flush(); ostream.close(); }catch(Exception e){}
			}
		}
	}

	// runtime permissions
	public static int RC_REQUEST_PERMISSION = 6000;

	// callback target of the pending permission request
	private static String permGameObject;
	private static String permCallback;

	/**
	 * True only when READ_PHONE_STATE, GET_ACCOUNTS and WRITE_EXTERNAL_STORAGE are all granted; it
	 * stops at the first one that is not. Needs a non-null mActivity.
	 */
	public boolean checkPermission()
	{
		log_i("checkPermission called - 1");
		log_i("checkPermission called - 2");

		boolean ret;
		ret = ContextCompat.checkSelfPermission(mActivity, "android.permission.READ_PHONE_STATE") == PackageManager.PERMISSION_GRANTED;
		if (!ret) {
			return false;
		}
		ret = ContextCompat.checkSelfPermission(mActivity, "android.permission.GET_ACCOUNTS") == PackageManager.PERMISSION_GRANTED;
		if (!ret) {
			return false;
		}
		ret = ContextCompat.checkSelfPermission(mActivity, "android.permission.WRITE_EXTERNAL_STORAGE") == PackageManager.PERMISSION_GRANTED;
		if (!ret) {
			return false;
		}
		log_e("checkPermission called - 3");
		
		return true;
	}

	public boolean checkPermission_READ_PHONE_STATE()
	{
		log_i("checkPermission called - 1");
		boolean ret;
		log_i("checkPermission called - 2");

		ret = ContextCompat.checkSelfPermission(mActivity, "android.permission.READ_PHONE_STATE") == PackageManager.PERMISSION_GRANTED;
		if (!ret) {
			return false;
		}
		log_i("checkPermission called - 3");

		return true;
	}

	public boolean checkPermission_GET_ACCOUNTS()
	{
		log_i("checkPermission called - 1");
		boolean ret;
		log_i("checkPermission called - 2");

		ret = ContextCompat.checkSelfPermission(mActivity, "android.permission.GET_ACCOUNTS") == PackageManager.PERMISSION_GRANTED;
		if (!ret) {
			return false;
		}
		log_i("checkPermission called - 3");

		return true;
	}

	public boolean checkPermission_WRITE_EXTERNAL_STORAGE()
	{
		log_i("checkPermission WRITE_EXTERNAL_STORAGE - 1");
		boolean ret;
		log_i("checkPermission WRITE_EXTERNAL_STORAGE - 2");

		ret = ContextCompat.checkSelfPermission(mActivity, "android.permission.WRITE_EXTERNAL_STORAGE") == PackageManager.PERMISSION_GRANTED;
		if (!ret) {
			return false;
		}
		log_i("checkPermission WRITE_EXTERNAL_STORAGE - 3");

		return true;
	}

	public boolean checkPermission_CAMERA()
	{
		log_i("checkPermission CAMERA - 1");
		boolean ret;
		log_i("checkPermission CAMERA - 2");

		ret = ContextCompat.checkSelfPermission(mActivity, "android.permission.CAMERA") == PackageManager.PERMISSION_GRANTED;
		if (!ret) {
			return false;
		}
		log_i("checkPermission CAMERA - 3");

		return true;
	}

	public boolean checkPermission_NOTIFICATION()
	{
		log_i("checkPermission NOTIFICATION - 1");
		boolean ret;
		log_i("checkPermission NOTIFICATION - 2");

		ret = ContextCompat.checkSelfPermission(mActivity, "android.permission.POST_NOTIFICATIONS") == PackageManager.PERMISSION_GRANTED;
		if (!ret) {
			return false;
		}
		log_i("checkPermission NOTIFICATION - 3");

		return true;
	}

	/**
	 * True when the system advises explaining the request to the user, typically after an earlier
	 * denial.
	 */
	public boolean shouldShowRequestPermissionRationale_READ_PHONE_STATE()
	{
		log_i("shouldShowRequestPermissionRationale - 1");
		boolean ret;
		log_i("shouldShowRequestPermissionRationale called - 2");

		ret = ActivityCompat.shouldShowRequestPermissionRationale(mActivity, "android.permission.READ_PHONE_STATE");
		if (ret) {
			return true;
		}
		log_i("shouldShowRequestPermissionRationale - 3");

		return false;
	}

	public boolean shouldShowRequestPermissionRationale_GET_ACCOUNTS()
	{
		log_i("shouldShowRequestPermissionRationale - 1");
		boolean ret;
		log_i("shouldShowRequestPermissionRationale called - 2");

		ret = ActivityCompat.shouldShowRequestPermissionRationale(mActivity, "android.permission.GET_ACCOUNTS");
		if (ret) {
			return true;
		}
		log_i("shouldShowRequestPermissionRationale - 3");

		return false;
	}

	public boolean shouldShowRequestPermissionRationale_WRITE_EXTERNAL_STORAGE()
	{
		log_i("shouldShowRequestPermissionRationale WRITE_EXTERNAL_STORAGE - 1");
		boolean ret;
		log_i("shouldShowRequestPermissionRationale WRITE_EXTERNAL_STORAGE - 2");

		ret = ActivityCompat.shouldShowRequestPermissionRationale(mActivity, "android.permission.WRITE_EXTERNAL_STORAGE");
		if (ret) {
			return true;
		}
		log_i("shouldShowRequestPermissionRationale WRITE_EXTERNAL_STORAGE - 3");

		return false;
	}

	public boolean shouldShowRequestPermissionRationale_CAMERA()
	{
		log_i("shouldShowRequestPermissionRationale CAMERA - 1");
		boolean ret;
		log_i("shouldShowRequestPermissionRationale CAMERA - 2");

		ret = ActivityCompat.shouldShowRequestPermissionRationale(mActivity, "android.permission.CAMERA");
		if (ret) {
			return true;
		}
		log_i("shouldShowRequestPermissionRationale CAMERA - 3");

		return false;
	}

	public boolean shouldShowRequestPermissionRationale_NOTIFICATION()
	{
		log_i("shouldShowRequestPermissionRationale NOTIFICATION - 1");
		boolean ret;
		log_i("shouldShowRequestPermissionRationale NOTIFICATION - 2");

		ret = ActivityCompat.shouldShowRequestPermissionRationale(mActivity, "android.permission.POST_NOTIFICATIONS");
		if (ret) {
			return true;
		}
		log_i("shouldShowRequestPermissionRationale NOTIFICATION - 3");

		return false;
	}

	/**
	 * Stores the callback target in static fields and asks for all three permissions at once; the
	 * answer comes through handleRequestPermissionsResult with request code RC_REQUEST_PERMISSION.
	 * A second request before the first answer overwrites the target, so only the latest caller
	 * hears back.
	 */
	public void requestPermission(String GameObject, String Callback)
	{
		BIJUnity.permGameObject = GameObject;
		BIJUnity.permCallback = Callback;

		String[] perms = { "android.permission.READ_PHONE_STATE", "android.permission.GET_ACCOUNTS", "android.permission.WRITE_EXTERNAL_STORAGE" };

		ActivityCompat.requestPermissions(
				mActivity,
				perms,
				RC_REQUEST_PERMISSION
		);
	}

	public void requestPermission_READ_PHONE_STATE(String GameObject, String Callback)
	{
		BIJUnity.permGameObject = GameObject;
		BIJUnity.permCallback = Callback;

		String[] perms = { "android.permission.READ_PHONE_STATE" };

		ActivityCompat.requestPermissions(
				mActivity,
				perms,
				RC_REQUEST_PERMISSION
		);
	}

	public void requestPermission_GET_ACCOUNTS(String GameObject, String Callback)
	{
		BIJUnity.permGameObject = GameObject;
		BIJUnity.permCallback = Callback;

		String[] perms = { "android.permission.GET_ACCOUNTS" };

		ActivityCompat.requestPermissions(
				mActivity,
				perms,
				RC_REQUEST_PERMISSION
		);
	}

	public void requestPermission_WRITE_EXTERNAL_STORAGE(String GameObject, String Callback)
	{
		BIJUnity.permGameObject = GameObject;
		BIJUnity.permCallback = Callback;

		String[] perms = { "android.permission.WRITE_EXTERNAL_STORAGE" };

		ActivityCompat.requestPermissions(
				mActivity,
				perms,
				RC_REQUEST_PERMISSION
		);
	}

	public void requestPermission_CAMERA(String GameObject, String Callback)
	{
		BIJUnity.permGameObject = GameObject;
		BIJUnity.permCallback = Callback;

		String[] perms = { "android.permission.CAMERA" };

		ActivityCompat.requestPermissions(
				mActivity,
				perms,
				RC_REQUEST_PERMISSION
		);
	}

	public void requestPermission_NOTIFICATION(String GameObject, String Callback)
	{
		BIJUnity.permGameObject = GameObject;
		BIJUnity.permCallback = Callback;

		// below API level 33 the permission is not requested at runtime; report its current state
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) {
			String[] perms = { "android.permission.POST_NOTIFICATIONS" };
			int res = ContextCompat.checkSelfPermission(mActivity, perms[0]);
			int[] grantResults = { res };
			// In this branch the Unity callback fires synchronously, before this method returns.
			BIJUnity.handleRequestPermissionsResult(RC_REQUEST_PERMISSION, perms, grantResults);
			return;
		}
		else {
			String[] perms = { "android.permission.POST_NOTIFICATIONS" };
			ActivityCompat.requestPermissions(
					mActivity,
					perms,
					RC_REQUEST_PERMISSION
			);
		}
	}

	/**
	 * Returns false for other request codes, leaving them to other handlers. For
	 * RC_REQUEST_PERMISSION it sends {"result":true} only when every result is PERMISSION_GRANTED;
	 * an empty result, as when the request is interrupted, gives false. Example: three permissions
	 * with results [0, 0, -1] give {"result":false}.
	 */
	public static boolean handleRequestPermissionsResult ( int RequestCode, String[] permissions, int[] grantResults )
	{
		log_i("handleRequestPermissionsResult " + RequestCode);
		if ( RequestCode == RC_REQUEST_PERMISSION )
		{
			// there must be a result for every requested permission
			boolean hasResult = ( grantResults != null && grantResults.length > 0 && permissions != null && grantResults.length >= permissions.length ) ;

			boolean hasAllPermission = true ;

			if ( hasResult )
			{
				for ( int grantResult : grantResults )
				{
					if (  grantResult != PackageManager.PERMISSION_GRANTED )
					{
						hasAllPermission = false ;
						break ;
					}
				}
			}

			boolean ret = ( hasResult && hasAllPermission ) ;


			log_i("handleRequestPermissionsResult " + ret);

			String successData = "{\"result\":" + ret + "}";
			UnityPlayer.UnitySendMessage(permGameObject, permCallback, successData);

			return true;
		}

		return false;
	}

	/**
	 * Opens this app's system details page through a package: URI. A missing settings activity is
	 * logged and ignored, and a null mActivity ends in the catch.
	 */
	public void openApplicationDetailsSettings()
	{
		try
		{
			String packageName = null;
			Context app = mActivity.getApplicationContext();
			if (app != null) {
				packageName = app.getPackageName();
			}

			Intent intent = new Intent();
			intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
			Uri uri = Uri.fromParts("package", packageName, null);
			intent.setData(uri);
			boolean ret = invokeApplication(intent);
			if (!ret) {
				log_i("SETTING is not opened!");
				return;
			}
		}
		catch (Exception e)
		{
			log_e("SETTING is failed!", e);
		}
	}

	/**
	 * Passes the package as EXTRA_APP_PACKAGE rather than a data URI, and opens in a new task kept
	 * out of recents.
	 */
	public void openApplicationNotificationSettings()
	{
		try
		{
			String packageName = null;
			Context app = mActivity.getApplicationContext();
			if (app != null) {
				packageName = app.getPackageName();
			}

			Intent intent = new Intent();
			intent.setAction(Settings.ACTION_APP_NOTIFICATION_SETTINGS);
			intent.addCategory(Intent.CATEGORY_DEFAULT);
			intent.addFlags(  Intent.FLAG_ACTIVITY_NEW_TASK
							| Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
			intent.putExtra(Settings.EXTRA_APP_PACKAGE, packageName);
			boolean ret = invokeApplication(intent);
			if (!ret) {
				log_i("SETTING is not opened!");
				return;
			}
		}
		catch (Exception e)
		{
			log_e("SETTING is failed!", e);
		}
	}

	/**
	 * Opens the app's open-by-default settings page, where link handling is set.
	 */
	public void requestLinkHandling()
	{
		try
		{
			String packageName = null;
			Context app = mActivity.getApplicationContext();
			if (app != null) {
				packageName = app.getPackageName();
			}

			Intent intent = new Intent();
			intent.setAction(Settings.ACTION_APP_OPEN_BY_DEFAULT_SETTINGS);
			Uri uri = Uri.fromParts("package", packageName, null);
			intent.setData(uri);
			boolean ret = invokeApplication(intent);
			if (!ret) {
				log_i("LinkHandling is not opened!");
				return;
			}
		}
		catch (Exception e)
		{
			log_e("requestLinkHandling failed!", e);
		}
	}

	// sends "host, allowed" to Unity for every verified domain
	public boolean getLinkHandlingState(String gameObject, String callback)
	{
		try {
			Context app = mActivity.getApplicationContext();

			// On systems without the domain verification service, this lookup yields no
			// DomainVerificationManager and the method returns false.
			Object o = mActivity.getSystemService(Context.DOMAIN_VERIFICATION_SERVICE);
			if (o instanceof DomainVerificationManager) {
				DomainVerificationManager manager = (DomainVerificationManager) o;
				DomainVerificationUserState state = manager.getDomainVerificationUserState(app.getPackageName());
				Map<String, Integer> domains = state.getHostToStateMap();
				state.isLinkHandlingAllowed();

				for (Map.Entry<String, Integer> entry : domains.entrySet()) {
					String key = entry.getKey();
					Integer value = entry.getValue();
					// DOMAIN_STATE_NONE is sent as false and any other state as true; a host h in
					// that state produces the message h, false.
					boolean disAllowPreferred = (value == DomainVerificationUserState.DOMAIN_STATE_NONE);

					UnityPlayer.UnitySendMessage(gameObject, callback, "" + key +", " + !disAllowPreferred);
				}
				return true;
			}
		} catch (Exception e) {
			log_i("Could not get \"domain_verification SystemService\". API level may be less than 31.", e);
		}
		return false;

	}

	/**
	 * Milliseconds since boot, including time spent in deep sleep.
	 */
	public long ElapsedRealtime() {
		return SystemClock.elapsedRealtime();
	}

	/**
	 * Packs the real display size into one number: 1080 x 2400 gives (1080 << 16) | 2400 =
	 * 70781280. Unpack it as value >> 16 and value & 0xFFFF. The shift is done in int before
	 * widening to long.
	 */
	public long ScreenSize() {
		Display defaultDisplay = mActivity.getWindowManager().getDefaultDisplay();
		Point p = new Point(0, 0);
		defaultDisplay.getRealSize(p);
		// width in the upper bits, height in the lower 16 bits
		return p.x << 16 | p.y;
	}

	// Firebase Performance traces
	Map<String, com.google.firebase.perf.metrics.Trace> PerformanceTrace = new HashMap<String, com.google.firebase.perf.metrics.Trace>();
	/**
	 * Starting a name that is already running does nothing, and that trace keeps its original
	 * start time.
	 */
	public void StartTraceFirebasePerformance ( String traceString ){
		com.google.firebase.perf.metrics.Trace trace = PerformanceTrace.get(traceString);
		if (trace == null) {
			trace = FirebasePerformance.getInstance().newTrace(traceString);
			trace.start();
			PerformanceTrace.put(traceString, trace);
		}
	}
	/**
	 * Stopping removes the entry, so the same name can later start as a new trace; unknown names
	 * are ignored.
	 */
	public void StopTraceFirebasePerformance ( String traceString ){
		com.google.firebase.perf.metrics.Trace trace = PerformanceTrace.get(traceString);
		if (trace != null) {
			trace.stop();
			PerformanceTrace.remove(traceString);
		}
	}

	// JNI
	private static native void nativeSetup(String gameObject);

}
