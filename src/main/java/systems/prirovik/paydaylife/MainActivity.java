package systems.prirovik.paydaylife;

import android.content.Intent;
import android.os.Bundle;
import android.webkit.WebView;

import androidx.activity.OnBackPressedCallback;

import com.getcapacitor.BridgeActivity;

public class MainActivity extends BridgeActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Plugins are registered before super.onCreate, which builds the bridge that loads them.
        registerPlugin(SaveFilePlugin.class);
        registerPlugin(PaydayPlugin.class);
        // A notification or widget tap can open the app before the web layer exists; keep the action for JS.
        keepAction(getIntent());
        super.onCreate(savedInstanceState);
        // Back follows the web history; at the first page the app moves to the background.
        getOnBackPressedDispatcher().addCallback(this, new OnBackPressedCallback(true) {
            @Override
            public void handleOnBackPressed() {
                WebView wv = getBridge() != null ? getBridge().getWebView() : null;
                if (wv == null) { moveTaskToBack(true); return; }
                // Give the page first refusal: it returns true when it handled back itself.
                wv.evaluateJavascript(
                        "(function(){try{return window.__prirovikAndroidBack?window.__prirovikAndroidBack():false;}catch(e){return false;}})()",
                        result -> {
                            // The result arrives JSON-encoded, so only a literal true counts;
                            // false, null or a caught error falls through to native back.
                            if ("true".equals(result)) return;
                            if (wv.canGoBack()) wv.goBack(); else moveTaskToBack(true);
                        });
            }
        });
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Later getIntent calls then see this intent, not the one that first launched the
        // activity.
        setIntent(intent);
        if (keepAction(intent)) {
            // Already running: ask the page, when it exists, to pick up the action now.
            WebView wv = getBridge() != null ? getBridge().getWebView() : null;
            // Posted to the WebView's queue so the script runs after onNewIntent returns.
            if (wv != null) wv.post(() -> wv.evaluateJavascript(
                    "(function(){try{window.__paydayAction&&window.__paydayAction();}catch(e){}})()", null));
        }
    }

    // Moves a notification/widget action into the plugin's pending slot so JS can take it once.
    private boolean keepAction(Intent intent) {
        // Returns false when there is no action, so onNewIntent leaves the page alone.
        if (intent == null) return false;
        String action = intent.getStringExtra(PaydayStore.EXTRA_ACTION);
        if (action == null) return false;
        intent.removeExtra(PaydayStore.EXTRA_ACTION); // otherwise the same stale action replays on every resume
        PaydayPlugin.setPendingAction(action);
        return true;
    }
}
