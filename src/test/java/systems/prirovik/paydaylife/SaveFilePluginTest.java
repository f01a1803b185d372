/*
 * Drives SaveFile.save through bridge messages and plays the system picker by answering its
 * started activity. The answer is a chosen uri, a cancel or a location that can't be written. The
 * tests check the picker intent, the bytes written, the reply and the toast for each outcome.
 */
package systems.prirovik.paydaylife;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class SaveFilePluginTest {

    @Test
    public void saveWritesTheExportWhereTheUserChose() throws Exception {
        MainActivity activity = AppHost.launch(null).get();
        ShadowActivity shadow = shadowOf(activity);
        // The ½ is non-ASCII, so the byte comparison below checks the UTF-8 encoding; the newlines
        // are escaped when spliced into the JSON.
        String data = "date,hours\n2026-12-14,8 ½\n";
        String id = AppHost.post(activity, "{\"pluginId\":\"SaveFile\",\"methodName\":\"save\","
                + "\"options\":{\"filename\":\"shifts.csv\",\"data\":\"" + data.replace("\n", "\\n") + "\",\"mimeType\":\"text/csv\"}}");
        // await waits until save, running on Capacitor's thread, has launched the picker; peek
        // leaves the intent queued.
        Intent chooser = AppHost.await(shadow::peekNextStartedActivityForResult).intent;
        assertEquals(Intent.ACTION_CREATE_DOCUMENT, chooser.getAction());
        assertEquals("text/csv", chooser.getType());
        assertEquals("shifts.csv", chooser.getStringExtra(Intent.EXTRA_TITLE));

        File file = new File(activity.getFilesDir(), "shifts.csv");
        // A file: uri under the activity's files directory is returned as the chosen document, so
        // the resolver writes a real file the test can read back.
        shadow.receiveResult(chooser, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(file)));
        assertTrue(AppHost.reply(activity, id).contains("\"saved\":true"));
        assertEquals(data, new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8));
        assertEquals(activity.getString(R.string.file_saved), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void saveRejectsMissingDataAndReportsBackingOutAndFailedWrites() {
        MainActivity activity = AppHost.launch(null).get();
        ShadowActivity shadow = shadowOf(activity);
        // Missing data rejects at once, and no picker is started.
        assertTrue(AppHost.call(activity, "SaveFile", "save", "{\"filename\":\"a.txt\"}").contains("\"success\":false"));
        assertNull(shadow.peekNextStartedActivityForResult());

        String save = "{\"pluginId\":\"SaveFile\",\"methodName\":\"save\",\"options\":{\"filename\":\"a.txt\",\"data\":\"a\"}}";
        String id = AppHost.post(activity, save);
        // get, unlike peek, removes the intent, so the next await finds the next picker.
        Intent chooser = AppHost.await(shadow::getNextStartedActivityForResult).intent;
        // A cancel with no intent resolves saved false rather than rejecting.
        shadow.receiveResult(chooser, Activity.RESULT_CANCELED, null);
        assertTrue(AppHost.reply(activity, id).contains("\"saved\":false"));

        id = AppHost.post(activity, save);
        chooser = AppHost.await(shadow::getNextStartedActivityForResult).intent;
        // A directory that doesn't exist makes opening or writing fail, so the call rejects and
        // the not-saved toast shows.
        shadow.receiveResult(chooser, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(new File("/no/such/dir/a.txt"))));
        assertTrue(AppHost.reply(activity, id).contains("\"success\":false"));
        assertEquals(activity.getString(R.string.file_not_saved), ShadowToast.getTextOfLatestToast());
    }
}
