/*
 * Drives the settings screen against a LocalServer that answers canned JSON. The verify button
 * pings the server and fills the member spinner. The save button checks the address, stores
 * address, token and member, registers for push and opens the main screen. Preferences are seeded
 * before open(), because the screen reads them when it is built. Each test gets a fresh server in
 * setUp, which tearDown closes.
 */
package com.telrinix.app;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.view.View;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class SettingsActivityTest {
    /**
     * Ping reply with two members; with the family-wide entry first, the spinner holds three
     * items, and the order of ids here fixes positions 1 and 2.
     */
    static final String PING = "{\"version\":\"1.4\",\"members\":[{\"id\":\"m1\",\"name\":\"Marco\",\"icon\":\"🧔\"},"
            + "{\"id\":\"m2\",\"name\":\"Giulia\",\"icon\":\"👩\"}]}";

    private final Application app = RuntimeEnvironment.getApplication();
    private LocalServer server;
    private SettingsActivity settings;
    private View screen;

    @Before
    public void setUp() throws Exception {
        server = new LocalServer();
        server.answer("/api/app/ping", 200, PING);
        server.answer("/api/fcm/register", 200, "{}");
    }

    @After
    public void tearDown() {
        server.close();
    }

    private void open() {
        // setup() runs the full lifecycle so the views exist, and the decor view becomes the root
        // for every later lookup.
        settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        screen = settings.getWindow().getDecorView();
    }

    private void tap(String text) {
        LocalServer.find(screen, TextView.class, text).performClick();
    }

    /**
     * The verify result arrives asynchronously, so the test polls for the expected status text
     * instead of asserting right after the click.
     */
    private void verifyAndWaitFor(String status) throws Exception {
        tap("Verifica Connessione");
        LocalServer.waitFor(() -> LocalServer.find(screen, TextView.class, status) != null);
    }

    @Test
    public void verifyLoadsMembersKeepingTheSavedOne() throws Exception {
        Prefs.setServerUrl(app, server.url());
        Prefs.setAccessToken(app, "cq_demo");
        Prefs.setMemberId(app, "m2");
        open();
        verifyAndWaitFor("✅ Connesso a TelriNix v1.4! Seleziona il tuo profilo.");

        // The token stored beforehand must reach the server with the ping request.
        assertEquals("cq_demo", server.requests.get("/api/app/ping").token);
        Spinner members = LocalServer.find(screen, Spinner.class, null);
        assertEquals(3, members.getCount());
        assertEquals("👥 Tutta la Famiglia (Tutte le notifiche)", members.getItemAtPosition(0));
        assertEquals("🧔 Marco", members.getItemAtPosition(1));
        // The saved member m2 is second in the reply, so it sits at position 2, after the family
        // entry at 0 and m1 at 1.
        assertEquals(2, members.getSelectedItemPosition());
    }

    @Test
    public void verifyShowsEachFailure() throws Exception {
        Prefs.setServerUrl(app, server.url());
        open();
        // Answers can be swapped on the running server between clicks, so one open screen shows
        // the 401 text, then the 500 text, then, once the server is closed, the connection-failure
        // text.
        server.answer("/api/app/ping", 401, "{}");
        verifyAndWaitFor("🔒 Accesso protetto: inserisci la Chiave Famiglia");
        server.answer("/api/app/ping", 500, "{}");
        verifyAndWaitFor("❌ Errore HTTP 500. Verifica indirizzo e porta.");
        server.close();
        verifyAndWaitFor("❌ Impossibile connettersi: ");
    }

    @Test
    public void saveRefusesAMissingAddress() {
        open();
        // Saving first with the field untouched and then with it cleared shows a toast each time,
        // stores no address and leaves the activity open.
        tap("Salva, Registra Push");
        assertEquals("Inserisci l'indirizzo completo del server TelriNix!", ShadowToast.getTextOfLatestToast());
        LocalServer.find(screen, EditText.class, "http://192.168.1.").setText("");
        tap("Salva, Registra Push");
        assertEquals(2, ShadowToast.shownToastCount());
        assertEquals("", Prefs.getServerUrl(app));
        assertFalse(settings.isFinishing());
    }

    @Test
    public void saveStoresRegistersAndOpensTheMainScreen() throws Exception {
        Prefs.setAccessToken(app, "cq_old");
        open();
        String address = server.url().substring("http://".length());
        LocalServer.find(screen, EditText.class, "http://192.168.1.").setText(address + "//");
        // The token field is found by the cq_old value seeded before open(); the padded new token
        // must be stored trimmed.
        LocalServer.find(screen, EditText.class, "cq_old").setText(" cq_demo ");
        verifyAndWaitFor("✅ Connesso");
        // Position 1 is the first listed member, so save must store m1 and its icon-plus-name
        // label.
        LocalServer.find(screen, Spinner.class, null).setSelection(1);
        // Verifica wrote the address back with its scheme: type it bare again for Salva.
        LocalServer.find(screen, EditText.class, server.url()).setText(address + "//");
        tap("Salva, Registra Push");

        assertEquals(server.url(), Prefs.getServerUrl(app));
        assertEquals("cq_demo", Prefs.getAccessToken(app));
        assertEquals("m1", Prefs.getMemberId(app));
        assertEquals("🧔 Marco", Prefs.getMemberName(app));
        // Push registration is sent asynchronously, so the test waits for the request before
        // checking that it carried the new token.
        LocalServer.waitFor(() -> server.requests.containsKey("/api/fcm/register"));
        assertEquals("cq_demo", server.requests.get("/api/fcm/register").token);
        // Saving starts the main screen and finishes the settings screen.
        assertEquals(MainActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
        assertTrue(settings.isFinishing());
    }
}
