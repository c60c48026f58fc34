/*
 * Posts the notification an alarm carries once it fires. Broadcasts that lack a context or intent,
 * or whose action is not NotifyHub.ACTION_SHOW, are dropped; otherwise the id, title, body and
 * payload extras go to NotifyHub.show.
 */
package br.com.mimerix.notify;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Mostra a notificação de um alarme agendado por NotifyHub.schedule.
 */
public class NotifyReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        if (context == null || intent == null || !NotifyHub.ACTION_SHOW.equals(intent.getAction())) return;
        Context app = context.getApplicationContext();
        // A missing id extra reads as 1.
        int id = intent.getIntExtra(NotifyHub.EXTRA_ID, 1);
        NotifyHub.show(app, id, intent.getStringExtra(NotifyHub.EXTRA_TITLE),
                intent.getStringExtra(NotifyHub.EXTRA_BODY), intent.getStringExtra(NotifyHub.EXTRA_PAYLOAD));
        // The alarm has fired, so the item is no longer pending.
        NotifyHub.removePending(app, id);
    }
}
