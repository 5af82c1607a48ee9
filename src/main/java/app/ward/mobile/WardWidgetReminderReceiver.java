/*
 * Schedules a one-shot reminder ten minutes ahead and, when that alarm fires, posts a
 * high-priority notification that opens MainActivity. The static schedule method packs the title
 * into a broadcast PendingIntent aimed at this receiver. When the broadcast arrives, onReceive
 * reads the title back, falls back to a default text, and posts the notification. Fixed request
 * codes and a fixed notification id mean each new reminder replaces the previous one instead of
 * adding another.
 */
package app.ward.mobile;

import android.app.AlarmManager;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import androidx.core.app.NotificationCompat;

public class WardWidgetReminderReceiver extends BroadcastReceiver {
  /**
   * The channel is created and posted to under this same id, so the two must stay in step.
   */
  private static final String CHANNEL = "wird-widget-reminders-v1";

  public static void schedule(Context context, String title, String habitId) {
    AlarmManager alarm = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
    if (alarm == null) return;
    Intent intent = new Intent(context, WardWidgetReminderReceiver.class)
      .putExtra("title", title).putExtra("habitId", habitId);
    // A fixed request code with the same target makes this a matching PendingIntent, so a new
    // schedule call overwrites the extras and replaces the pending alarm.
    PendingIntent pending = PendingIntent.getBroadcast(
      context,
      9713,
      intent,
      PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE
    );
    // 10 * 60 * 1000 = 600000 ms, measured in wall-clock time to match RTC_WAKEUP.
    long trigger = System.currentTimeMillis() + 10 * 60 * 1000;
    try {
      alarm.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, trigger, pending);
    } catch (SecurityException error) {
      // Exact alarms not permitted; fall back to an inexact one.
      alarm.setAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, trigger, pending);
    }
  }

  @Override
  public void onReceive(Context context, Intent intent) {
    NotificationManager manager =
      (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
    if (manager == null) return;
    // Android O and later drop notifications posted to a channel that does not exist, so the
    // channel is created here before every notify.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
      NotificationChannel channel = new NotificationChannel(
        CHANNEL, "تذكيرات ويدجت وِرد", NotificationManager.IMPORTANCE_HIGH);
      channel.enableVibration(true);
      manager.createNotificationChannel(channel);
    }
    PendingIntent openApp = PendingIntent.getActivity(
      context,
      9714,
      new Intent(context, MainActivity.class).addFlags(
        Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP),
      PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE
    );
    // A null intent and a missing extra both end in the same default title.
    String title = intent == null ? "وردك القادم" : intent.getStringExtra("title");
    // The fixed id makes a newer reminder replace the shown notification rather than stack beside
    // it.
    manager.notify(
      9715,
      new NotificationCompat.Builder(context, CHANNEL)
        .setSmallIcon(R.drawable.ic_stat_ward)
        .setContentTitle(title == null ? "وردك القادم" : title)
        .setContentText("التذكير الذي طلبته من ويدجت وِرد")
        .setPriority(NotificationCompat.PRIORITY_HIGH)
        .setAutoCancel(true)
        .setContentIntent(openApp)
        .build()
    );
  }
}
