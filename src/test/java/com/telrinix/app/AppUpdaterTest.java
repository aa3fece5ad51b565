package com.telrinix.app;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class AppUpdaterTest {
    private final Application app = RuntimeEnvironment.getApplication();

    /** Opens the settings screen and taps its update button, which names the installed version. */
    private void tapUpdate() {
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        LocalServer.find(settings.getWindow().getDecorView(), TextView.class, "Controlla Aggiornamenti App (v1.0)").performClick();
    }

    @Test
    public void newerVersionIsOfferedForDownload() throws Exception {
        try (LocalServer server = new LocalServer()) {
            server.answer("/api/app/update", 200, "{\"version\":\"1.10\",\"url\":\"/download/telrinix.apk\"}");
            Prefs.setServerUrl(app, server.url());
            tapUpdate();
            LocalServer.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);

            AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
            assertEquals("Nuova versione v1.10 disponibile", shadowOf(dialog).getTitle().toString());
            dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            shadowOf(Looper.getMainLooper()).idle();
            Intent view = shadowOf(app).getNextStartedActivity();
            assertEquals(Intent.ACTION_VIEW, view.getAction());
            assertEquals(server.url() + "/download/telrinix.apk", view.getDataString());
        }
    }

    @Test
    public void sameVersionIsToldUpToDate() throws Exception {
        try (LocalServer server = new LocalServer()) {
            // 1.0.0 is the installed 1.0, part by part.
            server.answer("/api/app/update", 200, "{\"version\":\"1.0.0\",\"url\":\"/download/telrinix.apk\"}");
            Prefs.setServerUrl(app, server.url());
            tapUpdate();
            LocalServer.waitFor(() -> "✅ L'app è aggiornata (v1.0)".equals(ShadowToast.getTextOfLatestToast()));
            assertNull(ShadowAlertDialog.getLatestAlertDialog());
        }
    }

    @Test
    public void failuresAreToldSo() throws Exception {
        tapUpdate();
        assertEquals("Configura prima l'indirizzo del server TelriNix!", ShadowToast.getTextOfLatestToast());
        try (LocalServer server = new LocalServer()) {
            server.answer("/api/app/update", 500, "{}");
            Prefs.setServerUrl(app, server.url());
            tapUpdate();
            LocalServer.waitFor(() -> "❌ Controllo aggiornamenti fallito: HTTP 500".equals(ShadowToast.getTextOfLatestToast()));
        }
    }
}
