/*
 * Feeds phone rows into ContactsProviderStub and checks MimerixContacts' list answer: one entry
 * per contact id, sorted by name, with a non-empty number. The answer comes either with
 * READ_CONTACTS already granted or after the permission prompt is answered.
 */
package br.com.mimerix.contacts;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.ContentValues;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Phone;

import br.com.sollario.Page;
import br.com.sollario.stubs.ContactsProviderStub;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ContactsTest {
    /**
     * Bruno's first row has an empty number, so the expected 555-2 shows that empty numbers are
     * passed over.
     */
    private static final String LISTED = "S [{\"id\":\"1\",\"name\":\"Ana\",\"phone\":\"555-1\"},"
            + "{\"id\":\"2\",\"name\":\"Bruno\",\"phone\":\"555-2\"}]";
    private final Application app = RuntimeEnvironment.getApplication();

    private void phone(String contactId, String name, String number) {
        ContentValues row = new ContentValues();
        row.put(Phone.CONTACT_ID, contactId);
        row.put(Phone.DISPLAY_NAME, name);
        row.put(Phone.NUMBER, number);
        app.getContentResolver().insert(Phone.CONTENT_URI, row);
    }

    @Before
    public void contacts() {
        // It is registered under the contacts authority before the inserts, so phone() and the
        // plugin's queries both reach the in-memory table.
        Robolectric.setupContentProvider(ContactsProviderStub.class, ContactsContract.AUTHORITY);
        phone("2", "Bruno", "");
        phone("2", "Bruno", "555-2");
        phone("1", "Ana", "555-1");
    }

    @Test
    public void listsEachContactOnceInNameOrderWithItsFirstPhone() throws Exception {
        // With the permission granted up front, list answers with no prompt.
        shadowOf(app).grantPermissions(Manifest.permission.READ_CONTACTS);
        assertEquals(LISTED, new Page().call("MimerixContacts", "list", "[]"));
    }

    @Test
    public void asksForThePermissionAndListsOrFailsOnTheAnswer() throws Exception {
        Page page = new Page();
        // send returns before the answer, which waits on the permission prompt; answering it with
        // nothing granted fails the call with denied.
        String asked = page.send("MimerixContacts", "list", "[]");
        assertArrayEquals(new String[] {Manifest.permission.READ_CONTACTS}, page.answerPrompt());
        assertEquals("F denied", page.answer(asked));

        asked = page.send("MimerixContacts", "list", "[]");
        page.answerPrompt(Manifest.permission.READ_CONTACTS);
        assertEquals(LISTED, page.answer(asked));
    }
}
