/*
 * Checks that the preference helpers normalise what they store. A server address loses surrounding
 * spaces and trailing slashes, and an empty member id reads back as "all". Per-widget settings
 * trim the title, clamp the row count and fall back to defaults.
 */
package com.telrinix.app;

import static org.junit.Assert.*;

import android.app.Application;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class PrefsTest {
    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void prefsNormaliseAddressAndMember() {
        Prefs.setServerUrl(app, " http://casa:9006// ");
        assertEquals("http://casa:9006", Prefs.getServerUrl(app));
        Prefs.setMemberId(app, "");
        assertEquals("all", Prefs.getMemberId(app));
        // Widget 7 was never saved, yet its member id also reads "all".
        assertEquals("all", WidgetPrefs.getMemberId(app, 7));
    }

    @Test
    public void widgetPrefsTrimTitleAndClampRows() {
        WidgetPrefs.save(app, 1, "  Cucina ", "m1", "Marco", true, true, true, true, 10, "light", false);
        // Widget 2 saves a blank title, an empty member and theme, and 0 rows, so each reads back
        // as its default; rows go up to 1 here and widget 1's 10 comes down to 8.
        WidgetPrefs.save(app, 2, "   ", "", "", true, true, true, true, 0, "", false);
        assertEquals("Cucina", WidgetPrefs.getTitle(app, 1));
        assertEquals(8, WidgetPrefs.getMaxItems(app, 1));
        assertEquals("🏆 TelriNix", WidgetPrefs.getTitle(app, 2));
        assertEquals(1, WidgetPrefs.getMaxItems(app, 2));
        assertEquals("all", WidgetPrefs.getMemberId(app, 2));
        assertEquals("dark", WidgetPrefs.getTheme(app, 2));
    }
}
