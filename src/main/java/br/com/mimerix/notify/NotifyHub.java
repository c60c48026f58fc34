/*
 * Static helpers for this app's notifications, shared by the push service, the boot receiver and
 * the alarm path. show builds and posts a notification on a single channel, and its tap opens the
 * app's launch activity with a payload extra. schedule arms an AlarmManager broadcast to
 * NotifyReceiver for a future time and records the item in a JSON array stored in
 * SharedPreferences. cancel, cancelAll and restore read that stored list to remove or re-arm
 * alarms. The list survives restarts, which alarms do not, so every change to an alarm is paired
 * with a change to the list.
 */
package br.com.mimerix.notify;

import android.Manifest;
import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.os.Build;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Notificações nativas (agenda/reservas): canal, exibição, alarmes agendados e lista de pendentes.
 */
public final class NotifyHub {
    /**
     * The only channel created here; on Android 8 and later, every notification from show is
     * posted to it.
     */
    public static final String CHANNEL_ID = "mimerix_alerts";
    /**
     * These EXTRA_ keys are used both as JSON field names in stored items and as extra names on
     * the alarm broadcast.
     */
    public static final String EXTRA_ID = "id";
    public static final String EXTRA_TITLE = "title";
    public static final String EXTRA_BODY = "body";
    public static final String EXTRA_PAYLOAD = "payload";
    public static final String EXTRA_AT = "at";
    /**
     * Action set on every alarm broadcast; it is part of what makes a cancel match the alarm that
     * was set.
     */
    public static final String ACTION_SHOW = "br.com.mimerix.notify.SHOW";
    public static final String PREFS = "mimerix_notify";
    /**
     * Holds the pending items as a JSON array string, "[]" when empty.
     */
    public static final String KEY_PENDING = "pending";
    /**
     * Extra name under which the launch intent carries a notification's payload.
     */
    public static final String LAUNCH_PAYLOAD = "mimerix_payload";

    private NotifyHub() {}

    public static void ensureChannel(Context ctx) {
        // Channels exist only from Android 8 (API 26), so earlier versions need nothing.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return;
        NotificationManager nm = (NotificationManager) ctx.getSystemService(Context.NOTIFICATION_SERVICE);
        if (nm == null) return;
        NotificationChannel ch = nm.getNotificationChannel(CHANNEL_ID);
        // An existing channel is left untouched, so the settings below apply only when the channel
        // is first created.
        if (ch != null) return;
        ch = new NotificationChannel(CHANNEL_ID, "Mimerix One", NotificationManager.IMPORTANCE_HIGH);
        ch.setDescription("Avisos da agenda e reservas");
        ch.enableVibration(true);
        ch.setLightColor(Color.parseColor("#6426E8"));
        nm.createNotificationChannel(ch);
    }

    public static boolean notificationsAllowed(Context ctx) {
        // POST_NOTIFICATIONS is a runtime permission only from Android 13, so earlier versions
        // always report true.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) return true;
        return ctx.checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS)
                == PackageManager.PERMISSION_GRANTED;
    }

    public static int icon(Context ctx) {
        // getIdentifier returns 0 when no drawable has that name, and the system reminder icon is
        // used instead.
        int id = ctx.getResources().getIdentifier("ic_mimerix_notify", "drawable", ctx.getPackageName());
        return id != 0 ? id : android.R.drawable.ic_popup_reminder;
    }

    public static PendingIntent launchIntent(Context ctx, int id, String payload) {
        Intent launch = ctx.getPackageManager().getLaunchIntentForPackage(ctx.getPackageName());
        if (launch == null) {
            launch = new Intent();
            launch.setClassName(ctx, "br.com.sollario.MainActivity");
        }
        // CLEAR_TOP with SINGLE_TOP brings an existing instance of the activity forward instead of
        // stacking a new copy on top.
        launch.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP
                | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        if (payload != null && payload.length() > 0) {
            launch.putExtra(LAUNCH_PAYLOAD, payload);
        }
        // The request code is the notification id, so each notification keeps its own payload;
        // FLAG_UPDATE_CURRENT only refreshes a notification shown again under the same id.
        // FLAG_IMMUTABLE is required from Android 12.
        return PendingIntent.getActivity(ctx, id, launch,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    }

    public static void show(Context ctx, int id, String title, String body, String payload) {
        // Mirrors the id guards used elsewhere, so an id of 0 is never posted.
        if (id == 0) id = 1;
        // Must come before the builder so that the channel exists when the notification is posted
        // on Android 8 and later.
        ensureChannel(ctx);
        Notification.Builder b;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            b = new Notification.Builder(ctx, CHANNEL_ID);
        } else {
            b = new Notification.Builder(ctx);
        }
        b.setSmallIcon(icon(ctx))
                .setContentTitle(title != null ? title : "Mimerix One")
                .setContentText(body != null ? body : "")
                .setStyle(new Notification.BigTextStyle().bigText(body != null ? body : ""))
                .setAutoCancel(true)
                .setDefaults(Notification.DEFAULT_ALL)
                .setContentIntent(launchIntent(ctx, id, payload));
        b.setColor(Color.parseColor("#6426E8"));
        b.setVisibility(Notification.VISIBILITY_PUBLIC);
        // Before Android 8, priority on each notification stands in for the channel importance.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            b.setPriority(Notification.PRIORITY_HIGH);
        }
        NotificationManager nm = (NotificationManager) ctx.getSystemService(Context.NOTIFICATION_SERVICE);
        if (nm != null) nm.notify(id, b.build());
    }

    /**
     * The request code is the item id. An Intent match ignores extras, so a later PendingIntent
     * built with the same id, component and action matches this one; cancel relies on that.
     */
    public static PendingIntent alarmIntent(Context ctx, JSONObject item) {
        int id = item.optInt(EXTRA_ID, 1);
        Intent intent = new Intent(ctx, NotifyReceiver.class);
        intent.setAction(ACTION_SHOW);
        intent.putExtra(EXTRA_ID, id);
        intent.putExtra(EXTRA_TITLE, item.optString(EXTRA_TITLE));
        intent.putExtra(EXTRA_BODY, item.optString(EXTRA_BODY));
        intent.putExtra(EXTRA_PAYLOAD, item.optString(EXTRA_PAYLOAD));
        return PendingIntent.getBroadcast(ctx, id, intent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    }

    /**
     * Arms one item, whose fields are the EXTRA_ keys, with "at" in epoch milliseconds.
     */
    public static void schedule(Context ctx, JSONObject item) {
        if (item == null) return;
        int id = item.optInt(EXTRA_ID, 1);
        long at = item.optLong(EXTRA_AT, 0L);
        // Items due within 2 seconds, or with "at" missing (0), are shown at once: with now at
        // 10,000, "at" 11,500 shows now and "at" 13,000 sets an alarm.
        if (at <= System.currentTimeMillis() + 2000L) {
            show(ctx, id, item.optString(EXTRA_TITLE), item.optString(EXTRA_BODY),
                    item.optString(EXTRA_PAYLOAD));
            removePending(ctx, id);
            return;
        }
        // Saved before the alarm is set, so the item is in the list even when AlarmManager is
        // unavailable.
        savePending(ctx, item);
        AlarmManager am = (AlarmManager) ctx.getSystemService(Context.ALARM_SERVICE);
        if (am == null) return;
        PendingIntent pi = alarmIntent(ctx, item);
        try {
            // From Android 12, exact alarms need permission; without it an inexact alarm that may
            // fire during idle is used instead.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S && !am.canScheduleExactAlarms()) {
                am.setAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, at, pi);
            } else {
                am.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, at, pi);
            }
        } catch (Exception e) {
            // If setting the exact alarm throws, an inexact alarm is tried; if that also fails,
            // the item stays only in the list.
            try {
                am.setAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, at, pi);
            } catch (Exception ignored) {
            }
        }
    }

    public static void cancel(Context ctx, int id) {
        AlarmManager am = (AlarmManager) ctx.getSystemService(Context.ALARM_SERVICE);
        // Only the id is needed, since alarmIntent's match ignores the title, body and payload.
        JSONObject stub = new JSONObject();
        try {
            stub.put(EXTRA_ID, id);
        } catch (Exception ignored) {
        }
        if (am != null) {
            try {
                am.cancel(alarmIntent(ctx, stub));
            } catch (Exception ignored) {
            }
        }
        NotificationManager nm = (NotificationManager) ctx.getSystemService(Context.NOTIFICATION_SERVICE);
        // Also removes the notification if it is already on screen.
        if (nm != null) nm.cancel(id);
        removePending(ctx, id);
    }

    /**
     * Cancels every stored alarm, then empties the list and removes every notification of the app,
     * including those from push.
     */
    public static void cancelAll(Context ctx) {
        JSONArray pending = loadPending(ctx);
        for (int i = 0; i < pending.length(); i++) {
            JSONObject o = pending.optJSONObject(i);
            if (o == null) continue;
            cancel(ctx, o.optInt(EXTRA_ID, 0));
        }
        SharedPreferences sp = ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        sp.edit().putString(KEY_PENDING, "[]").apply();
        NotificationManager nm = (NotificationManager) ctx.getSystemService(Context.NOTIFICATION_SERVICE);
        if (nm != null) nm.cancelAll();
    }

    public static void restore(Context ctx) {
        // Iterates over a snapshot; removePending and the saves made by schedule rewrite the
        // stored list but do not change this array.
        JSONArray pending = loadPending(ctx);
        long now = System.currentTimeMillis();
        for (int i = 0; i < pending.length(); i++) {
            JSONObject o = pending.optJSONObject(i);
            if (o == null) continue;
            long at = o.optLong(EXTRA_AT, 0L);
            // Alarms that came due while they could not fire, for example while the device was
            // off, are shown immediately.
            if (at > 0L && at <= now + 2000L) {
                show(ctx, o.optInt(EXTRA_ID, 1), o.optString(EXTRA_TITLE),
                        o.optString(EXTRA_BODY), o.optString(EXTRA_PAYLOAD));
                removePending(ctx, o.optInt(EXTRA_ID, 0));
            } else {
                // Re-arms future items and re-saves them under the same id. An item with "at" 0
                // also lands here, and schedule shows it at once.
                schedule(ctx, o);
            }
        }
    }

    private static JSONArray loadPending(Context ctx) {
        try {
            SharedPreferences sp = ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
            // An absent key reads as "[]", and unparsable text gives an empty array.
            String raw = sp.getString(KEY_PENDING, "[]");
            return new JSONArray(raw);
        } catch (Exception e) {
            return new JSONArray();
        }
    }

    private static void savePending(Context ctx, JSONObject item) {
        int id = item.optInt(EXTRA_ID, 0);
        JSONArray next = new JSONArray();
        JSONArray prev = loadPending(ctx);
        for (int i = 0; i < prev.length(); i++) {
            JSONObject o = prev.optJSONObject(i);
            if (o == null) continue;
            // Drops any older entry with the same id, so rescheduling an id replaces that entry
            // instead of duplicating it.
            if (o.optInt(EXTRA_ID, 0) == id) continue;
            next.put(o);
        }
        // The new item goes to the end: a list with ids 3 and 5 becomes 5, 3 after saving id 3
        // again.
        next.put(item);
        ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit()
                .putString(KEY_PENDING, next.toString()).apply();
    }

    /**
     * Rewrites the list without entries for this id; an unknown id leaves the list as it was.
     */
    public static void removePending(Context ctx, int id) {
        JSONArray next = new JSONArray();
        JSONArray prev = loadPending(ctx);
        for (int i = 0; i < prev.length(); i++) {
            JSONObject o = prev.optJSONObject(i);
            if (o == null) continue;
            if (o.optInt(EXTRA_ID, 0) == id) continue;
            next.put(o);
        }
        ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit()
                .putString(KEY_PENDING, next.toString()).apply();
    }
}
