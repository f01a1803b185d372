/*
 * Checks what happens when the armed reminder alarm fires. Reminders are written straight into
 * PaydayStore, and the alarm broadcast is delivered through AppHost. The test then inspects the
 * posted notifications, the remaining stored list and the next armed alarm. now is read when each
 * test instance is created, so the reminder times are relative to the test's start.
 */
package systems.prirovik.paydaylife;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;

import org.json.JSONArray;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNotificationManager;

@RunWith(RobolectricTestRunner.class)
public class ReminderReceiverTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private final ShadowNotificationManager notifications = shadowOf(app.getSystemService(NotificationManager.class));
    private final long now = System.currentTimeMillis();

    @Test
    public void alarmPostsDueRemindersDropsStaleOnesAndRearmsForTheNext() throws Exception {
        long tomorrow = now + 86_400_000;
        // pay is a minute overdue and gets posted, old is 13 hours overdue and is dropped
        // unposted, and next is a day ahead and stays.
        PaydayStore.save(app, null, new JSONArray("[{\"id\":\"pay\",\"at\":" + (now - 60_000)
                + ",\"title\":\"Payday\",\"text\":\"Rent goes out today\",\"action\":\"payday\"},"
                + "{\"id\":\"old\",\"at\":" + (now - 13 * 3_600_000) + ",\"title\":\"Old\"},"
                + "{\"id\":\"next\",\"at\":" + tomorrow + "}]"));
        AppHost.deliverAlarm(app);

        assertEquals(1, notifications.size());
        Notification n = notifications.getAllNotifications().get(0);
        assertEquals("Payday", n.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Rent goes out today", n.extras.getString(Notification.EXTRA_TEXT));
        // The notification is private, so the lock screen shows the reminder_public text instead
        // of the title and text.
        assertEquals(Notification.VISIBILITY_PRIVATE, n.visibility);
        assertEquals(app.getString(R.string.reminder_public), n.publicVersion.extras.getString(Notification.EXTRA_TEXT));
        Intent tap = shadowOf(n.contentIntent).getSavedIntent();
        assertEquals(MainActivity.class.getName(), tap.getComponent().getClassName());
        // Tapping the notification opens MainActivity with the reminder's own action extra.
        assertEquals("payday", tap.getStringExtra(PaydayStore.EXTRA_ACTION));

        assertEquals("next", PaydayStore.reminders(app).getJSONObject(0).getString("id"));
        assertEquals(1, PaydayStore.reminders(app).length());
        // After delivery, the alarm is armed again at next's time.
        assertEquals(tomorrow, shadowOf(app.getSystemService(AlarmManager.class)).peekNextScheduledAlarm().triggerAtTime);
    }

    @Test
    public void withNotificationsOffTheDueReminderIsDroppedUnposted() throws Exception {
        notifications.setNotificationsEnabled(false);
        // The reminder is due exactly now, yet with notifications off it is still removed from the
        // store.
        PaydayStore.save(app, null, new JSONArray("[{\"id\":\"pay\",\"at\":" + now + "}]"));
        AppHost.deliverAlarm(app);
        assertEquals(0, notifications.size());
        assertEquals(0, PaydayStore.reminders(app).length());
    }
}
