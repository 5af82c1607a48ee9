/*
 * Gives tests one running MainActivity and a way to call its Capacitor plugins. post() injects a
 * message into the bridge's androidBridge interface just as the page's JavaScript would. answer()
 * polls the shadow WebView for the fromNative script that carries the same callback id. Keeping
 * post and answer apart lets a test act between them, for example by answering a file picker.
 */
package app.ward.mobile;

import static org.robolectric.Shadows.shadowOf;

import android.content.pm.PackageInfo;
import android.os.Looper;
import android.webkit.WebView;

import com.getcapacitor.MessageHandler;

import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowWebView;

/** Starts MainActivity and talks to its bridge the way the web app's JavaScript does. */
class WebApp {
  final MainActivity activity;
  private final WebView webView;
  private int callbackId;

  WebApp() {
    // The WebView package is set before the activity is built, because MainActivity's setup
    // creates the bridge and its WebView.
    PackageInfo webViewPackage = new PackageInfo();
    webViewPackage.packageName = "com.google.android.webview";
    webViewPackage.versionName = "130.0";
    ShadowWebView.setCurrentWebViewPackage(webViewPackage);
    activity = Robolectric.buildActivity(MainActivity.class).setup().get();
    webView = activity.getBridge().getWebView();
  }

  /** Posts the call and returns what the bridge hands to window.Capacitor.fromNative. */
  JSONObject call(String pluginId, String methodName, String options) throws Exception {
    return answer(post(pluginId, methodName, options));
  }

  /** Posts the call and returns its callback id. */
  String post(String pluginId, String methodName, String options) throws Exception {
    // Ids count up from 1 for each WebApp, so each answer can be matched to its call.
    String id = String.valueOf(++callbackId);
    ((MessageHandler) shadowOf(webView).getJavascriptInterface("androidBridge")).postMessage(
        new JSONObject().put("type", "message").put("callbackId", id).put("pluginId", pluginId)
            .put("methodName", methodName).put("options", new JSONObject(options)).toString());
    return id;
  }

  /** Waits for the answer to the call with this callback id. */
  JSONObject answer(String id) {
    return await(() -> {
      String script = shadowOf(webView).getLastEvaluatedJavascript();
      if (script == null || !script.startsWith("window.Capacitor.fromNative(")) return null;
      // 28 is the length of "window.Capacitor.fromNative(" and the last character is its closing
      // parenthesis; what remains is the answer's JSON.
      JSONObject answer = new JSONObject(script.substring(28, script.length() - 1));
      // An answer to a different call gives null, so polling goes on.
      return id.equals(answer.getString("callbackId")) ? answer : null;
    });
  }

  /**
   * Like a Supplier, but allowed to throw checked exceptions such as JSONException.
   */
  interface Check<T> {
    T get() throws Exception;
  }

  /** Runs the main looper until the plugins' thread has done what check looks for. */
  static <T> T await(Check<T> check) {
    try {
      // At most 500 rounds with a 10 ms sleep each, roughly five seconds plus looper time, before
      // giving up.
      for (int i = 0; i < 500; i++) {
        shadowOf(Looper.getMainLooper()).idle();
        T found = check.get();
        if (found != null) return found;
        Thread.sleep(10);
      }
    } catch (Exception e) {
      // A check that throws ends the wait at once as a test failure.
      throw new AssertionError(e);
    }
    throw new AssertionError("the plugins' thread did not get there");
  }
}
