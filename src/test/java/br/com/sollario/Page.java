/*
 * Drives the app as its page would: builds MainActivity, finds its SystemWebView and answers the
 * gap_init prompt to get the bridge secret. It then sends exec calls through the _cordovaNative
 * interface and polls queued messages back. Answers are parsed into a map by callback id and taken
 * once. answerPrompt plays the system's permission dialog and until waits for background work;
 * both rely on idling the main looper.
 */
package br.com.sollario;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.JsPromptResult;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.function.BooleanSupplier;

import org.apache.cordova.ExposedJsApi;
import org.apache.cordova.PluginManager;
import org.apache.cordova.engine.SystemWebView;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowWebView;

/**
 * The page's side of the Cordova bridge: starts MainActivity, opens the bridge as cordova.js does
 * (prompt "gap_init:"), and calls plugins through it as cordova.exec does.
 */
public final class Page {
    public final ActivityController<MainActivity> controller;
    public final MainActivity activity;
    public final SystemWebView webView;
    private final ExposedJsApi bridge;
    /**
     * The bridge secret from gap_init; every exec and retrieve call must pass it.
     */
    private final int secret;
    /**
     * Parsed answers by callback id, such as S OK or F denied, kept until answer removes them.
     */
    private final Map<String, String> answers = new HashMap<>();
    /**
     * Makes each callback id unique within this page.
     */
    private int nextId;

    public Page() {
        this(new Intent(Intent.ACTION_MAIN));
    }

    public Page(Intent launch) {
        // setup runs the activity through create, start and resume, so the web view exists.
        controller = Robolectric.buildActivity(MainActivity.class, launch).setup();
        activity = controller.get();
        webView = find(activity.getWindow().getDecorView());
        ShadowWebView shadow = shadowOf(webView);
        JsPromptResult prompt = new JsPromptResult(result -> { });
        shadow.getWebChromeClient().onJsPrompt(webView, "https://localhost/index.html", "", "gap_init:0", prompt);
        // The prompt's result is the secret as decimal text.
        secret = Integer.parseInt(prompt.getStringResult());
        bridge = (ExposedJsApi) shadow.getJavascriptInterface("_cordovaNative");
    }

    public PluginManager plugins() {
        return webView.getCordovaWebView().getPluginManager();
    }

    /** Sends the call and returns its callback id; the answer is read with {@link #answer}. */
    public String send(String service, String action, String args) throws Exception {
        // The counter is shared by all services: the third call on this page, if to MimerixNotify,
        // gets MimerixNotify3.
        String id = service + (++nextId);
        // exec may return messages already queued, including this call's own answer, so they are
        // read now.
        read(bridge.exec(secret, service, action, id, args));
        return id;
    }

    /** Calls and waits for the answer. */
    public String call(String service, String action, String args) throws Exception {
        return answer(send(service, action, args));
    }

    /**
     * Waits up to two seconds for the answer to a call: "S " or "F " (success or error) and the
     * payload, a string or a number as its text, JSON as it is; null when none came.
     */
    public String answer(String id) throws Exception {
        // 200 rounds of at most 10 ms sleep give about two seconds; each round runs posted
        // main-thread tasks and pulls queued messages.
        for (int i = 0; i < 200 && !answers.containsKey(id); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            read(bridge.retrieveJsMessages(secret, false));
            if (!answers.containsKey(id)) Thread.sleep(10);
        }
        // Removing makes each answer readable once; a call never answered gives null.
        return answers.remove(id);
    }

    /**
     * The OS's part of the last permission prompt: the user grants those given and refuses the
     * others, and the answer is handed back as the system does. Returns the permissions asked.
     */
    public String[] answerPrompt(String... granted) {
        ShadowActivity shadow = shadowOf(activity);
        // The permission request shows up as an activity started for result; this throws if none
        // was started.
        Intent prompt = shadow.getNextStartedActivityForResult().intent;
        String[] asked = prompt.getStringArrayExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES);
        int[] results = new int[asked.length];
        for (int i = 0; i < asked.length; i++) {
            boolean grant = Arrays.asList(granted).contains(asked[i]);
            results[i] = grant ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED;
        }
        // Granting before the result is delivered lets the plugin's recheck see the new state.
        shadowOf(activity.getApplication()).grantPermissions(granted);
        shadow.receiveResult(prompt, Activity.RESULT_OK, new Intent()
                .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, asked)
                .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, results));
        return asked;
    }

    /** Waits up to two seconds for work that a plugin runs on Cordova's thread pool. */
    public static boolean until(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 200 && !done.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        return done.getAsBoolean();
    }

    /** Parses Cordova's encoded messages: "<length> <message>" one after another. */
    private void read(String encoded) {
        if (encoded == null) return;
        int at = 0;
        while (at < encoded.length()) {
            int space = encoded.indexOf(' ', at);
            // For 21 S01 MimerixShare1 sOK, the message is the 21 characters after the first
            // space, and at moves past them.
            int end = space + 1 + Integer.parseInt(encoded.substring(at, space));
            String msg = encoded.substring(space + 1, end);
            at = end;
            char kind = msg.charAt(0);
            // Messages other than success or failure results are skipped.
            if (kind != 'S' && kind != 'F') continue;
            // The words are the kind with its status, the callback id and the payload; S01
            // MimerixShare1 sOK is stored as MimerixShare1 mapped to S OK.
            String[] parts = msg.split(" ", 3);
            String payload = parts[2];
            // A leading s or n marks a string or number and is dropped; other payloads, such as
            // JSON, are kept as they are.
            if (payload.startsWith("s") || payload.startsWith("n")) payload = payload.substring(1);
            answers.put(parts[1], kind + " " + payload);
        }
    }

    private static SystemWebView find(View view) {
        // Depth-first search of the view tree; null when no SystemWebView exists.
        if (view instanceof SystemWebView) return (SystemWebView) view;
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                SystemWebView found = find(group.getChildAt(i));
                if (found != null) return found;
            }
        }
        return null;
    }
}
