/*
 * Runs an alarm as a foreground service. Each start command reads a title, body, sound mode,
 * optional tone URI and habit id from the intent, posts an ongoing high-priority notification
 * carrying those extras, and then starts sound. The sound mode picks looping MediaPlayer audio, a
 * repeating vibration, or vibration plus a spoken phrase that a TextToSpeech engine repeats
 * through the main-thread handler. The player, vibrator and speech engine are fields shared
 * between the start path and onDestroy, which tears all three down when the service is stopped,
 * for example by the notification's stop action.
 */
package app.ward.mobile;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.media.AudioAttributes;
import android.media.MediaPlayer;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.VibrationEffect;
import android.os.Vibrator;
import android.speech.tts.TextToSpeech;

import androidx.core.app.NotificationCompat;

import java.util.Locale;

/** Foreground alarm owner that continues sounding when the app is backgrounded. */
public class WardAlarmService extends Service {
    /**
     * Channel id passed both to createChannel and to the notification builder; on Android 8 and
     * later the notification must name a channel that exists.
     */
    private static final String CHANNEL_ID = "ward-official-alarm";
    /**
     * Fixed id, so every alarm uses one foreground notification and a later start replaces the
     * earlier one.
     */
    private static final int NOTIFICATION_ID = 1843001;
    /**
     * Main-looper handler that drives the tasbeeh repeat loop; removeCallbacksAndMessages(null) on
     * it ends that loop.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    private MediaPlayer player;
    private Vibrator vibrator;
    private TextToSpeech tasbeeh;

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent gives every field a default. A non-null intent without these extras yields
        // nulls, which notification() replaces with the same title and body defaults and which
        // startSound treats as the default alarm tone.
        String title = intent == null ? "منبّه وِرد" : intent.getStringExtra("title");
        String body = intent == null ? "حان موعد وردك" : intent.getStringExtra("body");
        String sound = intent == null ? "system" : intent.getStringExtra("sound");
        String toneUri = intent == null ? null : intent.getStringExtra("toneUri");
        String habitId = intent == null ? null : intent.getStringExtra("habitId");
        // The channel has to exist before startForeground posts a notification on it; creating an
        // existing channel again is harmless, so this runs on every start.
        createChannel();
        startForeground(
                NOTIFICATION_ID, notification(title, body, sound, toneUri, habitId));
        // Each start command starts sound again, and a second start while one is playing replaces
        // the player or speech engine (see startSound and startTasbeeh).
        startSound(sound, toneUri);
        // Not sticky: if the process is killed, the system does not restart the service with a
        // null intent.
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Started-only service; binding is not supported.
        return null;
    }

    @Override
    public void onDestroy() {
        if (player != null) {
            // stop() throws IllegalStateException when the player never reached a playable state,
            // such as while preparation is pending or after an error; the exception is ignored so
            // release() still runs.
            try {
                player.stop();
            } catch (IllegalStateException ignored) {
            }
            player.release();
            player = null;
        }
        // Drops any pending repeatTasbeeh post before the engine is shut down, ending the speech
        // loop.
        handler.removeCallbacksAndMessages(null);
        if (tasbeeh != null) {
            tasbeeh.stop();
            tasbeeh.shutdown();
            // Nulling the field makes a TextToSpeech init callback or repeat that still fires
            // return early.
            tasbeeh = null;
        }
        if (vibrator != null) {
            // The waveform repeats until cancelled, so it has to be stopped here.
            vibrator.cancel();
        }
        super.onDestroy();
    }

    private void createChannel() {
        // Notification channels exist only from API 26; older versions rely on the builder's
        // priority instead.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            return;
        }
        NotificationManager manager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        if (manager == null) {
            return;
        }
        NotificationChannel channel = new NotificationChannel(
                CHANNEL_ID,
                "منبّهات وِرد الرسمية",
                NotificationManager.IMPORTANCE_HIGH
        );
        channel.setDescription("منبّهات وِرد التي تستمر حتى إيقافها");
        channel.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);
        // The channel is silent because the service produces its own looping sound and vibration;
        // a channel sound would play once on top of it.
        channel.setSound(null, null);
        manager.createNotificationChannel(channel);
    }

    /**
     * Builds the foreground notification. A tap or the full-screen intent opens WardAlarmActivity
     * with the same five extras, and three actions stop, complete or snooze the alarm.
     */
    private Notification notification(
            String title, String body, String sound, String toneUri, String habitId) {
        // NEW_TASK is needed because the activity starts from outside an activity, and CLEAR_TOP
        // brings an existing alarm activity forward instead of stacking a second one.
        Intent full = new Intent(this, WardAlarmActivity.class)
                .putExtra("title", title)
                .putExtra("body", body)
                .putExtra("sound", sound)
                .putExtra("toneUri", toneUri)
                .putExtra("habitId", habitId)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        // Request codes 321 to 324 keep the four PendingIntents distinct. With FLAG_UPDATE_CURRENT
        // a later alarm refreshes the extras of the matching one rather than reusing old ones, and
        // FLAG_IMMUTABLE is required on Android 12 and later.
        PendingIntent fullIntent = PendingIntent.getActivity(
                this,
                321,
                full,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        // Stop carries no extras; its receiver only stops this service, which then runs onDestroy.
        PendingIntent stopIntent = PendingIntent.getBroadcast(
                this,
                322,
                new Intent(this, WardAlarmStopReceiver.class),
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        // Done and snooze target the same receiver class and differ in their action string and
        // request code.
        Intent completeIntent = alarmAction("done", title, body, sound, toneUri, habitId);
        Intent snoozeIntent = alarmAction("snooze", title, body, sound, toneUri, habitId);
        PendingIntent completeAction = PendingIntent.getBroadcast(
                this,
                323,
                completeIntent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        PendingIntent snoozeAction = PendingIntent.getBroadcast(
                this,
                324,
                snoozeIntent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

        return new NotificationCompat.Builder(this, CHANNEL_ID)
                .setSmallIcon(R.drawable.ic_stat_ward)
                .setContentTitle(title == null ? "منبّه وِرد" : title)
                .setContentText(body == null ? "حان موعد وردك" : body)
                .setCategory(NotificationCompat.CATEGORY_ALARM)
                .setPriority(NotificationCompat.PRIORITY_MAX)
                .setOngoing(true)
                .setAutoCancel(false)
                .setContentIntent(fullIntent)
                .setFullScreenIntent(fullIntent, true)
                .addAction(android.R.drawable.ic_media_pause, "إيقاف", stopIntent)
                .addAction(android.R.drawable.checkbox_on_background, "تم", completeAction)
                .addAction(android.R.drawable.ic_lock_idle_alarm, "بعد ١٠ دقائق", snoozeAction)
                .build();
    }

    private Intent alarmAction(
            String action,
            String title,
            String body,
            String sound,
            String toneUri,
            String habitId) {
        return new Intent(this, WardAlarmActionReceiver.class)
                .setAction(action)
                .putExtra("habitId", habitId)
                .putExtra("title", title)
                .putExtra("body", body)
                .putExtra("sound", sound)
                .putExtra("toneUri", toneUri);
    }

    /**
     * Chooses the output by sound mode: "vibrate" only vibrates, "tasbeeh" vibrates and speaks,
     * and every other value, including "system" and null, plays audio. For example, "custom" with
     * a non-empty toneUri plays that URI, while "custom" with an empty toneUri falls back to the
     * default alarm tone.
     */
    private void startSound(String sound, String toneUri) {
        if ("vibrate".equals(sound)) {
            startVibration();
            return;
        }
        if ("tasbeeh".equals(sound)) {
            startVibration();
            startTasbeeh();
            return;
        }
        Uri uri = "custom".equals(sound) && toneUri != null && !toneUri.isEmpty()
                ? Uri.parse(toneUri)
                : RingtoneManager.getDefaultUri(RingtoneManager.TYPE_ALARM);
        // Without a default alarm tone the notification tone is used, and with neither the alarm
        // only vibrates.
        if (uri == null) {
            uri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
        }
        if (uri == null) {
            startVibration();
            return;
        }
        // A second alarm on the running service replaces the player that is still looping.
        if (player != null) {
            player.release();
        }
        try {
            player = new MediaPlayer();
            player.setAudioAttributes(new AudioAttributes.Builder()
                    .setUsage(AudioAttributes.USAGE_ALARM)
                    .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                    .build());
            player.setDataSource(this, uri);
            // Looping keeps the tone going until onDestroy stops the player.
            player.setLooping(true);
            // prepareAsync returns at once, and playback starts in this callback when preparation
            // finishes.
            player.setOnPreparedListener(MediaPlayer::start);
            // Returning true marks the error as handled, so no completion callback follows and the
            // alarm falls back to vibration.
            player.setOnErrorListener((mediaPlayer, what, extra) -> {
                startVibration();
                return true;
            });
            player.prepareAsync();
        } catch (Exception ignored) {
            if (player != null) {
                player.release();
                player = null;
            }
            startVibration();
        }
    }

    private void startVibration() {
        // Kept in the field so onDestroy can cancel it; with no vibrator service, or hardware
        // without one, the alarm has no vibration.
        vibrator = (Vibrator) getSystemService(VIBRATOR_SERVICE);
        if (vibrator == null || !vibrator.hasVibrator()) {
            return;
        }
        // Timings in milliseconds are wait 0, vibrate 450 and pause 650. Repeat index 0 restarts
        // from the first entry, so the device buzzes every 1.1 s until cancelled.
        long[] pattern = new long[] {0, 450, 650};
        // VibrationEffect exists from API 26; older versions use the long[] overload with the same
        // repeat index.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            vibrator.vibrate(VibrationEffect.createWaveform(pattern, 0));
        } else {
            vibrator.vibrate(pattern, 0);
        }
    }

    private void startTasbeeh() {
        // A second tasbeeh alarm replaces the running engine and its repeat loop.
        handler.removeCallbacksAndMessages(null);
        if (tasbeeh != null) {
            tasbeeh.shutdown();
        }
        // Engine setup is asynchronous, so speaking begins only in this callback.
        tasbeeh = new TextToSpeech(this, status -> {
            // A failed init, or a service already destroyed (onDestroy nulls the field), skips
            // speaking.
            if (status != TextToSpeech.SUCCESS || tasbeeh == null) {
                return;
            }
            // The phrase is Arabic, so the engine language is set before the first utterance.
            tasbeeh.setLanguage(new Locale("ar"));
            repeatTasbeeh();
        });
    }

    private void repeatTasbeeh() {
        if (tasbeeh == null) {
            return;
        }
        // QUEUE_FLUSH drops any unfinished utterance, so a slow voice never builds a backlog.
        tasbeeh.speak(
                "سبحان الله",
                TextToSpeech.QUEUE_FLUSH,
                null,
                "ward-tasbeeh");
        // Re-posts itself after 4000 ms, giving one utterance every 4 s until onDestroy or a new
        // startTasbeeh clears the handler.
        handler.postDelayed(this::repeatTasbeeh, 4000);
    }
}
