package systems.prirovik.paydaylife;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

// The alarm target. Fires overdue and due reminders, then re-arms the single next alarm on a background thread.
public class ReminderReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        // goAsync keeps the receiver alive while prefs are read and notifications posted off the main thread.
        // The pending result is always finished in the finally block.
        final PendingResult pending = goAsync();
        new Thread(() -> {
            try {
                // The application context is passed because the work continues after onReceive
                // returns.
                PaydayStore.fireDue(context.getApplicationContext());
            } finally {
                pending.finish();
            }
        }).start();
    }
}
