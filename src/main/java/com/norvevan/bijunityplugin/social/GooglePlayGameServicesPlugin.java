/*
 * Connects a Unity game to Google Play Games services on Android. One shared instance wraps a
 * single GoogleApiClient, runs sign-in and the resolution of failed connections, and reports each
 * outcome to a named Unity game object through UnitySendMessage callbacks. setup must run first:
 * it builds the client on the UI thread and only then marks the plugin initialized, and most
 * public calls check that before touching the client. mConnectState records why the latest
 * connection was requested, so the same connection events go to either the sign-in or the
 * achievement callbacks. Access tokens come from exchanging a Games server auth code over HTTP,
 * and the achievement reset REST calls use those tokens.
 */
package com.norvevan.bijunityplugin.social;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.util.Log;

import com.norvevan.bijunityplugin.PluginDefaults;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.games.Games;
import com.google.android.gms.games.GamesActivityResultCodes;
import com.google.android.gms.games.Player;
import com.google.android.gms.games.PlayerBuffer;
import com.google.android.gms.games.Players;
import com.google.example.games.basegameutils.BaseGameUtils;
import com.google.firebase.perf.network.FirebasePerfUrlConnection;
import com.unity3d.player.UnityPlayer;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.concurrent.TimeUnit;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements the plugin contract and both GoogleApiClient listener interfaces, so this one object
 * is registered as both connection callback and failure listener on the client it builds.
 */
public class GooglePlayGameServicesPlugin implements SocialPlugin,
		GoogleApiClient.ConnectionCallbacks, GoogleApiClient.OnConnectionFailedListener {

	/**
	 * Activity captured by the first getInstance call; it runs the UI-thread work, hosts the
	 * sign-in resolution and launches the achievements screen.
	 */
	private Activity mActivity = null;

	/**
	 * Lazily created by getInstance and kept for the life of the process.
	 */
	private static GooglePlayGameServicesPlugin mInstance;

	/**
	 * Only the first call creates the instance, so later calls ignore their argument and the
	 * activity bound the first time stays in use. synchronized keeps two threads from creating two
	 * instances.
	 */
	public static synchronized GooglePlayGameServicesPlugin getInstance(Activity currentActivity) {
		debugLog("GPGSPlugin.getInstance currentActivity=" + (currentActivity == null ? "(null)" : currentActivity.toString()));
		if (mInstance == null) {
			mInstance = new GooglePlayGameServicesPlugin(currentActivity);
		}
		return mInstance;
	}

	/**
	 * Private so that instances come only from getInstance; the client stays null and the plugin
	 * uninitialized until setup's UI-thread runnable runs.
	 */
	private GooglePlayGameServicesPlugin(Activity currentActivity) {
		mActivity = currentActivity;
		mGoogleApiClient = null;
		mInitialized = false;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		debugLog("onCreate : " + isInitialized());
	}

	@Override
	public void onDestroy() {
		debugLog("onDestroy : " + isInitialized());
	}

	/**
	 * Reconnects when the activity starts again, but only once setup has finished and auto sign-in
	 * is still on. Connecting with NONE means a successful reconnect sends no sign-in callback to
	 * Unity, and a failed one is not reported either.
	 */
	@Override
	public void onStart() {
		debugLog("onStart : " + isInitialized());
		if (isInitialized() && mAutoStartSignInflow) {
			if (mGoogleApiClient.isConnected()) {
				debugLog("onStart : Client was already connected.");
			} else {
				connect(ConnectState.NONE);
			}
		}
	}

	/**
	 * Counterpart of onStart: signOut(true) only disconnects the client and keeps the Games
	 * session, so the next onStart can reconnect quietly.
	 */
	@Override
	public void onStop() {
		debugLog("onStop : " + isInitialized());
		if (isInitialized() && mAutoStartSignInflow) {
			if (mGoogleApiClient.isConnected()) {
				signOut(true);
			} else {
				debugLog("onStop : Client already disconnected.");
			}
		}
	}

	@Override
	public void onPause() {
		debugLog("onPause");
	}

	@Override
	public void onResume() {
		debugLog("onResume");
	}

	@Override
	public void onBackPressed() {
		debugLog("onBackPressed");
	}

	/**
	 * Null-tolerant toString that isEmpty relies on.
	 */
	private static String toSS(Object o)
	{
		if (o == null) {
			return "";
		} else {
			return o.toString();
		}
	}

	/**
	 * True for null and for any object whose toString gives an empty string, so callers treat a
	 * missing and a blank ID alike.
	 */
	private static boolean isEmpty(Object o)
	{
		return ("".equals(toSS(o)));
	}

	/**
	 * Static, so enableLogging on the instance also switches logging for the static helpers.
	 */
	private static boolean enableLog = true;
	/**
	 * Read only by the two-argument debugLog, which appends a stack trace when this is on.
	 */
	private static boolean enableVerbose = true;
	private static final String LOG_TAG = "GooglePlayGameServicesPlugin";

	/**
	 * Logging must never disturb the caller, so any Throwable from Log is swallowed.
	 */
	private static void debugLog(String message)
	{
		if (! enableLog) {
			return;
		}
		try {
			Log.i(LOG_TAG, message);
		} catch (Throwable e) {
			return;
		}
	}

	/**
	 * Appends the throwable's stack trace after a newline when verbose logging is on. If capturing
	 * the trace fails, the bare message is still logged, and the writers are closed whether or not
	 * it fails.
	 */
	private static void debugLog(String message, Throwable t)
	{
		if (! enableLog) {
			return;
		}

		try {
			StringBuffer sb = new StringBuffer();
			sb.append(message);
			if (enableVerbose && t != null) {
				StringWriter sw = null;
				PrintWriter pw = null;
				try {
					sw = new StringWriter(1024);
					pw = new PrintWriter(sw);
					t.printStackTrace(pw);
					sb.append("\n");
					sb.append(sw.toString());
				} catch (Exception e) {
					// do nothing
				} finally {
					if (pw != null) {
						try { pw.close(); } catch (Exception e) { }
					}
					if (sw != null) {
						try { sw.close(); } catch (Exception e) { }
					}
				}
			}
			message = sb.toString();
			Log.i(LOG_TAG, message);
		} catch (Throwable e) {
			return;
		}
	}

	/**
	 * Enable / Disable logging for debug.
	 * @param enable Logging if true.
	 * @param verbose Verbose logging if true.
	 */
	public void enableLogging(boolean enable, boolean verbose)
	{
		enableLog = enable;
		enableVerbose = verbose;
	}

	/**
	 * Payloads for the achievements-succeeded callback; logout true tells Unity that the
	 * achievements screen ended with the client disconnected.
	 */
	private static final String JSON_LOGOUT_FALSE = "{\"logout\":false}";
	private static final String JSON_LOGOUT_TRUE = "{\"logout\":true}";

	/**
	 * Records why the latest connect was requested. onConnected and notifyConnectionFailed switch
	 * on it to pick the Unity callback, and NONE silences both.
	 */
	enum ConnectState {
		NONE,
		SIGN_IN,
		ACHIEVEMENTS
	};

	/**
	 * volatile, so a client assigned on the UI thread by setup is visible to calls made from other
	 * threads; it is null until that runnable runs.
	 */
	private volatile GoogleApiClient mGoogleApiClient = null;
	/**
	 * Set as the last step of setup's UI-thread runnable; together with a non-null client it makes
	 * up isInitialized.
	 */
	private boolean mInitialized = false;
	// the identification for this game object.
	private String mGameObject = null;
	/**
	 * Filled by setupClientId, either from the argument or from the manifest meta-data.
	 */
	private String mAppId = null;
	/**
	 * Falls back to a value derived from the app ID when setup gets no client ID.
	 */
	private String mClientId = null;
	/**
	 * The server pair is kept only when both values are non-empty, otherwise both are null.
	 * getAccessToken passes them on to the auth code request and the token exchange.
	 */
	private String mServerClientId = null;
	private String mServerClientSecret = null;
	// flag whether the plugin connect to google api on boot.
	private boolean mAutoConnect = false;
	// flag whether the user has clicked the sign-in button.
	private boolean mSignInClicked = false;
	// flag whether resolving failed connection.
	private boolean mResolvingConnectionFailure = false;
	// flag whether connect to google api automatically.
	private boolean mAutoStartSignInflow = true;
	// request detect of connecting
	private ConnectState mConnectState = ConnectState.SIGN_IN;

	/**
	 * Base of the achievement reset REST paths; GAMES_SCOPE_URI is the scope requested for the
	 * token those calls use.
	 */
	static final String GAMES_API_URI = "https://www.googleapis.com/games/v1management";
	static final String GAMES_SCOPE_URI = "https://www.googleapis.com/auth/games";

	// timeout to connect and read google api.
	private static final int CONNECT_TIMEOUT = 3000;
	/**
	 * Milliseconds, applied to both connect and read on every HTTP request here. This is separate
	 * from the 3-second Games API callback timeout given by getGoogleApiTimeout.
	 */
	private static final int READ_TIMEOUT = 3000;

	/**
	 * Guard used by most entry points; it turns true only after setup's UI-thread runnable has
	 * built the client.
	 */
	private boolean isInitialized()
	{
		return (mInitialized && mGoogleApiClient != null);
	}

	/**
	 * Delivers to the game object named in setup, so setup must have run for the callbacks to
	 * reach that object.
	 */
	private void UnityCallback(String cb, String json)
	{
		debugLog("UnityCallback cb["+cb+"] message["+json+"]");
		UnityPlayer.UnitySendMessage(mGameObject, cb, json);
	}

	// ----------------------------------------------------------
	// setup GoogleApiClient.
	// ----------------------------------------------------------
	static final int REQUEST_SIGN_IN = 630;
	/**
	 * Request codes passed to startActivityForResult; onActivityResult uses them to tell the
	 * sign-in resolution apart from the achievements screen.
	 */
	static final int REQUEST_ACHIEVEMENTS = 631;

	/**
	 * Overload that leaves the app ID null, so setupClientId reads it from the manifest meta-data.
	 */
	public void setup(String gameObject, String clientId, final boolean autoConnect, final String serverClientId, final String serverClientSecret)
	{
		setup(gameObject, null, clientId, autoConnect, serverClientId, serverClientSecret);
	}

	/**
	 * The client is built and connected on the UI thread, and mInitialized is set only after that,
	 * so calls made right after this returns can still see the plugin as not initialized. A
	 * missing app ID throws from setupClientId before anything is posted. Calling again
	 * disconnects and replaces the client.
	 */
	public void setup(String gameObject, String appId, String clientId, final boolean autoConnect, String serverClientId, String serverClientSecret)
	{
		debugLog("setup gameObject[" + gameObject + "] clientid[" + clientId + "]");
		if (isInitialized()) {
			debugLog("setup already setupped on gameObject[" + gameObject + "] clientid[" + clientId + "]");
		}
		mGameObject = gameObject;
		setupClientId(appId, clientId, serverClientId, serverClientSecret);

		final Activity activity = mActivity;
		activity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				if (mGoogleApiClient != null) {
					mGoogleApiClient.disconnect();
				}
				mGoogleApiClient = new GoogleApiClient.Builder(activity)
						.addConnectionCallbacks(GooglePlayGameServicesPlugin.this)
						.addOnConnectionFailedListener(GooglePlayGameServicesPlugin.this)
						.addApi(Games.API).build();

				// Both flags follow autoConnect. With false, onStart and onStop leave the
				// connection alone and only authenticate connects.
				mAutoConnect = autoConnect;
				mAutoStartSignInflow = autoConnect;

				// connect uses the client directly and does not check isInitialized, so it can run
				// here before the flag below is set.
				if (mAutoConnect) {
					connect();
				}
				mInitialized = true;
			}
		});
	}

	/**
	 * Takes the app ID from the argument, or else from the manifest meta-data key
	 * com.google.android.gms.games.APP_ID. An exception while reading the meta-data, for example
	 * when there is no meta-data bundle, leaves mAppId null. An empty meta-data value leaves any
	 * app ID from an earlier setup in place. A final null or empty app ID ends in a
	 * RuntimeException, thrown on the caller's thread.
	 */
	private void setupClientId(String appId, String clientId, String serverClientId, String serverClientSecret)
	{
		if (appId == null || "".equals(appId)) {
			try {
				Activity activity = mActivity;
				ApplicationInfo appInfo = activity.getPackageManager().getApplicationInfo(activity.getPackageName(), PackageManager.GET_META_DATA);
				String metaDataAppId = appInfo.metaData.getString("com.google.android.gms.games.APP_ID");
				if (metaDataAppId != null && !"".equals(metaDataAppId)) {
					mAppId = metaDataAppId;
				}
			} catch (Exception e) {
				debugLog("Unknown App id.");
				mAppId = null;
			}
		} else {
			mAppId = appId;
		}
		if (mAppId == null || "".equals(mAppId)) {
			throw new RuntimeException("Not specified GPGS application ID.");
		}

		if (clientId != null && !"".equals(clientId)) {
			mClientId = clientId;
		} else {
			// Example: app ID 1234 with no client ID gives 1234.apps.googleusercontent.com.
			mClientId = mAppId + ".apps.googleusercontent.com";
		}
		// A server client ID without a secret, or a secret without an ID, clears both.
		if (serverClientId != null && !"".equals(serverClientId)
			&& serverClientSecret != null && !"".equals(serverClientSecret)) {
			mServerClientId = serverClientId;
			mServerClientSecret = serverClientSecret;
		} else {
			mServerClientId = null;
			mServerClientSecret = null;
		}
	}

	/**
	 * Default used by authenticate and by auto-connect in setup; the SIGN_IN state makes success
	 * report _PluginCB_onSignInSucceeded.
	 */
	private void connect()
	{
		connect(ConnectState.SIGN_IN);
	}

	/**
	 * Resets the resolution flags and records the reason before connecting, so the callbacks see
	 * the state of this request. Setting mSignInClicked lets onConnectionFailed attempt a
	 * resolution even when auto sign-in is off.
	 */
	private void connect(ConnectState requestConnectState)
	{
		mSignInClicked = true;
		mAutoStartSignInflow = mAutoConnect;
		mResolvingConnectionFailure = false;
		mConnectState = requestConnectState;

		// Both registrations are checked first so that this object is not added twice as callback
		// or listener.
		if (! mGoogleApiClient.isConnectionCallbacksRegistered(this)) {
			debugLog("connect : register callbacks.");
			mGoogleApiClient.registerConnectionCallbacks(this);
		}
		if (! mGoogleApiClient.isConnectionFailedListenerRegistered(this)) {
			debugLog("connect : register failed listener.");
			mGoogleApiClient.registerConnectionFailedListener(this);
		}
		debugLog("connect : " + requestConnectState);
		mGoogleApiClient.connect();
	}

	// ----------------------------------------------------------
	// Implementation of GoogleApiClient.ConnectionCallbacks.
	// ----------------------------------------------------------
	@Override
	public void onConnected(Bundle connectionHint) {
		debugLog("onConnected: " + mConnectState);
		// ACHIEVEMENTS reopens the screen with the retry count one higher than the last
		// showAchievements call. For example, counts go 0, then 1, then 2 across reopenings, and
		// onAchievements stops retrying once the count is above 1.
		switch (mConnectState) {
			case NONE:
				break;

			case ACHIEVEMENTS:
				if (! showAchievements(mAchievementRetry + 1)) {
					notifyConnectionFailed("Achievements not be reshown.");
				}
				break;

			// default shares the SIGN_IN branch, so any unlisted state reports sign-in success
			// with an empty payload.
			default:
			case SIGN_IN:
				UnityCallback("_PluginCB_onSignInSucceeded", "");
				break;
		}
	}

	/**
	 * Ignored before setup completes. Otherwise it reconnects at once without changing
	 * mConnectState, so a later onConnected is routed by the reason still stored.
	 */
	@Override
	public void onConnectionSuspended(int cause) {
		if (!isInitialized()) {
			debugLog("onConnectionSuspended not initialized: " + cause);
			return;
		}
		// Attempt to reconnect
		mGoogleApiClient.connect();
	}

	// ----------------------------------------------------------
	// Implementation of GoogleApiClient.OnConnectionFailedListener.
	// ----------------------------------------------------------
	@Override
	public void onConnectionFailed(ConnectionResult result) {

		// A failure that arrives while a resolution is in progress is not retried; it is reported
		// to Unity according to mConnectState.
		if (mResolvingConnectionFailure) {
			// already resolving
			notifyConnectionFailed("Could not resolve connection.");
			return;
		}
		debugLog("onConnectionFailed: isConnecting[" + mSignInClicked + "] autoStartSignInflow[" + mAutoStartSignInflow + "]" + "\u3000=> " + result);
		// A resolution is tried only for an explicit connect or for auto sign-in. Both flags are
		// cleared first and mResolvingConnectionFailure is set, so a further failure takes the
		// branch at the top instead of starting another resolution.
		if (mSignInClicked || mAutoStartSignInflow) {
			// It is attempting connection, so the automatically
			// connecting lets disabled and it resolve the connection failure.
			mAutoStartSignInflow = false;
			mSignInClicked = false;
			mResolvingConnectionFailure = true;

			Activity activity = mActivity;
			String unknownErrorText = PluginDefaults.getString(activity, "gamehelper_unknown_error");
			// Returns early on true; the outcome of the resolution is expected back in
			// onActivityResult under REQUEST_SIGN_IN.
			if (BaseGameUtils.resolveConnectionFailure(activity, mGoogleApiClient, result,
							REQUEST_SIGN_IN, unknownErrorText)) {
				return;
			} else {
				// Could not resolve the connection failure.
				debugLog("onConnectionFailed: resolve failed.");
				mResolvingConnectionFailure = false;
				// If the client is already connecting again, nothing is reported now; the next
				// onConnected or onConnectionFailed settles the attempt.
				if(mGoogleApiClient.isConnecting()){
					return;
				}
				notifyConnectionFailed("No resolution.");
				return;
			}
		} else {
			debugLog("onConnectionFailed: failed.");
		}
		// Reached only when neither flag was set, such as the reconnect that onActivityResult
		// starts after a resolution, where all three flags are already cleared.
		notifyConnectionFailed("Connection failed.");
	}

	/**
	 * Routes a failure message by mConnectState. Sign-in and any unlisted state report sign-in
	 * failure, ACHIEVEMENTS reports achievement failure, and NONE (the reconnect from onStart)
	 * stays silent.
	 */
	private void notifyConnectionFailed(String message) {
		switch (mConnectState) {
			default:
			case SIGN_IN:
				UnityCallback("_PluginCB_onSignInFailed", message);
				break;

			case ACHIEVEMENTS:
				UnityCallback("_PluginCB_onAchievemtnsFailed", message);
				break;

			case NONE:
				// Ignored.
				break;
		}
	}

	// ----------------------------------------------------------
	// Implementation of for activity.
	// ----------------------------------------------------------
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent intent) {
		debugLog("onActivityResult requestCode["+requestCode+"] resultCode["+resultCode+"]");
		if (!isInitialized()) {
			debugLog("onActivityResult not initialized.");
			return;
		}

		// Only the two request codes are handled; any other code is ignored. For sign-in the
		// resolution flags are cleared, then RESULT_OK reconnects and any other result reports a
		// failure routed by mConnectState.
		if (requestCode == REQUEST_SIGN_IN) {
			debugLog("onActivityResult(REQUEST_SIGN_IN): " + resultCode);
			mSignInClicked = false;
			mResolvingConnectionFailure = false;
			if (resultCode == Activity.RESULT_OK) {
				mGoogleApiClient.connect();
			} else {
				notifyConnectionFailed("Sign in failed.");
			}
		} else if (requestCode == REQUEST_ACHIEVEMENTS) {
			onAchievements(resultCode, intent);
		}
	}

	private GoogleApiClient getApiClient()
	{
		return mGoogleApiClient;
	}

	/**
	 * Timeout for Games API result callbacks. It is protected together with its unit, so a
	 * subclass can change both; 3 with SECONDS gives three seconds.
	 */
	protected long getGoogleApiTimeout()
	{
		return 3;
	}

	protected TimeUnit getGoogleApiTimeoutUnit()
	{
		return TimeUnit.SECONDS;
	}

	// ----------------------------------------------------------
	// Sign-in.
	// ----------------------------------------------------------
	public void authenticate() {
		// Before setup completes, the failure is still reported asynchronously, after a 500 ms
		// pause that runs on the UI thread, rather than being returned.
		if (! isInitialized()) {
			debugLog("authenticate not initialized.");
			mActivity.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					try {
						Thread.sleep(500);
					} catch (InterruptedException e) {
						// ignored
					}
					UnityCallback("_PluginCB_onSignInFailed", "Must be initialized at first.");
				}
			});
			return;
		}
		debugLog("authenticate");
		// Uses SIGN_IN, so success reports _PluginCB_onSignInSucceeded and failure
		// _PluginCB_onSignInFailed.
		connect();
	}

	/**
	 * Full sign-out that ends the Games session, unlike signOut(true), which only disconnects.
	 */
	public void signOut() {
		signOut(false);
	}

	/**
	 * With keepSession the client is only disconnected. Without it Games.signOut is requested, and
	 * its callback disconnects the client only on a successful status.
	 */
	public void signOut(boolean keepSession) {
		if (!isInitialized()) {
			debugLog("signOut not initialized.");
			return;
		}
		debugLog("signOut");
		final GoogleApiClient client = getApiClient();
		long t = getGoogleApiTimeout();
		TimeUnit tu = getGoogleApiTimeoutUnit();

		if (!client.isConnected()) {
			debugLog("signOut not connected yet.");
			return;
		}

		// Marks that this call must disconnect the client itself: always with keepSession, and
		// also when Games.signOut throws.
		boolean disconnected = false;
		if (keepSession) {
			disconnected = true;
		} else {
			try {
				PendingResult<Status> r = Games.signOut(client);
				// The callback runs later, bounded by the Games API timeout; on a non-success
				// status the client stays connected.
				r.setResultCallback(new ResultCallback<Status>() {
					@Override
					public void onResult(Status status) {
						debugLog("signOut: " + status);
						mSignInClicked = false;
						if (status.isSuccess()) {
							debugLog("signOut disconnect.");
							client.disconnect();
						}
					}
				}, t, tu);
			} catch (Exception e) {
				disconnected = true;
				debugLog("signOut failed.", e);
			}
		}
		try {
			if (disconnected) {
				if (client.isConnected()) {
					debugLog("signOut abort.");
					client.disconnect();
				}
			}
		} catch (Throwable e) {
			// ignored
		}
		// Cleared on every connected path, even before the asynchronous sign-out finishes.
		mSignInClicked = false;
	}

	/**
	 * Reflects the client's current connection, so it is false while a connect is still in
	 * progress.
	 */
	public boolean isSignedIn() {
		if (!isInitialized()) {
			debugLog("isSignedIn not initialized.");
			return false;
		}
		boolean ret = mGoogleApiClient.isConnected();
		debugLog("isSignedIn: ret[" + ret + "]");
		return ret;
	}

	/**
	 * Builds an object with id, name and gender for the Unity callback. It returns null for a null
	 * player or a JSON error, and succeedLoadPlayer turns that null into a load failure.
	 */
	private JSONObject toJSON(Player player)
	{
		try {
			if (player == null) {
				debugLog("toJSON : player is null.");
				return null;
			}
			String playerId = player.getPlayerId();
			String name = player.getDisplayName();

			JSONObject result = new JSONObject();
			result.put("id", playerId);
			result.put("name", name);
			// GPGS not support gender of player.
			result.put("gender", "unknown");
			return result;
		} catch (Exception e) {
			debugLog("toJSON: player json error. " + e.getMessage());
			return null;
		}
	}


	/**
	 * This form counts a cancelled activity as success.
	 */
	private boolean isActivityResultSuccess(int activityResult)
	{
		return isActivityResultSuccess(activityResult, true);
	}

	/**
	 * RESULT_CANCELED returns the cancelable flag, codes 10001 to 10008 return false, and every
	 * other code, including RESULT_OK, counts as success. A screen closed without setting a result
	 * comes back as RESULT_CANCELED.
	 */
	private boolean isActivityResultSuccess(int activityResult, boolean cancelable)
	{
		switch (activityResult) {
			case Activity.RESULT_CANCELED:
				return cancelable;

			case 10001:
			case 10002:
			case 10003:
			case 10004:
			case 10005:
			case 10006:
			case 10007:
			case 10008:
				return false;

			default:
				return true;
		}
	}

	// ------------------------------------------------------
	// Social Plugin implementation : Access Token
	// ------------------------------------------------------
	public String getAccessToken(String scope)
	{
		// Wraps the single scope in a one-element array for the array form.
		return getAccessToken(new String[] { scope });
	}

	public String getAccessToken(String[] scopes)
	{
		// A null or empty array, an uninitialized plugin or a disconnected client all return an
		// empty string rather than null; callers such as resetAchievement test the result with
		// isEmpty.
		if (scopes == null || scopes.length < 1) {
			debugLog("getAccessToken invalid arguments: scopes");
			return "";
		}

		if (!isInitialized()) {
			debugLog("getAccessToken not initialized.");
			return "";
		}

		final GoogleApiClient client = getApiClient();

		if (!client.isConnected()) {
			debugLog("getAccessToken not connected.");
			return "";
		}

		// The token comes in two blocking steps: a Games server auth code for the server client
		// ID, then an HTTP exchange of that code. await and the network call both block the
		// calling thread.
		String authCode = null;
		String accessToken = null;

		try {
			// request server auth code.
			authCode = getAuthCode(client, mServerClientId);
			if (authCode == null || "".equals(authCode)) {
				debugLog("getAccessToken : device code is empty.");
				return "";
			}
			accessToken = getOAuthAccessToken(mServerClientId, mServerClientSecret, authCode);
			if (accessToken == null || "".equals(accessToken)) {
				debugLog("getAccessToken : OAuth access token is empty.");
				return "";
			}
		} catch (Exception e) {
			// Any exception from either step, network and timeout errors included, is logged and
			// becomes an empty string.
			debugLog("getAccessToken : unknown error occured.", e);
			return "";
		}
		debugLog("getAccessToken : accessToken obtained.");
		return accessToken;
	}

	/**
	 * Blocks on await until the Games API answers; a non-success status returns an empty string,
	 * which getAccessToken treats like a missing code.
	 */
	private String getAuthCode(GoogleApiClient client, String serverClientId) throws Exception
	{
		Games.GetServerAuthCodeResult authResult = Games.getGamesServerAuthCode(client,
				serverClientId).await();
		if (! authResult.getStatus().isSuccess()) {
			// The request failed, log the error message.
			debugLog("getAccessToken : failed to get the server auth code." +
					" [" + authResult.getStatus().getStatusMessage() + "]" +
					" " + authResult.getStatus().getStatusMessage() +
					"  at ["+ mServerClientId+"]");
			return "";
		}
		return authResult.getCode();
	}

	/**
	 * Posts a form-encoded authorization-code grant to the OAuth token endpoint and returns the
	 * access_token field of the JSON reply. A failure while writing the body is only logged, so
	 * the response is still read. An unreadable body or a missing field yields an empty string.
	 */
	private String getOAuthAccessToken(String clientId, String clientSecret, String authCode) throws Exception
	{
		final HttpURLConnection conn;
		URL url = null;
		url = new URL("https://www.googleapis.com/oauth2/v4/token");
		// Opened through the Firebase Performance instrument wrapper, then configured as a plain
		// HttpURLConnection.
		conn = (HttpURLConnection) FirebasePerfUrlConnection.instrument(url.openConnection());
		conn.setDoInput(true);
		conn.setDoOutput(true);
		conn.setUseCaches(false);
		conn.setRequestMethod("POST");
		conn.setConnectTimeout(CONNECT_TIMEOUT);
		conn.setReadTimeout(READ_TIMEOUT);

		// Example: client_id a, client_secret b and code c give
		// client_id=a&client_secret=b&code=c&grant_type=authorization_code.
		byte buf[] = ("client_id="+clientId +"&client_secret="+clientSecret+"&code="+authCode+"&grant_type=authorization_code").getBytes("UTF-8");
		// Content-Length is the UTF-8 byte count, not the character count.
		int ctlen = buf.length;

		conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
		conn.setRequestProperty("charset", "utf-8");
		conn.setRequestProperty("Content-Length", Integer.toString(ctlen));

		// HTTP BODY: POST
		try {
			DataOutputStream data = new DataOutputStream(conn.getOutputStream());
			data.write(buf);
			data.flush();
		} catch (Exception e) {
			debugLog("getAccessToken request error.", e);
		}

		InputStream stream = null;
		InputStreamReader streamReader = null;
		BufferedReader buff = null;
		String source = null;
		// getResponseCode sends the request and waits for the status; if it throws, the exception
		// reaches getAccessToken's catch.
		int response = conn.getResponseCode();
		debugLog("GoogleApi: " + url.toString() + " => " + response);
		try {
			StringBuilder sb = new StringBuilder();
			// For an HTTP error status getInputStream throws, so source becomes an empty string
			// and the JSON parse below also ends in an empty string.
			stream = conn.getInputStream();
			if (stream != null) {
				streamReader = new InputStreamReader(stream);
				buff = new BufferedReader(streamReader);
				for (;;) {
					String line = buff.readLine();
					if (line == null) {
						break;
					}
					// Each line is re-terminated with CRLF, which the JSON parser treats as
					// whitespace.
					sb.append(String.format("%s%s", line, "\r\n"));
				}
			}
			source = sb.toString();
		} catch (Exception e) {
			debugLog("getAccessToken unknown error.", e);
			source = "";
		} finally {
			if (buff != null) {
				try {
					buff.close();
				} catch (IOException e) {
					// do nothing
				}
			}
			if (streamReader != null) {
				try {
					streamReader.close();
				} catch (IOException e) {
					// do nothing
				}
			}
			try {
				conn.disconnect();
			} catch (Exception e) {
				// do nothing
			}
		}
		debugLog("getAccessToken : response received.");

		String ret = null;
		try {
			JSONObject json = new JSONObject(source);
			ret = json.getString("access_token");
		} catch (JSONException e) {
			debugLog("getAccessToken : invalid json result.", e);
			ret = "";
		}
		return ret;
	}

	/**
	 * Posts to the Games application verify endpoint with the token in the query string and
	 * returns the player_id field, or an empty string when the body cannot be read or parsed. It
	 * follows the read-and-close pattern of getOAuthAccessToken but sends no request body.
	 */
	private String getAppPlayerId(String appId, String accessToken) throws Exception
	{
		final HttpURLConnection conn;
		URL url = null;
		StringBuilder api = new StringBuilder();
		api.append("https://www.googleapis.com/games/v1/applications/" + appId + "/verify/");
		api.append("?access_token=" + accessToken);

		url = new URL(api.toString());
		conn = (HttpURLConnection) FirebasePerfUrlConnection.instrument(url.openConnection());
		conn.setDoInput(true);
		conn.setDoOutput(true);
		conn.setUseCaches(false);
		conn.setRequestMethod("POST");
		conn.setConnectTimeout(CONNECT_TIMEOUT);
		conn.setReadTimeout(READ_TIMEOUT);

		InputStream stream = null;
		InputStreamReader streamReader = null;
		BufferedReader buff = null;
		int response = conn.getResponseCode();
		String source = null;

		debugLog("GoogleApi: " + url.getPath() + " => " + response);
		try {
			StringBuilder sb = new StringBuilder();
			stream = conn.getInputStream();
			if (stream != null) {
				streamReader = new InputStreamReader(stream);
				buff = new BufferedReader(streamReader);
				for (;;) {
					String line = buff.readLine();
					if (line == null) {
						break;
					}
					sb.append(String.format("%s%s", line, "\r\n"));
				}
			}
			source = sb.toString();
		} catch (Exception e) {
			debugLog("getAccessToken unknown error.", e);
			source = "";
		} finally {
			if (buff != null) {
				try {
					buff.close();
				} catch (IOException e) {
					// do nothing
				}
			}
			if (streamReader != null) {
				try {
					streamReader.close();
				} catch (IOException e) {
					// do nothing
				}
			}
			try {
				conn.disconnect();
			} catch (Exception e) {
				// do nothing
			}
		}
		debugLog("getAccessToken = " + source);

		String ret = null;
		try {
			JSONObject json = new JSONObject(source);
			ret = json.getString("player_id");
		} catch (JSONException e) {
			debugLog("getAccessToken : verification failed. invalid json result.", e);
			ret = "";
		}
		return ret;
	}

	// ----------------------------------------------------------
	// for Players
	// ----------------------------------------------------------
	public boolean loadPlayer(final String id)
	{
		// The return value only says whether a load was started; the player arrives later through
		// _PluginCB_onLoadPlayerSucceeded or _PluginCB_onLoadPlayerFailed. There is no
		// isInitialized check, so before setup the null client throws and the catch returns false.
		debugLog("loadPlayer id[" + id + "]");
		try {
			final GoogleApiClient client = getApiClient();
			long t = getGoogleApiTimeout();
			TimeUnit tu = getGoogleApiTimeoutUnit();

			if (!client.isConnected()) {
				debugLog("loadPlayer not connected.");
				return false;
			}

			// A null or empty id loads the signed-in player synchronously but still reports
			// through the UI thread after 500 ms, so both branches answer asynchronously.
			if (isEmpty(id)) {
				final Player me = Games.Players.getCurrentPlayer(client);
				if (me == null) {
					debugLog("current player is null.");
					return false;
				}
				mActivity.runOnUiThread(new Runnable() {
					@Override
					public void run() {
						try {
							Thread.sleep(500);
							succeedLoadPlayer(null, me);
						} catch (Exception e) {
							debugLog("Unknown error occured for current player.", e);
							failLoadPlayer(null);
						}
					}
				});
			} else {
				// Any other id is fetched with a result callback bounded by the Games API timeout.
				// A failed status, an empty buffer or an exception all report failure.
				PendingResult<Players.LoadPlayersResult> pr = Games.Players.loadPlayer(client, id);
				pr.setResultCallback(new ResultCallback<Players.LoadPlayersResult>() {
					@Override
					public void onResult(Players.LoadPlayersResult result) {
						Status status = result.getStatus();
						if (status == null || !status.isSuccess()) {
							failLoadPlayer(result);
							return;
						}
						Player player = null;
						PlayerBuffer pb = null;
						try {
							pb = result.getPlayers();
							player = null;
							if (pb.getCount() > 0) {
								player = pb.get(0);
							}
							debugLog("loadPlayer : " + ( player == null ? "(null)" : player.toString() ) );
							if (player != null) {
								succeedLoadPlayer(result, player);
							} else {
								debugLog("loadPlayer id[" + id + "]" + ": No player.");
								failLoadPlayer(result);
							}
						} catch (Exception e) {
							debugLog("loadPerson failed: Unknown error: " + e.toString(), e);
							failLoadPlayer(result);
						} finally {
							// The buffer is closed in every outcome; by then succeedLoadPlayer has
							// already built the JSON, because it runs inside the try.
							if (pb != null) {
								try {
									pb.close();
								} catch (Exception e) {
									// do nothing
								}
							}
						}
					}
				}, t, tu);
			}
			return true;
		} catch (Exception e) {
			debugLog("loadPlayer failed: Unknown error: " + e.getMessage(), e);
			return false;
		}
	}

	/**
	 * A null JSON from toJSON becomes a load failure carrying the same result.
	 */
	private void succeedLoadPlayer(Players.LoadPlayersResult result, Player player)
	{
		debugLog("succeedLoadPlayer : " + ( player == null ? "(null)" : player.toString() ) );
		JSONObject json = toJSON(player);
		if (json == null) {
			failLoadPlayer(result);
		} else {
			String message = json.toString();
			UnityCallback("_PluginCB_onLoadPlayerSucceeded", message);
		}
	}

	/**
	 * The payload is the result's toString, or an empty string when there is no result, as on the
	 * current-player path.
	 */
	private void failLoadPlayer(Players.LoadPlayersResult result)
	{
		debugLog("failLoadPlayer : " + result);
		String message = (result != null) ? result.toString() : "";
		UnityCallback("_PluginCB_onLoadPlayerFailed", message);
	}

	// ----------------------------------------------------------
	// Implementation of for achievement.
	// ----------------------------------------------------------
	public boolean unlockAchievement(String achievementId) {
		// Returns true once the unlock has been submitted on a connected client; the outcome of
		// the unlock is not checked.
		debugLog("unlockAchievement achievementId[" + achievementId + "]");
		try {
			if (! isInitialized()) {
				debugLog("unlockAchievement not initialized.");
				return false;
			}
			if (isEmpty(achievementId)) {
				debugLog("unlockAchievement invalid arguments: achievementId");
				return false;
			}
			final GoogleApiClient client = getApiClient();

			if (!client.isConnected()) {
				debugLog("unlockAchievement not connected.");
				return false;
			}
			Games.Achievements.unlock(client, achievementId);
			return true;
		} catch (Exception e) {
			debugLog("unlockAchievement failed: Unknown error: " + e.getMessage(), e);
			return false;
		}
	}

	public boolean incrementAchievement(String achievementId, int step) {
		debugLog("incrementAchievement achievementId[" + achievementId + "]  step[" + step + ']');
		try {
			if (! isInitialized()) {
				debugLog("incrementAchievement not initialized.");
				return false;
			}
			if (isEmpty(achievementId)) {
				debugLog("incrementAchievement invalid arguments: achievementId");
				return false;
			}
			final GoogleApiClient client = getApiClient();

			if (!client.isConnected()) {
				debugLog("incrementAchievement not connected.");
				return false;
			}
			// step is passed on as given, with no range check here, and the outcome is not
			// awaited.
			Games.Achievements.increment(client, achievementId, step);
			return true;
		} catch (Exception e) {
			debugLog("incrementAchievement failed: Unknown error: " + e.getMessage(), e);
			return false;
		}
	}

	/**
	 * Public entry point; the retry count starts at 0.
	 */
	public boolean showAchievements()
	{
		return showAchievements(0);
	}

	/**
	 * Records the launch time and retry count before starting the screen; onAchievements measures
	 * the time until the result and reads the count.
	 */
	private boolean showAchievements(int retry)
	{
		debugLog("showAchievements : " + isInitialized());
		if (!isInitialized()) {
			debugLog("showAchievements not initialized.");
			return false;
		}
		GoogleApiClient client = getApiClient();
		debugLog("showAchievements : isConnected[" + client.isConnected()
				+ "] isConnecting[" + client.isConnecting() + "]");
		if (! client.isConnected()) {
			debugLog("showAchievements not connected.");
			return false;
		}

		try {
			mAchievementTime = System.currentTimeMillis();
			mAchievementRetry = retry;
			Activity activity = mActivity;
			Intent i = Games.Achievements.getAchievementsIntent(client);
			activity.startActivityForResult(i, REQUEST_ACHIEVEMENTS);
			return true;
		} catch (Exception e) {
			debugLog("showAchievements failed: Unknown error: "
					+ e.getMessage(), e);
			return false;
		}
	}

	/**
	 * Public fields shared between showAchievements and onAchievements; they hold only the latest
	 * launch.
	 */
	public long mAchievementTime = 0;
	public int mAchievementRetry = 0;

	/**
	 * A RESULT_RECONNECT_REQUIRED result disconnects the client but keeps the session, and the
	 * elapsed time then decides. After more than 2000 ms, Unity is told success with logout true.
	 * A quicker result reconnects with ACHIEVEMENTS so that onConnected reopens the screen, at
	 * most twice.
	 */
	private void onAchievements(int responseCode,
			Intent intent) {
		debugLog("onAchievemtns : " + responseCode + " intent["+intent+"]");
		if (responseCode == GamesActivityResultCodes.RESULT_RECONNECT_REQUIRED) {
			signOut(true);
			long t = System.currentTimeMillis() - mAchievementTime;
			debugLog("onAchievemtns: process="+t+" msec.");
			// Example: launched at 10000 ms and returned at 12500 ms gives t = 2500, which is over
			// 2000, so there is no retry; a return at 11200 ms gives 1200 and a retry.
			if (t > 2000) {
				UnityCallback("_PluginCB_onAchievemtnsSucceeded", JSON_LOGOUT_TRUE);
				return;
			} else {
				// Counts run 0, 1, 2 across reopenings, so the third quick reconnect request, at
				// count 2, gives up.
				if (mAchievementRetry > 1) {
					debugLog("re-show achievemtns retry out: " + mAchievementRetry);
					UnityCallback("_PluginCB_onAchievemtnsFailed", "");
					return;
				} else {
					debugLog("connect to re-show achievemtns.");
					Activity activity = mActivity;
					// The 500 ms pause runs on the UI thread before connect; an interrupt during
					// it reports failure instead of reconnecting.
					activity.runOnUiThread(new Runnable(){
						@Override
						public void run() {
							try {
								Thread.sleep(500);
								connect(ConnectState.ACHIEVEMENTS);
							} catch (InterruptedException e) {
								UnityCallback("_PluginCB_onAchievemtnsFailed", "");
							}
						}
					});
					return;
				}
			}
		}

		// Every other result goes through isActivityResultSuccess with cancel counted as success,
		// so closing the screen normally reports success with logout false.
		if (isActivityResultSuccess(responseCode)) {
			UnityCallback("_PluginCB_onAchievemtnsSucceeded", JSON_LOGOUT_FALSE);
		} else {
			UnityCallback("_PluginCB_onAchievemtnsFailed", "");
		}
		return;
	}

	/**
	 * Resets one achievement through the Games management REST API, using a fresh access token for
	 * the games scope. It blocks the calling thread for the token step and for the HTTP request,
	 * and returns true only for HTTP 200; the body is read just for logging.
	 */
	public boolean resetAchievement(String achievementId) {
		debugLog("resetAchievement achievementId[" + achievementId + "]");
		try {
			if (! isInitialized()) {
				debugLog("resetAchievement not initialized.");
				return false;
			}
			if (isEmpty(achievementId)) {
				debugLog("resetAchievement invalid arguments: achievementId");
				return false;
			}
			// getAccessToken needs a connected client, and any failure inside it gives an empty
			// string, which makes this return false.
			String accessToken = getAccessToken(GAMES_SCOPE_URI);
			if (isEmpty(accessToken)) {
				debugLog("resetAchievement no access token.");
				return false;
			}

			final HttpURLConnection conn;
			URL url = null;
			StringBuilder api = new StringBuilder();
			// The achievement ID goes into the path as given; ID abc gives the suffix
			// /achievements/abc/reset followed by the access_token query parameter.
			api.append(GAMES_API_URI + "/achievements/" + achievementId + "/reset");
			api.append("?access_token=" + accessToken);

			url = new URL(api.toString());
			conn = (HttpURLConnection) FirebasePerfUrlConnection.instrument(url.openConnection());
			conn.setDoInput(true);
			conn.setDoOutput(true);
			conn.setUseCaches(false);
			conn.setRequestMethod("POST");
			conn.setConnectTimeout(CONNECT_TIMEOUT);
			conn.setReadTimeout(READ_TIMEOUT);

			// The body is empty, so Content-Length is 0 and the token travels only in the query
			// string.
			byte buf[] = new StringBuilder().toString().getBytes("UTF-8");
			int ctlen = buf.length;

			conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
			conn.setRequestProperty("charset", "utf-8");
			conn.setRequestProperty("Content-Length", Integer.toString(ctlen));

			// HTTP BODY: POST
			try {
				DataOutputStream data = new DataOutputStream(conn.getOutputStream());
				data.write(buf);
				data.flush();
			} catch (Exception e) {
				debugLog("resetAchievement["+achievementId+"]  request error.", e);
			}

			InputStreamReader streamReader = null;
			BufferedReader buff = null;
			int response = conn.getResponseCode();

			debugLog("GoogleApi: " + url.getPath() + " => " + response);
			String source = "";
			// the response body is read only on success; otherwise the connection is only closed.
			if (response == HttpURLConnection.HTTP_OK) {
				try {
					StringBuilder sb = new StringBuilder();
					streamReader = new InputStreamReader(conn.getInputStream());
					buff = new BufferedReader(streamReader);
					for (;;) {
						String line = buff.readLine();
						if (line == null) {
							break;
						}
						sb.append(String.format("%s%s", line, "\r\n"));
					}
					source = sb.toString();
				} catch (Exception e) {
					debugLog("resetAchievement["+achievementId+"] unknown error.", e);
				} finally {
					if (buff != null) {
						try {
							buff.close();
						} catch (IOException e) {
							// do nothing
						}
					}
					if (streamReader != null) {
						try {
							streamReader.close();
						} catch (IOException e) {
							// do nothing
						}
					}
					try {
						conn.disconnect();
					} catch (Exception e) {
						// do nothing
					}
				}
			} else {
				conn.disconnect();
			}
			debugLog("resetAchievement["+achievementId+"] = " + source);
			return (response == HttpURLConnection.HTTP_OK);
		} catch (Exception e) {
			debugLog("resetAchievement failed: Unknown error: " + e.getMessage(), e);
			return false;
		}
	}

	/**
	 * Resets every achievement at once through the same REST flow as resetAchievement, but sends
	 * no request body. The response body is read for every status; for an error status
	 * getInputStream throws and source becomes an empty string, which affects only the log, while
	 * the return value still depends on HTTP 200 alone.
	 */
	public boolean resetAchievementAll() {
		debugLog("resetAchievementAll");
		try {
			if (! isInitialized()) {
				debugLog("resetAchievementAll not initialized.");
				return false;
			}
			String accessToken = getAccessToken(GAMES_SCOPE_URI);
			if (isEmpty(accessToken)) {
				debugLog("resetAchievementAll no access token.");
				return false;
			}

			final HttpURLConnection conn;
			URL url = null;
			StringBuilder api = new StringBuilder();
			api.append(GAMES_API_URI + "/achievements/reset");
			api.append("?access_token=" + accessToken);

			url = new URL(api.toString());
			conn = (HttpURLConnection) FirebasePerfUrlConnection.instrument(url.openConnection());
			conn.setDoInput(true);
			conn.setDoOutput(false);
			conn.setUseCaches(false);
			conn.setRequestMethod("POST");
			conn.setConnectTimeout(CONNECT_TIMEOUT);
			conn.setReadTimeout(READ_TIMEOUT);

			InputStreamReader streamReader = null;
			BufferedReader buff = null;
			int response = conn.getResponseCode();

			debugLog("GoogleApi: " + url.getPath() + " => " + response);

			String source = null;
			try {
				StringBuilder sb = new StringBuilder();
				streamReader = new InputStreamReader(conn.getInputStream());
				buff = new BufferedReader(streamReader);
				for (;;) {
					String line = buff.readLine();
					if (line == null) {
						break;
					}
					sb.append(String.format("%s%s", line, "\r\n"));
				}
				source = sb.toString();
			} catch (Exception e) {
				debugLog("resetAchievementAll unknown error.", e);
				source = "";
			} finally {
				if (buff != null) {
					try {
						buff.close();
					} catch (IOException e) {
						// do nothing
					}
				}
				if (streamReader != null) {
					try {
						streamReader.close();
					} catch (IOException e) {
						// do nothing
					}
				}
				try {
					conn.disconnect();
				} catch (Exception e) {
					// do nothing
				}
			}
			debugLog("resetAchievementAll = " + source);

			return (response == HttpURLConnection.HTTP_OK);
		} catch (Exception e) {
			debugLog("resetAchievement failed: Unknown error: " + e.getMessage(), e);
			return false;
		}
	}
}
