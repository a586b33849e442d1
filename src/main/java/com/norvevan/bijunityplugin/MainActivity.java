/*
 * Hosts the Unity player and adds a few hooks around the base activity. onCreate calls Main.Start,
 * records the start time, publishes this activity to UnityPlayer and logs Play Services version
 * details. Key, touch and generic motion events are dropped while BIJUnity reports input disabled.
 * Permission results go straight to BIJUnity. The other lifecycle overrides only delegate to the
 * base class.
 */
package com.norvevan.bijunityplugin;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MotionEvent;

import com.android.support.Main;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.unity3d.player.UnityPlayer;

public class MainActivity extends BaseActivity {
    private static final boolean DEBUG = false;
    private static final boolean LOG = false;
    private static final boolean LOG_E = true;

    private static final String LOG_TAG = "bijunityplugin";
    
    private Context context;
    /**
     * Wall-clock milliseconds taken in onCreate; static and public, so it is 0 until the first
     * onCreate and is overwritten on each recreate.
     */
    public static long startTime;

    private static void log_e(String format, Object... args) {
        if (LOG_E) {
            try {
                // Writes at info level even though the method is used for error messages; any
                // format error is swallowed.
                Log.i(LOG_TAG, String.format(format, args));
            } catch (Throwable t) {
            }
        }
    }

    

    @Override
    protected void initPlugins() {
        super.initPlugins();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Runs first, before the start time is recorded and before the base class initializes.
        Main.Start(this);

        startTime = System.currentTimeMillis();

        dbg("MainActivity.onCreate called!");
        // Set before super.onCreate so UnityPlayer already refers to this activity while the base
        // class sets up.
        UnityPlayer.currentActivity = this;

        super.onCreate(savedInstanceState);

        // The application context is stored rather than the activity itself.
        context = getApplicationContext();
        dumpGooglePlayServicesVersion(context);
    }

    private void sendRegistrationIdToBackend() {
    }

    private void dumpGooglePlayServicesVersion(Context context) {
        String v0="--", v1="--";
        try {
            // Any failure, including a missing metadata bundle, leaves the values not yet set at
            // "--"; v0 is set before v1, so missing metadata still reports the library code.
            ApplicationInfo info = context.getPackageManager().getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
            v0=""+ GooglePlayServicesUtil.GOOGLE_PLAY_SERVICES_VERSION_CODE;
            v1=""+ info.metaData.getInt("com.google.android.gms.version");
        } catch (Throwable t) {
        }

        log("GooglePlayServices: version_code="+v0+"   version="+v1);
    }

    @Override
    protected void onDestroy() {
        dbg("MainActivity.onDestroy called!");
        super.onDestroy();
    }

    @Override
    protected void onStart() {
        dbg("MainActivity.onStart called!");
        super.onStart();
    }

    @Override
    protected void onStop() {
        dbg("MainActivity.onStop called!");
        super.onStop();
    }

    @Override
    public void onPause() {
        dbg("MainActivity.onPause called!");
        super.onPause();
    }

    @Override
    public void onResume() {
        dbg("MainActivity.onResume called!");
        super.onResume();
    }
    
    @Override
    public void onBackPressed() {
        dbg("MainActivity.onBackPressed called!");
        super.onBackPressed();
    }
    
    @Override
    protected void onActivityResult(int request, int response, Intent data) {
        dbg("MainActivity.onActivityResult called!");
        super.onActivityResult(request, response, data);
    }
    
    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        boolean ret = super.dispatchKeyEvent(event);
        dbg("MainActivity.dispatchKeyEvent : "+event.getKeyCode()+" = "+ret);
        return ret;
    }
    
    
    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        // Returning false without calling super marks the key as unhandled, so neither the base
        // class nor the player sees it.
        if (!BIJUnity.isInputEnabled()) {
            return false;
        }
        return super.onKeyUp(keyCode, event);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (!BIJUnity.isInputEnabled()) {
            return false;
        }
        return super.onKeyDown(keyCode, event);
    }
    
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // The same gate applies to touch and generic motion events below.
        if (!BIJUnity.isInputEnabled()) {
            return false;
        }
        return super.onTouchEvent(event);
    }
    
    @Override
    public boolean onGenericMotionEvent(MotionEvent ev) {
        if (!BIJUnity.isInputEnabled()) {
            return false;
        }
        return super.onGenericMotionEvent(ev);
    }
    
    @Override
    public void onRequestPermissionsResult (int requestCode, String[] permissions, int[] grantResults) {
        // super is not called; BIJUnity handles every permission result.
        BIJUnity.handleRequestPermissionsResult(requestCode, permissions, grantResults);
    }
    
    // <editor-fold defaultstate="collapsed" desc="Debugging">
    private static void dbg(String format, Object... args) {
    }

    private static void log(String format, Object... args) {
    }
    // </editor-fold>
}
