/*
 * Drives MimerixPerms, which maps kinds such as camera, calendar, contacts and microphone to
 * Android permissions. It answers a JSON map of each kind to its grant, plus an ok key that is
 * false whenever a listed kind is not granted. request prompts just for what is missing and
 * rechecks every kind afterwards.
 */
package br.com.mimerix.perms;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Intent;
import android.net.Uri;
import android.provider.Settings;

import br.com.sollario.Page;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class PermsTest {
    private final Application app = RuntimeEnvironment.getApplication();

    private static JSONObject map(String answer) throws Exception {
        // Fails the test unless the answer is a success, then parses the JSON after the
        // two-character S prefix.
        assertEquals('S', answer.charAt(0));
        return new JSONObject(answer.substring(2));
    }

    @Test
    public void hasMapsEachKindToItsGrant() throws Exception {
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.READ_CALENDAR);
        JSONObject status = map(new Page().call("MimerixPerms", "has", "[[\"camera\",\"calendar\",\"unknown\"]]"));
        assertEquals(true, status.getBoolean("camera"));
        // Calendar needs both read and write.
        assertEquals(false, status.getBoolean("calendar"));
        // A kind with no known permission counts as granted.
        assertEquals(true, status.getBoolean("unknown"));
        assertEquals(false, status.getBoolean("ok"));
    }

    @Test
    public void requestAsksOnlyWhatIsMissingAndAnswersTheRecheckedMap() throws Exception {
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA);
        Page page = new Page();
        // The duplicate contacts and the already granted camera are left out of the prompt, and
        // calendar asks for both read and write.
        String asked = page.send("MimerixPerms", "request", "[[\"contacts\",\"camera\",\"contacts\",\"calendar\"]]");
        // Only READ_CONTACTS is granted in the prompt, so calendar stays refused.
        assertArrayEquals(new String[] {Manifest.permission.READ_CONTACTS, Manifest.permission.READ_CALENDAR,
                Manifest.permission.WRITE_CALENDAR}, page.answerPrompt(Manifest.permission.READ_CONTACTS));
        JSONObject status = map(page.answer(asked));
        assertEquals(true, status.getBoolean("contacts"));
        assertEquals(true, status.getBoolean("camera"));
        assertEquals(false, status.getBoolean("calendar"));
        assertEquals(false, status.getBoolean("ok"));

        // Nothing missing: answered with no prompt.
        assertEquals(true, map(page.call("MimerixPerms", "request", "[[\"camera\"]]")).getBoolean("ok"));
        // No permission prompt was started for an already granted kind.
        assertNull(shadowOf(page.activity).getNextStartedActivityForResult());

        // A second request while the prompt is open is answered at once, and the first still gets
        // the prompt's answer.
        String first = page.send("MimerixPerms", "request", "[[\"microphone\"]]");
        // This inner call gets its map without a prompt: microphone is still refused, so ok is
        // false.
        assertEquals(false, map(page.call("MimerixPerms", "request", "[[\"microphone\"]]")).getBoolean("ok"));
        page.answerPrompt(Manifest.permission.RECORD_AUDIO);
        // The pending first request receives the rechecked map once the prompt is answered.
        assertEquals(true, map(page.answer(first)).getBoolean("microphone"));
    }

    @Test
    public void openSettingsOpensTheAppDetails() throws Exception {
        new Page().call("MimerixPerms", "openSettings", "[]");
        Intent started = shadowOf(app).getNextStartedActivity();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, started.getAction());
        // The app details screen is opened for this package through a package: URI.
        assertEquals(Uri.parse("package:br.com.sollario"), started.getData());
    }
}
