package com.ralririo.mobiletech;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.ViewGroup;
import android.webkit.JsPromptResult;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.apache.cordova.CordovaWebView;
import org.apache.cordova.ExposedJsApi;
import org.apache.cordova.engine.SystemWebView;
import org.json.JSONArray;
import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowWebView;

/** Plays the web page: starts the app's Cordova host and calls its plugins as cordova.js does. */
public class Page {
    public final MainActivity activity;
    public final CordovaWebView webView;
    private final ExposedJsApi bridge;
    private final int secret;
    private final List<String> messages = new ArrayList<>();
    private int callbackCount = 0;

    public Page() {
        // setup drives the activity through create, start and resume, so Cordova loads its launch
        // page.
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // The Cordova web view is the first child of the content view.
        SystemWebView view = (SystemWebView) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
        webView = view.getCordovaWebView();
        ShadowWebView shadow = shadowOf(view);
        // Cordova registers its bridge as the JavaScript interface "_cordovaNative".
        bridge = (ExposedJsApi) shadow.getJavascriptInterface("_cordovaNative");
        // cordova.js gets the bridge secret with prompt("gap_init:0"); bridge mode 0 keeps the
        // results queued until the page retrieves them.
        JsPromptResult prompt = new JsPromptResult(result -> { });
        shadow.getWebChromeClient().onJsPrompt(view, shadow.getLastLoadedUrl(), "", "gap_init:0", prompt);
        // Every exec and retrieveJsMessages call must pass this secret.
        secret = Integer.parseInt(prompt.getStringResult());
    }

    /** cordova.exec(service, action, args): returns the callback id. */
    public String exec(String service, String action, Object... args) throws Exception {
        // Ids such as "InstrumentCommunications0" stay unique within one Page because the count
        // only grows.
        String callbackId = service + callbackCount++;
        // exec may return queued messages at once, so those are kept too.
        queue(bridge.exec(secret, service, action, callbackId, new JSONArray(Arrays.asList(args)).toString()));
        return callbackId;
    }

    /** Waits for the next result for the callback id. */
    public Result result(String callbackId) throws Exception {
        // Polls every 20 ms for up to 10 seconds.
        for (long end = System.currentTimeMillis() + 10000; System.currentTimeMillis() < end; Thread.sleep(20)) {
            Result result = poll(callbackId);
            if (result != null) {
                return result;
            }
        }
        fail("no result for " + callbackId);
        return null;
    }

    /** Runs the main looper, then takes the next result for the callback id, or null. */
    public Result poll(String callbackId) throws Exception {
        // Results posted to the main thread only reach the bridge queue once the looper runs.
        shadowOf(Looper.getMainLooper()).idle();
        queue(bridge.retrieveJsMessages(secret, false));
        for (String message : messages) {
            Result result = new Result(message);
            if (result.callbackId.equals(callbackId)) {
                // Returning right after the removal keeps the loop from iterating a modified list.
                messages.remove(message);
                return result;
            }
        }
        return null;
    }

    /** Splits the bridge's "LENGTH MESSAGE..." encoding. */
    private void queue(String encoded) {
        while (encoded != null && !encoded.isEmpty()) {
            int space = encoded.indexOf(' ');
            // For "3 abc4 defg": space is 1 and end is 5, so "abc" is taken and "4 defg" remains.
            int end = space + 1 + Integer.parseInt(encoded.substring(0, space));
            messages.add(encoded.substring(space + 1, end));
            encoded = encoded.substring(end);
        }
    }

    /** A plugin result as the bridge encodes it: "S|F", keepCallback, status, callback id, payload. */
    public static class Result {
        public final boolean success;
        public final boolean keepCallback;
        public final String callbackId;
        public final String payload;

        Result(String message) {
            // The limit of 3 keeps any spaces inside the payload.
            String[] parts = message.split(" ", 3);
            // For "S01 cb0 sdone", success is true, keepCallback is false and the payload is
            // "sdone".
            success = message.charAt(0) == 'S';
            keepCallback = message.charAt(1) == '1';
            callbackId = parts[1];
            payload = parts[2];
        }

        public JSONObject json() throws Exception {
            return new JSONObject(payload);
        }

        /** The payload of a string result. */
        public String string() {
            // Drops the payload's leading type character, so "sdone" becomes "done".
            return payload.substring(1);
        }
    }
}
