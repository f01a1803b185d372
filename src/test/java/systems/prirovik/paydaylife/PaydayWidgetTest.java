/*
 * Checks what the home-screen card shows for different stored snapshots and where its button
 * leads. Each case saves a snapshot through PaydayStore, then creates a new card, which draws from
 * what was stored. text returns null for a hidden view, so visibility and content are checked in
 * one assert. Payday dates are built relative to today, so the past, today and tomorrow cases hold
 * on any run date.
 */
package systems.prirovik.paydaylife;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import java.text.SimpleDateFormat;
import java.util.Locale;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class PaydayWidgetTest {

    private final Application app = RuntimeEnvironment.getApplication();

    // Saves the snapshot as the app does, then places a card on the home screen.
    private View place(String snapshot) throws Exception {
        // Reminders are passed as null; only the widget snapshot matters to the card.
        PaydayStore.save(app, new JSONObject(snapshot), null);
        AppWidgetManager widgets = AppWidgetManager.getInstance(app);
        // The card is created after the save, so its first render already reflects this snapshot.
        return shadowOf(widgets).getViewFor(shadowOf(widgets).createWidget(PaydayWidget.class, R.layout.widget_payday));
    }

    private static String text(View card, int id) {
        TextView view = card.findViewById(id);
        return view.getVisibility() == View.VISIBLE ? view.getText().toString() : null;
    }

    private static String day(int fromToday) {
        // The long literal keeps fromToday times 86,400,000 ms from overflowing int; for example,
        // day(1) is tomorrow's date as yyyy-MM-dd in the default time zone.
        return new SimpleDateFormat("yyyy-MM-dd", Locale.US).format(System.currentTimeMillis() + fromToday * 86_400_000L);
    }

    @Test
    public void cardAsksToOpenTheAppUntilItHasAnUpcomingPayday() throws Exception {
        // An empty snapshot is not set up: only the open-first prompt shows, and every other field
        // is hidden.
        View card = place("{}");
        assertEquals(app.getString(R.string.widget_open_first), text(card, R.id.widget_payday));
        for (int id : new int[] {R.id.widget_amount, R.id.widget_week, R.id.widget_clock, R.id.widget_button}) {
            assertNull(text(card, id));
        }

        // Set up but with yesterday's payday, the card asks to open the app to update and hides
        // the amount, yet still shows the week.
        card = place("{\"setUp\":true,\"paydayDate\":\"" + day(-1) + "\",\"amount\":\"$900\",\"week\":\"32h\"}");
        assertEquals(app.getString(R.string.widget_open_update), text(card, R.id.widget_payday));
        assertNull(text(card, R.id.widget_amount));
        assertEquals("32h", text(card, R.id.widget_week));
    }

    @Test
    public void cardShowsTheNextPaydayAndAClockButtonThatOpensTheApp() throws Exception {
        View card = place("{\"setUp\":true,\"paydayDate\":\"" + day(1) + "\",\"payday\":\"Fri 18\","
                + "\"amount\":\"$1,240\",\"week\":\"32h this week\",\"clock\":\"Off the clock\",\"clockedIn\":false}");
        // The stored payday label is followed by a day word derived from paydayDate; day(1) gives
        // tomorrow.
        assertEquals("Next payday Fri 18 · tomorrow", text(card, R.id.widget_payday));
        assertEquals("$1,240", text(card, R.id.widget_amount));
        assertEquals("32h this week", text(card, R.id.widget_week));
        assertEquals("Off the clock", text(card, R.id.widget_clock));
        // clockedIn false labels the button Clock in.
        assertEquals("Clock in", text(card, R.id.widget_button));
        card.findViewById(R.id.widget_button).performClick();
        Intent open = shadowOf(app).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), open.getComponent().getClassName());
        // The tap opens MainActivity carrying the action extra that the activity hands to the
        // page.
        assertEquals("clock-in", open.getStringExtra(PaydayStore.EXTRA_ACTION));

        // day(0) gives today, and clockedIn true flips the button to Clock out.
        card = place("{\"setUp\":true,\"paydayDate\":\"" + day(0) + "\",\"payday\":\"Thu 17\",\"clockedIn\":true}");
        assertEquals("Next payday Thu 17 · today", text(card, R.id.widget_payday));
        assertEquals("Clock out", text(card, R.id.widget_button));
        card.findViewById(R.id.widget_button).performClick();
        assertEquals("clock-out", shadowOf(app).getNextStartedActivity().getStringExtra(PaydayStore.EXTRA_ACTION));
    }
}
