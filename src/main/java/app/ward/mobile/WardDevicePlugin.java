/*
 * Capacitor plugin that gives the web layer device features: saving and opening backup files
 * through the system document picker, keeping the screen on, and exchanging state with the
 * home-screen widgets. Save and open launch a picker activity and finish in a named result
 * callback that receives the same PluginCall. Widget state travels through the preferences named
 * by WardWidgetProvider.PREFS: updateWidget writes the displayed fields and asks all widgets to
 * redraw, while consumeWidgetActions drains the queue of taps that the widget provider appended
 * there.
 */
package app.ward.mobile;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.view.WindowManager;

import androidx.activity.result.ActivityResult;

import com.getcapacitor.JSArray;
import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.ActivityCallback;
import com.getcapacitor.annotation.CapacitorPlugin;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;

@CapacitorPlugin(name = "WardDevice")
public class WardDevicePlugin extends Plugin {
    @PluginMethod
    public void saveDocument(PluginCall call) {
        // Only a suggested name; the user can change it in the picker.
        String filename = call.getString("filename", "wird-backup.wirdbackup");
        Intent intent = new Intent(Intent.ACTION_CREATE_DOCUMENT)
                .addCategory(Intent.CATEGORY_OPENABLE)
                .setType("application/json")
                .putExtra(Intent.EXTRA_TITLE, filename);
        // This string must match the name of the @ActivityCallback method, and the call is kept
        // alive across the picker and handed back there.
        startActivityForResult(call, intent, "saveDocumentResult");
    }

    @ActivityCallback
    private void saveDocumentResult(PluginCall call, ActivityResult result) {
        // Cancelling the picker, or a result with no URI, rejects the call.
        if (call == null ||
            result.getResultCode() != Activity.RESULT_OK ||
            result.getData() == null ||
            result.getData().getData() == null) {
            if (call != null) call.reject("لم يتم اختيار مكان الحفظ.");
            return;
        }
        try {
            try (OutputStream target = getContext()
                    .getContentResolver()
                    .openOutputStream(result.getData().getData())) {
                if (target == null) {
                    throw new IllegalStateException("تعذر فتح الملف.");
                }
                // The content is read from the saved call only now and written as UTF-8; a missing
                // "content" writes an empty file.
                target.write(call.getString("content", "").getBytes(StandardCharsets.UTF_8));
                call.resolve();
            }
        } catch (Exception error) {
            call.reject("تعذر حفظ النسخة الاحتياطية.", error);
        }
    }

    @PluginMethod
    public void openDocument(PluginCall call) {
        Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT)
                .addCategory(Intent.CATEGORY_OPENABLE)
                .setType("*/*");
        startActivityForResult(call, intent, "openDocumentResult");
    }

    @ActivityCallback
    private void openDocumentResult(PluginCall call, ActivityResult result) {
        if (call == null ||
            result.getResultCode() != Activity.RESULT_OK ||
            result.getData() == null ||
            result.getData().getData() == null) {
            // Unlike save, a cancelled pick resolves with no payload instead of rejecting, so the
            // caller gets an empty result rather than an error.
            if (call != null) call.resolve();
            return;
        }
        Uri source = result.getData().getData();
        StringBuilder content = new StringBuilder();
        // A null stream from openInputStream makes the reader constructor throw, and the catch
        // turns that into a rejection.
        try (InputStream input = getContext().getContentResolver().openInputStream(source);
             BufferedReader reader = new BufferedReader(
                 new InputStreamReader(input, StandardCharsets.UTF_8))) {
            String line;
            while ((line = reader.readLine()) != null) content.append(line);
            JSObject payload = new JSObject();
            payload.put("content", content.toString());
            call.resolve(payload);
        } catch (Exception error) {
            call.reject("تعذر قراءة النسخة الاحتياطية.", error);
        }
    }

    @PluginMethod
    public void setKeepAwake(PluginCall call) {
        boolean enabled = call.getBoolean("enabled", false);
        // Window flags may only be changed on the UI thread, and the call resolves after the flag
        // is applied.
        getActivity().runOnUiThread(() -> {
            if (enabled) {
                // FLAG_KEEP_SCREEN_ON has effect only while this activity's window is visible.
                getActivity().getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
            } else {
                getActivity().getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
            }
            call.resolve();
        });
    }

    @PluginMethod
    public void updateWidget(PluginCall call) {
        SharedPreferences preferences = getContext()
                .getSharedPreferences(WardWidgetProvider.PREFS, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = preferences.edit();
        // Defaults match the fallbacks in WardWidgetProvider.render, so an omitted field shows the
        // same text as an empty store.
        editor.putString("nextHabitId", call.getString("nextHabitId", ""));
        editor.putString("nextTitle", call.getString("nextTitle", "لا يوجد تذكير قريب"));
        editor.putString("nextTimeLabel", call.getString("nextTimeLabel", "خذ لحظة هادئة"));
        editor.putString("lastTitle", call.getString("lastTitle", "ابدأ خيط اليوم"));
        editor.putString("lastTimeLabel", call.getString("lastTimeLabel", "لم يُسجل إنجاز بعد"));
        // Drawn against a progress-bar maximum of 100, so the value is a percentage.
        editor.putInt("progressPercent", call.getInt("progressPercent", 0));
        // apply() updates the in-memory preferences at once and writes to disk later, so the
        // redraw triggered next already reads the new values.
        editor.apply();
        WardWidgetProvider.updateAll(getContext());
        call.resolve();
    }

    @PluginMethod
    public void consumeWidgetActions(PluginCall call) {
        SharedPreferences preferences = getContext()
                .getSharedPreferences(WardWidgetProvider.PREFS, Context.MODE_PRIVATE);
        // Read and then reset to an empty array, so each queued action is returned once; the
        // widget provider appends to this same key.
        String queued = preferences.getString("pendingActions", "[]");
        preferences.edit().putString("pendingActions", "[]").apply();
        JSObject payload = new JSObject();
        try {
            JSArray actions = new JSArray(queued);
            payload.put("actions", actions);
        } catch (Exception ignored) {
            payload.put("actions", new JSArray());
        }
        call.resolve(payload);
    }
}
