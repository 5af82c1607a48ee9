/*
 * Exercises the WardDevice plugin and the three home-screen widget providers under Robolectric.
 * Plugin calls go through WebApp's bridge. Widget state lives in the preferences file
 * WardWidgetProvider.PREFS, which tests either fill through updateWidget or write directly as
 * earlier state. Widgets are placed through ShadowAppWidgetManager, which runs the provider and
 * keeps the rendered views, so texts and progress can be read back and buttons clicked. Taps and
 * sends are followed by idling the main looper, so the resulting broadcasts are handled before
 * anything is checked.
 */
package app.ward.mobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.WindowManager;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;
import org.robolectric.shadows.ShadowAppWidgetManager;

@RunWith(RobolectricTestRunner.class)
public class WardDeviceTest {
  private WebApp app;
  private Application context;
  /**
   * Shadow of the application's AppWidgetManager; placed widgets and their rendered views are read
   * from it.
   */
  private ShadowAppWidgetManager widgets;

  @Before
  public void start() {
    app = new WebApp();
    context = RuntimeEnvironment.getApplication();
    widgets = shadowOf(AppWidgetManager.getInstance(context));
  }

  @Test
  public void saveDocumentWritesTheContentToTheChosenDocument() throws Exception {
    File document = new File(context.getFilesDir(), "ward.wirdbackup");
    String content = "{\"title\":\"سبحان الله\"}";
    // Posted rather than called, because the answer only comes after the document picker returns.
    String id = app.post("WardDevice", "saveDocument", new JSONObject().put("filename", "ward.wirdbackup").put("content", content).toString());
    // The chosen document is a plain file under the app's files dir, returned as a file URI.
    Intent picker = pick(new Intent().setData(Uri.fromFile(document)));
    assertEquals(Intent.ACTION_CREATE_DOCUMENT, picker.getAction());
    // The picker offers the filename as its suggested title.
    assertEquals("ward.wirdbackup", picker.getStringExtra(Intent.EXTRA_TITLE));
    JSONObject saved = app.answer(id);
    assertTrue(saved.toString(), saved.getBoolean("success"));
    assertEquals(content, new String(Files.readAllBytes(document.toPath()), StandardCharsets.UTF_8));

    // Cancelling a save fails the call, unlike openDocument below, where a cancel still succeeds,
    // only without content.
    id = app.post("WardDevice", "saveDocument", "{content: 'x'}");
    pick(null);
    assertFalse(app.answer(id).getBoolean("success"));
  }

  @Test
  public void openDocumentReturnsTheChosenDocumentsContent() throws Exception {
    File document = new File(context.getFilesDir(), "ward.wirdbackup");
    Files.write(document.toPath(), "{\"title\":\"الحمد لله\"}".getBytes(StandardCharsets.UTF_8));
    String id = app.post("WardDevice", "openDocument", "{}");
    // openDocument launches ACTION_OPEN_DOCUMENT and answers with the file's text as content.
    assertEquals(Intent.ACTION_OPEN_DOCUMENT, pick(new Intent().setData(Uri.fromFile(document))).getAction());
    assertEquals("{\"title\":\"الحمد لله\"}", app.answer(id).getJSONObject("data").getString("content"));

    id = app.post("WardDevice", "openDocument", "{}");
    pick(null);
    JSONObject cancelled = app.answer(id);
    assertTrue(cancelled.getBoolean("success"));
    assertFalse(cancelled.has("data") && cancelled.getJSONObject("data").has("content"));
  }

  @Test
  public void setKeepAwakeSetsAndClearsTheWindowFlag() throws Exception {
    // Enabled true adds FLAG_KEEP_SCREEN_ON to the activity window, and false removes it again.
    app.call("WardDevice", "setKeepAwake", "{enabled: true}");
    assertTrue((app.activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0);
    app.call("WardDevice", "setKeepAwake", "{enabled: false}");
    assertEquals(0, app.activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
  }

  @Test
  public void updateWidgetRendersEveryPlacedWidget() throws Exception {
    int medium = place(WardWidgetProvider.class, R.layout.ward_widget);
    int small = place(WardWidgetSmallProvider.class, R.layout.ward_widget_small);
    int wide = place(WardWidgetWideProvider.class, R.layout.ward_widget_wide);
    // One update reaches every placed widget of every size; the last-done fields exist only on the
    // wide layout.
    app.call("WardDevice", "updateWidget", "{nextHabitId: 'h2', nextTitle: 'أذكار المساء', nextTimeLabel: '٥:٣٠ م',"
        + " lastTitle: 'أذكار الصباح', lastTimeLabel: '٦:٠٠ ص', progressPercent: 40}");
    // Idled so that the update the plugin hands to the providers is rendered before the views are
    // read.
    shadowOf(Looper.getMainLooper()).idle();
    for (int widget : new int[] {medium, small, wide}) {
      assertEquals("أذكار المساء", text(widget, R.id.widget_next_title));
      assertEquals("٥:٣٠ م", text(widget, R.id.widget_next_time));
      assertEquals(40, ((ProgressBar) widgets.getViewFor(widget).findViewById(R.id.widget_progress)).getProgress());
    }
    assertEquals("أذكار الصباح", text(wide, R.id.widget_last_title));
    assertEquals("٦:٠٠ ص", text(wide, R.id.widget_last_time));
  }

  @Test
  public void consumeWidgetActionsReturnsTheQueueOnce() throws Exception {
    String queued = "[{\"type\":\"snooze\",\"habitId\":\"h1\",\"createdAt\":5}]";
    // The queue is stored as a JSON array string under pendingActions.
    state().edit().putString("pendingActions", queued).apply();
    assertEquals(new JSONArray(queued).toString(), actions().toString());
    // Reading the queue empties it, so a second call gets nothing.
    assertEquals(0, actions().length());

    // A stored value that is not valid JSON reads as an empty queue and is reset to an empty
    // array.
    state().edit().putString("pendingActions", "{broken").apply();
    assertEquals(0, actions().length());
    assertEquals("[]", state().getString("pendingActions", null));
  }

  @Test
  public void placedWidgetsRenderTheStoredStateAndOpenTheApp() throws Exception {
    // State is written before placing, because placing renders the widget from the preferences.
    state().edit().putString("nextTitle", "ورد الضحى").putString("nextTimeLabel", "١٠:٠٠ ص").putInt("progressPercent", 75).apply();
    int small = place(WardWidgetSmallProvider.class, R.layout.ward_widget_small);
    int wide = place(WardWidgetWideProvider.class, R.layout.ward_widget_wide);
    assertEquals("ورد الضحى", text(small, R.id.widget_next_title));
    assertEquals("١٠:٠٠ ص", text(small, R.id.widget_next_time));
    assertEquals(75, ((ProgressBar) widgets.getViewFor(small).findViewById(R.id.widget_progress)).getProgress());
    // The small layout has no done button.
    assertNull(widgets.getViewFor(small).findViewById(R.id.widget_complete));
    // With no last title stored, the wide widget shows its default prompt.
    assertEquals("ابدأ خيط اليوم", text(wide, R.id.widget_last_title));

    // Tapping the widget root opens MainActivity.
    widgets.getViewFor(small).findViewById(R.id.widget_root).performClick();
    assertEquals(MainActivity.class.getName(), shadowOf(context).getNextStartedActivity().getComponent().getClassName());
  }

  @Test
  public void doneOnAWidgetQueuesACompletionAndUpdatesTheLabels() throws Exception {
    state().edit().putString("nextHabitId", "h3").putString("nextTitle", "قيام الليل").apply();
    int wide = place(WardWidgetWideProvider.class, R.layout.ward_widget_wide);
    // Done acts on the stored next habit: its title moves to the last-done line, and the next-time
    // line shows a confirmation.
    tap(wide, R.id.widget_complete);
    assertEquals("قيام الليل", text(wide, R.id.widget_last_title));
    assertEquals("أُنجز الآن", text(wide, R.id.widget_last_time));
    assertEquals("تم تسجيل الإنجاز", text(wide, R.id.widget_next_time));
    // The completion is queued with its habit id, so the app can read it through
    // consumeWidgetActions.
    JSONObject action = actions().getJSONObject(0);
    assertEquals("complete", action.getString("type"));
    assertEquals("h3", action.getString("habitId"));
  }

  @Test
  public void snoozeOnAWidgetQueuesItAndRemindsTenMinutesOn() throws Exception {
    state().edit().putString("nextHabitId", "h4").putString("nextTitle", "سورة الملك").apply();
    int medium = place(WardWidgetProvider.class, R.layout.ward_widget);
    // Snooze queues a snooze action and also sets a reminder ten minutes ahead.
    tap(medium, R.id.widget_snooze);
    assertEquals("سنذكّرك بعد ١٠ دقائق", text(medium, R.id.widget_next_time));
    assertEquals("snooze", actions().getJSONObject(0).getString("type"));

    ScheduledAlarm reminder = shadowOf(context.getSystemService(AlarmManager.class)).getNextScheduledAlarm();
    // 600,000 ms is ten minutes, with 5,000 ms allowed for the time the test itself takes.
    assertEquals(System.currentTimeMillis() + 600_000, reminder.triggerAtTime, 5_000);
    // Sending the reminder at once posts notification 9715 with the stored next title; tapping
    // that notification opens MainActivity.
    reminder.operation.send();
    shadowOf(Looper.getMainLooper()).idle();
    Notification shown = shadowOf(context.getSystemService(NotificationManager.class)).getNotification(9715);
    assertEquals("سورة الملك", shown.extras.getString(Notification.EXTRA_TITLE));
    assertEquals(MainActivity.class.getName(), shadowOf(shown.contentIntent).getSavedIntent().getComponent().getClassName());
  }

  private Intent pick(Intent result) {
    // Waits for the plugins' thread to launch the picker, then answers it with result code -1
    // (RESULT_OK) and the given intent, or 0 (RESULT_CANCELED) when the intent is null.
    Intent picker = WebApp.await(() -> shadowOf(app.activity).getNextStartedActivityForResult()).intent;
    shadowOf(app.activity).receiveResult(picker, result == null ? 0 : -1, result);
    return picker;
  }

  private int place(Class<? extends AppWidgetProvider> provider, int layout) {
    return widgets.createWidget(provider, layout);
  }

  private void tap(int widget, int view) {
    widgets.getViewFor(widget).findViewById(view).performClick();
    // Idled so that the broadcast the click sends reaches the provider before the views are
    // checked.
    shadowOf(Looper.getMainLooper()).idle();
  }

  private String text(int widget, int view) {
    return ((TextView) widgets.getViewFor(widget).findViewById(view)).getText().toString();
  }

  private JSONArray actions() throws Exception {
    return app.call("WardDevice", "consumeWidgetActions", "{}").getJSONObject("data").getJSONArray("actions");
  }

  private android.content.SharedPreferences state() {
    // The widget state file; the WardDevice plugin reads the pendingActions queue from it too.
    return context.getSharedPreferences(WardWidgetProvider.PREFS, Context.MODE_PRIVATE);
  }
}
