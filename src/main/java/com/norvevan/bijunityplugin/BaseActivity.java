/*
 * A Unity player activity that forwards its lifecycle callbacks to registered social plugins and
 * runs a Credential Manager Google sign-in whose result goes back to a Unity game object as a JSON
 * string. The constructor fills the static plugin map. Each lifecycle override calls the base
 * class first and then every non-null plugin in map order, and a plugin that throws is logged
 * without stopping the rest. Sign-in starts with BeginGoogleSignIn, which stores the Unity target
 * in static fields that the asynchronous handlers later read through SendGoogleSignInResult.
 */
package com.norvevan.bijunityplugin;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import androidx.credentials.Credential;
import androidx.credentials.CredentialManager;
import androidx.credentials.CredentialManagerCallback;
import androidx.credentials.CustomCredential;
import androidx.credentials.GetCredentialRequest;
import androidx.credentials.GetCredentialResponse;
import androidx.credentials.exceptions.GetCredentialException;

import com.norvevan.bijunityplugin.social.GooglePlayGameServicesPlugin;
import com.norvevan.bijunityplugin.social.SocialPlugin;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.libraries.identity.googleid.GetGoogleIdOption;
import com.google.android.libraries.identity.googleid.GoogleIdTokenCredential;
import com.unity3d.player.UnityPlayer;
import com.unity3d.player.UnityPlayerActivity;

import java.util.HashMap;
import java.util.Map;
import java.util.Map.Entry;

public class BaseActivity extends UnityPlayerActivity {
	private static final boolean LOG_D    = false;
	private static final boolean LOG_E    = true;
	private static final boolean LOG_I    = true;
	private static final String  LOG_TAG  = "bijunityplugin";
	/**
	 * Each level is switched by a constant flag, and formatting or logging errors are swallowed so
	 * a log call never throws into its caller. Callers pass exceptions as extra format arguments,
	 * which String.format ignores when the message has no matching specifier.
	 */
	private static void log_d(String fmt, Object... args) { if(LOG_D) try { Log.d(LOG_TAG, String.format(fmt, args)); } catch(Throwable ex) { } }
	private static void log_e(String fmt, Object... args) { if(LOG_E) try { Log.e(LOG_TAG, String.format(fmt, args)); } catch(Throwable ex) { } }
	private static void log_i(String fmt, Object... args) { if(LOG_I) try { Log.i(LOG_TAG, String.format(fmt, args)); } catch(Throwable ex) { } }

	public static final String SNS_GOOGLE_PLAY_GAME_SERVICES  = "GooglePlayGameServices" ;

	/**
	 * Static, so every instance of this activity shares it; keyed by network name such as
	 * SNS_GOOGLE_PLAY_GAME_SERVICES.
	 */
	protected static final Map<String, SocialPlugin> PLUGINS       = new HashMap<>();

	public BaseActivity() {
		// Runs before onCreate, so PLUGINS is already filled when lifecycle forwarding begins.
		initPlugins();
	}

	/////////////////
	// Plugin Manager
	/////////////////

	protected void initPlugins() {
        // Clearing first means a newly built activity replaces the old entries, so the map holds
        // the plugin obtained for the most recently constructed instance.
        PLUGINS.clear();
        PLUGINS.put( SNS_GOOGLE_PLAY_GAME_SERVICES,  GooglePlayGameServicesPlugin.getInstance(this) );
    }


	public static GooglePlayGameServicesPlugin getGooglePlayGameServicesPlugin()
	{
		GooglePlayGameServicesPlugin ret = null;
		// Yields null when no plugin is stored under the key, or when the stored value has another
		// type, because the ClassCastException is caught.
		try { ret = (GooglePlayGameServicesPlugin)PLUGINS.get(SNS_GOOGLE_PLAY_GAME_SERVICES); } catch (Exception e) {}
		return ret;
	}


	/**
	 * Request code for the Google Play services error dialog
	 */
	protected static final int PLAY_SERVICES_RESOLUTION_REQUEST = 9000;

	/**
	 * Check if GooglePlayServices are available
	 *
	 * @return true if GooglePlayServices are available
	 */
	protected boolean checkPlayServices() {
		// Only ConnectionResult.SUCCESS returns true. Any other code returns false, and it shows
		// the system error dialog if the user can fix the problem, otherwise it only logs.
		int resultCode = GooglePlayServicesUtil.isGooglePlayServicesAvailable(this);
		if (resultCode != ConnectionResult.SUCCESS) {
			if (GooglePlayServicesUtil.isUserRecoverableError(resultCode)) {
				GooglePlayServicesUtil.getErrorDialog(resultCode, this, PLAY_SERVICES_RESOLUTION_REQUEST).show();
			} else {
				Log.i("bijunityplugin", "This device is not supported.");
			}
			return false;
		}
		return true;
	}

	////////////////////////////
	// Override LifeCycle Methods
	////////////////////////////

	@Override protected void onCreate(Bundle savedInstanceState) {
		log_d("BaseActivity.onCreate called!");
		super.onCreate(savedInstanceState);
        // key is declared outside the try so the catch can name the plugin that failed; the same
        // pattern repeats in every override below.
        String key = "";
		for (Entry<String, SocialPlugin> e : PLUGINS.entrySet()) {
            try {
                key = e.getKey();
                SocialPlugin v = e.getValue();
                if (v != null) v.onCreate(savedInstanceState);
            } catch (Throwable ex) { log_e("onCreate: " + key + " is failed.", ex); }
		}
        // Runs after all plugins have seen onCreate.
        InitGoogleSignIn();
	}
	@Override protected void onDestroy() {
		log_d("BaseActivity.onDestroy called!");
		super.onDestroy();
        String key = "";
		for (Entry<String, SocialPlugin> e : PLUGINS.entrySet()) {
            try {
                key = e.getKey();
                SocialPlugin v = e.getValue();
                if (v != null) v.onDestroy();
            } catch (Throwable ex) { log_e("onDestroy: " + key + " is failed.", ex); }
		}
	}
	@Override protected void onStart() {
		log_d("BaseActivity.onStart called!");
		super.onStart();
        String key = "";
		for (Entry<String, SocialPlugin> e : PLUGINS.entrySet()) {
            try {
                key = e.getKey();
                SocialPlugin v = e.getValue();
                if (v != null) v.onStart();
            } catch (Throwable ex) { log_e("onStart: " + key + " is failed.", ex); }
		}
	}
	@Override protected void onStop() {
		log_d("BaseActivity.onStop called!");
		super.onStop();
        String key = "";
		for (Entry<String, SocialPlugin> e : PLUGINS.entrySet()) {
            try {
                key = e.getKey();
                SocialPlugin v = e.getValue();
                if (v != null) v.onStop();
            } catch (Throwable ex) { log_e("onStop: " + key + " is failed.", ex); }
		}
	}

    @Override public void onPause() {
        log_d("BaseActivity.onPause called!");
        super.onPause();
        String key = "";
		for (Entry<String, SocialPlugin> e : PLUGINS.entrySet()) {
            try {
                key = e.getKey();
                SocialPlugin v = e.getValue();
                if (v != null) v.onPause();
            } catch (Throwable ex) { log_e("onPause: " + key + " is failed.", ex); }
		}
    }

    @Override public void onResume() {
        log_d("BaseActivity.onResume called!");
        super.onResume();
        String key = "";
		for (Entry<String, SocialPlugin> e : PLUGINS.entrySet()) {
            try {
                key = e.getKey();
                SocialPlugin v = e.getValue();
                if (v != null) v.onResume();
            } catch (Throwable ex) { log_e("onResume: " + key + " is failed.", ex); }
		}
    }

	@Override public void onBackPressed() {
		log_d("BaseActivity.onBackPressed called!");
		// The base activity handles back first; plugins are told afterwards.
		super.onBackPressed();
        String key = "";
		for (Entry<String, SocialPlugin> e : PLUGINS.entrySet()) {
            try {
                key = e.getKey();
                SocialPlugin v = e.getValue();
                if (v != null) v.onBackPressed();
            } catch (Throwable ex) { log_e("onBackPressed: " + key + " is failed.", ex); }
		}
	}
	@Override protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		log_d("BaseActivity.onActivityResult called!");
		super.onActivityResult(requestCode, resultCode, data);
        String key = "";
		for (Entry<String, SocialPlugin> e : PLUGINS.entrySet()) {
            try {
                key = e.getKey();
                SocialPlugin v = e.getValue();
                // Every plugin receives every result whatever the request code, so each plugin
                // must filter for its own codes.
                if (v != null) v.onActivityResult(requestCode, resultCode, data);
            } catch (Throwable ex) { log_i("onActivityResult: " + key + " is failed.", ex); }
		}
	}


    // Google Sign-in

    private static final String mGoogleSignInClientIdWeb
            = "YOUR_WEB_CLIENT_ID.apps.googleusercontent.com";

    /**
     * Unity target for the sign-in reply; set by BeginGoogleSignIn and null until the first
     * sign-in begins.
     */
    private static String mGoogleSignInGameObject = null;
    private static String mGoogleSignInCallback = null;

    /**
     * Asynchronous: it returns at once, and the result arrives later through handleSignIn or
     * onError, both of which report to the game object and method saved here.
     */
    public void BeginGoogleSignIn(String gameobject, String callback) {
        mGoogleSignInGameObject = gameobject;
        mGoogleSignInCallback = callback;
        // show the account chooser dialog
        CredentialManager credentialManager = CredentialManager.create(this);
        // Not filtering by authorized accounts offers every Google account on the device, not only
        // ones used before, and with auto-select off the user always picks one. The server client
        // id sets the audience of the issued ID token.
        GetGoogleIdOption option = new GetGoogleIdOption.Builder()
                .setFilterByAuthorizedAccounts(false)
                .setServerClientId(mGoogleSignInClientIdWeb)
                .setAutoSelectEnabled(false)
                .build();
        GetCredentialRequest request = new GetCredentialRequest.Builder()
                .addCredentialOption(option)
                .build();

        // With no cancellation signal the request cannot be cancelled from here, and the main
        // executor runs both callbacks on the UI thread.
        credentialManager.getCredentialAsync(
                this,
                request,
                null,
                getMainExecutor(),
                new CredentialManagerCallback<GetCredentialResponse, GetCredentialException>() {
                    @Override
                    public void onResult(GetCredentialResponse getCredentialResponse) {
                        handleSignIn(getCredentialResponse);
                    }

                    @Override
                    public void onError(GetCredentialException e) {
                        // Every error, including the user closing the chooser, is reported as
                        // failure with an empty userid.
                        SendGoogleSignInResult(false, "");
                    }
                }
        );
    }

    public void handleSignIn(GetCredentialResponse result) {
        // Handle the successfully returned credential.
        Credential credential = result.getCredential();
        // Only a Google ID token credential leads to a reply; other credential types send nothing
        // to Unity.
        if (credential instanceof CustomCredential) {

            if (GoogleIdTokenCredential.TYPE_GOOGLE_ID_TOKEN_CREDENTIAL.equals(credential.getType())) {
                String email = null;

                GoogleIdTokenCredential googleIdTokenCredential = GoogleIdTokenCredential.createFrom(credential.getData());
                if(googleIdTokenCredential != null) {
                    // getId() returns the account's email address, which is sent to Unity as
                    // userid.
                    email = googleIdTokenCredential.getId();
                }
                if(email != null) {
                    log_i("Got username. username=" + email);
                    SendGoogleSignInResult(true, email);
                }
                else {
                    log_i("Not Got username.");
                    SendGoogleSignInResult(false, "");
                }
            }
        }
    }

    void SendGoogleSignInResult(boolean result, String username)
    {
        String msg = String.format("{\"result\": \"%s\", \"userid\": \"%s\"}", result? "true":"false" , username);
        UnityPlayer.UnitySendMessage(mGoogleSignInGameObject, mGoogleSignInCallback, msg);
    }

    void InitGoogleSignIn() {
    }

}
