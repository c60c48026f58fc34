package br.com.sollario;

import static org.junit.Assert.assertEquals;

import br.com.mimerix.calendar.MimerixCalendar;
import br.com.mimerix.contacts.MimerixContacts;
import br.com.mimerix.notify.MimerixNotify;
import br.com.mimerix.perms.MimerixPerms;
import br.com.mimerix.share.MimerixShare;

import org.apache.cordova.PluginManager;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Test
    public void startsAndLoadsEachPluginOfConfigXml() throws Exception {
        Page page = new Page();
        // getPlugin creates a plugin on first request, so this also checks that each class can be
        // built.
        PluginManager plugins = page.plugins();
        assertEquals(MimerixCalendar.class, plugins.getPlugin("MimerixCalendar").getClass());
        assertEquals(MimerixContacts.class, plugins.getPlugin("MimerixContacts").getClass());
        assertEquals(MimerixNotify.class, plugins.getPlugin("MimerixNotify").getClass());
        assertEquals(MimerixPerms.class, plugins.getPlugin("MimerixPerms").getClass());
        assertEquals(MimerixShare.class, plugins.getPlugin("MimerixShare").getClass());
        assertEquals("https://localhost/index.html", page.webView.getUrl());
        // An action that no plugin offers is refused through the bridge.
        assertEquals("F Invalid action", page.call("MimerixShare", "nope", "[{}]"));
    }
}
