/*
 * Exercises MimerixFcmService and MimerixNotify's getToken against Firebase Messaging under
 * Robolectric. Tokens land in NotifyHub's preferences under fcm_token, and getToken answers the
 * stored one. Each incoming message is posted as a notification whose tap intent carries the
 * message's data as its launch payload.
 */
package br.com.mimerix.notify;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;

import br.com.sollario.Page;

import com.google.firebase.messaging.RemoteMessage;
import com.google.firebase.provider.FirebaseInitProvider;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNotificationManager;

@RunWith(RobolectricTestRunner.class)
public class PushTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private final SharedPreferences prefs = app.getSharedPreferences(NotifyHub.PREFS, Context.MODE_PRIVATE);
    private final ShadowNotificationManager notifications =
            shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE));

    /** A push as Firebase hands it over: keys and values, in pairs. */
    private static RemoteMessage message(String... pairs) {
        Bundle bundle = new Bundle();
        // Keys and values alternate, so an odd count throws on the last key's missing value.
        for (int i = 0; i < pairs.length; i += 2) bundle.putString(pairs[i], pairs[i + 1]);
        return new RemoteMessage(bundle);
    }

    @Test
    public void getTokenAnswersTheIssuedTokenAndKeepsIt() throws Exception {
        // The OS starts the manifest's FirebaseInitProvider before the app's first screen.
        Robolectric.setupContentProvider(FirebaseInitProvider.class, "br.com.sollario.firebaseinitprovider");
        Page page = new Page();
        String answer = page.call("MimerixNotify", "getToken", "[]");
        String token = prefs.getString("fcm_token", null);
        // The token's exact value is not fixed; the test checks only that one was issued and
        // stored.
        assertTrue(token.length() > 20);
        assertEquals("S " + token, answer);
        // A second call answers the same kept token.
        assertEquals(answer, page.call("MimerixNotify", "getToken", "[]"));
    }

    @Test
    public void newTokenIsKeptAndAnEmptyOneIgnored() {
        // setupService creates the service and runs its onCreate before anything is delivered to
        // it.
        MimerixFcmService service = Robolectric.setupService(MimerixFcmService.class);
        service.onNewToken("tok-1");
        // An empty token does not overwrite the kept one.
        service.onNewToken("");
        assertEquals("tok-1", prefs.getString("fcm_token", null));
    }

    @Test
    public void messagesBecomeNotifications() throws Exception {
        MimerixFcmService service = Robolectric.setupService(MimerixFcmService.class);
        service.onMessageReceived(message("title", "Reserva", "body", "Confirmada", "id", "42",
                "google.message_id", "m-1"));
        // The id data value, 42, becomes the notification id.
        Notification n = notifications.getNotification(42);
        assertEquals("Reserva", n.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        assertEquals("Confirmada", n.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        JSONObject payload = new JSONObject(
                shadowOf(n.contentIntent).getSavedIntent().getStringExtra(NotifyHub.LAUNCH_PAYLOAD));
        assertEquals("42", payload.getString("id"));
        // Only the data pairs title, body and id are in the payload; google.message_id is not
        // among them.
        assertEquals(3, payload.length());

        // Only a notification block and no id: posted under the message id's hash.
        service.onMessageReceived(message("gcm.n.e", "1", "gcm.n.title", "Aviso", "gcm.n.body", "Novo horario",
                "google.message_id", "m-2"));
        n = notifications.getNotification(Math.abs("m-2".hashCode()));
        // Title and body here come from the gcm.n.title and gcm.n.body keys of the notification
        // block.
        assertEquals("Aviso", n.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        assertEquals("Novo horario", n.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
    }
}
