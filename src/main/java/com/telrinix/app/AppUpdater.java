/*
 * Tells the installed app version and checks the saved server for a newer one. checkForUpdate asks
 * GET /api/app/update on a worker thread, which answers {"version": "1.2.0", "url": "/download/…"};
 * back on the UI thread a newer version is offered for download in a dialog, and otherwise a toast
 * says the app is up to date or that the check failed, unless the caller asked for silence.
 */
package com.telrinix.app;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.widget.Toast;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONObject;

public class AppUpdater {

    /**
     * The versionName of the manifest, as the PackageManager reports it.
     */
    public static String getInstalledVersion(Context context) {
        try {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
        } catch (Exception e) {
            return "?";
        }
    }

    public static void checkForUpdate(Activity activity, boolean silent) {
        String serverUrl = Prefs.getServerUrl(activity);
        if (serverUrl.isEmpty()) {
            if (!silent) Toast.makeText(activity, "Configura prima l'indirizzo del server TelriNix!", Toast.LENGTH_LONG).show();
            return;
        }
        String accessToken = Prefs.getAccessToken(activity);
        String installed = getInstalledVersion(activity);

        new Thread(() -> {
            String failure;
            HttpURLConnection conn = null;
            try {
                conn = (HttpURLConnection) new URL(serverUrl + "/api/app/update").openConnection();
                conn.setConnectTimeout(6000);
                conn.setReadTimeout(6000);
                if (!accessToken.isEmpty()) conn.setRequestProperty("X-TelriNix-Token", accessToken);
                int code = conn.getResponseCode();
                if (code == 200) {
                    BufferedReader br = new BufferedReader(new InputStreamReader(conn.getInputStream(), "UTF-8"));
                    StringBuilder sb = new StringBuilder();
                    String line;
                    while ((line = br.readLine()) != null) sb.append(line);
                    br.close();
                    JSONObject json = new JSONObject(sb.toString());
                    String latest = json.optString("version", "");
                    String url = json.optString("url", "");
                    // A relative url is joined to the server address.
                    if (!url.startsWith("http://") && !url.startsWith("https://")) {
                        url = serverUrl + (url.startsWith("/") ? "" : "/") + url;
                    }
                    final String downloadUrl = url;

                    // Dotted numbers are compared part by part, so 1.10 is newer than 1.9; a
                    // missing part counts as 0.
                    String[] a = latest.split("\\.");
                    String[] b = installed.split("\\.");
                    int cmp = 0;
                    for (int i = 0; i < Math.max(a.length, b.length) && cmp == 0; i++) {
                        String pa = i < a.length ? a[i].replaceAll("\\D", "") : "";
                        String pb = i < b.length ? b[i].replaceAll("\\D", "") : "";
                        cmp = Long.compare(pa.isEmpty() ? 0 : Long.parseLong(pa), pb.isEmpty() ? 0 : Long.parseLong(pb));
                    }
                    final boolean newer = cmp > 0;

                    activity.runOnUiThread(() -> {
                        if (newer) {
                            new AlertDialog.Builder(activity)
                                    .setTitle("Nuova versione v" + latest + " disponibile")
                                    .setMessage("Installata: v" + installed + ". Vuoi scaricare l'aggiornamento?")
                                    .setPositiveButton("Scarica", (d, w) ->
                                            activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(downloadUrl))))
                                    .setNegativeButton("Annulla", null)
                                    .show();
                        } else if (!silent) {
                            Toast.makeText(activity, "✅ L'app è aggiornata (v" + installed + ")", Toast.LENGTH_LONG).show();
                        }
                    });
                    return;
                }
                failure = "❌ Controllo aggiornamenti fallito: HTTP " + code;
            } catch (Exception e) {
                failure = "❌ Controllo aggiornamenti fallito: " + e.getMessage();
            } finally {
                if (conn != null) conn.disconnect();
            }
            final String message = failure;
            if (!silent) activity.runOnUiThread(() -> Toast.makeText(activity, message, Toast.LENGTH_LONG).show());
        }).start();
    }
}
