/*
 * Checks that a newly started app answers both plugins through its bridge: the widget-action queue
 * starts empty and clearing alarms succeeds.
 */
package app.ward.mobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AppStartTest {
  @Test
  public void startsTheBridgeWithBothPlugins() throws Exception {
    WebApp app = new WebApp();
    JSONObject answer = app.call("WardDevice", "consumeWidgetActions", "{}");
    // Logs the answer in the form the bridge evaluates it in the page.
    System.out.println("window.Capacitor.fromNative(" + answer + ")");
    assertTrue(answer.getBoolean("success"));
    assertEquals(0, answer.getJSONObject("data").getJSONArray("actions").length());
    assertTrue(app.call("WardAlarm", "clear", "{}").getBoolean("success"));
  }
}
