/*
 * Checks the storage, memory and diagnostic readings BIJUnity offers, using StatFs,
 * ActivityManager and battery broadcast shadows, plus the periodic logging turned on by the
 * register calls and off by the matching unregister calls.
 */
package com.norvevan.bijunityplugin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.os.BatteryManager;

import org.junit.Test;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowStatFs;

/** Storage, memory and diagnostics (MemoryMonitor, DiagnosticMonitor). */
public class MonitorTest extends PluginTestBase {
    @Test
    public void freeDiskSpace() {
        ShadowStatFs.registerStats("/data/game", 100, 20, 10);
        // registerStats takes block count, free blocks and available blocks; the result is the
        // third, 10, times BLOCK_SIZE, so available blocks are what count.
        assertEquals(10.0 * ShadowStatFs.BLOCK_SIZE, bij.getFreeDiskSpace("/data/game"), 0);
    }

    @Test
    public void systemUsedMemoryInMegabytes() {
        ActivityManager.MemoryInfo info = new ActivityManager.MemoryInfo();
        info.totalMem = 3L << 30;
        info.availMem = 1L << 30;
        shadowOf((ActivityManager) activity.getSystemService(Context.ACTIVITY_SERVICE)).setMemoryInfo(info);
        // 3 GiB total minus 1 GiB available leaves 2 GiB used, reported in megabytes as 2048.
        assertEquals(2048f, bij.getSystemUsedMemory(), 0);
    }

    @Test
    public void memoryStatsAreLoggedOnceAndWhileRegistered() throws Exception {
        bij.NativeGC();
        bij.showMemoryStats();
        assertEquals(1, ShadowLog.getLogsForTag("BIJ_MM").size());
        // showMemoryStats logs one line under BIJ_MM with five tab-separated fields.
        assertEquals(5, ShadowLog.getLogsForTag("BIJ_MM").get(0).msg.split("\t").length);

        bij.registerMemoryStats("GameMemory", 10);
        // With a 10 ms interval the loop waits up to about a second for three lines under the
        // chosen tag.
        for (int i = 0; i < 100 && ShadowLog.getLogsForTag("GameMemory").size() < 3; i++) {
            Thread.sleep(10);
        }
        bij.unregisterMemoryStats();
        int logged = ShadowLog.getLogsForTag("GameMemory").size();
        assertTrue(logged >= 3);
        Thread.sleep(50);
        // After unregisterMemoryStats no further line appears within 50 ms, so the periodic
        // logging has stopped.
        assertEquals(logged, ShadowLog.getLogsForTag("GameMemory").size());
    }

    @Test
    public void diagnosticsFollowTheBatteryWhileRegistered() throws Exception {
        bij.registerDiagnostic(10);
        // A battery level of 57 with no scale extra reads back as 0.57.
        activity.sendBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED).putExtra(BatteryManager.EXTRA_LEVEL, 57));
        ShadowLooper.idleMainLooper();
        assertEquals(0.57f, bij.getBatteryPower(), 1e-6);
        // Without a phone signal shadowed, the signal type is 0 and the strength 0.
        assertEquals(0, bij.getSignalType());
        assertEquals(0f, bij.getSignalStrength(), 0);

        bij.unregisterDiagnostic();
        activity.sendBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED).putExtra(BatteryManager.EXTRA_LEVEL, 12));
        ShadowLooper.idleMainLooper();
        // After unregisterDiagnostic the level 12 broadcast is ignored and the reading stays 0.57.
        assertEquals(0.57f, bij.getBatteryPower(), 1e-6);
    }
}
