/*
 * Implements a Cordova plugin that takes a base64 data URL from a JSON payload and either hands it
 * to another app or writes it to shared storage. execute routes each call: share runs on the UI
 * thread because it starts an activity, and save runs on Cordova's thread pool because it does
 * disk I/O. Both paths call firstData to pick the content and decodeData to strip the data URL
 * prefix. guessMime fills in a MIME type from the file name when none is given. Each path reports
 * back through the callback exactly once, with an exception message or a fixed fallback code.
 */
package br.com.mimerix.share;

import android.app.Activity;
import android.content.ClipData;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.util.Base64;

import androidx.core.content.FileProvider;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaPlugin;
import org.json.JSONArray;
import org.json.JSONObject;

/*
 * MimerixShare — plugin Cordova nativo de compartilhamento/salvamento de arquivos.
 *
 * Ações:
 *   - "share": abre o seletor nativo do Android (Intent.ACTION_SEND).
 *   - "save": grava o arquivo no armazenamento público (imagens ou Downloads).
 *
 * Payload:
 *   { image?: dataURL, file?: dataURL, name?: "arquivo.jpg", mime?: "image/jpeg", text?: "...", title?: "..." }
 * O plugin só recebe DataURL base64; a montagem da imagem/PDF fica fora dele.
 */
public class MimerixShare extends CordovaPlugin {

  @Override
  public boolean execute(String action, final JSONArray args, final CallbackContext callbackContext) {
    // The payload check runs before the action is matched, so an unknown action with a missing
    // payload still returns true with "missing_payload".
    final JSONObject payload = args != null ? args.optJSONObject(0) : null;
    if (payload == null) {
      callbackContext.error("missing_payload");
      return true;
    }

    if ("share".equals(action)) {
      cordova.getActivity().runOnUiThread(new Runnable() {
        @Override
        public void run() {
          try {
            share(payload);
            callbackContext.success();
          } catch (Exception e) {
            callbackContext.error(e.getMessage() != null ? e.getMessage() : "share_failed");
          }
        }
      });
      return true;
    }

    if ("save".equals(action)) {
      cordova.getThreadPool().execute(new Runnable() {
        @Override
        public void run() {
          try {
            save(payload);
            callbackContext.success();
          } catch (Exception e) {
            callbackContext.error(e.getMessage() != null ? e.getMessage() : "save_failed");
          }
        }
      });
      return true;
    }

    // Returning false tells Cordova the action is not handled by this plugin.
    return false;
  }

  // Salva o arquivo: imagens vão para a coleção de imagens, o resto para Downloads.
  // Android 10+ ➜ MediaStore; versões anteriores ➜ arquivo direto na pasta pública.
  private void save(JSONObject payload) throws Exception {
    final Activity act = cordova.getActivity();
    String data = firstData(payload);
    if (data == null || data.length() == 0) throw new Exception("missing_file");
    // With no name and no mime, the default name has no extension, so guessMime yields image/jpeg
    // and the file goes to the image collection.
    String name = payload.optString("name", "mimerix-" + System.currentTimeMillis());
    String mime = payload.optString("mime", guessMime(name));
    byte[] bytes = decodeData(data);

    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
      ContentValues vals = new ContentValues();
      vals.put(MediaStore.MediaColumns.DISPLAY_NAME, name);
      vals.put(MediaStore.MediaColumns.MIME_TYPE, mime);
      // Only a MIME type starting with "image/" counts as an image. For example, "image/png" is an
      // image and "application/pdf" is not.
      boolean image = mime != null && mime.indexOf("image/") == 0;
      Uri collection = image
          ? MediaStore.Images.Media.getContentUri(MediaStore.VOLUME_EXTERNAL_PRIMARY)
          : MediaStore.Downloads.EXTERNAL_CONTENT_URI;
      // Images get no RELATIVE_PATH, so MediaStore places them in its default image location.
      if (!image) vals.put(MediaStore.MediaColumns.RELATIVE_PATH, Environment.DIRECTORY_DOWNLOADS);
      ContentResolver resolver = act.getContentResolver();
      Uri uri = resolver.insert(collection, vals);
      if (uri == null) throw new Exception("save_failed");
      // A failed write closes the stream and removes the entry it left.
      try (OutputStream os = resolver.openOutputStream(uri)) {
        if (os == null) throw new Exception("save_failed");
        os.write(bytes);
      } catch (Exception e) {
        resolver.delete(uri, null, null);
        throw e;
      }
    } else {
      File dir = Environment.getExternalStoragePublicDirectory(mime != null && mime.indexOf("image/") == 0
          ? Environment.DIRECTORY_PICTURES : Environment.DIRECTORY_DOWNLOADS);
      if (!dir.exists()) dir.mkdirs();
      File file = new File(dir, name);
      String base = dir.getCanonicalPath() + File.separator;
      // Names whose canonical path leaves the target folder are rejected. For example, "../x.jpg"
      // resolves to the parent folder and fails the prefix test.
      if (!file.getCanonicalPath().startsWith(base)) throw new Exception("save_failed");
      try (FileOutputStream fos = new FileOutputStream(file)) {
        fos.write(bytes);
      }
    }
  }

  // Aceita o conteúdo em "file" ou, na falta dele, em "image".
  private String firstData(JSONObject payload) {
    String file = payload.optString("file", "");
    if (file.length() > 0) return file;
    // Returns "" when neither key is present, which save and share both treat as no data.
    return payload.optString("image", "");
  }

  private void share(JSONObject payload) throws Exception {
    final Activity act = cordova.getActivity();
    // The title serves as the chooser heading, the ClipData label and EXTRA_SUBJECT.
    String title = payload.optString("title", "Mimerix One");
    String text = payload.optString("text", "");
    String mime = payload.optString("mime", "");
    String data = firstData(payload);

    Intent intent = new Intent(Intent.ACTION_SEND);
    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

    if (data != null && data.length() > 0) {
      File out = writeCacheFile(data, payload.optString("name"), mime);
      // This needs a FileProvider declared with this authority whose paths include the cache
      // subfolder. Otherwise getUriForFile throws and the error reaches the callback.
      Uri uri = FileProvider.getUriForFile(act, act.getPackageName() + ".cdv.core.file.provider", out);
      String sendMime = (mime != null && mime.length() > 0) ? mime : guessMime(out.getName());
      intent.setType(sendMime);
      intent.putExtra(Intent.EXTRA_STREAM, uri);
      // ClipData carries the URI so the read grant below reaches the receiving app through the
      // chooser.
      intent.setClipData(ClipData.newUri(act.getContentResolver(), title, uri));
      intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
    } else {
      intent.setType("text/plain");
    }

    if (text.length() > 0) intent.putExtra(Intent.EXTRA_TEXT, text);
    if (title.length() > 0) intent.putExtra(Intent.EXTRA_SUBJECT, title);

    act.startActivity(Intent.createChooser(intent, title));
  }

  private File writeCacheFile(String data, String name, String mime) throws Exception {
    if (name == null || name.length() == 0) {
      // Any MIME type containing "pdf" gets ".pdf" and everything else gets ".jpg". For example,
      // "image/png" produces a ".jpg" name.
      String ext = (mime != null && mime.indexOf("pdf") >= 0) ? ".pdf" : ".jpg";
      name = "mimerix-" + System.currentTimeMillis() + ext;
    }
    File dir = new File(cordova.getActivity().getCacheDir(), "mimerix-share");
    if (!dir.exists()) dir.mkdirs();
    // Characters other than letters, digits, dot, underscore and hyphen become "_". For example,
    // "my report/1.pdf" becomes "my_report_1.pdf", which keeps the file inside the folder.
    File out = new File(dir, name.replaceAll("[^A-Za-z0-9._-]", "_"));
    // Decoded before the file is opened, so bad base64 leaves no empty file.
    byte[] bytes = decodeData(data);
    try (FileOutputStream fos = new FileOutputStream(out)) {
      fos.write(bytes);
    }
    return out;
  }

  private byte[] decodeData(String data) {
    int comma = data.indexOf(',');
    // Everything after the first comma is decoded. For example, "data:image/png;base64,AAAA"
    // decodes "AAAA", and a string with no comma is decoded whole.
    String b64 = comma >= 0 ? data.substring(comma + 1) : data;
    // Base64.decode throws IllegalArgumentException on malformed input, which surfaces as the
    // callback error.
    return Base64.decode(b64, Base64.DEFAULT);
  }

  private String guessMime(String name) {
    // String.valueOf turns null into "null", which matches no suffix and falls through to
    // image/jpeg.
    String n = String.valueOf(name).toLowerCase();
    if (n.endsWith(".pdf")) return "application/pdf";
    if (n.endsWith(".png")) return "image/png";
    if (n.endsWith(".webp")) return "image/webp";
    // Any unrecognized extension, such as "notes.txt", is reported as image/jpeg.
    return "image/jpeg";
  }
}
