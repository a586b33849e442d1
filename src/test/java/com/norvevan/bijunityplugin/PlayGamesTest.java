/*
 * Drives GooglePlayGameServicesPlugin inside the Robolectric activity, with accounts added through
 * the shadow AccountManager. Sign-in either completes during setup with the device's account, or
 * goes through an account chooser started for result with request code 630, which the answer
 * helper replies to. Signed-in tests then check achievement state held by GamesServer for the
 * player. They also check the achievements screen, started with request code 631, whose result
 * code decides between success, failure and showing the screen again. Token and reset calls work
 * only when setup was given a server client id and the secret registered for it.
 */
package com.norvevan.bijunityplugin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;

import com.google.android.gms.games.GamesActivityResultCodes;
import com.google.android.gms.games.GamesServer;
import com.norvevan.bijunityplugin.social.GooglePlayGameServicesPlugin;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;

import java.util.List;

/** Play Games through GooglePlayGameServicesPlugin: sign-in, player, achievements, server calls. */
public class PlayGamesTest extends PluginTestBase {
    private static final Account GOOGLE = new Account("gamer@example.com", "com.google");
    private static final String SERVER_ID = "server.apps.googleusercontent.com";
    private static final String SIGNED_IN = "GameMain._PluginCB_onSignInSucceeded: ";
    /**
     * The success message carries a JSON flag that tells the game whether the player was logged
     * out while the screen was open.
     */
    private static final String SHOWN = "GameMain._PluginCB_onAchievemtnsSucceeded: {\"logout\":false}";
    private static final String NOT_SHOWN = "GameMain._PluginCB_onAchievemtnsFailed: ";
    /**
     * Fetched before each test; PluginTestBase clears the plugin's singleton, so each test starts
     * signed out.
     */
    private GooglePlayGameServicesPlugin gpgs;

    @Before
    public void plugin() {
        gpgs = BaseActivity.getGooglePlayGameServicesPlugin();
    }

    private void addGoogleAccount() {
        shadowOf(AccountManager.get(activity)).addAccount(GOOGLE);
    }

    /**
     * Signing in to GamesServer with the same account yields the player id, so expected player
     * JSON and achievement state can be looked up for that player.
     */
    private static String playerId() {
        return GamesServer.signIn(GOOGLE).getPlayerId();
    }

    /**
     * Signs in during setup with the account already present and asserts that the success is the
     * only message. It then clears the log, because unityMessages returns the whole log and later
     * assertions must see only what follows.
     */
    private void signIn(String serverClientId, String serverClientSecret) {
        addGoogleAccount();
        gpgs.setup("GameMain", null, null, true, serverClientId, serverClientSecret);
        assertEquals(List.of(SIGNED_IN), unityMessages());
        ShadowLog.clear();
    }

    /** The activity that the plugin started for a result, answered with resultCode. */
    private ShadowActivity.IntentForResult answer(int expectedRequestCode, int resultCode) {
        // Runs posted work first, so that a request the plugin starts from a posted task is
        // recorded before it is read.
        ShadowLooper.idleMainLooper();
        ShadowActivity.IntentForResult request = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(expectedRequestCode, request.requestCode);
        shadowOf(activity).receiveResult(request.intent, resultCode, null);
        // Runs the looper again so that callbacks posted by the result handling reach the log
        // before the caller asserts.
        ShadowLooper.idleMainLooper();
        return request;
    }

    @Test
    public void setupConnectsWithTheDevicesAccount() {
        addGoogleAccount();
        assertFalse(gpgs.isSignedIn());
        // The account is already on the device, so sign-in succeeds without starting a chooser.
        gpgs.setup("GameMain", "client.apps.googleusercontent.com", true, "", "");
        assertEquals(List.of(SIGNED_IN), unityMessages());
        assertTrue(gpgs.isSignedIn());
    }

    @Test
    public void setupWithoutAnyAppIdThrows() throws Exception {
        // Removes the Games APP_ID meta-data from the package info, so that with empty ids setup
        // has nothing to identify the game and throws.
        shadowOf(activity.getPackageManager()).getInternalMutablePackageInfo(activity.getPackageName())
                .applicationInfo.metaData.remove("com.google.android.gms.games.APP_ID");
        assertThrows(RuntimeException.class, () -> gpgs.setup("GameMain", "", "", true, null, null));
    }

    @Test
    public void authenticateBeforeSetupFails() {
        gpgs.authenticate();
        // With no setup there is no game object name, so the failure is addressed to "null".
        assertEquals(List.of("null._PluginCB_onSignInFailed: Must be initialized at first."), unityMessages());
    }

    @Test
    public void signInWithoutAnAccountAsksTheUserToChooseOne() {
        // With false, setup does not sign in by itself. The account is added only after
        // authenticate, so the chooser (request 630) is started, and RESULT_OK then lets sign-in
        // succeed.
        gpgs.setup("GameMain", null, null, false, null, null);
        gpgs.authenticate();
        ShadowLooper.idleMainLooper();
        addGoogleAccount();
        ShadowActivity.IntentForResult chooser = answer(630, Activity.RESULT_OK);
        assertEquals("android.accounts.ChooseTypeAndAccountActivity", chooser.intent.getComponent().getClassName());
        assertEquals(List.of(SIGNED_IN), unityMessages());
        assertTrue(gpgs.isSignedIn());
    }

    @Test
    public void cancelledAccountChoiceFailsTheSignIn() {
        // With no account on the device, setup asks for one; a cancelled chooser gives the generic
        // failure and leaves the player signed out.
        gpgs.setup("GameMain", null, null, true, null, null);
        answer(630, Activity.RESULT_CANCELED);
        assertEquals(List.of("GameMain._PluginCB_onSignInFailed: Sign in failed."), unityMessages());
        assertFalse(gpgs.isSignedIn());
    }

    @Test
    public void stopDisconnectsStartReconnectsSignOutDisconnects() {
        signIn(null, null);
        // Stopping the activity disconnects; restart and resume reconnect once the looper runs,
        // without a new message to the game. signOut disconnects again after its posted work runs.
        controller.pause().stop();
        assertFalse(gpgs.isSignedIn());
        controller.restart().resume();
        ShadowLooper.idleMainLooper();
        assertTrue(gpgs.isSignedIn());
        assertEquals(List.of(), unityMessages());
        gpgs.signOut();
        ShadowLooper.idleMainLooper();
        assertFalse(gpgs.isSignedIn());
    }

    @Test
    public void loggingCanBeTurnedOff() {
        // With both flags off, a call that would log under the plugin's tag leaves nothing; the
        // finally block turns logging back on even if the assertion fails.
        gpgs.enableLogging(false, false);
        ShadowLog.clear();
        try {
            gpgs.isSignedIn();
            assertEquals(0, ShadowLog.getLogsForTag("GooglePlayGameServicesPlugin").size());
        } finally {
            gpgs.enableLogging(true, true);
        }
    }

    @Test
    public void loadsTheCurrentPlayerAndPlayersById() {
        // Before sign-in, loadPlayer returns false with no callback. Afterwards an empty id and
        // the current player's id both answer with the player's JSON, while an unknown id such as
        // "g0" returns true but reports failure with the empty result's text.
        assertFalse(gpgs.loadPlayer(""));
        signIn(null, null);
        String player = "{\"id\":\"" + playerId() + "\",\"name\":\"gamer\",\"gender\":\"unknown\"}";
        assertTrue(gpgs.loadPlayer(""));
        assertTrue(gpgs.loadPlayer(playerId()));
        assertTrue(gpgs.loadPlayer("g0"));
        assertEquals(List.of("GameMain._PluginCB_onLoadPlayerSucceeded: " + player,
                "GameMain._PluginCB_onLoadPlayerSucceeded: " + player,
                "GameMain._PluginCB_onLoadPlayerFailed: LoadPlayersResult{Status{statusCode=0, message=null}, count=0}"),
                unityMessages());
    }

    @Test
    public void unlockAndIncrementNeedASignedInPlayer() {
        // Setup without sign-in: unlock, increment and the achievements screen all return false
        // until a player is signed in.
        gpgs.setup("GameMain", null, null, false, null, null);
        ShadowLooper.idleMainLooper();
        assertFalse(gpgs.unlockAchievement("ach_first_win"));
        assertFalse(gpgs.incrementAchievement("ach_collector", 3));
        assertFalse(gpgs.showAchievements());
        gpgs.authenticate();
        ShadowLooper.idleMainLooper();
        addGoogleAccount();
        answer(630, Activity.RESULT_OK);
        assertTrue(gpgs.unlockAchievement("ach_first_win"));
        // An empty achievement id is refused even when a player is signed in.
        assertFalse(gpgs.unlockAchievement(""));
        assertTrue(gpgs.incrementAchievement("ach_collector", 3));
        // Increments add up on the server: two calls of 3 steps leave 6.
        assertTrue(gpgs.incrementAchievement("ach_collector", 3));
        assertTrue(GamesServer.isUnlocked(playerId(), "ach_first_win"));
        assertEquals(6, GamesServer.getSteps(playerId(), "ach_collector"));
    }

    @Test
    public void achievementsScreenResults() {
        signIn(null, null);
        assertTrue(gpgs.showAchievements());
        // RESULT_OK and RESULT_CANCELED both count as shown, while another code such as 10002
        // counts as not shown, as the final list of three messages records.
        assertEquals("com.google.android.gms.games.VIEW_ACHIEVEMENTS", answer(631, Activity.RESULT_OK).intent.getAction());
        gpgs.showAchievements();
        answer(631, Activity.RESULT_CANCELED);
        gpgs.showAchievements();
        answer(631, 10002);
        assertEquals(List.of(SHOWN, SHOWN, NOT_SHOWN), unityMessages());
    }

    @Test
    public void reconnectRequiredReshowsThenGivesUp() {
        signIn(null, null);
        gpgs.showAchievements();
        // The first two RECONNECT_REQUIRED results start the screen again with 631 and send
        // nothing. The third gives up, reports failure and leaves the player signed out.
        answer(631, GamesActivityResultCodes.RESULT_RECONNECT_REQUIRED);
        answer(631, GamesActivityResultCodes.RESULT_RECONNECT_REQUIRED);
        assertEquals(List.of(), unityMessages());
        answer(631, GamesActivityResultCodes.RESULT_RECONNECT_REQUIRED);
        assertEquals(List.of(NOT_SHOWN), unityMessages());
        assertFalse(gpgs.isSignedIn());
    }

    @Test
    public void reconnectRequiredAfterALongLookReportsTheLogout() {
        signIn(null, null);
        gpgs.showAchievements();
        // Moving the recorded opening time back by 3000 makes the screen look open long enough
        // that RECONNECT_REQUIRED is taken as a logout. It is then reported as success with logout
        // true, not shown again.
        gpgs.mAchievementTime -= 3000;
        answer(631, GamesActivityResultCodes.RESULT_RECONNECT_REQUIRED);
        assertEquals(List.of("GameMain._PluginCB_onAchievemtnsSucceeded: {\"logout\":true}"), unityMessages());
    }

    @Test
    public void serverCallsResetAchievements() throws Exception {
        // The server must be started and the client registered before signIn, since setup receives
        // the server client id and secret used for tokens and resets.
        GamesServer.start();
        GamesServer.registerClient(SERVER_ID, "s3cret");
        signIn(SERVER_ID, "s3cret");
        assertTrue(gpgs.getAccessToken("https://www.googleapis.com/auth/games").startsWith("ya29."));

        gpgs.unlockAchievement("ach_reset_one");
        gpgs.unlockAchievement("ach_reset_two");
        gpgs.incrementAchievement("ach_reset_steps", 2);
        // Resetting one achievement leaves the others unlocked; resetting all then clears both
        // unlocks and step counts.
        assertTrue(gpgs.resetAchievement("ach_reset_one"));
        assertFalse(GamesServer.isUnlocked(playerId(), "ach_reset_one"));
        assertTrue(GamesServer.isUnlocked(playerId(), "ach_reset_two"));
        assertTrue(gpgs.resetAchievementAll());
        assertFalse(GamesServer.isUnlocked(playerId(), "ach_reset_two"));
        assertEquals(0, GamesServer.getSteps(playerId(), "ach_reset_steps"));
    }

    @Test
    public void serverCallsNeedTheServerClientAndItsSecret() throws Exception {
        GamesServer.start();
        GamesServer.registerClient(SERVER_ID, "s3cret");
        // With a wrong secret sign-in still succeeds, but the token is empty and both resets
        // return false, leaving the server's state as it was.
        signIn(SERVER_ID, "wrong");
        gpgs.unlockAchievement("ach_kept");
        assertEquals("", gpgs.getAccessToken("https://www.googleapis.com/auth/games"));
        assertFalse(gpgs.resetAchievement("ach_kept"));
        assertFalse(gpgs.resetAchievementAll());
        assertTrue(GamesServer.isUnlocked(playerId(), "ach_kept"));

        // A new setup without a server client id also yields an empty token.
        gpgs.setup("GameMain", null, null, true, null, null);
        ShadowLooper.idleMainLooper();
        assertEquals("", gpgs.getAccessToken("https://www.googleapis.com/auth/games"));
    }
}
