/*
 * Full-screen alarm screen built in code, with a label, a title, a body and three buttons. It
 * wakes the device, shows over the lock screen and keeps the alarm's extras so they can be handed
 * on. Stop and back only stop WardAlarmService and close. Done and snooze broadcast the action to
 * WardAlarmActionReceiver, which stops the service itself.
 */
package app.ward.mobile;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.Gravity;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.activity.ComponentActivity;
import androidx.activity.OnBackPressedCallback;

public class WardAlarmActivity extends ComponentActivity {
  /**
   * Copied from the launching intent in onCreate and forwarded unchanged by finishWithAction, so a
   * snoozed alarm keeps the same title, body, sound and tone.
   */
  private String habitId;
  private String alarmTitle;
  private String alarmBody;
  private String alarmSound;
  private String alarmToneUri;

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    // Lets the screen appear over the lock screen, switch the display on and stay lit while the
    // alarm rings.
    getWindow().addFlags(
      WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED |
      WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON |
      WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON
    );
    // Back is treated like the stop button, so leaving by back also silences the alarm.
    getOnBackPressedDispatcher().addCallback(this, new OnBackPressedCallback(true) {
      @Override
      public void handleOnBackPressed() {
        stopAndClose();
      }
    });

    habitId = getIntent().getStringExtra("habitId");
    alarmTitle = getIntent().getStringExtra("title");
    alarmBody = getIntent().getStringExtra("body");
    alarmSound = getIntent().getStringExtra("sound");
    alarmToneUri = getIntent().getStringExtra("toneUri");
    LinearLayout root = new LinearLayout(this);
    root.setOrientation(LinearLayout.VERTICAL);
    root.setGravity(Gravity.CENTER);
    // Padding and margins here are raw pixels, not dp.
    root.setPadding(56, 56, 56, 56);
    root.setBackgroundColor(Color.rgb(16, 43, 37));

    TextView alarmLabel = new TextView(this);
    alarmLabel.setText("وِرد");
    alarmLabel.setTextColor(Color.rgb(239, 235, 224));
    alarmLabel.setTextSize(24);
    alarmLabel.setGravity(Gravity.CENTER);
    root.addView(alarmLabel);

    TextView titleView = new TextView(this);
    // A null title or body falls back to fixed Arabic text.
    titleView.setText(alarmTitle == null ? "منبّه وِرد" : alarmTitle);
    titleView.setTextColor(Color.WHITE);
    titleView.setTextSize(30);
    titleView.setGravity(Gravity.CENTER);
    titleView.setPadding(0, 40, 0, 18);
    root.addView(titleView);

    TextView bodyView = new TextView(this);
    bodyView.setText(alarmBody == null ? "حان موعد وردك" : alarmBody);
    bodyView.setTextColor(Color.rgb(218, 226, 220));
    bodyView.setTextSize(18);
    bodyView.setGravity(Gravity.CENTER);
    bodyView.setPadding(0, 0, 0, 56);
    root.addView(bodyView);

    Button stop = new Button(this);
    stop.setText("إيقاف المنبّه");
    stop.setTextSize(18);
    stop.setAllCaps(false);
    stop.setTextColor(Color.rgb(16, 43, 37));
    stop.setBackgroundColor(Color.rgb(242, 238, 229));
    // Stop records nothing, so the habit is neither completed nor snoozed.
    stop.setOnClickListener(v -> stopAndClose());
    root.addView(stop, new LinearLayout.LayoutParams(
      LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));

    Button done = new Button(this);
    done.setText("تم إنجاز الورد");
    done.setTextSize(17);
    done.setAllCaps(false);
    done.setTextColor(Color.WHITE);
    done.setBackgroundColor(Color.rgb(182, 111, 80));
    done.setOnClickListener(v -> finishWithAction("done"));
    LinearLayout.LayoutParams doneParams = new LinearLayout.LayoutParams(
      LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
    doneParams.setMargins(0, 22, 0, 0);
    root.addView(done, doneParams);

    Button snooze = new Button(this);
    snooze.setText("ذكّرني بعد ١٠ دقائق");
    snooze.setTextSize(16);
    snooze.setAllCaps(false);
    snooze.setTextColor(Color.rgb(239, 235, 224));
    snooze.setBackgroundColor(Color.TRANSPARENT);
    snooze.setOnClickListener(v -> finishWithAction("snooze"));
    root.addView(snooze, new LinearLayout.LayoutParams(
      LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
    setContentView(root);
  }

  private void stopAndClose() {
    stopService(new Intent(this, WardAlarmService.class));
    finish();
  }

  /**
   * Explicit broadcast to the receiver, with the action string as the intent action; the receiver
   * only acts on done and snooze.
   */
  private void finishWithAction(String action) {
    sendBroadcast(new Intent(this, WardAlarmActionReceiver.class)
      .setAction(action)
      .putExtra("habitId", habitId)
      .putExtra("title", alarmTitle)
      .putExtra("body", alarmBody)
      .putExtra("sound", alarmSound)
      .putExtra("toneUri", alarmToneUri));
    // Closes right after sending; the ringing is stopped by the receiver, not here.
    finish();
  }
}
