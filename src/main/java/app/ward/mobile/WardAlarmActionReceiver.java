/*
 * Handles the done and snooze buttons of the alarm screen. Either way it first stops the ringing
 * service. Snooze books a fresh alarm ten minutes out through WardAlarmReceiver and records its id
 * with the plugin's stored ids. Done appends a completion event to a JSON queue in the widget's
 * preferences and refreshes every widget. Any other action does nothing beyond stopping the
 * service.
 */
package app.ward.mobile;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import java.util.HashSet;

import org.json.JSONArray;
import org.json.JSONObject;

public class WardAlarmActionReceiver extends BroadcastReceiver {
  @Override
  public void onReceive(Context context, Intent source) {
    String action = source == null ? "" : source.getAction();
    String habitId = source == null ? "" : source.getStringExtra("habitId");
    String title = source == null ? "وردك القادم" : source.getStringExtra("title");
    // Runs before the action check, so any intent that reaches here silences the alarm.
    context.stopService(new Intent(context, WardAlarmService.class));
    if ("snooze".equals(action)) {
      scheduleOfficialSnooze(context, source);
      return;
    }
    if (!"done".equals(action)) return;
    SharedPreferences preferences = context.getSharedPreferences(WardWidgetProvider.PREFS, Context.MODE_PRIVATE);
    try {
      // The queue is a JSON array string and each tap appends one object, so repeated taps add
      // duplicate events rather than replacing one.
      JSONArray actions = new JSONArray(preferences.getString("pendingActions", "[]"));
      JSONObject event = new JSONObject();
      event.put("type", "complete");
      event.put("habitId", habitId);
      event.put("createdAt", System.currentTimeMillis());
      actions.put(event);
      preferences.edit()
       .putString("pendingActions", actions.toString())
       .putString("lastTitle", title)
       .putString("lastTimeLabel", "أُنجز الآن")
       .apply();
      WardWidgetProvider.updateAll(context);
    } catch (Exception ignored) {}
  }

  private void scheduleOfficialSnooze(Context context, Intent source) {
    AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
    if (alarmManager == null || source == null) return;
    // The request code falls in 8,000,000 to 8,999,999. For example, a clock ending in 123456 ms
    // gives 8,123,456.
    int id = (int) (System.currentTimeMillis() % 1_000_000L) + 8_000_000;
    Intent alarmIntent = new Intent(context, WardAlarmReceiver.class)
      .putExtra("id", id)
      .putExtra("title", source.getStringExtra("title"))
      .putExtra("body", source.getStringExtra("body"))
      .putExtra("sound", source.getStringExtra("sound"))
      .putExtra("toneUri", source.getStringExtra("toneUri"))
      .putExtra("habitId", source.getStringExtra("habitId"));
    PendingIntent alarmPending = PendingIntent.getBroadcast(context, id, alarmIntent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    PendingIntent opener = PendingIntent.getActivity(context, id, new Intent(context, MainActivity.class), PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    // 600,000 ms, ten minutes from now.
    long triggerAt = System.currentTimeMillis() + 10 * 60 * 1000;
    try {
      alarmManager.setAlarmClock(new AlarmManager.AlarmClockInfo(triggerAt, opener), alarmPending);
    } catch (SecurityException ignored) {
      // Fallback when exact alarm-clock scheduling is refused, using the same trigger time and
      // PendingIntent.
      alarmManager.setAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, triggerAt, alarmPending);
    }
    SharedPreferences preferences = context.getSharedPreferences(WardAlarmPlugin.PREFS, Context.MODE_PRIVATE);
    // Copied into a new set because the set returned by getStringSet must not be modified. Storing
    // the id lets WardAlarmPlugin.clearScheduled cancel this snooze too.
    HashSet<String> ids = new HashSet<>(preferences.getStringSet(WardAlarmPlugin.IDS, new HashSet<>()));
    ids.add(String.valueOf(id));
    preferences.edit().putStringSet(WardAlarmPlugin.IDS, ids).apply();
  }
}
