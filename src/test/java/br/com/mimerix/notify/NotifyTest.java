/*
 * Drives MimerixNotify through the bridge and watches Robolectric's notification and alarm
 * managers and NotifyHub's shared preferences. show posts at once. schedule arms an alarm and
 * records the item in the pending list until NotifyReceiver fires it, and cancel and cancelAll
 * undo both. A boot broadcast re-arms what is pending, and a launch payload reaches the page as a
 * document event. Work done off the main thread is awaited with Page.until.
 */
package br.com.mimerix.notify;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.provider.Settings;

import br.com.sollario.Page;

import org.json.JSONArray;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowNotificationManager;

@RunWith(RobolectricTestRunner.class)
public class NotifyTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private final ShadowNotificationManager notifications =
            shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE));
    private final ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));

    /**
     * The items scheduled and not yet fired, as NotifyHub keeps them: a JSON array under
     * KEY_PENDING, empty when the key is absent.
     */
    private JSONArray pending() throws Exception {
        return new JSONArray(app.getSharedPreferences(NotifyHub.PREFS, Context.MODE_PRIVATE)
                .getString(NotifyHub.KEY_PENDING, "[]"));
    }

    private static String text(Notification n, String key) {
        // String.valueOf turns a missing extra into the text null instead of throwing.
        return String.valueOf(n.extras.getCharSequence(key));
    }

    @Test
    public void showPostsTheNotificationWithItsPayload() throws Exception {
        Page page = new Page();
        assertEquals("S OK", page.call("MimerixNotify", "show",
                "[{\"id\":5,\"title\":\"Reserva\",\"body\":\"Amanha\",\"extra\":{\"k\":\"v\"}}]"));
        // The bridge can answer before the notification is posted, so the test polls for it.
        assertTrue(Page.until(() -> notifications.getNotification(5) != null));
        Notification n = notifications.getNotification(5);
        assertEquals("Reserva", text(n, Notification.EXTRA_TITLE));
        assertEquals("Amanha", text(n, Notification.EXTRA_TEXT));
        // The extra object travels as JSON text in the tapped notification's launch intent.
        assertEquals("{\"k\":\"v\"}",
                shadowOf(n.contentIntent).getSavedIntent().getStringExtra(NotifyHub.LAUNCH_PAYLOAD));

        // A later notification keeps its own payload and leaves the earlier one's as it was.
        page.call("MimerixNotify", "show", "[{\"id\":6,\"extra\":\"outro\"}]");
        assertTrue(Page.until(() -> notifications.getNotification(6) != null));
        assertEquals("{\"k\":\"v\"}", shadowOf(notifications.getNotification(5).contentIntent).getSavedIntent()
                .getStringExtra(NotifyHub.LAUNCH_PAYLOAD));
    }

    @Test
    public void scheduleArmsAnAlarmThatShowsTheNotification() throws Exception {
        Page page = new Page();
        long at = System.currentTimeMillis() + 60000L;
        page.call("MimerixNotify", "schedule", "[{\"id\":7,\"title\":\"Aula\",\"body\":\"B\",\"at\":" + at + "}]");
        assertTrue(Page.until(() -> alarms.peekNextScheduledAlarm() != null));
        // The alarm fires at exactly the given epoch milliseconds, with no rounding.
        assertEquals(at, alarms.peekNextScheduledAlarm().triggerAtTime);
        assertEquals(7, pending().getJSONObject(0).getInt("id"));

        // Sending the alarm's PendingIntent delivers what the alarm would: NotifyReceiver shows
        // item 7 and drops it from the pending list.
        alarms.peekNextScheduledAlarm().operation.send();
        assertTrue(Page.until(() -> notifications.getNotification(7) != null));
        assertEquals("Aula", text(notifications.getNotification(7), Notification.EXTRA_TITLE));
        assertEquals(0, pending().length());

        // A time already past shows at once, with no alarm and nothing pending.
        page.call("MimerixNotify", "schedule", "[{\"id\":8,\"title\":\"Ja\",\"at\":1}]");
        assertTrue(Page.until(() -> notifications.getNotification(8) != null));
        assertEquals(0, pending().length());
    }

    @Test
    public void cancelAndCancelAllRemoveAlarmsNotificationsAndPendingItems() throws Exception {
        Page page = new Page();
        long at = System.currentTimeMillis() + 60000L;
        page.call("MimerixNotify", "schedule", "[{\"id\":1,\"at\":" + at + "}]");
        // The first alarm is awaited before the second item and the notification are added.
        assertTrue(Page.until(() -> alarms.getScheduledAlarms().size() == 1));
        page.call("MimerixNotify", "schedule", "[{\"id\":2,\"at\":" + at + "}]");
        page.call("MimerixNotify", "show", "[{\"id\":3}]");
        assertTrue(Page.until(() -> alarms.getScheduledAlarms().size() == 2 && notifications.size() == 1));

        // cancel takes the id as a bare number and removes item 1's alarm and pending entry,
        // leaving item 2.
        page.call("MimerixNotify", "cancel", "[1]");
        assertTrue(Page.until(() -> alarms.getScheduledAlarms().size() == 1));
        assertEquals(1, pending().length());
        assertEquals(2, pending().getJSONObject(0).getInt("id"));

        page.call("MimerixNotify", "cancelAll", "[]");
        // cancelAll clears alarms and posted notifications alike, including notification 3, which
        // was never scheduled.
        assertTrue(Page.until(() -> alarms.getScheduledAlarms().isEmpty() && notifications.size() == 0));
        assertEquals(0, pending().length());
    }

    @Test
    public void bootReArmsFutureItemsAndShowsDueOnes() throws Exception {
        long now = System.currentTimeMillis();
        // Seeds the pending list with item 11 a minute ahead and item 12 a second past; commit
        // writes it before the broadcast is sent.
        app.getSharedPreferences(NotifyHub.PREFS, Context.MODE_PRIVATE).edit().putString(NotifyHub.KEY_PENDING,
                "[{\"id\":11,\"title\":\"Depois\",\"at\":" + (now + 60000L) + "},"
                + "{\"id\":12,\"title\":\"Agora\",\"at\":" + (now - 1000L) + "}]").commit();
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        // Idling the main looper runs the boot receiver.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(now + 60000L, alarms.peekNextScheduledAlarm().triggerAtTime);
        assertEquals("Agora", text(notifications.getNotification(12), Notification.EXTRA_TITLE));
        // The future item gets an alarm only, and only it stays pending.
        assertNull(notifications.getNotification(11));
        assertEquals(1, pending().length());
        assertEquals(11, pending().getJSONObject(0).getInt("id"));
    }

    @Test
    public void tapFiresTheEventAtLaunchAndOnNewIntent() throws Exception {
        // A launch intent carrying a JSON payload is fired into the page as a mimerix-notify
        // document event with that object.
        Page page = new Page(new Intent(Intent.ACTION_MAIN).putExtra(NotifyHub.LAUNCH_PAYLOAD, "{\"a\":1}"));
        assertTrue(shadowOf(page.webView).getLastEvaluatedJavascript()
                .contains("fireDocumentEvent('mimerix-notify',{\"a\":1})"));

        // A payload that is not JSON, here texto, arrives wrapped in an object under the key
        // payload.
        page.controller.newIntent(new Intent(Intent.ACTION_MAIN).putExtra(NotifyHub.LAUNCH_PAYLOAD, "texto"));
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(shadowOf(page.webView).getLastEvaluatedJavascript()
                .contains("fireDocumentEvent('mimerix-notify',{\"payload\":\"texto\"})"));
    }

    @Test
    public void permissionIsAskedAndAnswered() throws Exception {
        Page page = new Page();
        // The permission state is answered as the number 0 or 1, not as a failure.
        assertEquals("S 0", page.call("MimerixNotify", "hasPermission", "[]"));
        String asked = page.send("MimerixNotify", "requestPermission", "[]");
        assertArrayEquals(new String[] {Manifest.permission.POST_NOTIFICATIONS}, page.answerPrompt());
        // A refusal is still a success, carrying 0.
        assertEquals("S 0", page.answer(asked));

        asked = page.send("MimerixNotify", "requestPermission", "[]");
        page.answerPrompt(Manifest.permission.POST_NOTIFICATIONS);
        assertEquals("S 1", page.answer(asked));
        assertEquals("S 1", page.call("MimerixNotify", "hasPermission", "[]"));
    }

    @Test
    public void openSettingsOpensTheAppNotificationSettings() throws Exception {
        Page page = new Page();
        page.call("MimerixNotify", "openSettings", "[]");
        Intent started = shadowOf(app).getNextStartedActivity();
        assertEquals(Settings.ACTION_APP_NOTIFICATION_SETTINGS, started.getAction());
        // The settings screen is opened for this app's own package.
        assertEquals("br.com.sollario", started.getStringExtra(Settings.EXTRA_APP_PACKAGE));
    }
}
