/*
 * Builds a settings screen entirely in code, with no layout resources, where the user enters a
 * server URL and an access key, checks the connection, picks a member profile and saves. The
 * verify button pings the server on a background thread and, on success, replaces the member list
 * with the one the server returns. The save button normalises the URL, writes every choice through
 * Prefs, calls FcmHelper.registerCurrentToken and opens MainActivity. memberIds and memberNames
 * are parallel lists whose indices match spinner positions, and index 0 is always the whole-family
 * "all" entry.
 */
package com.telrinix.app;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.text.InputType;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class SettingsActivity extends Activity {
    private EditText urlInput;
    private EditText tokenInput;
    private Spinner memberSpinner;
    private TextView statusLabel;
    /**
     * Parallel to memberNames: the id at index i belongs to the label at index i and to spinner
     * position i. Both lists are only changed in onCreate or inside runOnUiThread, so the adapter
     * never sees them mid-update.
     */
    private final List<String> memberIds = new ArrayList<>();
    private final List<String> memberNames = new ArrayList<>();
    /**
     * Built over memberNames itself, so edits to that list reach the spinner once
     * notifyDataSetChanged is called.
     */
    private ArrayAdapter<String> spinnerAdapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        ScrollView scrollView = new ScrollView(this);
        scrollView.setBackgroundColor(Color.parseColor("#0F172A"));

        LinearLayout root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);
        // dp converts to pixels for the screen density, e.g. dp(24) at density 2.75 gives 66 px.
        int pad = dp(24);
        root.setPadding(pad, dp(42), pad, pad);
        scrollView.addView(root);

        // Titolo
        TextView title = new TextView(this);
        title.setText("🏆 TelriNix Android");
        title.setTextColor(Color.WHITE);
        title.setTextSize(24f);
        title.setTypeface(null, android.graphics.Typeface.BOLD);
        root.addView(title);

        TextView subtitle = new TextView(this);
        subtitle.setText("Notifiche Push Google Firebase (zero consumo batteria, funzionano ovunque).");
        subtitle.setTextColor(Color.parseColor("#94A3B8"));
        subtitle.setTextSize(13f);
        subtitle.setPadding(0, dp(6), 0, dp(20));
        root.addView(subtitle);

        // URL Server
        root.addView(makeLabel("Indirizzo Server TelriNix (locale :9006 o HTTPS)"));
        urlInput = new EditText(this);
        urlInput.setHint("https://home.example/telrinix");
        urlInput.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_URI);
        urlInput.setTextColor(Color.WHITE);
        urlInput.setHintTextColor(Color.parseColor("#64748B"));
        urlInput.setPadding(dp(14), dp(12), dp(14), dp(12));
        urlInput.setBackground(makeRoundedBg("#1E293B", "#334155"));
        String savedUrl = Prefs.getServerUrl(this);
        // With nothing saved, the field is prefilled with a partial LAN prefix. saveAndContinue
        // refuses to save this prefix if it is left unchanged.
        urlInput.setText(savedUrl.isEmpty() ? "http://192.168.1." : savedUrl);
        root.addView(urlInput);

        // Chiave Famiglia
        TextView tokenLabel = makeLabel("🔑 Chiave Famiglia (richiesta da esterno / opzionale in LAN)");
        tokenLabel.setPadding(0, dp(14), 0, dp(6));
        root.addView(tokenLabel);
        tokenInput = new EditText(this);
        tokenInput.setHint("cq_... (da TelriNix -> Admin -> Regole)");
        // Adding the password variation masks the key while it is typed.
        tokenInput.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
        tokenInput.setTextColor(Color.WHITE);
        tokenInput.setHintTextColor(Color.parseColor("#64748B"));
        tokenInput.setPadding(dp(14), dp(12), dp(14), dp(12));
        tokenInput.setBackground(makeRoundedBg("#1E293B", "#334155"));
        tokenInput.setText(Prefs.getAccessToken(this));
        root.addView(tokenInput);

        // Pulsante test connessione + carica membri
        Button testButton = makeButton("🔍 Verifica Connessione & Carica Membri", "#4F46E5");
        LinearLayout.LayoutParams testLp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        testLp.topMargin = dp(12);
        testButton.setLayoutParams(testLp);
        testButton.setOnClickListener(v -> testConnectionAndLoadMembers());
        root.addView(testButton);

        statusLabel = new TextView(this);
        statusLabel.setText("Inserisci l'indirizzo e premi Verifica Connessione");
        statusLabel.setTextColor(Color.parseColor("#CBD5E1"));
        statusLabel.setTextSize(12f);
        statusLabel.setPadding(0, dp(8), 0, dp(18));
        root.addView(statusLabel);

        // Select Membro
        root.addView(makeLabel("Profilo Membro per le Notifiche Push"));
        memberSpinner = new Spinner(this);
        memberSpinner.setBackground(makeRoundedBg("#1E293B", "#334155"));
        memberSpinner.setPadding(dp(10), dp(10), dp(10), dp(10));
        root.addView(memberSpinner);

        // Popola con valore salvato iniziale
        memberIds.add("all");
        memberNames.add("👥 Tutta la Famiglia (Tutte le notifiche)");
        // Before any server contact, the list holds "all" and, when a specific member was saved,
        // that member at index 1. This lets the earlier choice show and stay selectable without a
        // connection.
        String savedId = Prefs.getMemberId(this);
        String savedName = Prefs.getMemberName(this);
        if (!"all".equals(savedId)) {
            memberIds.add(savedId);
            memberNames.add(savedName);
        }
        spinnerAdapter = new ArrayAdapter<>(this, android.R.layout.simple_spinner_dropdown_item, memberNames);
        memberSpinner.setAdapter(spinnerAdapter);
        if (!"all".equals(savedId)) {
            // Position 1 is the saved member added just above. Without this call the spinner would
            // default to "all".
            memberSpinner.setSelection(1);
        }

        // Pulsante salva e continua
        Button continueButton = makeButton("💾 Salva, Registra Push & Apri TelriNix", "#059669");
        LinearLayout.LayoutParams continueLp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        continueLp.topMargin = dp(24);
        continueButton.setLayoutParams(continueLp);
        continueButton.setOnClickListener(v -> saveAndContinue());
        root.addView(continueButton);

        // Aggiornamenti app
        Button updateButton = makeButton("🔄 Controlla Aggiornamenti App (v" + AppUpdater.getInstalledVersion(this) + ")", "#334155");
        LinearLayout.LayoutParams updateLp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        updateLp.topMargin = dp(12);
        updateButton.setLayoutParams(updateLp);
        updateButton.setOnClickListener(v -> AppUpdater.checkForUpdate(this, false));
        root.addView(updateButton);

        setContentView(scrollView);
    }

    /**
     * Normalises the typed URL, then calls the ping endpoint on a worker thread. On HTTP 200 the
     * parsed member list replaces the spinner contents; 401 asks for the key, and any other code
     * or exception shows an error in statusLabel.
     */
    private void testConnectionAndLoadMembers() {
        String url = urlInput.getText().toString().trim();
        while (url.endsWith("/")) url = url.substring(0, url.length() - 1);
        if (!url.startsWith("http://") && !url.startsWith("https://")) {
            url = "http://" + url;
            urlInput.setText(url);
        }
        final String finalUrl = url;
        final String token = tokenInput.getText().toString().trim();

        statusLabel.setText("⏳ Connessione in corso a " + finalUrl + "...");
        statusLabel.setTextColor(Color.parseColor("#FBBF24"));

        // The network call runs off the main thread. Every view update goes back through
        // runOnUiThread.
        new Thread(() -> {
            HttpURLConnection conn = null;
            try {
                URL pingUrl = new URL(finalUrl + "/api/app/ping");
                conn = (HttpURLConnection) pingUrl.openConnection();
                conn.setConnectTimeout(6000);
                conn.setReadTimeout(6000);
                // The key header is sent only when a key was entered, so an open server can be
                // reached without one.
                if (!token.isEmpty()) conn.setRequestProperty("X-TelriNix-Token", token);

                int code = conn.getResponseCode();
                // A 401 means the server wants a key. The thread disconnects and returns before
                // any parsing.
                if (code == 401) {
                    runOnUiThread(() -> {
                        statusLabel.setText("🔒 Accesso protetto: inserisci la Chiave Famiglia (da Admin -> Regole)!");
                        statusLabel.setTextColor(Color.parseColor("#FBBF24"));
                    });
                    conn.disconnect();
                    return;
                }
                if (code == 200) {
                    BufferedReader br = new BufferedReader(new InputStreamReader(conn.getInputStream(), "UTF-8"));
                    StringBuilder sb = new StringBuilder();
                    String line;
                    while ((line = br.readLine()) != null) sb.append(line);
                    br.close();
                    JSONObject obj = new JSONObject(sb.toString());
                    // A missing "version" field yields an empty string, so the status line then
                    // ends in "v!".
                    String version = obj.optString("version", "");

                    // Parsa lista membri
                    JSONArray arr = obj.optJSONArray("members");
                    // The new entries go into fresh lists on the worker thread and are copied into
                    // the adapter-backed lists only on the UI thread. The "all" entry is re-added
                    // so it always stays at index 0.
                    List<String> newIds = new ArrayList<>();
                    List<String> newNames = new ArrayList<>();
                    newIds.add("all");
                    newNames.add("👥 Tutta la Famiglia (Tutte le notifiche)");
                    if (arr != null) {
                        for (int i = 0; i < arr.length(); i++) {
                            JSONObject m = arr.getJSONObject(i);
                            // optString gives an empty id when "id" is absent.
                            newIds.add(m.optString("id"));
                            // A member with no icon and no name is shown as "👤 Membro".
                            newNames.add(m.optString("icon", "👤") + " " + m.optString("name", "Membro"));
                        }
                    }

                    runOnUiThread(() -> {
                        memberIds.clear(); memberIds.addAll(newIds);
                        memberNames.clear(); memberNames.addAll(newNames);
                        spinnerAdapter.notifyDataSetChanged();
                        
                        // Tenta di mantenere la selezione precedente
                        String currentSaved = Prefs.getMemberId(this);
                        // This re-selects the stored member by id, not by position, because the
                        // server list may order members differently. If that member is no longer
                        // returned, indexOf gives -1 and no selection is set.
                        int index = memberIds.indexOf(currentSaved);
                        if (index >= 0) memberSpinner.setSelection(index);

                        statusLabel.setText("✅ Connesso a TelriNix v" + version + "! Seleziona il tuo profilo.");
                        statusLabel.setTextColor(Color.parseColor("#34D399"));
                    });
                } else {
                    runOnUiThread(() -> {
                        statusLabel.setText("❌ Errore HTTP " + code + ". Verifica indirizzo e porta.");
                        statusLabel.setTextColor(Color.parseColor("#F87171"));
                    });
                }
            } catch (Exception e) {
                runOnUiThread(() -> {
                    statusLabel.setText("❌ Impossibile connettersi: " + e.getMessage());
                    statusLabel.setTextColor(Color.parseColor("#F87171"));
                });
            } finally {
                if (conn != null) conn.disconnect();
            }
        }).start();
    }

    /**
     * Validates and normalises the URL, stores the URL, key and chosen member, triggers
     * registration, then leaves for the main screen. It does not require a successful connection
     * test first.
     */
    private void saveAndContinue() {
        String url = urlInput.getText().toString().trim();
        while (url.endsWith("/")) url = url.substring(0, url.length() - 1);
        // An empty URL, or one that still equals the untouched prefill, stops here with a toast
        // and saves nothing.
        if (url.isEmpty() || url.equals("http://192.168.1.")) {
            Toast.makeText(this, "Inserisci l'indirizzo completo del server TelriNix!", Toast.LENGTH_LONG).show();
            return;
        }
        // The scheme is added as in testConnectionAndLoadMembers, but the field is not updated
        // because the screen closes right after.
        if (!url.startsWith("http://") && !url.startsWith("https://")) url = "http://" + url;

        int pos = memberSpinner.getSelectedItemPosition();
        // getSelectedItemPosition returns -1 when nothing is selected, so both lookups fall back
        // to the whole-family defaults.
        String selectedId = (pos >= 0 && pos < memberIds.size()) ? memberIds.get(pos) : "all";
        String selectedName = (pos >= 0 && pos < memberNames.size()) ? memberNames.get(pos) : "Tutta la Famiglia";

        // All four values are written before registration so that FcmHelper and MainActivity can
        // read the new settings.
        Prefs.setServerUrl(this, url);
        Prefs.setAccessToken(this, tokenInput.getText().toString().trim());
        Prefs.setMemberId(this, selectedId);
        Prefs.setMemberName(this, selectedName);

        // Registra subito il token FCM corrente
        FcmHelper.registerCurrentToken(this);

        // Apre la schermata principale di TelriNix
        Intent intent = new Intent(this, MainActivity.class);
        // CLEAR_TOP together with NEW_TASK brings MainActivity to the front and removes activities
        // above it. The finish() call that follows drops this screen from the back stack.
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(intent);
        finish();
    }

    private TextView makeLabel(String text) {
        TextView lbl = new TextView(this);
        lbl.setText(text);
        lbl.setTextColor(Color.parseColor("#CBD5E1"));
        lbl.setTextSize(12f);
        lbl.setTypeface(null, android.graphics.Typeface.BOLD);
        lbl.setPadding(0, dp(4), 0, dp(6));
        return lbl;
    }

    private Button makeButton(String text, String color) {
        Button b = new Button(this);
        b.setText(text);
        b.setTextColor(Color.WHITE);
        b.setAllCaps(false);
        b.setTypeface(null, android.graphics.Typeface.BOLD);
        b.setPadding(dp(16), dp(14), dp(16), dp(14));
        b.setBackground(makeRoundedBg(color, color));
        return b;
    }

    /**
     * Used for both inputs and buttons. Buttons pass the same color for fill and border, so the
     * one-pixel-density stroke does not show.
     */
    private GradientDrawable makeRoundedBg(String solid, String stroke) {
        GradientDrawable bg = new GradientDrawable();
        bg.setColor(Color.parseColor(solid));
        bg.setCornerRadius(dp(14));
        bg.setStroke(dp(1), Color.parseColor(stroke));
        return bg;
    }

    /**
     * The result is rounded to the nearest pixel. For example, dp(14) at density 2.75 is 38.5,
     * which rounds to 39.
     */
    private int dp(int input) {
        float density = getResources().getDisplayMetrics().density;
        return Math.round(input * density);
    }
}
