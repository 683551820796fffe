/*
 * Gives tests two entry points, used in order: launch builds a fully started MainActivity, and
 * call then sends plugin calls to it. launch sets the shadowed WebView package and the microphone
 * grant before the activity exists, so the activity sees them from its first lifecycle step. call
 * posts a message into the bridge's JavaScript interface, then pumps the main looper until the
 * bridge evaluates a fromNative script with the same callback id, and parses that script's
 * argument. The only shared state is the static callback counter.
 */
package com.getcapacitor.myapp;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.os.Looper;

import com.getcapacitor.JSObject;
import com.getcapacitor.MessageHandler;

import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowWebView;

/** Plays the device's part (WebView package, microphone permission) and the start page's part. */
final class AppHarness {
    /**
     * Prefix of the script the bridge evaluates to answer a call; call strips it and the closing
     * parenthesis to get the JSON.
     */
    private static final String FROM_NATIVE = "window.Capacitor.fromNative(";
    /**
     * Counts up across every call in the test JVM, so each message gets a fresh id: "1", then "2",
     * and so on.
     */
    private static int lastCallbackId = 0;

    private AppHarness() {}

    /** Starts the app as the launcher does: the launch intent that the manifest declares. */
    static MainActivity launch(boolean micGranted) throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        PackageInfo webView = new PackageInfo();
        webView.packageName = "com.google.android.webview";
        webView.versionName = "120.0.6099.0";
        // From here on, the shadow reports this package as the device's current WebView to any
        // code that asks.
        ShadowWebView.setCurrentWebViewPackage(webView);
        if (micGranted) {
            shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO);
        } else {
            shadowOf(app).denyPermissions(Manifest.permission.RECORD_AUDIO);
        }
        // The activity class comes from the manifest's launcher entry. asSubclass throws if that
        // class is not an Activity, and the cast below throws if it is not MainActivity.
        Intent intent = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        Class<? extends Activity> start = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
        // setup drives the activity through create, start and resume, so the bridge and its
        // WebView exist when this returns.
        return (MainActivity) Robolectric.buildActivity(start, intent).setup().get();
    }

    /** Posts a plugin call to the bridge as native-bridge.js does and returns the fromNative answer. */
    static JSONObject call(MainActivity activity, String pluginId, String method, JSObject options) throws Exception {
        ShadowWebView webView = shadowOf(activity.getBridge().getWebView());
        String callbackId = String.valueOf(++lastCallbackId);
        JSObject message = new JSObject();
        message.put("callbackId", callbackId);
        message.put("pluginId", pluginId);
        message.put("methodName", method);
        message.put("options", options);
        message.put("type", "message");
        ((MessageHandler) webView.getJavascriptInterface("androidBridge")).postMessage(message.toString());
        long deadline = System.currentTimeMillis() + 10_000;
        while (System.currentTimeMillis() < deadline) {
            // Running queued main-thread tasks lets answers posted there be evaluated. The sleep
            // below gives work on other threads time to post.
            shadowOf(Looper.getMainLooper()).idle();
            String js = webView.getLastEvaluatedJavascript();
            if (js != null && js.startsWith(FROM_NATIVE)) {
                // For example, "window.Capacitor.fromNative({...})" becomes "{...}".
                JSONObject answer = new JSONObject(js.substring(FROM_NATIVE.length(), js.length() - 1));
                // A leftover answer to an earlier call has another id and is skipped.
                if (answer.getString("callbackId").equals(callbackId)) {
                    return answer;
                }
            }
            Thread.sleep(10);
        }
        throw new AssertionError("no answer to " + pluginId + "." + method);
    }
}
