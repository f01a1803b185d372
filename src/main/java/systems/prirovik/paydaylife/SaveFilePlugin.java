/*
 * Takes a filename, a data string and an optional MIME type from a page call, opens the system
 * create-document screen, then writes the data as UTF-8 to the location the user picked. save only
 * checks the options and launches the picker. startActivityForResult ties the pending call to
 * onDocumentChosen by name, and that callback reads the data option again from the same call. Each
 * path settles the call once: a reject for missing options or a failed write, saved false when the
 * user backs out, or saved true with the document's uri after a write.
 */
package systems.prirovik.paydaylife;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.widget.Toast;

import androidx.activity.result.ActivityResult;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.ActivityCallback;
import com.getcapacitor.annotation.CapacitorPlugin;

import java.io.OutputStream;
import java.nio.charset.StandardCharsets;

// Lets the web app save an export where the user chooses, through the system's create-document screen.
@CapacitorPlugin(name = "SaveFile")
public class SaveFilePlugin extends Plugin {

    @PluginMethod
    public void save(PluginCall call) {
        String filename = call.getString("filename");
        // Data is only checked for presence here, since the callback reads it from the call again;
        // an empty string passes.
        if (filename == null || call.getString("data") == null) {
            call.reject("filename and data are required");
            return;
        }
        // The type defaults to text/plain when mimeType is absent; EXTRA_TITLE only suggests a
        // name, which the user can change in the picker.
        Intent intent = new Intent(Intent.ACTION_CREATE_DOCUMENT)
                .addCategory(Intent.CATEGORY_OPENABLE)
                .setType(call.getString("mimeType", "text/plain"))
                .putExtra(Intent.EXTRA_TITLE, filename);
        // This string must match the callback method's name exactly, or the result finds no
        // handler.
        startActivityForResult(call, intent, "onDocumentChosen");
    }

    // Backing out resolves saved: false; a write that fails rejects.
    @ActivityCallback
    private void onDocumentChosen(PluginCall call, ActivityResult result) {
        // A result can arrive with no intent at all, so the uri falls back to null instead of
        // throwing.
        Uri uri = result.getData() != null ? result.getData().getData() : null;
        JSObject out = new JSObject();
        if (result.getResultCode() != Activity.RESULT_OK || uri == null) {
            out.put("saved", false);
            call.resolve(out);
            return;
        }
        // try-with-resources closes the stream even when write throws; a null stream from the
        // resolver also ends in the catch, through the write call.
        try (OutputStream os = getContext().getContentResolver().openOutputStream(uri)) {
            os.write(call.getString("data").getBytes(StandardCharsets.UTF_8));
        } catch (Exception e) {
            // The failure is reported twice, as a toast to the user and as a rejection to the
            // page.
            Toast.makeText(getContext(), R.string.file_not_saved, Toast.LENGTH_SHORT).show();
            call.reject("Couldn't save the file", e);
            return;
        }
        Toast.makeText(getContext(), R.string.file_saved, Toast.LENGTH_SHORT).show();
        out.put("saved", true);
        out.put("uri", uri.toString());
        call.resolve(out);
    }
}
