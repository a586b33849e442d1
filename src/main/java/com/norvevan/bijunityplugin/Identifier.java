/*
 * Gives a per-installation UUID that persists as two longs in a private preferences file and is
 * created on first use. Deleting those keys makes the next call generate a new value. Also reads
 * the SIM serial number, with fixed fallback strings when it cannot be read.
 */
package com.norvevan.bijunityplugin;

import android.content.Context;
import android.content.SharedPreferences;
import android.telephony.TelephonyManager;
import android.util.Log;

import java.util.UUID;

public class Identifier {
    private static final String TAG = "Identifier";
    private static final String FILE_NAME = "Identifier";
    private static final String KEY_MSB = "InstallationUUID_MSB";
    private static final String KEY_LSB = "InstallationUUID_LSB";

    public static String getInstallationUUID(Context context) {
        SharedPreferences prefs = context.getSharedPreferences(FILE_NAME, Context.MODE_PRIVATE);
        UUID uuid = null;
        try {
            // Both halves must be present; with only one, a fresh UUID is generated and both keys
            // are overwritten.
            if (prefs.contains(KEY_LSB) && prefs.contains(KEY_MSB)) {
                long lsb = prefs.getLong(KEY_LSB, 0L);
                long msb = prefs.getLong(KEY_MSB, 0L);
                uuid = new UUID(msb, lsb);
            }
        } catch (ClassCastException ex) {}
        if (uuid == null) {
            uuid = UUID.randomUUID();
            SharedPreferences.Editor editor = prefs.edit();
            editor.putLong(KEY_LSB, uuid.getLeastSignificantBits());
            editor.putLong(KEY_MSB, uuid.getMostSignificantBits());
            // apply writes asynchronously; later reads in this process already see the new values.
            editor.apply();
        }
        return uuid.toString();
    }


    /**
     * Removes both halves, so the next getInstallationUUID call returns a different identifier.
     */
    public static void deleteInstallationUUID(Context context){
        SharedPreferences prefs = context.getSharedPreferences(FILE_NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        editor.remove(KEY_LSB);
        editor.remove(KEY_MSB);
        editor.apply();
    }

    public static String getSimID(Context context) {
        String simSerial = null;
        TelephonyManager telephoneManager;
        try {
            telephoneManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
            if (telephoneManager != null) {
                simSerial = telephoneManager.getSimSerialNumber();
            }
        }catch (SecurityException e){
            // Without phone-state permission the result is a fixed string of nines.
            simSerial = "9999999999999999999";
            Log.e(TAG, "android.permission.READ_PHONE_STATE required");
        }

        if (simSerial == null){
            // A null serial or a missing telephony service gives a fixed string of zeros, so the
            // method never returns null.
            simSerial = "0000000000000000000";
        }

        return simSerial;
    }

}
