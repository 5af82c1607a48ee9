/*
 * Capacitor plugin exposed as WardAlarm that lets the web layer replace, clear and customise exact
 * alarms. Alarms go through AlarmManager to WardAlarmReceiver. Every scheduled request code is
 * kept as a string set in this plugin's own preferences file, so clearScheduled can rebuild
 * matching PendingIntents and cancel them later, and WardAlarmActionReceiver adds snooze ids to
 * the same set. The plugin also opens the system alarm-tone picker and creates vibration-only
 * notification channels.
 */
package app.ward.mobile;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;

import androidx.activity.result.ActivityResult;

import com.getcapacitor.JSArray;
import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.ActivityCallback;
import com.getcapacitor.annotation.CapacitorPlugin;

import java.util.HashSet;
import java.util.Set;

import org.json.JSONException;

@CapacitorPlugin(name = "WardAlarm")
public class WardAlarmPlugin extends Plugin {
  /**
   * Shared with WardAlarmActionReceiver, which reads and extends the same id set.
   */
  static final String PREFS = "ward_official_alarms";
  static final String IDS = "ids";

  @PluginMethod
  public void replaceAll(PluginCall call) {
    JSArray input = call.getArray("alarms");
    if (input == null) { call.reject("قائمة المنبّهات مطلوبة."); return; }
    // Cancels everything stored before scheduling, so the input list becomes the full set of
    // pending alarms.
    clearScheduled();
    Set<String> nextIds = new HashSet<>();
    try {
      for (int i = 0; i < input.length(); i++) {
        JSObject alarm = JSObject.fromJSONObject(input.getJSONObject(i));
        int id = alarm.optInt("id", 0);
        long at = alarm.optLong("at", 0);
        // An entry with id 0 (the default when missing) or a time at or before now is skipped and
        // not stored; for example, at = now − 1 ms is dropped.
        if (id == 0 || at <= System.currentTimeMillis()) continue;
        schedule(id, at,
          alarm.optString("title", "منبّه وِرد"),
          alarm.optString("body", "موعد وردك"),
          alarm.optString("sound", "system"),
          alarm.optString("toneUri", ""),
          alarm.optString("habitId", ""));
        nextIds.add(String.valueOf(id));
      }
      // Overwrites the set cleared above with only the ids scheduled now.
      preferences().edit().putStringSet(IDS, nextIds).apply();
      call.resolve();
    } catch (JSONException e) {
      // The alarms set before the bad entry are stored, so that clear can still cancel them.
      preferences().edit().putStringSet(IDS, nextIds).apply();
      call.reject("تعذر تجهيز المنبّهات.", e);
    }
  }

  @PluginMethod
  public void clear(PluginCall call) {
    clearScheduled();
    call.resolve();
  }

  @PluginMethod
  public void chooseTone(PluginCall call) {
    Intent picker = new Intent(RingtoneManager.ACTION_RINGTONE_PICKER)
      .putExtra(RingtoneManager.EXTRA_RINGTONE_TYPE, RingtoneManager.TYPE_ALARM)
      .putExtra(RingtoneManager.EXTRA_RINGTONE_SHOW_DEFAULT, true)
      .putExtra(RingtoneManager.EXTRA_RINGTONE_SHOW_SILENT, false)
      .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION);
    // The callback name must match the @ActivityCallback method below.
    startActivityForResult(call, picker, "tonePickerResult");
  }

  @ActivityCallback
  private void tonePickerResult(PluginCall call, ActivityResult result) {
    if (call == null) return;
    // Cancelling, or picking nothing, resolves with no data rather than rejecting.
    if (result.getResultCode() != Activity.RESULT_OK || result.getData() == null) {
      call.resolve();
      return;
    }
    Uri tone = result.getData().getParcelableExtra(RingtoneManager.EXTRA_RINGTONE_PICKED_URI);
    if (tone == null) {
      call.resolve();
      return;
    }
    try {
      int permissionFlags = result.getData().getFlags();
      // Persistable read access is taken only when the picker granted both flags, so the tone URI
      // stays readable later. A failure is ignored and the URI is still returned.
      if ((permissionFlags & Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION) != 0
          && (permissionFlags & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0) {
        getContext().getContentResolver().takePersistableUriPermission(tone, Intent.FLAG_GRANT_READ_URI_PERMISSION);
      }
    } catch (SecurityException ignored) {}
    Ringtone ringtone = RingtoneManager.getRingtone(getContext(), tone);
    JSObject response = new JSObject();
    response.put("uri", tone.toString());
    // The label falls back to fixed text when no Ringtone can be built for the URI.
    response.put("label", ringtone == null ? "نغمة مختارة" : ringtone.getTitle(getContext()));
    call.resolve(response);
  }

  @PluginMethod
  public void ensureVibrationChannels(PluginCall call) {
    // Channels exist only from Android O onward; earlier versions resolve without doing anything.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
      NotificationManager manager = getContext().getSystemService(NotificationManager.class);
      if (manager != null) {
        // Android keeps a channel's sound and vibration settings once it is created, so changing
        // them needs a new channel id.
        createVibrationChannel(manager, "ward-notification-vibrate-v5", "إشعارات وِرد — اهتزاز فقط", NotificationManager.IMPORTANCE_DEFAULT);
        createVibrationChannel(manager, "ward-alarm-vibrate-v5", "منبّهات وِرد — اهتزاز فقط", NotificationManager.IMPORTANCE_HIGH);
      }
    }
    call.resolve();
  }

  private void schedule(int id, long at, String title, String body, String sound, String toneUri, String habitId) {
    AlarmManager manager = (AlarmManager) getContext().getSystemService(Context.ALARM_SERVICE);
    if (manager == null) return;
    Intent alarm = new Intent(getContext(), WardAlarmReceiver.class)
      .putExtra("id", id)
      .putExtra("title", title)
      .putExtra("body", body)
      .putExtra("sound", sound)
      .putExtra("toneUri", toneUri)
      .putExtra("habitId", habitId);
    PendingIntent alarmIntent = alarmPendingIntent(id, alarm);
    Intent opener = new Intent(getContext(), MainActivity.class);
    // Shares the request code with the broadcast without colliding, since it is an activity
    // PendingIntent; it opens the app from the system's alarm-clock entry.
    PendingIntent showAlarm = PendingIntent.getActivity(getContext(), id, opener, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    try {
      manager.setAlarmClock(new AlarmManager.AlarmClockInfo(at, showAlarm), alarmIntent);
    } catch (SecurityException ignored) {
      // Fallback when exact alarm-clock scheduling throws SecurityException; this still wakes the
      // device, but the system may deliver it late.
      manager.setAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, at, alarmIntent);
    }
  }

  private void clearScheduled() {
    AlarmManager manager = (AlarmManager) getContext().getSystemService(Context.ALARM_SERVICE);
    if (manager == null) return;
    // The stored set is read before it is removed at the end, and entries that are not integers
    // are skipped.
    for (String raw : preferences().getStringSet(IDS, new HashSet<>())) {
      try {
        int id = Integer.parseInt(raw);
        // Extras are ignored when PendingIntents are matched, so a bare intent with the same
        // component and request code finds the scheduled one.
        PendingIntent intent = alarmPendingIntent(id, new Intent(getContext(), WardAlarmReceiver.class));
        manager.cancel(intent);
        // Also invalidates the PendingIntent token itself, beyond removing the alarm.
        intent.cancel();
      } catch (NumberFormatException ignored) {}
    }
    preferences().edit().remove(IDS).apply();
  }

  private PendingIntent alarmPendingIntent(int id, Intent intent) {
    // FLAG_UPDATE_CURRENT replaces the extras of an existing PendingIntent with the same request
    // code.
    return PendingIntent.getBroadcast(getContext(), id, intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
  }

  private SharedPreferences preferences() {
    return getContext().getSharedPreferences(PREFS, Context.MODE_PRIVATE);
  }

  private void createVibrationChannel(NotificationManager manager, String id, String name, int importance) {
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return;
    NotificationChannel channel = new NotificationChannel(id, name, importance);
    channel.setDescription("تذكير وِرد بالاهتزاز فقط، من دون نغمة.");
    channel.enableVibration(true);
    // Waits 0 ms, vibrates for 350 ms, then pauses for 450 ms.
    channel.setVibrationPattern(new long[] { 0, 350, 450 });
    // No sound, so the channel only vibrates.
    channel.setSound(null, null);
    manager.createNotificationChannel(channel);
  }
}
