/*
 * Checks the advertising id path end to end: acquireAdvertisingInfo sends the id to Unity later as
 * a GameMain.OnAcquireAdvertisingInfo message and refuses to start a second lookup while one is
 * running, and getAdvertisingInfo reports the limit-ad-tracking setting through the enabled field.
 */
package com.norvevan.bijunityplugin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.provider.Settings;

import com.google.android.gms.ads.identifier.AdvertisingIdClient;

import org.json.JSONObject;
import org.junit.Test;

/** acquireAdvertisingInfo and getAdvertisingInfo. */
public class AdvertisingTest extends PluginTestBase {
    @Test
    public void acquireSendsTheIdOnceAtATime() throws Exception {
        // Keeps the device's advertising id service busy, so the first lookup is still running.
        synchronized (AdvertisingIdClient.class) {
            assertTrue(bij.acquireAdvertisingInfo("GameMain"));
            // The first lookup has not finished yet, so a second call for another object answers
            // false.
            assertFalse(bij.acquireAdvertisingInfo("Other"));
        }
        String message = awaitMessage("GameMain.OnAcquireAdvertisingInfo: ");
        JSONObject info = new JSONObject(message.substring("GameMain.OnAcquireAdvertisingInfo: ".length()));
        // Only the length of the id is checked, 36 characters, not its value.
        assertEquals(36, info.getString("id").length());
        assertTrue(info.getBoolean("enabled"));
        // Once the first message has arrived the guard is free again, and this lookup sends the
        // very same JSON text to Other.
        assertTrue(bij.acquireAdvertisingInfo("Other"));
        awaitMessage("Other.OnAcquireAdvertisingInfo: " + info);
    }

    @Test
    public void limitedAdTrackingIsNotEnabled() throws Exception {
        String id = new JSONObject(bij.getAdvertisingInfo().toString()).getString("id");
        // Turning limit_ad_tracking on changes only enabled to false; the id read before and after
        // stays the same.
        Settings.Secure.putInt(activity.getContentResolver(), "limit_ad_tracking", 1);
        JSONObject info = new JSONObject(bij.getAdvertisingInfo().toString());
        assertEquals(id, info.getString("id"));
        assertFalse(info.getBoolean("enabled"));
    }
}
