/*
 * Drives MainActivity the way its web page would, for Robolectric tests. start builds the activity
 * after registering a WebView package. send posts a JSON message to the androidBridge JavaScript
 * interface. answer runs the main looper until the WebView last evaluates a
 * window.Capacitor.fromNative(...) script carrying the matching callback id. call chains send and
 * answer; a test that must act between the two, such as answering a permission prompt, calls them
 * separately.
 */
package com.sollenia.app;

import static org.robolectric.Shadows.shadowOf;

import android.content.pm.PackageInfo;
import android.os.Looper;

import com.getcapacitor.JSObject;
import com.getcapacitor.MessageHandler;

import java.util.concurrent.Callable;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowWebView;

/**
 * Starts MainActivity and calls its plugins the way the web page does: a message to the WebView's
 * androidBridge, answered by window.Capacitor.fromNative(...).
 */
final class AppBridge {

    /**
     * One static counter shared by every call; it starts at 1 and only grows, so an answer left
     * over from an earlier call never matches a newer id.
     */
    private static int nextCallbackId = 1;

    private AppBridge() {}

    static MainActivity start() {
        // The device's WebView, which Capacitor reads while it starts.
        PackageInfo webView = new PackageInfo();
        webView.packageName = "com.google.android.webview";
        webView.versionName = "120.0.6099.0";
        ShadowWebView.setCurrentWebViewPackage(webView);
        // setup() takes the activity through create, start and resume, so the bridge and its
        // WebView exist by the time get() returns it.
        return Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    /** Sends the call and waits for its answer: {success, data} or {success: false, error}. */
    static JSObject call(MainActivity activity, String pluginId, String methodName, JSObject options) throws Exception {
        return answer(activity, send(activity, pluginId, methodName, options));
    }

    /** Posts the call to the bridge and gives its callback id. */
    static String send(MainActivity activity, String pluginId, String methodName, JSObject options) {
        // Post-increment: the first call gets "1", the next "2", and so on.
        String callbackId = String.valueOf(nextCallbackId++);
        JSObject message = new JSObject();
        message.put("type", "message");
        message.put("callbackId", callbackId);
        message.put("pluginId", pluginId);
        message.put("methodName", methodName);
        message.put("options", options);
        // The handler is the object Capacitor registered on the WebView under the name
        // androidBridge; posting to it is what the page's own postMessage would do.
        MessageHandler handler = (MessageHandler) shadowOf(activity.getBridge().getWebView()).getJavascriptInterface("androidBridge");
        handler.postMessage(message.toString());
        return callbackId;
    }

    /** Waits, running the main looper, for the answer to the call with this callback id. */
    static JSObject answer(MainActivity activity, String callbackId) throws Exception {
        ShadowWebView webView = shadowOf(activity.getBridge().getWebView());
        return idleUntil(() -> {
            // Only the most recent script is seen; any other script, or an answer for another
            // callback id, makes this poll give null so the loop tries again.
            String script = webView.getLastEvaluatedJavascript();
            if (script == null || !script.startsWith("window.Capacitor.fromNative(")) {
                return null;
            }
            // The JSON argument sits between the first '(' and the last ')', so for
            // window.Capacitor.fromNative({...}) this parses the {...} object.
            JSObject answer = new JSObject(script.substring(script.indexOf('(') + 1, script.lastIndexOf(')')));
            return callbackId.equals(answer.getString("callbackId")) ? answer : null;
        });
    }

    /** Runs the main looper until found gives a value, for 20 seconds at most. */
    static <T> T idleUntil(Callable<T> found) throws Exception {
        // Wall-clock deadline of 20000 ms from now; each pass idles the looper, checks found, then
        // sleeps 10 ms so work on other threads can finish and post back.
        long deadline = System.currentTimeMillis() + 20000;
        while (System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idle();
            T value = found.call();
            if (value != null) {
                return value;
            }
            Thread.sleep(10);
        }
        throw new AssertionError("timed out waiting on the main looper");
    }
}
