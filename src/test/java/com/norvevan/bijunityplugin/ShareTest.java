/*
 * Checks the intents the plugin starts, reading each one back in order with started(). Covered are
 * the share chooser wrapping a SEND intent with a FileProvider content uri, app deep links, mail,
 * store pages and this app's settings pages. Link handling state comes from a domain verification
 * service built over a delegating proxy, and is reported to the game with one message per host.
 */
package com.norvevan.bijunityplugin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.pm.verify.domain.DomainVerificationManager;
import android.content.pm.verify.domain.DomainVerificationUserState;
import android.content.pm.verify.domain.IDomainVerificationManager;
import android.net.Uri;
import android.os.Process;
import android.provider.Settings;

import org.junit.Test;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.UUID;

/** Sharing intents, the stores, settings pages and link handling. */
public class ShareTest extends PluginTestBase {
    private static final String AUTHORITY = "com.norvevan.bijunityplugin.fileprovider";

    /**
     * Pops the next started intent, so successive calls return the intents in the order they were
     * started.
     */
    private Intent started() {
        return shadowOf(activity).getNextStartedActivity();
    }

    @Test
    public void shareMessageSendsTheImageThroughFileProvider() throws Exception {
        File image = new File(activity.getFilesDir(), "shot.png");
        image.createNewFile();
        assertTrue(bij.invokeAndroidShareMessage("Share", "msg", "New record!", image.getPath(), AUTHORITY));
        Intent chooser = started();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("image/*", send.getType());
        assertEquals("msg", send.getStringExtra(Intent.EXTRA_TEXT));
        assertEquals("New record!", send.getStringExtra(Intent.EXTRA_SUBJECT));
        assertEquals(Uri.parse("content://" + AUTHORITY + "/files/shot.png"), send.getParcelableExtra(Intent.EXTRA_STREAM));
    }

    @Test
    public void shareMessageWithoutTheFileSendsTextOnly() {
        // A missing file does not fail the share: the call returns true and falls back to
        // text/plain with no stream.
        assertTrue(bij.invokeAndroidShareMessage("Share", "msg", "New record!", "/no/such.png", AUTHORITY));
        Intent send = started().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("text/plain", send.getType());
        assertNull(send.getParcelableExtra(Intent.EXTRA_STREAM));
    }

    @Test
    public void lineTwitterAndSmsIntents() {
        // Messages go into the uri form-encoded, so "Hi & bye" becomes Hi+%26+bye; the image name
        // goes in as it is.
        assertTrue(bij.snsInvokeLINEWithMessage("", "Hi & bye", ""));
        assertEquals(Uri.parse("line://msg/text/Hi+%26+bye"), started().getData());
        assertTrue(bij.snsInvokeLINEWithImage("", "", "shot.png"));
        assertEquals(Uri.parse("line://msg/image/shot.png"), started().getData());
        assertTrue(bij.snsInvokeTwitterWithMessage("", "Hi & bye", ""));
        assertEquals(Uri.parse("twitter://post?message=Hi+%26+bye"), started().getData());
        // SMS uses the mms-sms type with the text in the sms_body extra rather than in a uri.
        assertTrue(bij.snsInvokeSMSWithMessage("", "Play with me", ""));
        Intent sms = started();
        assertEquals("vnd.android-dir/mms-sms", sms.getType());
        assertEquals("Play with me", sms.getStringExtra("sms_body"));
    }

    @Test
    public void withoutAnAppToOpenItTheStoreIsNotOpenedEither() {
        // checkActivities(true) makes starting an intent that no activity resolves fail, so each
        // call returns false; this holds for the store fallback too.
        shadowOf(activity.getApplication()).checkActivities(true);
        assertFalse(bij.snsInvokeLINEWithMessage("", "Hi", ""));
        assertFalse(bij.snsInvokeTwitterWithMessage("", "Hi", ""));
        assertFalse(bij.invokeStore("jp.naver.line.android"));
    }

    @Test
    public void mailAttachesALocalFileOrTheUrl() throws Exception {
        File image = new File(activity.getFilesDir(), "mail.png");
        image.createNewFile();
        assertTrue(bij.snsInvokeMailWithMessageAndImage("Title", "Body", "file://" + image.getPath()));
        Intent mail = started();
        assertEquals("application/image", mail.getType());
        assertEquals(Uri.parse("content://" + AUTHORITY + "/files/mail.png"), mail.getParcelableExtra(Intent.EXTRA_STREAM));
        assertEquals("Title", mail.getStringExtra(Intent.EXTRA_SUBJECT));

        assertTrue(bij.snsInvokeMailWithMessageAndImage("Title", "Body", "https://example.com/a.png"));
        assertEquals(Uri.parse("https://example.com/a.png"), started().getParcelableExtra(Intent.EXTRA_STREAM));

        assertTrue(bij.snsInvokeMailWithMessageAndImage("Title", "Body", ""));
        assertEquals("text/plain", started().getType());
    }

    @Test
    public void amazonStore() {
        assertTrue(bij.invokeStore_AMZN("com.example.game"));
        assertEquals(Uri.parse("amzn://apps/android?p=com.example.game"), started().getData());
    }

    @Test
    public void settingsPages() {
        // Each page targets this app's package: as a package: uri for details and open-by-default,
        // and as the EXTRA_APP_PACKAGE extra for notifications.
        bij.openApplicationDetailsSettings();
        Intent details = started();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, details.getAction());
        assertEquals(Uri.parse("package:com.norvevan.bijunityplugin"), details.getData());

        bij.openApplicationNotificationSettings();
        Intent notifications = started();
        assertEquals(Settings.ACTION_APP_NOTIFICATION_SETTINGS, notifications.getAction());
        assertEquals("com.norvevan.bijunityplugin", notifications.getStringExtra(Settings.EXTRA_APP_PACKAGE));

        bij.requestLinkHandling();
        Intent links = started();
        assertEquals(Settings.ACTION_APP_OPEN_BY_DEFAULT_SETTINGS, links.getAction());
        assertEquals(Uri.parse("package:com.norvevan.bijunityplugin"), links.getData());
    }

    /** The device's domain verification service, answering this package's host states. */
    public static class FakeDomainVerification {
        /**
         * Reached through a delegating proxy that forwards the IDomainVerificationManager call to
         * this method of the same signature. The TreeMap sorts the hosts, so game.example.com is
         * always reported before old.example.com.
         */
        public DomainVerificationUserState getDomainVerificationUserState(String packageName, int userId) {
            Map<String, Integer> hosts = new TreeMap<>();
            hosts.put("game.example.com", DomainVerificationUserState.DOMAIN_STATE_VERIFIED);
            hosts.put("old.example.com", DomainVerificationUserState.DOMAIN_STATE_NONE);
            return new DomainVerificationUserState(UUID.randomUUID(), packageName, Process.myUserHandle(), true, hosts);
        }
    }

    @Test
    public void linkHandlingStateOfEachHost() {
        // Before the service is installed there is no state to read, so the call returns false and
        // sends nothing.
        assertFalse(bij.getLinkHandlingState("GameMain", "OnLink"));
        shadowOf(activity.getApplication()).setSystemService(Context.DOMAIN_VERIFICATION_SERVICE,
                new DomainVerificationManager(activity.getApplication(),
                        ReflectionHelpers.createDelegatingProxy(IDomainVerificationManager.class, new FakeDomainVerification())));
        assertTrue(bij.getLinkHandlingState("GameMain", "OnLink"));
        // A VERIFIED host is reported as true and a NONE host as false, one message per host.
        assertEquals(List.of("GameMain.OnLink: game.example.com, true", "GameMain.OnLink: old.example.com, false"), unityMessages());
    }
}
