/*
 * Stand-in for Google Play services' AdvertisingIdClient (stubs/, see README). The id is a random
 * one made once for the device and kept in its secure settings ("advertising_id"); the
 * limit-ad-tracking choice is the setting "limit_ad_tracking", off until set to 1.
 */
package com.google.android.gms.ads.identifier;

import android.content.ContentResolver;
import android.content.Context;
import android.provider.Settings;

import com.google.android.gms.common.GooglePlayServicesNotAvailableException;
import com.google.android.gms.common.GooglePlayServicesRepairableException;

import java.io.IOException;
import java.util.UUID;

public class AdvertisingIdClient {
    static final String KEY_ID = "advertising_id";
    static final String KEY_LIMIT = "limit_ad_tracking";

    public static Info getAdvertisingIdInfo(Context context)
            throws IOException, GooglePlayServicesNotAvailableException, GooglePlayServicesRepairableException {
        ContentResolver resolver = context.getContentResolver();
        synchronized (AdvertisingIdClient.class) {
            String id = Settings.Secure.getString(resolver, KEY_ID);
            if (id == null) {
                id = UUID.randomUUID().toString();
                Settings.Secure.putString(resolver, KEY_ID, id);
            }
            return new Info(id, Settings.Secure.getInt(resolver, KEY_LIMIT, 0) == 1);
        }
    }

    public static class Info {
        private final String mId;
        private final boolean mLimitAdTracking;

        Info(String id, boolean limitAdTracking) {
            mId = id;
            mLimitAdTracking = limitAdTracking;
        }

        public String getId() {
            return mId;
        }

        public boolean isLimitAdTrackingEnabled() {
            return mLimitAdTracking;
        }
    }
}
