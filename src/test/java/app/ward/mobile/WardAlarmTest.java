/*
 * Drives the alarm feature end to end under Robolectric. Calls reach the WardAlarm plugin through
 * the bridge as JSON. The tests then read what reached Android through shadows: scheduled alarms
 * and their saved intents, the stored id set, notification channels, the service's foreground
 * notification, and its MediaPlayer, Vibrator and TextToSpeech. fire() follows the whole chain,
 * from a scheduled alarm's PendingIntent to the receiver that starts WardAlarmService. sound()
 * starts the service directly with only sound extras. The alarm screen is opened from the
 * notification's full-screen intent, and its views are read by child index through view().
 */
package app.ward.mobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.media.MediaPlayer;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Looper;
import android.os.Vibrator;
import android.speech.tts.TextToSpeech;
import android.view.ViewGroup;
import android.widget.TextView;

import java.time.Duration;
import java.util.List;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;
import org.robolectric.shadows.ShadowAppWidgetManager;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowTextToSpeech;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class WardAlarmTest {
  /**
   * Both are set again before every test, and each WebApp builds its own MainActivity and bridge.
   */
  private WebApp app;
  private Application context;

  @Before
  public void start() {
    app = new WebApp();
    context = RuntimeEnvironment.getApplication();
  }

  @Test
  public void replaceAllSetsFutureAlarmsAndCancelsTheStoredOnes() throws Exception {
    // One minute ahead, so the plugin treats the entry as a future alarm.
    long soon = System.currentTimeMillis() + 60_000;
    // Of the four entries only ids 1 and 3 are set. Id 2 is due 1000 ms after the epoch, long
    // past, and id 0 is dropped even though it is due in the future.
    JSONObject answer = app.call("WardAlarm", "replaceAll", "{alarms: [{id: 1, at: " + soon
        + ", title: 'الفجر', habitId: 'h1'}, {id: 2, at: 1000}, {id: 0, at: " + soon + "}, {id: 3, at: " + (soon + 1) + "}]}");
    assertTrue(answer.getBoolean("success"));
    List<ScheduledAlarm> scheduled = alarms().getScheduledAlarms();
    assertEquals(2, scheduled.size());
    // A non-null AlarmClockInfo shows that the alarm was set with setAlarmClock.
    assertNotNull(scheduled.get(0).getAlarmClockInfo());
    Intent first = shadowOf(scheduled.get(0).operation).getSavedIntent();
    assertEquals(WardAlarmReceiver.class.getName(), first.getComponent().getClassName());
    assertEquals(1, first.getIntExtra("id", -1));
    assertEquals("الفجر", first.getStringExtra("title"));
    assertEquals("h1", first.getStringExtra("habitId"));
    // Ids are kept as strings in a preferences set; a later replaceAll or clear reads this set to
    // cancel the alarms.
    assertEquals(Set.of("1", "3"), storedIds());

    // The second call cancels the stored ids 1 and 3 before setting id 4, so only one alarm
    // remains.
    app.call("WardAlarm", "replaceAll", "{alarms: [{id: 4, at: " + soon + "}]}");
    scheduled = alarms().getScheduledAlarms();
    assertEquals(1, scheduled.size());
    assertEquals(4, shadowOf(scheduled.get(0).operation).getSavedIntent().getIntExtra("id", -1));
    assertEquals(Set.of("4"), storedIds());
  }

  @Test
  public void replaceAllWithoutAlarmsRejects() throws Exception {
    app.call("WardAlarm", "replaceAll", "{alarms: [{id: 1, at: " + (System.currentTimeMillis() + 60_000) + "}]}");
    // With no alarms key the call fails before anything is cancelled, so the alarm set just above
    // is still scheduled.
    JSONObject answer = app.call("WardAlarm", "replaceAll", "{}");
    assertFalse(answer.getBoolean("success"));
    assertEquals(1, alarms().getScheduledAlarms().size());
  }

  @Test
  public void clearCancelsTheStoredAlarms() throws Exception {
    app.call("WardAlarm", "replaceAll", "{alarms: [{id: 1, at: " + (System.currentTimeMillis() + 60_000) + "}]}");
    assertTrue(app.call("WardAlarm", "clear", "{}").getBoolean("success"));
    assertTrue(alarms().getScheduledAlarms().isEmpty());
    // Clear empties the stored set as well as the schedule.
    assertTrue(storedIds().isEmpty());
  }

  @Test
  public void chooseToneResolvesThePickedToneOrNothing() throws Exception {
    Uri tone = Uri.parse("content://media/internal/audio/media/12");
    // A picked tone comes back as the picker's EXTRA_RINGTONE_PICKED_URI; the answer echoes it as
    // uri and adds a label.
    JSONObject picked = pickTone(new Intent().putExtra(RingtoneManager.EXTRA_RINGTONE_PICKED_URI, tone));
    assertEquals(tone.toString(), picked.getJSONObject("data").getString("uri"));
    assertTrue(picked.getJSONObject("data").has("label"));
    // A null result is delivered with result code 0 (cancelled); the call still succeeds but
    // carries no uri.
    JSONObject cancelled = pickTone(null);
    assertTrue(cancelled.getBoolean("success"));
    assertFalse(cancelled.has("data") && cancelled.getJSONObject("data").has("uri"));
  }

  @Test
  public void ensureVibrationChannelsCreatesTwoSilentChannels() throws Exception {
    assertTrue(app.call("WardAlarm", "ensureVibrationChannels", "{}").getBoolean("success"));
    NotificationManager manager = context.getSystemService(NotificationManager.class);
    // Both channels must vibrate and have no sound; only the alarm channel is also checked for
    // high importance.
    for (String id : new String[] {"ward-notification-vibrate-v5", "ward-alarm-vibrate-v5"}) {
      NotificationChannel channel = manager.getNotificationChannel(id);
      assertTrue(channel.shouldVibrate());
      assertNull(channel.getSound());
    }
    assertEquals(NotificationManager.IMPORTANCE_HIGH, manager.getNotificationChannel("ward-alarm-vibrate-v5").getImportance());
  }

  @Test
  public void aFiredAlarmRunsTheForegroundServiceWithItsNotification() throws Exception {
    // Sound 'vibrate' keeps playback out of this test, so the vibrator is expected to run.
    WardAlarmService service = fire("{title: 'الضحى', body: 'ركعتان', sound: 'vibrate', habitId: 'h7'}");
    Notification notification = shadowOf(service).getLastForegroundNotification();
    assertEquals("الضحى", notification.extras.getString(Notification.EXTRA_TITLE));
    assertEquals("ركعتان", notification.extras.getString(Notification.EXTRA_TEXT));
    // FLAG_ONGOING_EVENT keeps the user from swiping the notification away while the alarm rings.
    assertTrue((notification.flags & Notification.FLAG_ONGOING_EVENT) != 0);
    Intent screen = shadowOf(notification.fullScreenIntent).getSavedIntent();
    assertEquals(WardAlarmActivity.class.getName(), screen.getComponent().getClassName());
    assertEquals("h7", screen.getStringExtra("habitId"));
    // Other tests use these three actions by index: 0 stops, 1 marks done, 2 snoozes.
    assertEquals(3, notification.actions.length);
    assertTrue(shadowOf(vibrator()).isVibrating());
  }

  @Test
  public void theAlarmSoundFollowsItsSetting() {
    Uri tone = Uri.parse("content://media/internal/audio/media/12");
    // ShadowMediaPlayer only prepares sources registered with addMediaInfo; the unregistered tone
    // further down relies on this to fail.
    ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(context, tone), new ShadowMediaPlayer.MediaInfo());
    WardAlarmService service = sound("custom", tone.toString());
    MediaPlayer custom = player(service);
    assertEquals(DataSource.toDataSource(context, tone), shadowOf(custom).getDataSource());
    assertEquals(ShadowMediaPlayer.State.STARTED, shadowOf(custom).getState());
    assertTrue(custom.isLooping());
    // A custom tone that plays does not also vibrate.
    assertFalse(shadowOf(vibrator()).isVibrating());
    // A second alarm while the first still sounds releases the first one's player.
    service.onStartCommand(new Intent(context, WardAlarmService.class).putExtra("sound", "custom").putExtra("toneUri", tone.toString()), 0, 2);
    assertEquals(ShadowMediaPlayer.State.END, shadowOf(custom).getState());

    // An empty toneUri falls back to the default alarm tone, which must also be registered before
    // its player can be checked.
    Uri alarmTone = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_ALARM);
    ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(context, alarmTone), new ShadowMediaPlayer.MediaInfo());
    assertEquals(DataSource.toDataSource(context, alarmTone), shadowOf(player(sound("custom", ""))).getDataSource());

    // Nothing is known of this tone, so playback fails and the alarm vibrates instead.
    assertNull(player(sound("custom", "content://media/internal/audio/media/99")));
    assertTrue(shadowOf(vibrator()).isVibrating());
  }

  @Test
  public void tasbeehVibratesAndSpeaksEveryFourSeconds() {
    // Tasbeeh uses no tone, so the toneUri extra is passed as null.
    sound("tasbeeh", null);
    assertTrue(shadowOf(vibrator()).isVibrating());
    TextToSpeech speech = ShadowTextToSpeech.getLastTextToSpeechInstance();
    // The shadow never reports initialisation by itself, so the test calls onInit with SUCCESS to
    // let speech start.
    shadowOf(speech).getOnInitListener().onInit(TextToSpeech.SUCCESS);
    assertEquals("سبحان الله", shadowOf(speech).getLastSpokenText());
    // The phrase is spoken once at start, then every four seconds; eight seconds adds phrases at 4
    // s and 8 s, which makes three.
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(8));
    assertEquals(3, shadowOf(speech).getSpokenTextList().size());
  }

  @Test
  public void theAlarmScreenShowsTheAlarmAndStopsOnStopOrBack() throws Exception {
    Notification notification = shadowOf(fire("{title: 'العصر', body: 'ورد المساء'}")).getLastForegroundNotification();
    WardAlarmActivity screen = screen(shadowOf(notification.fullScreenIntent).getSavedIntent());
    // Children 1 and 2 of the screen's root layout hold the title and body, and child 3 is the
    // stop button.
    assertEquals("العصر", ((TextView) view(screen, 1)).getText().toString());
    assertEquals("ورد المساء", ((TextView) view(screen, 2)).getText().toString());
    // Stop must both stop the service and finish the screen.
    view(screen, 3).performClick();
    assertStopped();
    assertTrue(screen.isFinishing());

    // Without extras the screen shows its own default title and body.
    WardAlarmActivity bare = screen(new Intent(context, WardAlarmActivity.class));
    assertEquals("منبّه وِرد", ((TextView) view(bare, 1)).getText().toString());
    assertEquals("حان موعد وردك", ((TextView) view(bare, 2)).getText().toString());
    // Back goes through the OnBackPressedDispatcher, so it stops the alarm just as the button
    // does.
    bare.getOnBackPressedDispatcher().onBackPressed();
    assertStopped();
    assertTrue(bare.isFinishing());
  }

  @Test
  public void doneFromTheScreenOrTheNotificationQueuesACompletion() throws Exception {
    ShadowAppWidgetManager widgets = shadowOf(AppWidgetManager.getInstance(context));
    // A wide widget is placed first, so the completion can be seen on its last-done title.
    int wide = widgets.createWidget(WardWidgetWideProvider.class, R.layout.ward_widget_wide);
    Notification notification = shadowOf(fire("{title: 'المغرب', habitId: 'h9'}")).getLastForegroundNotification();
    // Child 4 is the done button.
    view(screen(shadowOf(notification.fullScreenIntent).getSavedIntent()), 4).performClick();
    // The main looper is idled so that any broadcast or posted work from the click runs before the
    // stop is checked.
    shadowOf(Looper.getMainLooper()).idle();
    assertStopped();
    // Action 1 of the notification is done; its PendingIntent is sent directly.
    notification.actions[1].actionIntent.send();
    shadowOf(Looper.getMainLooper()).idle();
    assertStopped();

    JSONArray actions = app.call("WardDevice", "consumeWidgetActions", "{}").getJSONObject("data").getJSONArray("actions");
    // There are two entries, one for each done path; the notification's entry came second, at
    // index 1.
    assertEquals(2, actions.length());
    assertEquals("complete", actions.getJSONObject(1).getString("type"));
    assertEquals("h9", actions.getJSONObject(1).getString("habitId"));
    // The wide widget's last title now shows the alarm's title.
    assertEquals("المغرب", ((TextView) widgets.getViewFor(wide).findViewById(R.id.widget_last_title)).getText().toString());
  }

  @Test
  public void snoozeSetsTheAlarmAgainTenMinutesOnUntilCleared() throws Exception {
    Notification notification = shadowOf(fire("{title: 'العشاء', sound: 'vibrate'}")).getLastForegroundNotification();
    // Child 5 is the snooze button.
    view(screen(shadowOf(notification.fullScreenIntent).getSavedIntent()), 5).performClick();
    shadowOf(Looper.getMainLooper()).idle();
    assertSnoozedUntilCleared();
    // Action 2 snoozes again; the previous check cleared the schedule, so this snooze can again be
    // counted alone.
    notification.actions[2].actionIntent.send();
    shadowOf(Looper.getMainLooper()).idle();
    assertSnoozedUntilCleared();
  }

  /**
   * Checks one snooze. The service stops, and exactly one alarm is set ten minutes ahead with the
   * same title and an id from 8,000,000 to 8,999,999. That id is also stored, so clear cancels it.
   */
  private void assertSnoozedUntilCleared() throws Exception {
    assertStopped();
    List<ScheduledAlarm> scheduled = alarms().getScheduledAlarms();
    assertEquals(1, scheduled.size());
    Intent again = shadowOf(scheduled.get(0).operation).getSavedIntent();
    assertEquals("العشاء", again.getStringExtra("title"));
    int id = again.getIntExtra("id", 0);
    assertTrue(id >= 8_000_000 && id <= 8_999_999);
    assertTrue(storedIds().contains(String.valueOf(id)));
    // 600,000 ms is ten minutes; the 5,000 ms margin covers the time between scheduling and this
    // read of the clock.
    assertEquals(System.currentTimeMillis() + 600_000, scheduled.get(0).triggerAtTime, 5_000);
    // Clearing empties the schedule, so the caller's next snooze is again the only alarm.
    app.call("WardAlarm", "clear", "{}");
    assertTrue(alarms().getScheduledAlarms().isEmpty());
  }

  @Test
  public void stopFromTheNotificationStopsTheService() throws Exception {
    // The alarm has only the id and time that fire() adds.
    Notification notification = shadowOf(fire("{}")).getLastForegroundNotification();
    // Action 0 is stop.
    notification.actions[0].actionIntent.send();
    shadowOf(Looper.getMainLooper()).idle();
    assertStopped();
  }

  /** Sets one alarm through replaceAll, fires it and runs the service that its receiver starts. */
  private WardAlarmService fire(String alarm) throws Exception {
    // Every fired alarm has id 7 and is due one minute ahead; the given options only add title,
    // body, sound or habitId.
    JSONObject entry = new JSONObject(alarm).put("id", 7).put("at", System.currentTimeMillis() + 60_000);
    app.call("WardAlarm", "replaceAll", new JSONObject().put("alarms", new JSONArray().put(entry)).toString());
    // Sending the operation delivers the broadcast at once, without waiting for the due time.
    alarms().getNextScheduledAlarm().operation.send();
    shadowOf(Looper.getMainLooper()).idle();
    // Robolectric records a started service but does not run it, so the service is built here from
    // that same intent, with flags 0 and start id 1.
    Intent started = shadowOf(context).getNextStartedService();
    assertEquals(WardAlarmService.class.getName(), started.getComponent().getClassName());
    return Robolectric.buildService(WardAlarmService.class, started).create().startCommand(0, 1).get();
  }

  /**
   * Starts the service straight from sound extras, without the receiver, then idles the main
   * looper so that work the service posts on start has run.
   */
  private WardAlarmService sound(String sound, String toneUri) {
    Intent intent = new Intent(context, WardAlarmService.class).putExtra("sound", sound).putExtra("toneUri", toneUri);
    WardAlarmService service = Robolectric.buildService(WardAlarmService.class, intent).create().startCommand(0, 1).get();
    shadowOf(Looper.getMainLooper()).idle();
    return service;
  }

  private static MediaPlayer player(WardAlarmService service) {
    // Reads the service's private player field; it is null when the service holds no player, as
    // after playback failed.
    return ReflectionHelpers.getField(service, "player");
  }

  private JSONObject pickTone(Intent result) throws Exception {
    // Posted rather than called, because the answer only comes after the picker returns.
    String id = app.post("WardAlarm", "chooseTone", "{}");
    // The picker is launched from the plugins' thread, so the test waits for it to appear.
    Intent picker = WebApp.await(() -> shadowOf(app.activity).getNextStartedActivityForResult()).intent;
    assertEquals(RingtoneManager.ACTION_RINGTONE_PICKER, picker.getAction());
    // -1 is RESULT_OK and 0 is RESULT_CANCELED; a null result intent means a cancelled pick.
    shadowOf(app.activity).receiveResult(picker, result == null ? 0 : -1, result);
    return app.answer(id);
  }

  private WardAlarmActivity screen(Intent intent) {
    return Robolectric.buildActivity(WardAlarmActivity.class, intent).setup().get();
  }

  private static android.view.View view(WardAlarmActivity screen, int index) {
    // Goes from the content frame to its first child, the screen's root layout, then takes the
    // child at index: 1 title, 2 body, 3 stop, 4 done, 5 snooze.
    return ((ViewGroup) ((ViewGroup) screen.findViewById(android.R.id.content)).getChildAt(0)).getChildAt(index);
  }

  private void assertStopped() {
    // Each call uses up one stopped-service record, so a test that expects two stops calls this
    // twice.
    assertEquals(WardAlarmService.class.getName(), shadowOf(context).getNextStoppedService().getComponent().getClassName());
  }

  private Vibrator vibrator() {
    return context.getSystemService(Vibrator.class);
  }

  private ShadowAlarmManager alarms() {
    return shadowOf(context.getSystemService(AlarmManager.class));
  }

  private Set<String> storedIds() {
    // Gives an empty set when nothing has been stored.
    return context.getSharedPreferences(WardAlarmPlugin.PREFS, Context.MODE_PRIVATE).getStringSet(WardAlarmPlugin.IDS, Set.of());
  }
}
