/*
 * Handles the alarm notification's stop action by stopping WardAlarmService, whose onDestroy
 * silences the alarm.
 */
package app.ward.mobile;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class WardAlarmStopReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        context.stopService(new Intent(context, WardAlarmService.class));
    }
}
