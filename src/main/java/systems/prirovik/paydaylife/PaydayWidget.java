package systems.prirovik.paydaylife;

import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.view.View;
import android.widget.RemoteViews;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

import org.json.JSONObject;

// The home-screen card, rendered entirely from the last snapshot the app saved. The whole card is a tap
// target; once set up it also carries a Clock in/out button.
public class PaydayWidget extends AppWidgetProvider {

    @Override
    public void onUpdate(Context context, AppWidgetManager mgr, int[] ids) {
        RemoteViews views = build(context);   // one build, same card on every placed widget
        for (int id : ids) mgr.updateAppWidget(id, views);
    }

    /**
     * Does nothing when no widget is placed, so callers need not check.
     */
    static void refreshAll(Context c) {
        AppWidgetManager mgr = AppWidgetManager.getInstance(c);
        if (mgr == null) return;
        ComponentName cn = new ComponentName(c, PaydayWidget.class);
        int[] ids = mgr.getAppWidgetIds(cn);
        if (ids == null || ids.length == 0) return;
        RemoteViews views = build(c);
        for (int id : ids) mgr.updateAppWidget(id, views);
    }

    static String today() {
        // Locale.US keeps the format to fixed ASCII digits, matching the stored paydayDate for the
        // string comparison in build.
        return new SimpleDateFormat("yyyy-MM-dd", Locale.US).format(new Date());
    }

    // Whole calendar days from the device date to an ISO date.
    static String inDays(String iso) {
        try {
            Date d = new SimpleDateFormat("yyyy-MM-dd", Locale.US).parse(iso);
            Calendar now = Calendar.getInstance();
            Calendar then = Calendar.getInstance();
            then.setTime(d);
            // Both dates are set to noon so a 23- or 25-hour DST day still rounds to one day:
            // 23/24 is 0.96, rounding to 1.
            now.set(Calendar.HOUR_OF_DAY, 12);
            then.set(Calendar.HOUR_OF_DAY, 12);
            long days = Math.round((then.getTimeInMillis() - now.getTimeInMillis()) / 86_400_000d);
            if (days == 0) return "today";
            if (days == 1) return "tomorrow";
            return "in " + days + " days";
        } catch (Exception e) {
            // An unparsable date leaves the suffix empty.
            return "";
        }
    }

    /**
     * Builds the card from the saved snapshot keys setUp, paydayDate, payday, amount, week, clock
     * and clockedIn.
     */
    static RemoteViews build(Context c) {
        RemoteViews v = new RemoteViews(c.getPackageName(), R.layout.widget_payday);
        JSONObject s = PaydayStore.widget(c);

        // The row opens the app; the inner clock button overrides this with its own (more specific) target.
        v.setOnClickPendingIntent(R.id.widget_root, PaydayStore.openApp(c, "home", 1));

        if (!s.optBoolean("setUp", false)) {
            v.setTextViewText(R.id.widget_payday, c.getString(R.string.widget_open_first));
            v.setViewVisibility(R.id.widget_amount, View.GONE);
            v.setViewVisibility(R.id.widget_week, View.GONE);
            v.setViewVisibility(R.id.widget_clock, View.GONE);
            v.setViewVisibility(R.id.widget_button, View.GONE);
            return v;    // nothing to show before the app is set up
        }

        String date = s.optString("paydayDate", "");
        // Fixed-width yyyy-MM-dd strings sort in date order, so a string comparison detects a
        // payday already past.
        if (date.isEmpty() || date.compareTo(today()) < 0) {
            // No upcoming payday known: ask the user to open the app so it can update the snapshot.
            v.setTextViewText(R.id.widget_payday, c.getString(R.string.widget_open_update));
            v.setViewVisibility(R.id.widget_amount, View.GONE);
        } else {
            // "payday" is the display label; the raw date is used when it is missing.
            v.setTextViewText(R.id.widget_payday, "Next payday "
                    + s.optString("payday", date) + " · " + inDays(date));
            v.setTextViewText(R.id.widget_amount, s.optString("amount", ""));
            v.setViewVisibility(R.id.widget_amount, View.VISIBLE);
        }

        String week = s.optString("week", "");
        v.setTextViewText(R.id.widget_week, week);
        v.setViewVisibility(R.id.widget_week, week.isEmpty() ? View.GONE : View.VISIBLE);

        String clock = s.optString("clock", "");
        v.setTextViewText(R.id.widget_clock, clock);
        v.setViewVisibility(R.id.widget_clock, clock.isEmpty() ? View.GONE : View.VISIBLE);

        boolean clockedIn = s.optBoolean("clockedIn", false);
        v.setTextViewText(R.id.widget_button,
                c.getString(clockedIn ? R.string.widget_clock_out : R.string.widget_clock_in));
        // No broadcasts: open the app and let it perform the clock-in/out itself.
        v.setOnClickPendingIntent(R.id.widget_button,
                PaydayStore.openApp(c, clockedIn ? "clock-out" : "clock-in", clockedIn ? 3 : 2));
        v.setViewVisibility(R.id.widget_button, View.VISIBLE);
        return v;
    }
}
