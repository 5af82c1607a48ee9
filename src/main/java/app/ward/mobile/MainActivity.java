/*
 * Capacitor host activity that registers the alarm and device plugins before the bridge starts in
 * super.onCreate.
 */
package app.ward.mobile;

import android.os.Bundle;

import com.getcapacitor.BridgeActivity;

public class MainActivity extends BridgeActivity {
  @Override
  public void onCreate(Bundle savedInstanceState) {
    registerPlugin(WardAlarmPlugin.class);
    registerPlugin(WardDevicePlugin.class);
    super.onCreate(savedInstanceState);
  }
}
