/*
 * Implements the Cordova action "insert", which passes one event object from JavaScript to the
 * device's calendar app through an ACTION_INSERT intent and falls back to opening the event's
 * "url". execute checks the argument on the calling thread. It then posts the intent work to the
 * UI thread and answers the callback from there. Success means only that an activity was started,
 * not that the user saved the event.
 */
package br.com.mimerix.calendar;

import android.content.Intent;
import android.net.Uri;
import android.provider.CalendarContract;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaPlugin;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Adiciona um evento na agenda do aparelho (Calendar do Android).
 *
 * Usa ACTION_INSERT: abre o app de Agenda ja preenchido e o usuario confirma com um toque.
 * Nao exige permissao READ/WRITE_CALENDAR. Se falhar, tenta abrir a "url" do evento.
 */
public class MimerixCalendar extends CordovaPlugin {

    @Override
    public boolean execute(String action, JSONArray args, final CallbackContext callbackContext) throws JSONException {
        // Returning false for any other action lets Cordova report the action as unknown.
        if (!"insert".equals(action)) return false;

        // The event must be the first argument; a missing or non-object first argument is answered
        // with "missing_event" before anything is posted.
        final JSONObject event = args.optJSONObject(0);
        if (event == null) {
            callbackContext.error("missing_event");
            return true;
        }

        cordova.getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    long start = event.optLong("start");
                    long end = event.optLong("end");
                    // Missing times read as 0. An end that is absent or not after start becomes
                    // start plus 30 minutes (1,800,000 ms): start 1000 with end 0 gives end
                    // 1,801,000.
                    if (end <= start) end = start + 30L * 60L * 1000L;

                    Intent intent = new Intent(Intent.ACTION_INSERT);
                    intent.setData(CalendarContract.Events.CONTENT_URI);
                    intent.putExtra(CalendarContract.EXTRA_EVENT_BEGIN_TIME, start);
                    intent.putExtra(CalendarContract.EXTRA_EVENT_END_TIME, end);
                    intent.putExtra(CalendarContract.Events.TITLE, event.optString("title"));
                    intent.putExtra(CalendarContract.Events.DESCRIPTION, event.optString("description"));
                    intent.putExtra(CalendarContract.Events.EVENT_LOCATION, event.optString("location"));
                    intent.putExtra(CalendarContract.Events.AVAILABILITY, CalendarContract.Events.AVAILABILITY_BUSY);
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    cordova.getActivity().startActivity(intent);
                    // Called right after the calendar screen is launched, so a user who later
                    // discards the event still produced a success.
                    callbackContext.success();
                } catch (Exception e) {
                    // Reached when building or starting the insert intent throws, for example when
                    // no activity handles ACTION_INSERT.
                    String url = event.optString("url");
                    if (url != null && url.length() > 0) {
                        try {
                            Intent view = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                            view.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            cordova.getActivity().startActivity(view);
                            callbackContext.success();
                            return;
                        } catch (Exception ignored) {}
                    }
                    // Reports the original insert failure, not the failure of the url fallback.
                    callbackContext.error(e.getMessage() != null ? e.getMessage() : "insert_failed");
                }
            }
        });
        return true;
    }
}
