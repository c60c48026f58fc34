/*
 * Broadcast receiver that rebuilds the saved notification alarms through NotifyHub.restore for any
 * broadcast it gets, without checking the intent action.
 */
package br.com.mimerix.notify;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Reagenda alarmes salvos após o aparelho reiniciar.
 */
public class BootReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        if (context == null) return;
        NotifyHub.restore(context.getApplicationContext());
    }
}
