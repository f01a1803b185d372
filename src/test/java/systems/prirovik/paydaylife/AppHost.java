package systems.prirovik.paydaylife;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.os.Looper;
import android.webkit.WebView;

import com.getcapacitor.MessageHandler;

import java.util.function.Supplier;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowWebView;

// Plays the parts around the app: the device's WebView provider, Android starting the activity and
// delivering the alarm, and the page posting Capacitor bridge messages and reading the replies.
final class AppHost {

    private static int callbackId;

    private AppHost() {}

    static ActivityController<MainActivity> launch(String action) {
        PackageInfo provider = new PackageInfo();
        provider.packageName = "com.google.android.webview";
        provider.versionName = "120.0.0.0";
        ShadowWebView.setCurrentWebViewPackage(provider);
        Intent intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
        if (action != null) intent.putExtra(PaydayStore.EXTRA_ACTION, action);
        return Robolectric.buildActivity(MainActivity.class, intent).setup();
    }

    // Posts one message as the page's Capacitor runtime does; returns its callback id.
    static String post(MainActivity activity, String message) {
        String id = String.valueOf(++callbackId);
        WebView webView = activity.getBridge().getWebView();
        ((MessageHandler) shadowOf(webView).getJavascriptInterface("androidBridge"))
                .postMessage(message.replaceFirst("\\{", "{\"type\":\"message\",\"callbackId\":\"" + id + "\","));
        return id;
    }

    // The window.Capacitor.fromNative(...) script that answers the call.
    static String reply(MainActivity activity, String id) {
        WebView webView = activity.getBridge().getWebView();
        return await(() -> {
            String js = shadowOf(webView).getLastEvaluatedJavascript();
            return js != null && js.contains("\"callbackId\":\"" + id + "\"") ? js : null;
        });
    }

    static String call(MainActivity activity, String plugin, String method, String options) {
        return reply(activity, post(activity, "{\"pluginId\":\"" + plugin + "\",\"methodName\":\""
                + method + "\",\"options\":" + options + "}"));
    }

    // Sends the armed alarm's broadcast and waits until ReminderReceiver has finished with it.
    static void deliverAlarm(Context c) {
        Intent alarm = shadowOf(shadowOf(c.getSystemService(AlarmManager.class))
                .getNextScheduledAlarm().operation).getSavedIntent();
        boolean[] done = {false};
        c.sendOrderedBroadcast(alarm, null, new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                done[0] = true;
            }
        }, null, 0, null, null);
        await(() -> done[0] ? true : null);
    }

    // Runs the main looper until the answer is there; plugin calls run on Capacitor's own thread.
    static <T> T await(Supplier<T> answer) {
        for (int i = 0; i < 1000; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            T value = answer.get();
            if (value != null) return value;
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                break;
            }
        }
        fail("no answer");
        return null;
    }
}
