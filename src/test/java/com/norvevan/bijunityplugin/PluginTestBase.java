package com.norvevan.bijunityplugin;

import androidx.core.content.FileProvider;

import com.norvevan.bijunityplugin.social.GooglePlayGameServicesPlugin;
import com.unity3d.player.UnityPlayer;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Starts the game as Unity does, in a fresh process: the plugin's singletons and FileProvider's
 * path cache are cleared, then MainActivity is launched and BIJUnity is bound to it.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class PluginTestBase {
    protected ActivityController<MainActivity> controller;
    protected MainActivity activity;
    protected BIJUnity bij;

    @Before
    public void startGame() {
        for (Class<?> c : new Class<?>[] { BIJUnity.class, GooglePlayGameServicesPlugin.class,
                PluginDefaults.class, MemoryMonitor.class, DiagnosticMonitor.class }) {
            ReflectionHelpers.setStaticField(c, "mInstance", null);
        }
        BIJUnity.dummyCrash = false;
        Thread.setDefaultUncaughtExceptionHandler(null);
        ReflectionHelpers.<Map<?, ?>>getStaticField(FileProvider.class, "sCache").clear();
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        bij = BIJUnity.getInstance(activity);
    }

    /** What the game's scripts received so far, as "gameObject.method: message". */
    protected static List<String> unityMessages() {
        ShadowLooper.idleMainLooper();
        List<String> messages = new ArrayList<>();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(UnityPlayer.LOG_TAG)) {
            messages.add(item.msg);
        }
        return messages;
    }

    /** Waits up to 5 s, running the main looper, for a message that the game's scripts receive. */
    protected static String awaitMessage(String prefix) throws InterruptedException {
        for (int i = 0; i < 250; i++) {
            for (String message : unityMessages()) {
                if (message.startsWith(prefix)) {
                    return message;
                }
            }
            Thread.sleep(20);
        }
        throw new AssertionError("No message " + prefix + " in " + unityMessages());
    }
}
