/*
 * Maps permission kinds such as camera or photos to Android runtime permissions and reports their
 * status to JavaScript. request collects the Android permissions still missing for the given
 * kinds, prompts once for all of them, and stores the callback and kinds in pending and
 * pendingKinds until the result arrives. Every answer, whether immediate or delayed, is the same
 * status map built by statusMap. has returns that map without prompting.
 */
package br.com.mimerix.perms;

import android.Manifest;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;

import java.util.ArrayList;
import java.util.LinkedHashSet;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaPlugin;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Mimerix permissions. Exec "MimerixPerms".
 */
public class MimerixPerms extends CordovaPlugin {

    /**
     * Request code that ties the system result to this plugin; results with any other code are
     * ignored.
     */
    private static final int REQ = 7921;

    /**
     * Set together with pendingKinds in request and cleared together before the answer, so at most
     * one prompt is tracked at a time.
     */
    private CallbackContext pending;
    private ArrayList<String> pendingKinds;

    @Override
    public boolean execute(String action, JSONArray args, CallbackContext cb) {
        try {
            if ("request".equals(action)) {
                request(args.optJSONArray(0), cb);
                return true;
            }
            if ("has".equals(action)) {
                cb.success(statusMap(args.optJSONArray(0)));
                return true;
            }
            if ("openSettings".equals(action)) {
                Intent i = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                i.setData(Uri.parse("package:" + cordova.getActivity().getPackageName()));
                i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                cordova.getActivity().startActivity(i);
                cb.success();
                return true;
            }
            return false;
        } catch (Exception e) {
            // Any exception becomes an error with its message or perm_failed, and true marks the
            // action as handled.
            cb.error(e.getMessage() != null ? e.getMessage() : "perm_failed");
            return true;
        }
    }

    @Override
    public void onRequestPermissionResult(int code, String[] perms, int[] results) {
        // (Cordova permission callback)
        onRequestPermissionsResult(code, perms, results);
    }

    @Override
    public void onRequestPermissionsResult(int code, String[] perms, int[] results) {
        if (code != REQ || pending == null) return;
        CallbackContext cb = pending;
        ArrayList<String> kinds = pendingKinds;
        // Both fields are cleared before answering so that a new request can prompt.
        pending = null;
        pendingKinds = null;
        try {
            // The results array is not read; status is checked again, so a kind counts as granted
            // only if all of its permissions are now held.
            cb.success(statusMap(new JSONArray(kinds)));
        } catch (Exception e) {
            cb.error("perm_failed");
        }
    }

    private void request(JSONArray kindsArr, CallbackContext cb) throws Exception {
        ArrayList<String> kinds = kindsList(kindsArr);
        // The set drops permissions shared by repeated kinds and keeps first-seen order, so
        // ['photos','photos'] asks for each media permission once.
        LinkedHashSet<String> need = new LinkedHashSet<>();
        for (String kind : kinds) {
            for (String p : androidPerms(kind)) {
                if (!cordova.hasPermission(p)) need.add(p);
            }
        }
        // Nothing missing, or a prompt already open (Android answers a second request at once,
        // unprompted), so the status is returned without prompting and the open one stays pending.
        if (need.isEmpty() || pending != null) {
            cb.success(statusMap(new JSONArray(kinds)));
            return;
        }
        pending = cb;
        pendingKinds = kinds;
        cordova.requestPermissions(this, REQ, need.toArray(new String[0]));
    }

    /**
     * Example: ['camera','notifications'] on API 32 with camera denied gives {camera:false,
     * notifications:true, ok:false}; a null or empty list gives {ok:true}, and a repeated kind
     * overwrites its own key.
     */
    private JSONObject statusMap(JSONArray kindsArr) throws Exception {
        ArrayList<String> kinds = kindsList(kindsArr);
        JSONObject res = new JSONObject();
        boolean all = true;
        for (String kind : kinds) {
            boolean ok = hasKind(kind);
            res.put(kind, ok);
            if (!ok) all = false;
        }
        res.put("ok", all);
        return res;
    }

    private boolean hasKind(String kind) {
        String[] perms = androidPerms(kind);
        if (perms.length == 0) return true; // no runtime permission needed
        for (String p : perms) {
            if (!cordova.hasPermission(p)) return false;
        }
        return true;
    }

    private ArrayList<String> kindsList(JSONArray arr) {
        ArrayList<String> out = new ArrayList<>();
        // Null gives an empty list; entries are read with optString and empty strings are dropped.
        if (arr == null) return out;
        for (int i = 0; i < arr.length(); i++) {
            String k = arr.optString(i, "");
            if (k.length() > 0) out.add(k);
        }
        return out;
    }

    private String[] androidPerms(String kind) {
        if ("camera".equals(kind)) {
            return new String[]{Manifest.permission.CAMERA};
        }
        if ("microphone".equals(kind)) {
            return new String[]{Manifest.permission.RECORD_AUDIO};
        }
        if ("contacts".equals(kind)) {
            return new String[]{Manifest.permission.READ_CONTACTS};
        }
        if ("calendar".equals(kind)) {
            // Calendar counts as granted only when both read and write are held.
            return new String[]{Manifest.permission.READ_CALENDAR, Manifest.permission.WRITE_CALENDAR};
        }
        if ("notifications".equals(kind)) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) return new String[]{Manifest.permission.POST_NOTIFICATIONS};
            return new String[0];
        }
        if ("photos".equals(kind)) {
            // API 33 and up use separate image and video permissions; older versions use the
            // broader storage read permission.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                return new String[]{Manifest.permission.READ_MEDIA_IMAGES, Manifest.permission.READ_MEDIA_VIDEO};
            }
            return new String[]{Manifest.permission.READ_EXTERNAL_STORAGE};
        }
        // Unknown kinds map to no permissions, so hasKind reports them as granted and request
        // never prompts for them.
        return new String[0];
    }
}
