package systems.prirovik.paydaylife;

import android.content.Intent;
import android.os.Build;
import android.provider.Settings;

import androidx.core.app.NotificationManagerCompat;

import com.getcapacitor.JSArray;
import com.getcapacitor.JSObject;
import com.getcapacitor.PermissionState;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;
import com.getcapacitor.annotation.Permission;
import com.getcapacitor.annotation.PermissionCallback;

import org.json.JSONArray;
import org.json.JSONObject;

// Bridge between the web app, the home-screen widget and the reminder alarm system.
@CapacitorPlugin(
        name = "PrirovikPayday",
        permissions = {
                @Permission(strings = {"android.permission.POST_NOTIFICATIONS"}, alias = "notifications")
        }
)
public class PaydayPlugin extends Plugin {

    // The last action picked up by MainActivity, not a broadcast: JS can ask for it during its own startup.
    private static String pendingAction;

    // Only the latest action is kept; a new tap overwrites one JS has not taken yet. Access is
    // synchronized because MainActivity and plugin calls may run on different threads.
    static synchronized void setPendingAction(String action) {
        pendingAction = action;
    }
    // Clearing on read means each action is handed out once; a second take returns null.
    private static synchronized String takePendingAction() {
        String a = pendingAction;
        pendingAction = null;
        return a;
    }

    // ---- State pushed down from the web app -------------------------------

    // Receives the widget snapshot and the upcoming reminders in one shot; bounds their count and text length.
    @PluginMethod
    public void update(PluginCall call) {
        try {
            JSObject widget = call.getObject("widget", new JSObject());
            JSArray incoming = call.getArray("reminders", new JSArray());
            JSONArray reminders = new JSONArray();
            // Only the first 60 entries are examined, and skipped entries count toward them: with
            // 70 entries, indices 60 to 69 are never looked at.
            for (int i = 0; i < incoming.length() && i < 60; i++) {
                JSONObject r = incoming.optJSONObject(i);
                // Non-objects and entries with a missing or non-positive "at" are dropped.
                if (r == null || r.optLong("at", 0) <= 0) continue;
                JSONObject item = new JSONObject();
                // The default id comes from the index in the incoming array, e.g. "r3". The id's
                // hashCode becomes the notification id and tap request code, so equal ids replace
                // each other.
                item.put("id", cut(r.optString("id", "r" + i), 80));
                item.put("at", r.optLong("at"));
                item.put("title", cut(r.optString("title", ""), 120));
                item.put("text", cut(r.optString("text", ""), 300));
                item.put("action", cut(r.optString("action", "home"), 20));
                reminders.put(item);
            }
            // Replaces the stored list entirely and re-arms the alarm; an empty array cancels it.
            PaydayStore.save(getContext(), widget, reminders);
            PaydayWidget.refreshAll(getContext());
            call.resolve();
        } catch (Exception e) {
            call.reject("Couldn't update the widget and reminders", e);
        }
    }

    // JS calls this to pick up an action delivered by a notification or widget tap.
    @PluginMethod
    public void takeAction(PluginCall call) {
        JSObject out = new JSObject();
        String action = takePendingAction();
        // The "action" key is left out when nothing is pending.
        if (action != null) out.put("action", action);
        call.resolve(out);
    }

    // ---- Notification permission ----

    @PluginMethod
    public void allowNotifications(PluginCall call) {
        // The runtime notification permission only exists from Android 13; older versions go
        // straight to the enabled check.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU
                && getPermissionState("notifications") != PermissionState.GRANTED) {
            requestPermissionForAlias("notifications", call, "onNotificationsAnswer");
            return;
        }
        resolveNotifications(call);
    }

    // This name must match the callback string passed at the request.
    @PermissionCallback
    private void onNotificationsAnswer(PluginCall call) {
        resolveNotifications(call);
    }

    // Reports areNotificationsEnabled, which is also false when the user switched notifications
    // off after granting.
    private void resolveNotifications(PluginCall call) {
        PaydayStore.ensureChannel(getContext());
        JSObject out = new JSObject();
        out.put("granted", NotificationManagerCompat.from(getContext()).areNotificationsEnabled());
        call.resolve(out);
    }

    // Notifications can be turned off after permission is granted; this opens the system settings for them.
    @PluginMethod
    public void openNotificationSettings(PluginCall call) {
        Intent intent = new Intent(Settings.ACTION_APP_NOTIFICATION_SETTINGS)
                .putExtra(Settings.EXTRA_APP_PACKAGE, getContext().getPackageName())
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        try {
            getContext().startActivity(intent);
        } catch (Exception ignored) { /* best effort only */ }
        // Resolves even when the settings screen could not be opened.
        call.resolve();
    }

    // Null gives ""; longer text is cut by char count, e.g. cut("abcdef", 4) is "abcd".
    private static String cut(String value, int max) {
        if (value == null) return "";
        return value.length() > max ? value.substring(0, max) : value;
    }
}
