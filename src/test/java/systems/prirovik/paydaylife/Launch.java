/*
 * Drives a full app launch under Robolectric and prints the results instead of asserting them. A
 * home-screen card is created before the activity starts, and each calls-file line is posted with
 * AppHost and echoed with its bridge reply. The card's text fields and the next armed alarm are
 * then read back. If an alarm is armed, it is delivered, so the notifications the receiver posts
 * are printed too.
 */
package systems.prirovik.paydaylife;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.appwidget.AppWidgetManager;
import android.view.View;
import android.widget.TextView;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Date;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAppWidgetManager;

// Starts the app as Android does, with one card on the home screen, plays the page's part from the
// calls file (-Dcalls, one bridge message a line; -Daction for a tapped action) and prints what the
// user would see. Asserts nothing; run it with -Dtest=Launch.
@RunWith(RobolectricTestRunner.class)
public class Launch {

    @Test
    public void run() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        ShadowAppWidgetManager widgets = shadowOf(AppWidgetManager.getInstance(app));
        // Creating the card before launch means it already exists for any widget update made
        // during launch or by the calls.
        int card = widgets.createWidget(PaydayWidget.class, R.layout.widget_payday);
        // Without -Daction, the launch intent carries no action extra.
        MainActivity activity = AppHost.launch(System.getProperty("action")).get();

        // Lines go in file order, and each waits for its own reply before the next is posted, so
        // later calls see the effects of earlier ones.
        for (String line : Files.readAllLines(Paths.get(System.getProperty("calls", "calls.jsonl")))) {
            // Blank lines, such as a trailing newline, are skipped rather than posted as empty
            // messages.
            if (line.isBlank()) continue;
            System.out.println("> " + line);
            // Each line must be a JSON object, because post splices the type and callbackId in
            // after the first brace; reply gives up after 1000 polls of about 10 ms, so about 10
            // s.
            System.out.println("< " + AppHost.reply(activity, AppHost.post(activity, line)));
        }

        System.out.println("Widget:");
        for (int id : new int[] {R.id.widget_payday, R.id.widget_amount, R.id.widget_week, R.id.widget_clock, R.id.widget_button}) {
            TextView view = widgets.getViewFor(card).findViewById(id);
            // A hidden view prints as (hidden) rather than whatever text it still holds.
            System.out.println("  " + app.getResources().getResourceEntryName(id) + ": "
                    + (view.getVisibility() == View.VISIBLE ? view.getText() : "(hidden)"));
        }

        ShadowAlarmManager alarms = shadowOf(app.getSystemService(AlarmManager.class));
        // The early return means deliverAlarm is never asked for an alarm that doesn't exist.
        if (alarms.peekNextScheduledAlarm() == null) {
            System.out.println("Alarm: none");
            return;
        }
        // triggerAtTime is in epoch milliseconds, printed in the JVM's default time zone.
        System.out.println("Alarm: " + new Date(alarms.peekNextScheduledAlarm().triggerAtTime));
        // Delivery waits until the ordered broadcast has finished, so the receiver's notifications
        // are posted before they are listed.
        AppHost.deliverAlarm(app);
        for (Notification n : shadowOf(app.getSystemService(NotificationManager.class)).getAllNotifications()) {
            System.out.println("Notification: " + n.extras.getString(Notification.EXTRA_TITLE)
                    + " | " + n.extras.getString(Notification.EXTRA_TEXT));
        }
    }
}
