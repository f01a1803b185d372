/*
 * Checks the activity's wiring between Android and the page. Both plugins register at launch, and
 * an action from the launch or a later intent is held until the page takes it with takeAction.
 * Back presses consult the page first, then the WebView history, and only then leave. Each test
 * launches a fresh activity through AppHost and reads the answers from the last script evaluated
 * in the WebView.
 */
package systems.prirovik.paydaylife;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static systems.prirovik.paydaylife.AppHost.call;

import android.content.Intent;
import android.webkit.WebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowWebView;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Test
    public void launchLoadsBothPluginsAndHandsTheActionOverOnce() {
        MainActivity activity = AppHost.launch("clock-in").get();
        assertNotNull(activity.getBridge().getPlugin("PrirovikPayday"));
        assertNotNull(activity.getBridge().getPlugin("SaveFile"));
        // The first takeAction returns clock-in and the second has no action key at all, so a
        // taken action is never handed out again.
        assertTrue(call(activity, "PrirovikPayday", "takeAction", "{}").contains("\"action\":\"clock-in\""));
        assertFalse(call(activity, "PrirovikPayday", "takeAction", "{}").contains("\"action\""));
    }

    @Test
    public void tapWhileRunningPromptsThePageOnlyWithAnAction() {
        ActivityController<MainActivity> app = AppHost.launch(null);
        ShadowWebView webView = shadowOf(app.get().getBridge().getWebView());
        // An intent without the action extra must not push a __paydayAction script into the page.
        app.newIntent(new Intent(Intent.ACTION_MAIN));
        // A supplier that returns at once makes await idle the main looper a single time, which is
        // enough for the new intent's work to run.
        AppHost.await(() -> true);
        String last = webView.getLastEvaluatedJavascript();
        // last may be null or a script left over from launch, so only the absence of
        // __paydayAction is checked.
        assertFalse(last != null && last.contains("__paydayAction"));

        app.newIntent(new Intent(Intent.ACTION_MAIN).putExtra(PaydayStore.EXTRA_ACTION, "payday"));
        AppHost.await(() -> true);
        assertTrue(webView.getLastEvaluatedJavascript().contains("__paydayAction"));
        // After the page is prompted, the action waits for takeAction just as a launch action
        // does.
        assertTrue(call(app.get(), "PrirovikPayday", "takeAction", "{}").contains("\"action\":\"payday\""));
    }

    @Test
    public void backAsksThePageFirstThenFollowsHistoryThenLeaves() {
        MainActivity activity = AppHost.launch(null).get();
        WebView wv = activity.getBridge().getWebView();
        ShadowWebView webView = shadowOf(wv);

        activity.getOnBackPressedDispatcher().onBackPressed();
        // Back evaluates a script in the page and waits for its answer; "true" means the page
        // handled back itself, so there is no history step and no leaving.
        webView.getLastEvaluatedJavascriptCallback().onReceiveValue("true");
        assertEquals(0, webView.getGoBackInvocations());
        assertFalse(shadowOf(activity).isTaskMovedToBack());

        webView.setCanGoBack(true);
        activity.getOnBackPressedDispatcher().onBackPressed();
        // With the page answering false and history present, the WebView goes back exactly once.
        webView.getLastEvaluatedJavascriptCallback().onReceiveValue("false");
        assertEquals(1, webView.getGoBackInvocations());
        assertFalse(shadowOf(activity).isTaskMovedToBack());

        webView.setCanGoBack(false);
        activity.getOnBackPressedDispatcher().onBackPressed();
        // With no history left, the task moves to the back instead of finishing, and goBack stays
        // at one call.
        webView.getLastEvaluatedJavascriptCallback().onReceiveValue("false");
        assertEquals(1, webView.getGoBackInvocations());
        assertTrue(shadowOf(activity).isTaskMovedToBack());
    }
}
