/*
 * Checks startup. MainActivity becomes UnityPlayer.currentActivity, and setup answers its callback
 * and installs BIJUnity as the default uncaught exception handler. Activity lifecycle calls reach
 * every registered plugin, and crashes are logged and passed on to the handler that was set
 * before.
 */
package com.norvevan.bijunityplugin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.norvevan.bijunityplugin.social.SocialPlugin;
import com.unity3d.player.UnityPlayer;

import org.junit.Test;
import org.robolectric.shadows.ShadowLog;

import java.util.ArrayList;
import java.util.List;

public class StartTest extends PluginTestBase {
    @Test
    public void mainActivityStartsAndSetupAnswersItsCallback() {
        assertSame(activity, UnityPlayer.currentActivity);
        assertTrue(bij.setup("GameMain", "OnSetup"));
        assertEquals(List.of("GameMain.OnSetup: "), unityMessages());
        assertSame(bij, Thread.getDefaultUncaughtExceptionHandler());
    }

    @Test
    public void everyPluginGetsEachLifecycleCall() {
        final List<String> calls = new ArrayList<>();
        // Registered after the activity was already created and started, so create and start never
        // appear; restart is never called, so start is not recorded later either.
        BaseActivity.PLUGINS.put("recorder", new SocialPlugin() {
            public void onCreate(android.os.Bundle b) { calls.add("create"); }
            public void onDestroy() { calls.add("destroy"); }
            public void onStart() { calls.add("start"); }
            public void onStop() { calls.add("stop"); }
            public void onPause() { calls.add("pause"); }
            public void onResume() { calls.add("resume"); }
            public void onBackPressed() { calls.add("back"); }
            public void onActivityResult(int request, int result, android.content.Intent data) { calls.add("result"); }
        });
        controller.pause().resume();
        activity.onBackPressed();
        controller.pause().stop().destroy();
        assertEquals(List.of("pause", "resume", "back", "pause", "stop", "destroy"), calls);
    }

    @Test
    public void uncaughtExceptionAfterSetupIsLoggedAndPassedOn() throws Exception {
        final List<Throwable> passedOn = new ArrayList<>();
        Thread.setDefaultUncaughtExceptionHandler((thread, e) -> passedOn.add(e));
        bij.setup("GameMain", "OnSetup");
        // A second setup still leaves exactly one pass to the earlier handler, as the size check
        // below shows.
        bij.setup("GameMain", "OnSetup");
        Thread worker = new Thread(() -> { throw new IllegalStateException("boom"); }, "worker");
        worker.start();
        worker.join();
        // The crash is logged under the bijunityplugin tag with a fixed prefix followed by the
        // thread's name, here "worker".
        assertTrue(ShadowLog.getLogsForTag("bijunityplugin").stream()
                .anyMatch(item -> item.msg.startsWith("!!!!! uncaughtException !!!!! worker")));
        assertEquals(1, passedOn.size());
        assertEquals("boom", passedOn.get(0).getMessage());
    }

    @Test
    public void throwRuntimeExceptionThrowsAndLeavesCrashesFatal() {
        bij.setup("GameMain", "OnSetup");
        // After throwRuntimeException the default handler is null, so later crashes stay fatal,
        // and calling uncaughtException directly throws a RuntimeException.
        assertThrows(RuntimeException.class, bij::throwRuntimeException);
        assertNull(Thread.getDefaultUncaughtExceptionHandler());
        assertThrows(RuntimeException.class,
                () -> bij.uncaughtException(Thread.currentThread(), new IllegalStateException("boom")));
    }
}
