/*
 * Drives BIJUnity's device queries against Robolectric shadows: each test sets a value on a system
 * service, a setting or a static field, then checks what the plugin returns. It covers locale and
 * country, the clipboard across threads, rotation and orientation locks, telephony and hardware
 * ids, the installation UUID kept in preferences, vibration, notifications, app and screen info,
 * starting other apps, the timed input lock, performance traces and PluginDefaults lookups. bij
 * and activity are inherited from PluginTestBase.
 */
package com.norvevan.bijunityplugin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.SystemClock;
import android.os.Vibrator;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.view.KeyEvent;
import android.view.Surface;

import org.junit.Test;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowDisplay;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowWifiInfo;
import org.robolectric.util.ReflectionHelpers;

import java.util.Locale;

/** Locale, clipboard, orientation, device ids, UUID, vibration, app info, input lock and more. */
public class DeviceTest extends PluginTestBase {
    private TelephonyManager telephony() {
        return (TelephonyManager) activity.getSystemService(Context.TELEPHONY_SERVICE);
    }

    @Test
    public void localeAndNetworkCountry() {
        // Language, script and region all come from the default Locale, while the mobile country
        // code at 298 comes from the telephony network country, here jp, not from the locale.
        Locale.setDefault(new Locale.Builder().setLanguage("zh").setScript("Hant").setRegion("TW").build());
        shadowOf(telephony()).setNetworkCountryIso("jp");
        assertEquals("zh", bij.getLanguageCode());
        assertEquals("Hant", bij.getLanguageCodeAdditionalInfo());
        assertEquals("TW", bij.getCountryCode());
        assertEquals("jp", bij.getMobileCountryCode());
    }

    @Test
    public void clipboardRoundTripsFromTheGameThread() throws Exception {
        bij.setClipboardText("invite code 42");
        // A one-element array lets the lambda hand its result out, since a local it captures must
        // be effectively final.
        final String[] read = new String[1];
        Thread game = new Thread(() -> read[0] = bij.getClipboardText());
        game.start();
        // The main looper is idled between short joins so that any work the read posts to the UI
        // thread can run while the game thread waits; a plain join would hang in that case.
        while (game.isAlive()) {
            ShadowLooper.idleMainLooper();
            game.join(10);
        }
        assertEquals("invite code 42", read[0]);
    }

    @Test
    public void rotationFollowsTheAutoRotateSetting() {
        // ACCELEROMETER_ROTATION 1 is auto-rotate on, and isAvailableRotation follows it; with 0
        // the orientation also counts as locked.
        Settings.System.putInt(activity.getContentResolver(), Settings.System.ACCELEROMETER_ROTATION, 1);
        assertTrue(bij.isAvailableRotation());
        Settings.System.putInt(activity.getContentResolver(), Settings.System.ACCELEROMETER_ROTATION, 0);
        assertFalse(bij.isAvailableRotation());
        assertTrue(OrientationUtils.isLockedOrientaton(activity));
    }

    @Test
    public void orientationLocksAndUnlocks() {
        shadowOf(activity.getWindowManager().getDefaultDisplay()).setRotation(Surface.ROTATION_180);
        OrientationUtils.lockOrientation(activity);
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT, activity.getRequestedOrientation());
        // portrait at 90 degrees: a device whose natural orientation is landscape, held upside down
        shadowOf(activity.getWindowManager().getDefaultDisplay()).setRotation(Surface.ROTATION_90);
        OrientationUtils.lockOrientation(activity);
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT, activity.getRequestedOrientation());
        // A landscape lock sets plain SCREEN_ORIENTATION_LANDSCAPE whatever the current rotation,
        // and unlocking hands the choice back as SCREEN_ORIENTATION_USER.
        OrientationUtils.lockOrientationLandscape(activity);
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, activity.getRequestedOrientation());
        OrientationUtils.unlockOrientation(activity);
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_USER, activity.getRequestedOrientation());
    }

    @Test
    public void deviceIds() {
        // Android 10 and later refuse the telephony ids to a normal app
        shadowOf(telephony()).setReadPhoneStatePermission(false);
        // Without the phone-state permission all three telephony ids come back null rather than
        // throwing.
        assertNull(bij.getDeviceId());
        assertNull(bij.getIMEI());
        assertNull(bij.getSIMSerial());
        shadowOf(telephony()).setReadPhoneStatePermission(true);
        // Both the telephony shadow's own flag and the app's granted permission are set before the
        // ids are expected.
        shadowOf(activity.getApplication()).grantPermissions("android.permission.READ_PHONE_STATE");
        shadowOf(telephony()).setDeviceId("355000000000001");
        shadowOf(telephony()).setSimSerialNumber("8981100000000000001");
        // WifiInfo is made through Shadow.newInstanceOf and its MAC set on the shadow, then
        // installed on the application-context WifiManager that getMacAddress reads.
        WifiInfo wifi = Shadow.newInstanceOf(WifiInfo.class);
        ((ShadowWifiInfo) Shadow.extract(wifi)).setMacAddress("AA:BB:CC:DD:EE:FF");
        shadowOf((WifiManager) activity.getApplicationContext().getSystemService(Context.WIFI_SERVICE)).setConnectionInfo(wifi);
        Settings.Secure.putString(activity.getContentResolver(), Settings.Secure.ANDROID_ID, "a1b2c3");
        // Build.SERIAL is a static final field, so ReflectionHelpers overwrites it for
        // getDeviceSerial.
        ReflectionHelpers.setStaticField(Build.class, "SERIAL", "SERIAL01");

        assertEquals("355000000000001", bij.getDeviceId());
        // getIMEI returns the same value as getDeviceId.
        assertEquals("355000000000001", bij.getIMEI());
        assertEquals("8981100000000000001", bij.getSIMSerial());
        assertEquals("8981100000000000001", Identifier.getSimID(activity));
        assertEquals("AA:BB:CC:DD:EE:FF", bij.getMacAddress());
        String originalId = bij.getOriginalUniqueId();
        assertEquals(32, originalId.length());
        assertEquals("a1b2c3", bij.getAndroidID());
        assertEquals("SERIAL01", bij.getDeviceSerial());
        // No subscriber id is set on the shadow, and the plugin passes that on as null.
        assertNull(bij.getIMSI());
        Settings.Secure.putString(activity.getContentResolver(), Settings.Secure.ANDROID_ID, "d4e5f6");
        // Changing ANDROID_ID changes the 32-character value, so it depends on ANDROID_ID.
        assertNotEquals(originalId, bij.getOriginalUniqueId());
    }

    @Test
    public void simIdPlaceholders() {
        shadowOf(telephony()).setSimSerialNumber(null);
        shadowOf(activity.getApplication()).grantPermissions("android.permission.READ_PHONE_STATE");
        // With permission but no serial getSimID answers nineteen zeros, without permission
        // nineteen nines, the same length as the real serial used above.
        assertEquals("0000000000000000000", Identifier.getSimID(activity));
        shadowOf(telephony()).setReadPhoneStatePermission(false);
        assertEquals("9999999999999999999", Identifier.getSimID(activity));
    }

    @Test
    public void installationUuidStaysUntilDeleted() {
        String first = bij.getInstallationUUID();
        assertEquals(first, bij.getInstallationUUID());
        // The UUID stays the same across calls until deleteInstallationUUID, after which a new one
        // is made and then kept in turn.
        bij.deleteInstallationUUID();
        String second = bij.getInstallationUUID();
        assertNotEquals(first, second);
        assertEquals(second, bij.getInstallationUUID());
    }

    @Test
    public void installationUuidReplacesAStoredValueOfTheWrongType() {
        // The preferences file Identifier gets a String under the MSB key where a long belongs;
        // getInstallationUUID must still answer, and answer the same value twice.
        activity.getSharedPreferences("Identifier", Context.MODE_PRIVATE).edit()
                .putString("InstallationUUID_MSB", "x").putLong("InstallationUUID_LSB", 1L).commit();
        String uuid = bij.getInstallationUUID();
        assertEquals(uuid, bij.getInstallationUUID());
    }

    @Test
    public void vibrate() {
        // The duration passes through unchanged: 300 ms asked, 300 ms on the vibrator shadow.
        bij.vibrate(300);
        Vibrator vibrator = (Vibrator) activity.getSystemService(Context.VIBRATOR_SERVICE);
        assertTrue(shadowOf(vibrator).isVibrating());
        assertEquals(300, shadowOf(vibrator).getMilliseconds());
    }

    @Test
    public void notificationState() {
        assertTrue(bij.isEnableRemoteNotification());
        shadowOf((NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE)).setNotificationsEnabled(false);
        // isEnableRemoteNotification follows NotificationManager's enabled state, true by default
        // here.
        assertFalse(bij.isEnableRemoteNotification());
        bij.enableRemoteNotification(true);
        // After enabling, the token is still the empty string in this environment.
        assertEquals("", bij.getRemoteNotificationToken());
    }

    @Test
    public void appAndScreenInfo() {
        ShadowDisplay display = shadowOf(activity.getWindowManager().getDefaultDisplay());
        display.setRealWidth(1080);
        display.setRealHeight(2400);
        assertEquals("com.norvevan.bijunityplugin", bij.getPackageName());
        assertEquals("BIJUnity", bij.getApplicationName());
        assertEquals("1.0", bij.getPackageVersion());
        assertEquals(Build.VERSION.RELEASE, bij.getOSVersion());
        // Robolectric's SystemClock stands still unless advanced, so two reads in a row match
        // exactly.
        assertEquals(SystemClock.elapsedRealtime(), bij.ElapsedRealtime());
        // Width goes in the high bits and height in the low 16: 1080 << 16 is 70778880, or 2400
        // gives 70781280.
        assertEquals((1080L << 16) | 2400, bij.ScreenSize());
    }

    @Test
    public void otherApps() {
        assertTrue(bij.checkInstalledPackage("com.example.other"));
        // runInstalledPackage starts the named class as an activity and answers true; a missing
        // package with an empty class name answers false and starts nothing.
        assertTrue(bij.runInstalledPackage("com.example.other", "com.example.other.Main"));
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals("com.example.other.Main", started.getComponent().getClassName());
        assertFalse(bij.runInstalledPackage("com.example.missing", ""));
    }

    @Test
    public void inputLockRefusesKeysThenRestores() throws Exception {
        KeyEvent back = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK);
        // Back is handled, true, while input is enabled.
        assertTrue(activity.onKeyDown(KeyEvent.KEYCODE_BACK, back));
        BIJUnity.enableInput(false, 200);
        assertFalse(BIJUnity.isInputEnabled());
        // During the 200 ms lock both key down and key up answer false.
        assertFalse(activity.onKeyDown(KeyEvent.KEYCODE_BACK, back));
        assertFalse(activity.onKeyUp(KeyEvent.KEYCODE_BACK, back));
        // Polls up to 100 times 20 ms, two seconds, for the lock to lift by itself.
        for (int i = 0; i < 100 && !BIJUnity.isInputEnabled(); i++) {
            Thread.sleep(20);
        }
        assertTrue(activity.onKeyDown(KeyEvent.KEYCODE_BACK, back));

        // overlapping locks: the longer, later one holds, then input comes back
        BIJUnity.enableInput(false, 100);
        BIJUnity.enableInput(false, 600);
        // At 300 ms the 100 ms lock is long over, so input still being off proves its expiry did
        // not turn input back on early.
        Thread.sleep(300);
        assertFalse(BIJUnity.isInputEnabled());
        for (int i = 0; i < 100 && !BIJUnity.isInputEnabled(); i++) {
            Thread.sleep(20);
        }
        assertTrue(BIJUnity.isInputEnabled());
    }

    @Test
    public void performanceTraceLogsItsTimeOnce() {
        // Starting the same trace twice and stopping it twice still logs one line under
        // FirebasePerformance.
        bij.StartTraceFirebasePerformance("level_load");
        bij.StartTraceFirebasePerformance("level_load");
        // SystemClock.sleep advances Robolectric's clock by exactly 25 ms, so the logged time is
        // at least 25.
        SystemClock.sleep(25);
        bij.StopTraceFirebasePerformance("level_load");
        bij.StopTraceFirebasePerformance("level_load");
        assertEquals(1, ShadowLog.getLogsForTag("FirebasePerformance").size());
        // The pattern takes 25 to 29, 30 to 99, or three or more digits, so any time of 25 ms or
        // more passes.
        assertTrue(ShadowLog.getLogsForTag("FirebasePerformance").get(0).msg.matches("Trace level_load: (2[5-9]|[3-9]\\d|\\d{3,}) ms"));
    }

    @Test
    public void pluginDefaults() {
        PluginDefaults defaults = PluginDefaults.getInstance(activity);
        // The app name doubles as the default title, with OK and Cancel as the button texts.
        assertEquals("BIJUnity", defaults.getAppName());
        assertEquals("BIJUnity", defaults.getTitle());
        assertEquals("OK", defaults.getOk());
        assertEquals("Cancel", defaults.getCancel());
        assertNotNull(defaults.getAppIcon());
        assertNotNull(defaults.getAppIconBitmap());
        assertNotEquals(PluginDefaults.RESID_NONE, PluginDefaults.getResourceIdentifier(activity, "notify_icon", PluginDefaults.Type.DRAWABLE));
        assertEquals("There was an issue with sign-in, please try again later.",
                PluginDefaults.getString(activity, "gamehelper_unknown_error"));
    }

    @Test
    public void pluginDefaultsFallBackForMissingNames() {
        // A missing string gives the default passed in, or the empty string without one; missing
        // drawables and large icons give null.
        assertEquals("fallback", PluginDefaults.getString(activity, "no_such_string", "fallback"));
        assertEquals("", PluginDefaults.getString(activity, "no_such_string"));
        assertNull(PluginDefaults.getDrawable(activity, "no_such_drawable"));
        assertNull(PluginDefaults.getInstance(activity).getAppLargeIconBitmap("no_such_drawable"));
    }
}
