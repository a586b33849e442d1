/*
 * Covers local notifications from scheduling to display: scheduleLocalNotification sets an
 * RTC_WAKEUP alarm and a row in AlarmDatabase, a fired alarm shows the notification under the same
 * id and drops the row, and the cancel calls clear alarms, rows and shown notifications. The last
 * test drives AlarmDatabase directly.
 */
package com.norvevan.bijunityplugin;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowLooper;

import java.util.Arrays;

/** scheduleLocalNotification, the fired alarm through AlarmReceiver, cancelling, and AlarmDatabase. */
public class LocalNotificationTest extends PluginTestBase {
    private ShadowAlarmManager alarms() {
        return shadowOf((AlarmManager) activity.getSystemService(Context.ALARM_SERVICE));
    }

    private NotificationManager notifications() {
        return (NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE);
    }

    /** Fires every alarm that is still set, as AlarmManager does when their time comes. */
    private void fireAlarms() {
        for (ShadowAlarmManager.ScheduledAlarm alarm : alarms().getScheduledAlarms()) {
            alarms().fireAlarm(alarm);
        }
        // Idling the main looper delivers the broadcasts the fired alarms sent, so notifications
        // exist before the test checks them.
        ShadowLooper.idleMainLooper();
    }

    private boolean isAlarmed(int id) {
        // A fresh AlarmDatabase per check, closed in finally, reads the rows the plugin wrote.
        AlarmDatabase db = new AlarmDatabase(activity);
        try {
            return db.isAlarmed(id);
        } finally {
            db.close();
        }
    }

    @Test
    public void scheduledAlarmShowsItsNotificationWhenItFires() {
        long now = System.currentTimeMillis();
        bij.scheduleLocalNotification(7, "Your stamina is full", "Stamina", 3600, "app_icon");
        ShadowAlarmManager.ScheduledAlarm alarm = alarms().peekNextScheduledAlarm();
        assertEquals(AlarmManager.RTC_WAKEUP, alarm.type);
        // 3600 seconds becomes now plus 3,600,000 ms; 5 seconds of slack covers the time between
        // the two clock reads.
        assertTrue(Math.abs(alarm.triggerAtTime - (now + 3600_000)) < 5000);
        assertTrue(isAlarmed(7));

        fireAlarms();

        Notification shown = shadowOf(notifications()).getNotification(7);
        assertEquals("Stamina", shown.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Your stamina is full", shown.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        // The small icon is the notify_icon drawable, although app_icon was the name passed in;
        // that name feeds the large icon checked next.
        assertEquals(PluginDefaults.getResourceIdentifier(activity, "notify_icon", PluginDefaults.Type.DRAWABLE),
                shown.getSmallIcon().getResId());
        assertNotNull(shown.getLargeIcon());
        // Showing the notification removes its row.
        assertFalse(isAlarmed(7));
    }

    @Test
    public void cancelledOrEmptyNotificationsShowNothing() {
        bij.scheduleLocalNotification(8, "Come back", "Game", 60, null);
        bij.scheduleLocalNotification(9, "", "Game", 60, null);
        // Cancelling 8 removes both its row and its alarm, so only 9's alarm is left.
        bij.cancelLocalNotification(8);
        assertFalse(isAlarmed(8));

        assertEquals(1, alarms().getScheduledAlarms().size());
        fireAlarms();
        // Notification 9 has an empty message: its alarm fires but nothing is shown, and its row
        // stays.
        assertEquals(0, shadowOf(notifications()).size());
        assertTrue(isAlarmed(9));
    }

    @Test
    public void cancelAllClearsAlarmsAndShownNotifications() {
        bij.scheduleLocalNotification(1, "One", "Game", 60, "");
        bij.scheduleLocalNotification(2, "Two", "Game", 120, "");
        fireAlarms();
        bij.scheduleLocalNotification(3, "Three", "Game", 180, "");
        // 1 and 2 have fired and are shown; 3 is still pending.
        assertEquals(2, shadowOf(notifications()).size());

        // cancelAllLocalNotification removes the shown notifications, the pending row and the
        // pending alarm together.
        bij.cancelAllLocalNotification();
        assertEquals(0, shadowOf(notifications()).size());
        assertFalse(isAlarmed(3));
        assertNull(alarms().peekNextScheduledAlarm());
    }

    @Test
    public void alarmDatabaseRows() {
        AlarmDatabase db = new AlarmDatabase(activity);
        try {
            assertTrue(db.insertAlarm(3, 1000L));
            assertTrue(db.insertAlarm(4, 2000L));
            // A second insert for id 3 answers false when the flag is false and true, replacing
            // the row, when it is true; ids stay unique, so the query finds 3 and 4 once each.
            assertFalse(db.insertAlarm(3, 3000L, false));
            assertTrue(db.insertAlarm(3, 4000L, true));
            int[] ids = db.queryAllAlarm();
            Arrays.sort(ids);
            assertArrayEquals(new int[] { 3, 4 }, ids);
            // deleteAlarm returns the number of rows removed: 1, then 0 once the row is gone.
            assertEquals(1, db.deleteAlarm(3));
            assertEquals(0, db.deleteAlarm(3));
            db.deleteAllAlarm();
            assertEquals(0, db.queryAllAlarm().length);
        } finally {
            db.close();
        }
    }
}
