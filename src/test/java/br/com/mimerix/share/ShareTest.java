/*
 * Calls MimerixShare's share and save through the bridge. share writes a data URL's bytes under
 * the cache dir's mimerix-share folder and sends them through a chooser wrapping ACTION_SEND, with
 * a content URI from Cordova's file provider. save inserts a MediaStore row, images under Images
 * and other files under Downloads, and writes the bytes to the stream the resolver hands back.
 */
package br.com.mimerix.share;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentValues;
import android.content.Intent;
import android.net.Uri;
import android.provider.MediaStore;

import br.com.sollario.Page;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowContentResolver;

@RunWith(RobolectricTestRunner.class)
public class ShareTest {
    /**
     * A base64 data URL whose decoded bytes the tests compare with %PDF-1.4.
     */
    private static final String PDF = "data:application/pdf;base64,JVBERi0xLjQ=";

    private static Intent started() {
        return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    }

    @Test
    public void shareSendsTheFileThroughTheChooser() throws Exception {
        Page page = new Page();
        assertEquals("S OK", page.call("MimerixShare", "share", "[{\"file\":\"" + PDF
                + "\",\"name\":\"a/b c.pdf\",\"mime\":\"application/pdf\",\"text\":\"Veja\",\"title\":\"Recibo\"}]"));
        // The slash and space of a/b c.pdf become underscores in the cached file's name.
        File out = new File(page.activity.getCacheDir(), "mimerix-share/a_b_c.pdf");
        assertEquals("%PDF-1.4", new String(Files.readAllBytes(out.toPath()), StandardCharsets.US_ASCII));
        Intent chooser = started();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("application/pdf", send.getType());
        // The stream URI joins the app package plus .cdv.core.file.provider as authority with the
        // file's path under the cache folder.
        assertEquals(Uri.parse("content://br.com.sollario.cdv.core.file.provider/mimerix-share/a_b_c.pdf"),
                send.getParcelableExtra(Intent.EXTRA_STREAM));
        assertEquals("Veja", send.getStringExtra(Intent.EXTRA_TEXT));
        assertEquals("Recibo", send.getStringExtra(Intent.EXTRA_SUBJECT));

        // With text only, the send intent is typed text/plain.
        page.call("MimerixShare", "share", "[{\"text\":\"Oi\"}]");
        send = started().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("text/plain", send.getType());
        assertEquals("Oi", send.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void saveWritesImagesToPicturesAndOtherFilesToDownloads() throws Exception {
        Uri images = MediaStore.Images.Media.getContentUri(MediaStore.VOLUME_EXTERNAL_PRIMARY);
        ByteArrayOutputStream image = new ByteArrayOutputStream();
        ByteArrayOutputStream pdf = new ByteArrayOutputStream();
        // The resolver numbers its inserts from 1.
        ShadowContentResolver resolver = shadowOf(RuntimeEnvironment.getApplication().getContentResolver());
        // Streams are registered at the row URIs the two inserts will get, so the image must be
        // saved first and the PDF second.
        resolver.registerOutputStream(Uri.parse(images + "/1"), image);
        resolver.registerOutputStream(Uri.parse(MediaStore.Downloads.EXTERNAL_CONTENT_URI + "/2"), pdf);
        Page page = new Page();
        assertEquals("S OK", page.call("MimerixShare", "save",
                "[{\"image\":\"data:image/png;base64,iVBORw0KGgo=\",\"name\":\"foto.png\"}]"));
        assertEquals("S OK", page.call("MimerixShare", "save",
                "[{\"file\":\"" + PDF + "\",\"name\":\"recibo.pdf\",\"mime\":\"application/pdf\"}]"));

        List<ShadowContentResolver.InsertStatement> inserts = resolver.getInsertStatements();
        assertEquals(images, inserts.get(0).getUri());
        ContentValues values = inserts.get(0).getContentValues();
        assertEquals("foto.png", values.getAsString(MediaStore.MediaColumns.DISPLAY_NAME));
        // No mime is given for the image, yet image/png is stored.
        assertEquals("image/png", values.getAsString(MediaStore.MediaColumns.MIME_TYPE));
        // The eight bytes written are the PNG signature decoded from the data URL.
        assertArrayEquals(new byte[] {(byte) 0x89, 'P', 'N', 'G', '\r', '\n', 0x1a, '\n'}, image.toByteArray());

        assertEquals(MediaStore.Downloads.EXTERNAL_CONTENT_URI, inserts.get(1).getUri());
        values = inserts.get(1).getContentValues();
        assertEquals("recibo.pdf", values.getAsString(MediaStore.MediaColumns.DISPLAY_NAME));
        assertEquals("application/pdf", values.getAsString(MediaStore.MediaColumns.MIME_TYPE));
        // Non-image files go to the Download folder through RELATIVE_PATH.
        assertEquals("Download", values.getAsString(MediaStore.MediaColumns.RELATIVE_PATH));
        assertEquals("%PDF-1.4", pdf.toString("US-ASCII"));

        // A name without file or image data fails with missing_file.
        assertEquals("F missing_file", page.call("MimerixShare", "save", "[{\"name\":\"x.pdf\"}]"));
        // With no argument object at all, the call fails with missing_payload.
        assertEquals("F missing_payload", page.call("MimerixShare", "save", "[]"));
    }
}
