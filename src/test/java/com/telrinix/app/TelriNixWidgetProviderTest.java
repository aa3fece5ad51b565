/*
 * Exercises the home-screen widget provider against a LocalServer serving widget JSON. It reads
 * back, through Robolectric's shadow AppWidgetManager, the view inflated for each widget id.
 * Widgets are created through the shadow, and their data arrives asynchronously, so each check
 * first polls either for the updated_at text or for a status line. Tests cover section rendering,
 * per-widget options, error status lines, refreshing one or all widgets, tap intents, and deleting
 * one widget's settings.
 */
package com.telrinix.app;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAppWidgetManager;

@RunWith(RobolectricTestRunner.class)
public class TelriNixWidgetProviderTest {
    /**
     * Full payload that overflows the four lines each list shows by default. It has 2 overdue plus
     * 3 today routines and 5 pending tasks, one for each task marker: persistent, future in 3
     * days, due today, overdue by 2 days.
     */
    static final String FULL = "{\"updated_at\":\"10:30\","
            + "\"daily_focus\":{\"name\":\"Bagno\",\"description\":\"Specchio e lavandino\",\"member_completed\":false},"
            + "\"overdue_routines\":[{\"name\":\"Piante\",\"overdue_days\":2},{\"name\":\"Bucato\",\"overdue_days\":1}],"
            + "\"today_routines\":[{\"name\":\"Cena\"},{\"name\":\"Cani\"},{\"name\":\"Letti\"}],"
            + "\"pending_tasks\":[{\"title\":\"Bollette\",\"is_persistent\":true},"
            + "{\"title\":\"Dentista\",\"is_future\":true,\"days_until\":3},{\"title\":\"Spesa\",\"days_until\":0},"
            + "{\"title\":\"Garage\",\"days_until\":-2},{\"title\":\"Vetri\",\"days_until\":0}],"
            + "\"leaderboard\":[{\"name\":\"Marco\",\"weekly_points\":40},{\"name\":\"Giulia\",\"weekly_points\":25}]}";

    private Application app;
    private LocalServer server;
    private ShadowAppWidgetManager widgets;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        server = new LocalServer();
        Prefs.setServerUrl(app, server.url());
        widgets = shadowOf(AppWidgetManager.getInstance(app));
    }

    @After
    public void tearDown() {
        server.close();
    }

    private View view(int widgetId, int viewId) {
        // Reads from the view the shadow manager holds for that widget id, which reflects the
        // latest update the provider pushed.
        return widgets.getViewFor(widgetId).findViewById(viewId);
    }

    private String text(int widgetId, int viewId) {
        return ((TextView) view(widgetId, viewId)).getText().toString();
    }

    private boolean shown(int widgetId, int viewId) {
        return view(widgetId, viewId).getVisibility() == View.VISIBLE;
    }

    /** Places a widget and waits until its status line reads the given text. */
    private int placeAndWait(String status) throws Exception {
        int id = widgets.createWidget(TelriNixWidgetProvider.class, R.layout.widget_telrinix);
        waitForStatus(id, status);
        return id;
    }

    private void waitForStatus(int id, String status) throws Exception {
        // A null status means success: wait for FULL's updated_at value 10:30 in the updated
        // field. Otherwise wait until the status line is visible and reads exactly the given text.
        LocalServer.waitFor(() -> status == null ? text(id, R.id.widget_updated).equals("10:30")
                : shown(id, R.id.widget_status_msg) && text(id, R.id.widget_status_msg).equals(status));
    }

    /** Places a widget, then saves its options and waits until it is redrawn with them. */
    private int placeWithOptions(String title, String memberId, boolean routines, String theme) throws Exception {
        server.answer("/api/app/widget", 200, FULL);
        int id = placeAndWait(null);
        // Rows stay at 4 and transparency off; only title, member, routines switch and theme vary
        // between callers.
        WidgetPrefs.save(app, id, title, memberId, "", true, routines, true, true, 4, theme, false);
        // The first draw used defaults, so the served time changes to 11:45 and seeing it proves
        // the forced update for this id used the saved options.
        server.answer("/api/app/widget", 200, FULL.replace("10:30", "11:45"));
        TelriNixWidgetProvider.updateSingleWidget(app, AppWidgetManager.getInstance(app), id);
        LocalServer.waitFor(() -> text(id, R.id.widget_updated).equals("11:45"));
        return id;
    }

    @Test
    public void placedWidgetShowsTheSectionsInItsTheme() throws Exception {
        server.answer("/api/app/widget", 200, FULL);
        int id = placeAndWait(null);
        // With no saved options the widget asks for the whole family through member_id=all.
        assertEquals("member_id=all", server.requests.get("/api/app/widget").query);
        assertFalse(shown(id, R.id.widget_status_msg));
        assertEquals("🌟 Giornata del Bagno", text(id, R.id.widget_focus_title));
        assertEquals("🚨 Routine (2 scadute, 3 oggi)", text(id, R.id.widget_routines_header));
        // Overdue routines come first with their day count, then today's; the fifth entry of 2+3
        // becomes the "and 1 more" tail.
        assertEquals("🔴 Piante (2gg fa)\n🔴 Bucato (1gg fa)\n🟡 Cena (Oggi)\n🟡 Cani (Oggi)\n...e altre 1",
                text(id, R.id.widget_routines_body));
        assertEquals("📋 Task in Sospeso (5)", text(id, R.id.widget_tasks_header));
        // Persistent and due-today tasks both read Oggi, a negative days_until reads Scaduto, and
        // the fifth task (Vetri) is folded into the tail.
        assertEquals("📌 Bollette (Oggi)\n📅 Dentista (tra 3gg)\n⚠️ Spesa (Oggi)\n⚠️ Garage (Scaduto)\n...e altri 1",
                text(id, R.id.widget_tasks_body));
        assertEquals("🥇 Marco 40pt  •  🥈 Giulia 25pt", text(id, R.id.widget_leaderboard_body));
        // With no saved theme the dark background drawable is used; the widget saved as light
        // below gets the light one.
        assertEquals(R.drawable.widget_bg_dark, shadowOf(view(id, R.id.widget_root).getBackground()).getCreatedFromResId());

        int light = placeWithOptions("Casa", "all", true, "light");
        assertEquals("Casa", text(light, R.id.widget_title));
        assertEquals(R.drawable.widget_bg_light, shadowOf(view(light, R.id.widget_root).getBackground()).getCreatedFromResId());
    }

    @Test
    public void emptyListsAndDoneFocus() throws Exception {
        // No routine or task arrays and an empty leaderboard: both lists show their empty messages
        // and the leaderboard section is hidden.
        server.answer("/api/app/widget", 200, "{\"updated_at\":\"10:30\","
                + "\"daily_focus\":{\"name\":\"Cucina\",\"member_completed\":true},\"leaderboard\":[]}");
        int id = placeAndWait(null);
        // member_completed true swaps the star for a check mark and appends the done tag; with no
        // description the description view is hidden.
        assertEquals("✅ Giornata del Cucina (Fatta!)", text(id, R.id.widget_focus_title));
        assertFalse(shown(id, R.id.widget_focus_desc));
        assertEquals("✅ Nessuna routine urgente!", text(id, R.id.widget_routines_body));
        assertEquals("✨ Nessun task in sospeso!", text(id, R.id.widget_tasks_body));
        assertFalse(shown(id, R.id.widget_sec_leaderboard));
    }

    @Test
    public void sectionSwitchedOffIsGone() throws Exception {
        int id = placeWithOptions("", "all", false, "dark");
        assertFalse(shown(id, R.id.widget_sec_routines));
        assertTrue(shown(id, R.id.widget_sec_tasks));
    }

    @Test
    public void statusLinesForEachFailure() throws Exception {
        // Each failure is seen on a newly placed widget: 401 asks for the family key, 500 shows
        // the code, a closed server shows offline, and an empty address shows the setup prompt
        // with every section hidden.
        server.answer("/api/app/widget", 401, "{}");
        placeAndWait("🔒 Chiave Famiglia richiesta (apri ⚙️ nell'app)");
        server.answer("/api/app/widget", 500, "{}");
        placeAndWait("⚠️ Errore server HTTP 500");
        server.close();
        placeAndWait("📡 Offline — tocca 🔄 per riprovare");

        Prefs.setServerUrl(app, "");
        int id = placeAndWait("⚙️ Apri l'app TelriNix per configurare il server.");
        assertFalse(shown(id, R.id.widget_sec_focus) || shown(id, R.id.widget_sec_routines)
                || shown(id, R.id.widget_sec_tasks) || shown(id, R.id.widget_sec_leaderboard));
    }

    @Test
    public void refreshRedrawsWithNewData() throws Exception {
        server.answer("/api/app/widget", 200, FULL);
        int id = placeAndWait(null);
        // Two widgets share the server, so refreshing the first must redraw only it; the other
        // stays at 10:30 until refreshAllWidgets updates every placed widget.
        int other = placeAndWait(null);
        server.answer("/api/app/widget", 200, FULL.replace("10:30", "11:45"));
        view(id, R.id.widget_btn_refresh).performClick();
        LocalServer.waitFor(() -> text(id, R.id.widget_updated).equals("11:45"));
        assertEquals("10:30", text(other, R.id.widget_updated));

        TelriNixWidgetProvider.refreshAllWidgets(app);
        LocalServer.waitFor(() -> text(other, R.id.widget_updated).equals("11:45"));
    }

    @Test
    public void tapsOpenTheSectionOrTheConfig() throws Exception {
        int id = placeWithOptions("", "m2", true, "dark");
        // The member saved for the widget travels as the query parameter.
        assertEquals("member_id=m2", server.requests.get("/api/app/widget").query);

        // Tapping a section opens the main screen with a deep-link extra naming that section and
        // an extra carrying the widget's member.
        view(id, R.id.widget_sec_tasks).performClick();
        Intent section = shadowOf(app).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), section.getComponent().getClassName());
        assertEquals("pending_tasks", section.getStringExtra("cq_dl"));
        assertEquals("m2", section.getStringExtra("cq_member"));

        // The settings button opens the config screen for this widget id.
        view(id, R.id.widget_btn_config).performClick();
        Intent config = shadowOf(app).getNextStartedActivity();
        assertEquals(WidgetConfigActivity.class.getName(), config.getComponent().getClassName());
        assertEquals(id, config.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, -1));

        server.answer("/api/app/widget", 200, FULL);
        // A widget with no saved options is family-wide: tapping its title links to home and adds
        // no member extra.
        int family = placeAndWait(null);
        view(family, R.id.widget_title).performClick();
        Intent home = shadowOf(app).getNextStartedActivity();
        assertEquals("home", home.getStringExtra("cq_dl"));
        assertFalse(home.hasExtra("cq_member"));
    }

    @Test
    public void deletingOneWidgetKeepsTheOthers() {
        WidgetPrefs.save(app, 4, "Quattro", "all", "", true, true, true, true, 4, "dark", false);
        WidgetPrefs.save(app, 42, "Quarantadue", "all", "", true, true, true, true, 4, "dark", false);
        // Deleting widget 4 resets its title to the default, while widget 42, whose id begins with
        // the same digit, keeps its own.
        new TelriNixWidgetProvider().onDeleted(app, new int[]{4});
        assertEquals("🏆 TelriNix", WidgetPrefs.getTitle(app, 4));
        assertEquals("Quarantadue", WidgetPrefs.getTitle(app, 42));
    }
}
