/*
 * Exercises the PrirovikPayday plugin's update, allowNotifications and openNotificationSettings
 * methods through bridge messages. The tests then check the results in PaydayStore, the alarm
 * manager, the permission request and the started settings intent. The update test feeds a
 * deliberately messy reminder list to pin down which entries are kept, how long fields are trimmed
 * and which time arms the single alarm.
 */
package systems.prirovik.paydaylife;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static systems.prirovik.paydaylife.AppHost.call;

import android.Manifest;
import android.app.AlarmManager;
import android.app.NotificationManager;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.provider.Settings;

import org.json.JSONArray;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlarmManager;

@RunWith(RobolectricTestRunner.class)
public class PaydayPluginTest {

    @Test
    public void updateStoresTheSnapshotAndBoundedRemindersAndArmsTheEarliest() throws Exception {
        MainActivity activity = AppHost.launch(null).get();
        // One hour ahead, so soon is a future time.
        long soon = System.currentTimeMillis() + 3_600_000;
        // Index 0 is a valid reminder and index 1 sits at time 0. Index 2 is a bare string, and
        // index 3 has no id but has a 130-char title and a 310-char text.
        StringBuilder reminders = new StringBuilder("[{\"id\":\"soon\",\"at\":" + soon + "},{\"at\":0},\"note\",{\"at\":"
                + (soon + 60_000) + ",\"title\":\"" + "t".repeat(130) + "\",\"text\":\"" + "x".repeat(310) + "\"}");
        // Indexes 4 to 69 are empty objects, except index 65, a reminder a minute before soon. It
        // appears neither in the store nor in the alarm, so entries that deep are cut off.
        for (int i = 4; i < 70; i++) reminders.append(i == 65 ? ",{\"id\":\"late\",\"at\":" + (soon - 60_000) + "}" : ",{}");
        call(activity, "PrirovikPayday", "update",
                "{\"widget\":{\"setUp\":true,\"payday\":\"Fri 18\"},\"reminders\":" + reminders + "]}");

        assertEquals("Fri 18", PaydayStore.widget(activity).getString("payday"));
        JSONArray stored = PaydayStore.reminders(activity);
        // Only soon and index 3 survive; index 3 gets the id r3 from its position in the list.
        assertEquals(2, stored.length());
        assertEquals("soon", stored.getJSONObject(0).getString("id"));
        assertEquals("r3", stored.getJSONObject(1).getString("id"));
        // The 130-char title is trimmed to 120, and the 310-char text to 300.
        assertEquals(120, stored.getJSONObject(1).getString("title").length());
        assertEquals(300, stored.getJSONObject(1).getString("text").length());
        ShadowAlarmManager alarms = shadowOf(activity.getSystemService(AlarmManager.class));
        // One alarm covers the whole list, armed at the earliest kept time, soon.
        assertEquals(1, alarms.getScheduledAlarms().size());
        assertEquals(soon, alarms.peekNextScheduledAlarm().triggerAtTime);

        // An update with no reminders leaves nothing armed.
        call(activity, "PrirovikPayday", "update", "{\"reminders\":[]}");
        assertNull(alarms.peekNextScheduledAlarm());
    }

    @Test
    public void allowNotificationsAsksForThePermissionAndReportsWhetherTheyAreOn() {
        MainActivity activity = AppHost.launch(null).get();
        ShadowActivity shadow = shadowOf(activity);
        // post rather than call, since no reply exists until the permission result is fed back
        // below.
        String id = AppHost.post(activity, "{\"pluginId\":\"PrirovikPayday\",\"methodName\":\"allowNotifications\",\"options\":{}}");
        // Waits until the plugin, running on Capacitor's thread, has actually asked for the
        // permission.
        ShadowActivity.PermissionsRequest request = AppHost.await(shadow::getLastRequestedPermission);
        assertArrayEquals(new String[] {Manifest.permission.POST_NOTIFICATIONS}, request.requestedPermissions);

        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                new int[] {PackageManager.PERMISSION_GRANTED});
        assertTrue(AppHost.reply(activity, id).contains("\"granted\":true"));

        // With notifications switched off at the manager, the call reports granted false even
        // though the permission is held.
        shadowOf(activity.getSystemService(NotificationManager.class)).setNotificationsEnabled(false);
        assertTrue(call(activity, "PrirovikPayday", "allowNotifications", "{}").contains("\"granted\":false"));
    }

    @Test
    public void openNotificationSettingsOpensThisAppsScreen() {
        MainActivity activity = AppHost.launch(null).get();
        assertTrue(call(activity, "PrirovikPayday", "openNotificationSettings", "{}").contains("\"success\":true"));
        Intent settings = shadowOf(activity).getNextStartedActivity();
        assertEquals(Settings.ACTION_APP_NOTIFICATION_SETTINGS, settings.getAction());
        assertEquals(activity.getPackageName(), settings.getStringExtra(Settings.EXTRA_APP_PACKAGE));
    }
}
