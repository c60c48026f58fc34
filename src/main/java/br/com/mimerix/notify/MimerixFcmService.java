/*
 * Turns Firebase Cloud Messaging traffic into local notifications. Each new registration token is
 * stored as "fcm_token" in the same preferences file that NotifyHub uses. Each incoming message is
 * reduced to a title, a body, a JSON payload and an int id, then shown through NotifyHub.show. The
 * whole data map becomes the payload that tapping the notification hands to the app.
 */
package br.com.mimerix.notify;

import android.content.SharedPreferences;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import java.util.Map;

import org.json.JSONObject;

/**
 * Push do servidor -> notificação do celular (Firebase Messaging).
 */
public class MimerixFcmService extends FirebaseMessagingService {

    @Override
    public void onNewToken(String token) {
        if (token == null || token.length() == 0) return;
        SharedPreferences sp = getSharedPreferences(NotifyHub.PREFS, MODE_PRIVATE);
        // apply writes asynchronously, and each new token overwrites the previous one.
        sp.edit().putString("fcm_token", token).apply();
    }

    @Override
    public void onMessageReceived(RemoteMessage msg) {
        if (msg == null) return;
        String title = "Mimerix One";
        String body = "";
        if (msg.getNotification() != null) {
            if (msg.getNotification().getTitle() != null) title = msg.getNotification().getTitle();
            if (msg.getNotification().getBody() != null) body = msg.getNotification().getBody();
        }
        Map<String, String> data = msg.getData();
        if (data != null) {
            // A non-empty data title or body overrides the notification block. The defaults are
            // "Mimerix One" and "".
            if (data.containsKey("title") && data.get("title") != null && data.get("title").length() > 0) {
                title = data.get("title");
            }
            if (data.containsKey("body") && data.get("body") != null && data.get("body").length() > 0) {
                body = data.get("body");
            }
        }
        // Stays "{}" if building the JSON fails; with no data map it is also "{}".
        String payload = "{}";
        try {
            JSONObject pj = new JSONObject();
            if (data != null) {
                for (String k : data.keySet()) {
                    pj.put(k, data.get(k));
                }
            }
            payload = pj.toString();
        } catch (Exception ignored) {
        }
        // A data "id" that parses wins ("42" gives 42). Otherwise the message id is hashed, or the
        // current time is hashed when the message id is empty. A non-numeric "id" such as "abc"
        // throws and falls to the time-based id.
        int nid;
        try {
            if (data != null && data.containsKey("id")) {
                nid = Integer.parseInt(data.get("id"));
            } else {
                String mid = msg.getMessageId();
                if (mid == null || mid.length() == 0) mid = String.valueOf(System.currentTimeMillis());
                nid = Math.abs(mid.hashCode());
            }
        } catch (Exception e) {
            nid = Math.abs((int) System.currentTimeMillis());
        }
        // Zero is mapped to 1, which matches NotifyHub.show. A repeated id replaces the
        // notification already shown under it.
        if (nid == 0) nid = 1;
        NotifyHub.show(getApplicationContext(), nid, title, body, payload);
    }
}
