package com.norvevan.bijunityplugin.example;

import com.norvevan.bijunityplugin.BIJUnity;
import com.norvevan.bijunityplugin.MainActivity;
import com.unity3d.player.UnityPlayer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

/**
 * Does Unity's part under Robolectric: launches MainActivity, calls the plugin as the game's
 * scripts do, and prints what comes back, the UnitySendMessage calls included.
 * Run: mvn -B -q test -Dtest=UnityExample -Dsurefire.failIfNoSpecifiedTests=false
 */
@RunWith(RobolectricTestRunner.class)
public class UnityExample {
    @Test
    public void run() throws Exception {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        BIJUnity bij = BIJUnity.getInstance(activity);

        System.out.println("setup -> " + bij.setup("GameMain", "OnSetup"));
        System.out.println("getApplicationName -> " + bij.getApplicationName());
        System.out.println("getLanguageCode -> " + bij.getLanguageCode());
        System.out.println("GetInternetReachablity -> " + bij.GetInternetReachablity());
        System.out.println("getInstallationUUID -> " + bij.getInstallationUUID());
        System.out.println("acquireAdvertisingInfo -> " + bij.acquireAdvertisingInfo("GameMain"));
        // the advertising id comes back from another thread
        for (int i = 0; i < 100 && ShadowLog.getLogsForTag(UnityPlayer.LOG_TAG).size() < 2; i++) {
            Thread.sleep(20);
        }

        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(UnityPlayer.LOG_TAG)) {
            System.out.println("UnitySendMessage " + item.msg);
        }
    }
}
