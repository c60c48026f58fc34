/*
 * Cordova action "list" that returns one JSON record per phone contact, asking for READ_CONTACTS
 * first when it is missing. With permission already granted, execute goes straight to list.
 * Otherwise it parks the callback in pending and requests the permission, and the
 * permission-result handler later runs list or answers "denied". list reads contacts on Cordova's
 * thread pool through readContacts. readContacts merges the phone rows of each contact into a
 * single record and keeps the order of the name-sorted query.
 */
package br.com.mimerix.contacts;

import android.Manifest;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.provider.ContactsContract;

import java.util.LinkedHashMap;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaPlugin;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Lista os contatos do celular (id, nome e telefone), pedindo READ_CONTACTS quando preciso.
 */
public class MimerixContacts extends CordovaPlugin {

    /**
     * Request code that ties the permission answer back to this plugin's request.
     */
    private static final int REQ_READ = 7913;
    /**
     * The single callback waiting on the permission dialog; null when no request is open.
     */
    private CallbackContext pending;

    @Override
    public boolean execute(String action, JSONArray args, CallbackContext callbackContext) throws JSONException {
        if (!"list".equals(action)) return false;
        if (cordova.hasPermission(Manifest.permission.READ_CONTACTS)) {
            list(callbackContext);
        } else if (pending != null) {
            // A call while the dialog is open is refused at once, as Android answers it, and the
            // open one stays pending.
            callbackContext.error("denied");
        } else {
            // Answered once the permission dialog returns.
            pending = callbackContext;
            cordova.requestPermission(this, REQ_READ, Manifest.permission.READ_CONTACTS);
        }
        return true;
    }

    @Override
    public void onRequestPermissionResult(int requestCode, String[] permissions, int[] grantResults) throws JSONException {
        // Cordova hands the answer to this name; it goes to the handler below.
        onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) throws JSONException {
        // Answers for other request codes, or with nothing waiting, are dropped.
        if (requestCode != REQ_READ || pending == null) return;
        CallbackContext cb = pending;
        // Cleared before answering so that the next list call can raise a new request.
        pending = null;
        // An empty result array counts as a denial.
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            list(cb);
        } else {
            cb.error("denied");
        }
    }

    private void list(final CallbackContext cb) {
        // The content query runs off the UI thread; the callback is answered from the pool thread.
        cordova.getThreadPool().execute(new Runnable() {
            @Override
            public void run() {
                try {
                    cb.success(readContacts());
                } catch (Exception e) {
                    cb.error(e.getMessage() != null ? e.getMessage() : "read_failed");
                }
            }
        });
    }

    // Um registro por contato; guarda o primeiro telefone nao vazio encontrado.
    private JSONArray readContacts() throws JSONException {
        // Keyed by contact id; insertion order keeps the first-seen order, which is the
        // display-name sort of the query.
        LinkedHashMap<String, JSONObject> map = new LinkedHashMap<>();
        // One cursor row per phone number, so a contact with several numbers appears on several
        // rows, ordered by display name with localized collation.
        Cursor phones = cordova.getActivity().getContentResolver().query(
                ContactsContract.CommonDataKinds.Phone.CONTENT_URI,
                new String[] { ContactsContract.CommonDataKinds.Phone.CONTACT_ID,
                        ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME,
                        ContactsContract.CommonDataKinds.Phone.NUMBER },
                null, null,
                ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME + " COLLATE LOCALIZED ASC");
        if (phones != null) {
            while (phones.moveToNext()) {
                String id = phones.getString(0);
                // Rows without a contact id cannot be merged and are skipped.
                if (id == null || id.length() == 0) continue;
                String name = phones.getString(1);
                String phone = phones.getString(2);
                JSONObject row = map.get(id);
                if (row == null) {
                    JSONObject o = new JSONObject();
                    o.put("id", id);
                    o.put("name", name != null ? name : "");
                    o.put("phone", phone != null ? phone : "");
                    map.put(id, o);
                    continue;
                }
                // Only an empty stored phone is filled: rows for id "5" with a null NUMBER, then
                // "555", give phone "555"; a third row "777" leaves "555".
                if (row.optString("phone").length() == 0 && phone != null) {
                    row.put("phone", phone);
                }
            }
            phones.close();
        }

        JSONArray out = new JSONArray();
        for (JSONObject o : map.values()) out.put(o);
        return out;
    }
}
