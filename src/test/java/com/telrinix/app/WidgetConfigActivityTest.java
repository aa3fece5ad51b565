/*
 * Tests the per-widget configuration screen. Launched without a widget id, it finishes at once
 * with a cancelled result and no content. Launched for a placed widget, it shows the saved options
 * and loads members from the ping reply. On save it stores each option, returns RESULT_OK with the
 * widget id and redraws the widget. One LocalServer in try-with-resources serves both ping and
 * widget data.
 */
package com.telrinix.app;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.Switch;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAppWidgetManager;

@RunWith(RobolectricTestRunner.class)
public class WidgetConfigActivityTest {
    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void withoutWidgetIdClosesCancelled() {
        WidgetConfigActivity config = Robolectric.buildActivity(WidgetConfigActivity.class).setup().get();
        assertTrue(config.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(config).getResultCode());
        // The content frame has no children, so the form is not built when the id is missing.
        assertEquals(0, ((ViewGroup) config.findViewById(android.R.id.content)).getChildCount());
    }

    /**
     * Takes the spinner that directly follows its label in the same parent, so it relies on each
     * label immediately preceding its spinner.
     */
    private static Spinner spinnerAfter(View screen, String label) {
        View view = LocalServer.find(screen, TextView.class, label);
        ViewGroup form = (ViewGroup) view.getParent();
        return (Spinner) form.getChildAt(form.indexOfChild(view) + 1);
    }

    @Test
    public void presetsLoadsMembersAndSavesEveryOption() throws Exception {
        try (LocalServer server = new LocalServer()) {
            server.answer("/api/app/ping", 200, SettingsActivityTest.PING);
            server.answer("/api/app/widget", 200, TelriNixWidgetProviderTest.FULL);
            Prefs.setServerUrl(app, server.url());
            ShadowAppWidgetManager widgets = shadowOf(AppWidgetManager.getInstance(app));
            int id = widgets.createWidget(TelriNixWidgetProvider.class, R.layout.widget_telrinix);
            // These presets differ from the defaults: member m2, routines off, 5 rows, indigo and
            // transparent. That way each one must show up in the form.
            WidgetPrefs.save(app, id, "Cucina", "m2", "👩 Giulia", true, false, true, true, 5, "indigo", true);

            Intent intent = new Intent(app, WidgetConfigActivity.class).putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, id);
            WidgetConfigActivity config = Robolectric.buildActivity(WidgetConfigActivity.class, intent).setup().get();
            View screen = config.getWindow().getDecorView();
            Spinner members = LocalServer.find(screen, Spinner.class, null);
            // Members load asynchronously from the ping; a count of three means the family entry
            // plus both members.
            LocalServer.waitFor(() -> members.getCount() == 3);
            assertEquals("👩 Giulia", members.getSelectedItem());
            assertNotNull(LocalServer.find(screen, EditText.class, "Cucina"));
            ViewGroup switches = (ViewGroup) LocalServer.find(screen, TextView.class, "Routine Scadute").getParent();
            // Child 1 of the switch row is the routines switch: it starts unchecked like the saved
            // option, and checking it below turns showRoutines on.
            assertFalse(((Switch) switches.getChildAt(1)).isChecked());
            assertEquals("5 righe per elenco", spinnerAfter(screen, "Elementi massimi").getSelectedItem());
            assertEquals("💜 Indigo", spinnerAfter(screen, "Tema Visivo").getSelectedItem());

            // Position 1 selects m1; together with the routines switch and the padded title, this
            // checks that save reads every control and trims the title.
            members.setSelection(1);
            ((Switch) switches.getChildAt(1)).setChecked(true);
            LocalServer.find(screen, EditText.class, "Cucina").setText("  Salotto  ");
            LocalServer.find(screen, TextView.class, "Applica & Salva").performClick();

            assertEquals("Salotto", WidgetPrefs.getTitle(app, id));
            assertEquals("m1", WidgetPrefs.getMemberId(app, id));
            assertEquals("🧔 Marco", WidgetPrefs.getMemberName(app, id));
            assertTrue(WidgetPrefs.showRoutines(app, id));
            // Options left untouched keep their presets: 5 rows, indigo, transparent.
            assertEquals(5, WidgetPrefs.getMaxItems(app, id));
            assertEquals("indigo", WidgetPrefs.getTheme(app, id));
            assertTrue(WidgetPrefs.isTransparent(app, id));
            ShadowActivity shadow = shadowOf(config);
            assertEquals(Activity.RESULT_OK, shadow.getResultCode());
            assertEquals(id, shadow.getResultIntent().getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, -1));
            // The redraw after saving is asynchronous, so poll until the title shows the new name
            // and the latest widget request asked for member m1.
            LocalServer.waitFor(() -> "Salotto".equals(((TextView) widgets.getViewFor(id).findViewById(R.id.widget_title)).getText().toString())
                    && "member_id=m1".equals(server.requests.get("/api/app/widget").query));
        }
    }
}
