/*
 * Sets up the app's three notification channels and reports this device's Firebase push token to
 * the server, together with the saved member id and device name. registerCurrentToken asks
 * Firebase for the token asynchronously and hands it to sendTokenToServer, which can also be
 * called directly with a new token. That method reads the server URL, member and access token from
 * Prefs and posts them on a new thread. All network and Firebase failures are silently dropped, so
 * callers get no result.
 */
package com.telrinix.app;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.os.Build;

import com.google.firebase.messaging.FirebaseMessaging;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import org.json.JSONObject;

/**
 * Helper per Firebase Cloud Messaging.
 * Gestisce i canali di notifica e la registrazione del token FCM sul server.
 */
public class FcmHelper {

    /**
     * Notifications name these ids to land in a channel; changing an id creates a separate channel
     * rather than altering the existing one.
     */
    public static final String CH_URGENT = "TelriNix_Urgent";
    public static final String CH_REMINDERS = "TelriNix_Reminders";
    public static final String CH_GENERAL = "TelriNix_General";

    /**
     * Crea i canali di notifica Android.
     */
    public static void createNotificationChannels(Context context) {
        // A null manager ends setup quietly, and no channels are created.
        NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        if (nm == null) return;

        // Creating a channel that already exists does not reset the importance or vibration the
        // user chose, so calling this method repeatedly is harmless.
        NotificationChannel urgent = new NotificationChannel(
                CH_URGENT, "TelriNix - Urgenze & Scadute", NotificationManager.IMPORTANCE_HIGH);
        urgent.enableVibration(true);
        // Android's pattern alternates off and on durations in milliseconds: no initial delay,
        // then two vibrations separated by a short pause.
        urgent.setVibrationPattern(new long[]{0, 300, 150, 300});
        nm.createNotificationChannel(urgent);

        NotificationChannel reminders = new NotificationChannel(
                CH_REMINDERS, "TelriNix - Promemoria & Riepiloghi", NotificationManager.IMPORTANCE_HIGH);
        reminders.enableVibration(true);
        nm.createNotificationChannel(reminders);

        // Default importance, unlike the two high-importance channels, does not show heads-up
        // pop-ups.
        NotificationChannel general = new NotificationChannel(
                CH_GENERAL, "TelriNix - Attività & Generali", NotificationManager.IMPORTANCE_DEFAULT);
        nm.createNotificationChannel(general);
    }

    /**
     * Ottiene il token FCM corrente e lo registra sul server in background.
     */
    public static void registerCurrentToken(Context context) {
        try {
            // getToken completes asynchronously; the listener forwards only a successful non-null
            // token, and the catch covers getInstance throwing, such as when Firebase is not
            // initialised.
            FirebaseMessaging.getInstance().getToken().addOnCompleteListener(task -> {
                if (task.isSuccessful() && task.getResult() != null) {
                    String token = task.getResult();
                    sendTokenToServer(context, token);
                }
            });
        } catch (Exception ignored) {}
    }

    /**
     * Invia il token FCM all'endpoint /api/fcm/register del server.
     */
    public static void sendTokenToServer(Context context, String token) {
        String url = Prefs.getServerUrl(context);
        // Without a server or a token there is nothing to register, so the call returns before any
        // thread starts.
        if (url.isEmpty() || token == null || token.isEmpty()) return;

        String memberId = Prefs.getMemberId(context);
        String accessToken = Prefs.getAccessToken(context);
        // trim drops the edge space when the manufacturer or model string is empty.
        String deviceName = (Build.MANUFACTURER + " " + Build.MODEL).trim();

        // The request runs on its own thread because Firebase completion listeners run on the main
        // thread by default, where network access is forbidden.
        new Thread(() -> {
            HttpURLConnection conn = null;
            try {
                URL endpoint = new URL(url + "/api/fcm/register");
                conn = (HttpURLConnection) endpoint.openConnection();
                conn.setConnectTimeout(6000);
                conn.setReadTimeout(6000);
                conn.setRequestMethod("POST");
                conn.setDoOutput(true);
                conn.setRequestProperty("Content-Type", "application/json");
                if (!accessToken.isEmpty()) {
                    conn.setRequestProperty("X-TelriNix-Token", accessToken);
                }

                JSONObject body = new JSONObject();
                body.put("token", token);
                // member_id is "all" when no member has been chosen, following the default in
                // Prefs.
                body.put("member_id", memberId);
                body.put("device_name", deviceName);

                byte[] bytes = body.toString().getBytes(StandardCharsets.UTF_8);
                try (OutputStream os = conn.getOutputStream()) {
                    os.write(bytes);
                }

                // Reading the response code makes the request actually go out and complete; the
                // value itself is not used.
                conn.getResponseCode();
            } catch (Exception ignored) {
            } finally {
                if (conn != null) conn.disconnect();
            }
        }).start();
    }
}
