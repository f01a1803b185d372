package systems.prirovik.paydaylife;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;

import org.json.JSONArray;
import org.json.JSONObject;

// Shared state for the widget, alarm receiver and plugin. JS stores readable widget/reminder JSON here;
// Android owns delivery times.
final class PaydayStore {

    static final String PREFS = "payday_phone";
    static final String KEY_WIDGET = "widget";
    static final String KEY_REMINDERS = "reminders";

    static final String CHANNEL = "reminders";
    static final String ACTION_ALARM = "systems.prirovik.paydaylife.REMINDER";
    static final String EXTRA_ACTION = "systems.prirovik.paydaylife.ACTION";

    // Due reminders older than this are dropped instead of posted.
    private static final long STALE_MS = 12L * 60 * 60 * 1000;

    private PaydayStore() {}

    static SharedPreferences prefs(Context c) {
        // The application context keeps these prefs independent of whichever component asks.
        return c.getApplicationContext().getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    /**
     * Missing or unparsable JSON yields an empty object instead of an exception.
     */
    static JSONObject widget(Context c) {
        try {
            return new JSONObject(prefs(c).getString(KEY_WIDGET, "{}"));
        } catch (Exception e) {
            return new JSONObject();
        }
    }

    static JSONArray reminders(Context c) {
        try {
            return new JSONArray(prefs(c).getString(KEY_REMINDERS, "[]"));
        } catch (Exception e) {
            return new JSONArray();
        }
    }

    // Saves the widget snapshot and reminders, then re-arms the alarm.
    static synchronized void save(Context c, JSONObject widget, JSONArray reminders) {
        SharedPreferences.Editor ed = prefs(c).edit();
        if (widget != null) ed.putString(KEY_WIDGET, widget.toString());
        if (reminders != null) ed.putString(KEY_REMINDERS, reminders.toString());
        // apply updates the in-memory prefs at once, so the reads that follow already see the new
        // values.
        ed.apply();
        scheduleNext(c, reminders != null ? reminders : reminders(c));
    }

    // Posts every reminder whose time has arrived, prunes it and arms the next one. The caller owns goAsync.
    static synchronized void fireDue(Context c) {
        long now = System.currentTimeMillis();
        JSONArray all = reminders(c);
        JSONArray keep = new JSONArray();
        for (int i = 0; i < all.length(); i++) {
            JSONObject r = all.optJSONObject(i);
            if (r == null) continue;
            long at = r.optLong("at", 0);
            // Reminders due within the next 30 seconds are handled in this pass instead of arming
            // another alarm for them.
            if (at <= now + 30_000) {
                // Example: due 2 hours ago is posted, due 13 hours ago is dropped.
                if (now - at < STALE_MS) post(c, r);   // stale = never delivered, silently drop
            } else {
                keep.put(r);
            }
        }
        // Every handled reminder is removed, whether it was posted, dropped or blocked.
        prefs(c).edit().putString(KEY_REMINDERS, keep.toString()).apply();
        scheduleNext(c, keep);
        // The widget text depends on today's date; refresh it.
        PaydayWidget.refreshAll(c);
    }

    private static PendingIntent alarmIntent(Context c) {
        // A fixed request code and action give the same PendingIntent every time, so arming
        // replaces the previous alarm and cancel removes it.
        Intent i = new Intent(c, ReminderReceiver.class).setAction(ACTION_ALARM);
        return PendingIntent.getBroadcast(c, 0, i,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    }

    // Arms one wake-up for the earliest pending reminder, or cancels it. One alarm is the whole engine:
    // it chains through the list, so a month of reminders never needs a month of alarms.
    static void scheduleNext(Context c, JSONArray reminders) {
        AlarmManager am = (AlarmManager) c.getSystemService(Context.ALARM_SERVICE);
        if (am == null) return;
        PendingIntent pi = alarmIntent(c);
        long next = Long.MAX_VALUE;
        for (int i = 0; i < reminders.length(); i++) {
            JSONObject r = reminders.optJSONObject(i);
            // A missing "at" counts as Long.MAX_VALUE, the same as no reminder.
            if (r != null) next = Math.min(next, r.optLong("at", Long.MAX_VALUE));
        }
        if (next == Long.MAX_VALUE) {
            am.cancel(pi);
            return;
        }
        // An overdue reminder fires about a second from now instead.
        next = Math.max(next, System.currentTimeMillis() + 1000);
        // Inexact alarm: needs no exact-alarm permission.
        am.setAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, next, pi);
    }

    static void ensureChannel(Context c) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return;
        NotificationManager nm = (NotificationManager) c.getSystemService(Context.NOTIFICATION_SERVICE);
        // Returns early once the channel exists, so later changes to its name, importance or
        // visibility here never reach an existing channel.
        if (nm == null || nm.getNotificationChannel(CHANNEL) != null) return;
        NotificationChannel ch = new NotificationChannel(CHANNEL,
                c.getString(R.string.reminders_channel), NotificationManager.IMPORTANCE_DEFAULT);
        ch.setDescription(c.getString(R.string.reminders_channel_about));
        ch.setLockscreenVisibility(Notification.VISIBILITY_PRIVATE);
        nm.createNotificationChannel(ch);
    }

    // The tap target for both notifications and widget clicks.
    static PendingIntent openApp(Context c, String action, int requestCode) {
        Intent i = new Intent(c, MainActivity.class)
                .setAction(Intent.ACTION_MAIN)
                .addCategory(Intent.CATEGORY_LAUNCHER)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        if (action != null) i.putExtra(EXTRA_ACTION, action);
        return PendingIntent.getActivity(c, requestCode, i,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    }

    private static void post(Context c, JSONObject r) {
        // With notifications off nothing is posted, yet fireDue still removes the reminder.
        if (!NotificationManagerCompat.from(c).areNotificationsEnabled()) return;
        ensureChannel(c);
        // The same hash serves as notification id and tap request code; reminders with equal ids
        // replace each other.
        int id = r.optString("id", "").hashCode();
        String title = r.optString("title", c.getString(R.string.app_name));
        String text = r.optString("text", "");
        // Generic lock-screen wording; the reminder text itself stays private.
        Notification hidden = new NotificationCompat.Builder(c, CHANNEL)
                .setSmallIcon(R.drawable.ic_stat_payday)
                .setContentTitle(c.getString(R.string.app_name))
                .setContentText(c.getString(R.string.reminder_public))
                .build();
        Notification n = new NotificationCompat.Builder(c, CHANNEL)
                .setSmallIcon(R.drawable.ic_stat_payday)
                .setContentTitle(title)
                .setContentText(text)
                .setStyle(new NotificationCompat.BigTextStyle().bigText(text))
                .setColor(c.getResources().getColor(R.color.colorPrimary))
                .setVisibility(NotificationCompat.VISIBILITY_PRIVATE)
                .setPublicVersion(hidden)
                .setAutoCancel(true)
                .setContentIntent(openApp(c, r.optString("action", "home"), id))
                .build();
        try {
            // SecurityException is possible if the user revokes POST_NOTIFICATIONS mid-flight; harmless.
            NotificationManagerCompat.from(c).notify(id, n);
        } catch (SecurityException ignored) {}
    }
}
