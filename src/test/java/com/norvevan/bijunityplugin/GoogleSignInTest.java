/*
 * Drives MainActivity.BeginGoogleSignIn with accounts added to the AccountManager shadow and
 * checks the single Unity message: result "true" with the account name when a com.google account
 * exists, and result "false" with an empty userid otherwise.
 */
package com.norvevan.bijunityplugin;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;

import org.junit.Test;

import java.util.List;

/** BeginGoogleSignIn through Credential Manager and the device's credential provider. */
public class GoogleSignInTest extends PluginTestBase {
    @Test
    public void signsInWithTheDevicesGoogleAccount() {
        shadowOf(AccountManager.get(activity)).addAccount(new Account("player@example.com", "com.google"));
        activity.BeginGoogleSignIn("GameMain", "OnGoogleSignIn");
        // Result is the string "true", not a JSON boolean, and the message is sent under the
        // object and method given.
        assertEquals(List.of("GameMain.OnGoogleSignIn: {\"result\": \"true\", \"userid\": \"player@example.com\"}"),
                unityMessages());
    }

    @Test
    public void failsWithoutAGoogleAccount() {
        // An account of another type does not count, so sign-in fails.
        shadowOf(AccountManager.get(activity)).addAccount(new Account("player@example.org", "org.example"));
        activity.BeginGoogleSignIn("GameMain", "OnGoogleSignIn");
        assertEquals(List.of("GameMain.OnGoogleSignIn: {\"result\": \"false\", \"userid\": \"\"}"), unityMessages());
    }
}
