/*
 * Bridges JavaScript calls to Android notification work through an action name passed to execute.
 * For show and schedule, the request is turned into a normalized JSON item whose fields are handed
 * to NotifyHub on the Cordova thread pool, while the callback succeeds at once without waiting for
 * that work. A permission request keeps its callback in pendingPerm until the system result comes
 * back. A notification tap, whether it launched the activity or arrived later through onNewIntent,
 * has its stashed payload taken from the intent and fired into the page as a 'mimerix-notify'
 * document event.
 */
package br.com.mimerix.notify;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.messaging.FirebaseMessaging;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaPlugin;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Mimerix local notifications + FCM token bridge. Exec "MimerixNotify".
 *
 * show/schedule/cancel/cancelAll are dispatched to the Cordova thread pool
 * so they never block the WebView.
 */
public class MimerixNotify extends CordovaPlugin {

    /**
     * Request code that ties the system permission result back to this plugin; results carrying
     * any other code are ignored.
     */
    private static final int REQ_POST = 7917;

    /** Pending permission callback. */
    private CallbackContext pendingPerm;

    @Override
    protected void pluginInitialize() {
        // Make sure the notification channel exists, then handle a tap that launched the app.
        try {
            NotifyHub.ensureChannel(cordova.getActivity());
            // Runs only after ensureChannel, so if that call throws, the launch intent is not
            // checked either.
            handleLaunchIntent(cordova.getActivity().getIntent());
        } catch (Exception ignored) { /* never block boot */ }
    }

    /**
     * Taps delivered to an activity that is already running arrive here rather than through
     * pluginInitialize.
     */
    @Override
    public void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        handleLaunchIntent(intent);
    }

    @Override
    public boolean execute(String action, JSONArray args, final CallbackContext cb) {
        try {
            if ("requestPermission".equals(action)) {
                requestPermission(cb);
                return true;
            }
            if ("hasPermission".equals(action)) {
                cb.success(NotifyHub.notificationsAllowed(cordova.getActivity()) ? 1 : 0);
                return true;
            }
            if ("show".equals(action)) {
                // A missing or non-object first argument falls back to an empty object, so
                // normalize supplies every default.
                final JSONObject o = args.optJSONObject(0) != null ? args.optJSONObject(0) : new JSONObject();
                final JSONObject item = normalize(o, false);
                // The item is built on the calling thread, so JSON errors reach the catch below;
                // only the NotifyHub call runs later, so the success sent below means queued, not
                // shown, and a failure inside the task is not reported back.
                cordova.getThreadPool().execute(new Runnable() {
                    public void run() {
                        NotifyHub.show(
                            cordova.getActivity().getApplicationContext(),
                            item.optInt("id", 1),
                            item.optString("title"),
                            item.optString("body"),
                            item.optString("payload"));
                    }
                });
                cb.success();
                return true;
            }
            if ("schedule".equals(action)) {
                final JSONObject o = args.optJSONObject(0) != null ? args.optJSONObject(0) : new JSONObject();
                final JSONObject item = normalize(o, true);
                cordova.getThreadPool().execute(new Runnable() {
                    public void run() {
                        NotifyHub.schedule(
                            cordova.getActivity().getApplicationContext(), item);
                    }
                });
                cb.success();
                return true;
            }
            if ("cancel".equals(action)) {
                // A missing or non-numeric id becomes 0, which is still passed to cancel.
                final int id = args.optInt(0, 0);
                cordova.getThreadPool().execute(new Runnable() {
                    public void run() {
                        NotifyHub.cancel(cordova.getActivity().getApplicationContext(), id);
                    }
                });
                cb.success();
                return true;
            }
            if ("cancelAll".equals(action)) {
                cordova.getThreadPool().execute(new Runnable() {
                    public void run() {
                        NotifyHub.cancelAll(cordova.getActivity().getApplicationContext());
                    }
                });
                cb.success();
                return true;
            }
            if ("openSettings".equals(action)) {
                openSettings();
                cb.success();
                return true;
            }
            if ("getToken".equals(action)) {
                getFcmToken(cb);
                return true;
            }
            // Returning false tells Cordova this plugin does not handle the action.
            return false;
        } catch (Exception e) {
            // Any exception, such as one from normalize's put calls, becomes an error with its
            // message or a fixed fallback code, and true marks the action as handled.
            cb.error(e.getMessage() != null ? e.getMessage() : "notify_failed");
            return true;
        }
    }

    /**
     * The callback is answered later from the Task listener: a failed task, or a null or empty
     * token, gives fcm_token_failed, while an exception thrown while starting the request gives
     * its message or fcm_unavailable.
     */
    private void getFcmToken(final CallbackContext cb) {
        try {
            FirebaseMessaging.getInstance().getToken()
                .addOnCompleteListener(new OnCompleteListener<String>() {
                    @Override
                    public void onComplete(Task<String> t) {
                        if (!t.isSuccessful() || t.getResult() == null
                            || t.getResult().length() == 0) {
                            cb.error("fcm_token_failed");
                            return;
                        }
                        String token = t.getResult();
                        // Persist the token in the plugin's preferences.
                        try {
                            // A failed write is ignored so that the token still reaches
                            // JavaScript.
                            cordova.getActivity().getSharedPreferences(
                                NotifyHub.PREFS, Context.MODE_PRIVATE)
                                .edit().putString("fcm_token", token).apply();
                        } catch (Exception ignored) {}
                        cb.success(token);
                    }
                });
        } catch (Exception e) {
            cb.error(e.getMessage() != null ? e.getMessage() : "fcm_unavailable");
        }
    }

    @Override
    public void onRequestPermissionResult(int code, String[] perms, int[] results) {
        // Cordova hands the answer to this name; it goes to the handler below.
        onRequestPermissionsResult(code, perms, results);
    }

    @Override
    public void onRequestPermissionsResult(int code, String[] perms, int[] results) {
        // Nothing is waiting or the result belongs to another request; the field is cleared before
        // answering so that a later call can prompt again.
        if (code != REQ_POST || pendingPerm == null) return;
        CallbackContext cb = pendingPerm;
        pendingPerm = null;
        // Only the first result is read, matching the single permission requested; a null or empty
        // array counts as denied and gives 0.
        boolean granted = results != null && results.length > 0
            && results[0] == PackageManager.PERMISSION_GRANTED;
        cb.success(granted ? 1 : 0);
    }

    private void requestPermission(CallbackContext cb) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) {
            // Pre-33: no runtime permission is needed for notifications.
            cb.success(1);
            return;
        }
        // Checked before prompting so that a user who has already allowed notifications is not
        // asked again.
        if (NotifyHub.notificationsAllowed(cordova.getActivity())) {
            cb.success(1);
            return;
        }
        // A call while the prompt is open gets 0 at once, as Android answers it, and the open one
        // stays pending.
        if (pendingPerm != null) {
            cb.success(0);
            return;
        }
        pendingPerm = cb;
        cordova.requestPermission(this, REQ_POST, Manifest.permission.POST_NOTIFICATIONS);
    }

    /**
     * API 26 and up open the app's notification settings page; older versions fall back to the
     * general app details screen for the package.
     */
    private void openSettings() {
        Intent i = new Intent();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            i.setAction(Settings.ACTION_APP_NOTIFICATION_SETTINGS);
            i.putExtra(Settings.EXTRA_APP_PACKAGE, cordova.getActivity().getPackageName());
        } else {
            i.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
            i.setData(Uri.parse("package:" + cordova.getActivity().getPackageName()));
        }
        i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        cordova.getActivity().startActivity(i);
    }

    /**
     * An explicit id of 0 counts as absent: the id is then the absolute hash of key, or of the
     * current milliseconds as a string when no key is given, so a stable key gives a stable id
     * that can later be cancelled.
     */
    private JSONObject normalize(JSONObject o, boolean schedule) throws Exception {
        JSONObject out = new JSONObject();
        int id = o.optInt("id", 0);
        if (id == 0) {
            String key = o.optString("key", String.valueOf(System.currentTimeMillis()));
            id = Math.abs(key.hashCode());
        }
        // Covers a key whose hash is itself 0.
        if (id == 0) id = 1;
        out.put("id", id);
        out.put("title", o.optString("title", "Mimerix One"));
        out.put("body", o.optString("body", ""));
        // An object extra is stored as its JSON text; otherwise payload is used, then extra as a
        // string, then an empty string; for example {extra:{a:1}} gives the payload text {"a":1}.
        Object extra = o.opt("extra");
        if (extra instanceof JSONObject) {
            out.put("payload", extra.toString());
        } else {
            out.put("payload", o.optString("payload", o.optString("extra", "")));
        }
        if (schedule) {
            // A missing at is stored as 0 and passed unchanged to NotifyHub.schedule.
            out.put("at", o.optLong("at", 0L));
        }
        return out;
    }

    // Notification tap → fire 'mimerix-notify' with the stashed payload.
    private void handleLaunchIntent(Intent intent) {
        if (intent == null) return;
        String payload = intent.getStringExtra(NotifyHub.LAUNCH_PAYLOAD);
        if (payload == null || payload.length() == 0) return;
        // Removing the extra means the same intent, if handled again, does not fire the event a
        // second time.
        intent.removeExtra(NotifyHub.LAUNCH_PAYLOAD);
        fireClick(payload);
    }

    private void fireClick(final String payload) {
        // Posted to the UI thread because the WebView is driven from there.
        cordova.getActivity().runOnUiThread(new Runnable() {
            public void run() {
                // Payload text that parses as a JSON object becomes the event data itself; any
                // other text is wrapped, so abc fires with payload set to abc.
                JSONObject ev;
                try {
                    ev = new JSONObject(payload);
                } catch (Exception e) {
                    try {
                        ev = new JSONObject();
                        ev.put("payload", payload);
                    } catch (Exception e2) {
                        return;
                    }
                }
                try {
                    // The JSON is inlined as an object literal inside try/catch, so a page where
                    // cordova is not yet ready does not throw.
                    String js = "try{cordova.fireDocumentEvent('mimerix-notify',"
                        + ev.toString() + ");}catch(e){}";
                    // Uses the engine's evaluateJavascript when an engine exists, otherwise a
                    // javascript: URL.
                    if (webView.getEngine() != null) {
                        webView.getEngine().evaluateJavascript(js, null);
                    } else {
                        webView.loadUrl("javascript:" + js);
                    }
                } catch (Exception ignored) {}
            }
        });
    }
}
