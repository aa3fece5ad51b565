/*
 * Builds, in code, a settings screen for one home-screen widget instance. It presets each control
 * from WidgetPrefs and writes all of them back when the save button is pressed. onCreate needs a
 * valid widget id from the launching intent, or the activity closes at once; it then lays out the
 * form and starts a background request that replaces the placeholder member list with members from
 * the server. saveAndFinish maps spinner positions back through the parallel arrays, stores the
 * values, has TelriNixWidgetProvider redraw that widget and returns the id to the host.
 */
package com.telrinix.app;

import android.app.Activity;
import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.Switch;
import android.widget.TextView;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Pagina di configurazione del widget.
 * Permette di personalizzare: titolo, sezioni visibili, membro filtrato,
 * numero massimo elementi, tema colore e trasparenza.
 */
public class WidgetConfigActivity extends Activity {

  /**
   * Stays INVALID_APPWIDGET_ID until read from the launching intent; every WidgetPrefs read and
   * write here is keyed by it.
   */
  private int appWidgetId = AppWidgetManager.INVALID_APPWIDGET_ID;

  private EditText titleInput;
  private Spinner  memberSpinner;
  private Switch   swFocus, swRoutines, swTasks, swLeaderboard, swTransparent;
  private Spinner  themeSpinner;
  private Spinner  maxItemsSpinner;

  /**
   * Parallel lists behind the member spinner: position i shows memberNames[i] and saves
   * memberIds[i]. memberAdapter wraps memberNames itself, so the two lists are changed together on
   * the UI thread and followed by notifyDataSetChanged.
   */
  private final List<String> memberIds   = new ArrayList<>();
  private final List<String> memberNames = new ArrayList<>();
  private ArrayAdapter<String> memberAdapter;

  /**
   * Each key array pairs by index with its label array, so both must keep the same length and
   * order; the spinner position is the index into both.
   */
  private static final String[] THEME_KEYS   = {"dark","light","indigo","amoled"};
  private static final String[] THEME_LABELS = {"🌙 Scuro (Slate)","☀️ Chiaro (Bianco)","💜 Indigo","🖤 AMOLED Nero"};
  /**
   * Pairs by index with MAX_LABELS; every value lies inside the 1 to 8 range that WidgetPrefs.save
   * clamps to.
   */
  private static final int[]    MAX_VALUES   = {2,3,4,5,6};
  private static final String[] MAX_LABELS   = {"2 righe per elenco","3 righe per elenco","4 righe per elenco","5 righe per elenco","6 righe per elenco"};

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    // Set before anything else so that leaving by back, or by the invalid-id exit below, reports a
    // cancel, which tells the host not to place the widget.
    setResult(RESULT_CANCELED);

    Intent intent = getIntent();
    if (intent != null && intent.getExtras() != null) {
      appWidgetId = intent.getExtras().getInt(
        AppWidgetManager.EXTRA_APPWIDGET_ID,
        AppWidgetManager.INVALID_APPWIDGET_ID
      );
    }
    // Without an id there is no preference slot to edit, so the screen closes before any view is
    // built.
    if (appWidgetId == AppWidgetManager.INVALID_APPWIDGET_ID) { finish(); return; }

    ScrollView scroll = new ScrollView(this);
    scroll.setBackgroundColor(Color.parseColor("#0F172A"));

    LinearLayout root = new LinearLayout(this);
    root.setOrientation(LinearLayout.VERTICAL);
    root.setPadding(dp(20), dp(36), dp(20), dp(32));
    scroll.addView(root);

    // ── Titolo pagina ─────────────────────────────────────────────
    TextView pageTitle = new TextView(this);
    pageTitle.setText("🎨 Personalizza Widget TelriNix");
    pageTitle.setTextColor(Color.WHITE);
    pageTitle.setTextSize(20);
    pageTitle.setTypeface(null, Typeface.BOLD);
    root.addView(pageTitle);

    TextView subtitle = new TextView(this);
    subtitle.setText("Puoi aggiungere più widget diversi sulla Home, ognuno con sezioni, membro e tema dedicati.");
    subtitle.setTextColor(Color.parseColor("#94A3B8"));
    subtitle.setTextSize(12);
    subtitle.setPadding(0, dp(4), 0, dp(16));
    root.addView(subtitle);

    // ── Titolo del Widget ─────────────────────────────────────────
    root.addView(makeLabel("Titolo del Widget"));
    titleInput = new EditText(this);
    titleInput.setTextColor(Color.WHITE);
    titleInput.setHintTextColor(Color.parseColor("#64748B"));
    titleInput.setPadding(dp(12), dp(10), dp(12), dp(10));
    titleInput.setBackground(makeRoundedBg("#1E293B", "#334155"));
    titleInput.setText(WidgetPrefs.getTitle(this, appWidgetId));
    root.addView(titleInput);

    // ── Membro Filtrato ───────────────────────────────────────────
    root.addView(makeLabel("Filtra attività per membro"));
    memberSpinner = new Spinner(this);
    memberSpinner.setBackground(makeRoundedBg("#1E293B", "#334155"));
    memberSpinner.setPadding(dp(8), dp(8), dp(8), dp(8));
    root.addView(memberSpinner);

    // Seeds the spinner with the family entry and, if a single member was saved, that member too,
    // so the saved choice is shown and can be kept even when the server cannot be reached.
    memberIds.add("all");
    memberNames.add("👥 Tutta la Famiglia");
    String currentMemberId   = WidgetPrefs.getMemberId(this, appWidgetId);
    String currentMemberName = WidgetPrefs.getMemberName(this, appWidgetId);
    if (!"all".equals(currentMemberId)) {
      memberIds.add(currentMemberId);
      memberNames.add(currentMemberName);
    }
    memberAdapter = new ArrayAdapter<>(this, android.R.layout.simple_spinner_dropdown_item, memberNames);
    memberSpinner.setAdapter(memberAdapter);
    // Index 1 is the saved member added just above.
    if (!"all".equals(currentMemberId)) memberSpinner.setSelection(1);

    // ── Sezioni Visibili ─────────────────────────────────────────
    root.addView(makeLabel("Sezioni da mostrare nel Widget"));
    swFocus       = addSwitchRow(root, "🌟 Stanza del Giorno (Giornata del...)", WidgetPrefs.showFocus(this, appWidgetId));
    swRoutines    = addSwitchRow(root, "🚨 Routine Scadute & Oggi",       WidgetPrefs.showRoutines(this, appWidgetId));
    swTasks       = addSwitchRow(root, "📋 Task Singoli in Sospeso",     WidgetPrefs.showTasks(this, appWidgetId));
    swLeaderboard = addSwitchRow(root, "🏆 Classifica Settimanale",      WidgetPrefs.showLeaderboard(this, appWidgetId));

    // ── Numero Massimo Elementi ───────────────────────────────────
    root.addView(makeLabel("Elementi massimi per lista"));
    maxItemsSpinner = new Spinner(this);
    maxItemsSpinner.setBackground(makeRoundedBg("#1E293B", "#334155"));
    maxItemsSpinner.setPadding(dp(8), dp(8), dp(8), dp(8));
    maxItemsSpinner.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_spinner_dropdown_item, MAX_LABELS));
    int currentMax = WidgetPrefs.getMaxItems(this, appWidgetId);
    // Falls back to index 2, the 4-row entry, when the stored value is not in MAX_VALUES; a stored
    // 5 selects index 3, while a stored 7 keeps index 2.
    int maxIdx = 2; // default 4
    for (int i = 0; i < MAX_VALUES.length; i++) if (MAX_VALUES[i] == currentMax) { maxIdx = i; break; }
    maxItemsSpinner.setSelection(maxIdx);
    root.addView(maxItemsSpinner);

    // ── Tema Visivo ───────────────────────────────────────────────
    root.addView(makeLabel("Tema Visivo"));
    themeSpinner = new Spinner(this);
    themeSpinner.setBackground(makeRoundedBg("#1E293B", "#334155"));
    themeSpinner.setPadding(dp(8), dp(8), dp(8), dp(8));
    themeSpinner.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_spinner_dropdown_item, THEME_LABELS));
    String currentTheme = WidgetPrefs.getTheme(this, appWidgetId);
    // An unknown stored theme leaves index 0, the dark theme, selected.
    int themeIdx = 0;
    for (int i = 0; i < THEME_KEYS.length; i++) if (THEME_KEYS[i].equals(currentTheme)) { themeIdx = i; break; }
    themeSpinner.setSelection(themeIdx);
    root.addView(themeSpinner);

    // ── Trasparenza ───────────────────────────────────────────────
    swTransparent = addSwitchRow(root, "✨ Sfondo Semi-Trasparente", WidgetPrefs.isTransparent(this, appWidgetId));

    // ── Pulsante Salva ────────────────────────────────────────────
    Button saveBtn = new Button(this);
    saveBtn.setText("✅ Applica & Salva Widget");
    saveBtn.setTextColor(Color.WHITE);
    saveBtn.setAllCaps(false);
    saveBtn.setTypeface(null, Typeface.BOLD);
    saveBtn.setPadding(dp(16), dp(14), dp(16), dp(14));
    saveBtn.setBackground(makeRoundedBg("#059669", "#059669"));
    LinearLayout.LayoutParams btnLp = new LinearLayout.LayoutParams(
      ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
    btnLp.topMargin = dp(20);
    saveBtn.setLayoutParams(btnLp);
    saveBtn.setOnClickListener(v -> saveAndFinish());
    root.addView(saveBtn);

    setContentView(scroll);

    // Carica membri reali dall'API in background
    fetchMembersAsync(currentMemberId);
  }

  /**
   * Fetches the member list on a worker thread and swaps it into the spinner on the UI thread.
   * Nothing happens when no server URL is set. A non-200 reply, a reply without a members array,
   * or any exception leaves the initial entries in place. currentMemberId is used to reselect the
   * saved member once the new list is in.
   */
  private void fetchMembersAsync(final String currentMemberId) {
    final String serverUrl = Prefs.getServerUrl(this);
    if (serverUrl.isEmpty()) return;
    final String token = Prefs.getAccessToken(this);
    new Thread(() -> {
      HttpURLConnection conn = null;
      try {
        conn = (HttpURLConnection) new URL(serverUrl + "/api/app/ping").openConnection();
        conn.setConnectTimeout(4000);
        conn.setReadTimeout(4000);
        // The token header is sent only when a token is stored.
        if (!token.isEmpty()) conn.setRequestProperty("X-TelriNix-Token", token);
        if (conn.getResponseCode() == 200) {
          BufferedReader br = new BufferedReader(new InputStreamReader(conn.getInputStream(), "UTF-8"));
          StringBuilder sb = new StringBuilder();
          String line;
          while ((line = br.readLine()) != null) sb.append(line);
          br.close();
          JSONObject json = new JSONObject(sb.toString());
          JSONArray membersArr = json.optJSONArray("members");
          if (membersArr != null) {
            final List<String> ids   = new ArrayList<>();
            final List<String> names = new ArrayList<>();
            // The family entry is always rebuilt at position 0, so the first choice keeps meaning
            // all members.
            ids.add("all");
            names.add("👥 Tutta la Famiglia");
            for (int i = 0; i < membersArr.length(); i++) {
              JSONObject m = membersArr.getJSONObject(i);
              // A member without an id yields an empty string, which WidgetPrefs.save later stores
              // as "all".
              ids.add(m.optString("id"));
              String icon = m.optString("icon", "👤");
              // Missing fields fall back to a generic person icon and the word Membro, giving
              // labels such as "👤 Membro".
              names.add(icon + " " + m.optString("name", "Membro"));
            }
            // The lists are swapped on the UI thread because the adapter and spinner may only be
            // touched there.
            runOnUiThread(() -> {
              memberIds.clear();   memberIds.addAll(ids);
              memberNames.clear(); memberNames.addAll(names);
              memberAdapter.notifyDataSetChanged();
              int selIdx = memberIds.indexOf(currentMemberId);
              // If the saved id is not in the new list, indexOf returns -1 and the current
              // selection is left as it is.
              if (selIdx >= 0) memberSpinner.setSelection(selIdx);
            });
          }
        }
      } catch (Exception ignored) {
      } finally {
        if (conn != null) conn.disconnect();
      }
    }).start();
  }

  /**
   * Reads every control, turns spinner positions back into stored values and hands them to
   * WidgetPrefs.save in one write.
   */
  private void saveAndFinish() {
    int selMemberPos = memberSpinner.getSelectedItemPosition();
    // Each position is range-checked against its list; a position outside it falls back to all
    // members, 4 rows or the dark theme.
    String selMemberId   = selMemberPos >= 0 && selMemberPos < memberIds.size()   ? memberIds.get(selMemberPos)   : "all";
    // The stored name is the full spinner label, including its leading icon.
    String selMemberName = selMemberPos >= 0 && selMemberPos < memberNames.size() ? memberNames.get(selMemberPos) : "Famiglia";

    int selMaxPos = maxItemsSpinner.getSelectedItemPosition();
    int selMax    = selMaxPos >= 0 && selMaxPos < MAX_VALUES.length ? MAX_VALUES[selMaxPos] : 4;

    int selThemePos = themeSpinner.getSelectedItemPosition();
    String selTheme = selThemePos >= 0 && selThemePos < THEME_KEYS.length ? THEME_KEYS[selThemePos] : "dark";

    WidgetPrefs.save(this, appWidgetId,
      titleInput.getText().toString(),
      selMemberId, selMemberName,
      swFocus.isChecked(),
      swRoutines.isChecked(),
      swTasks.isChecked(),
      swLeaderboard.isChecked(),
      selMax, selTheme, swTransparent.isChecked()
    );

    // Preferences are written first; apply updates the in-memory copy at once, so the redraw that
    // follows can read the new settings.
    AppWidgetManager mgr = AppWidgetManager.getInstance(this);
    TelriNixWidgetProvider.updateSingleWidget(this, mgr, appWidgetId);

    Intent result = new Intent();
    // The host expects the widget id back in a RESULT_OK intent before it places the widget.
    result.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
    setResult(RESULT_OK, result);
    finish();
  }

  // ── UI Helpers ────────────────────────────────────────────────

  private Switch addSwitchRow(LinearLayout parent, String label, boolean initial) {
    // Builds a bordered row with the label on the left and a switch on the right, adds the row to
    // parent, and returns the switch so its state can be read on save.
    LinearLayout row = new LinearLayout(this);
    row.setOrientation(LinearLayout.HORIZONTAL);
    row.setGravity(Gravity.CENTER_VERTICAL);
    LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
      ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
    lp.topMargin = dp(6);
    row.setLayoutParams(lp);
    row.setPadding(dp(12), dp(10), dp(12), dp(10));
    row.setBackground(makeRoundedBg("#1E293B", "#334155"));

    TextView tv = new TextView(this);
    tv.setText(label);
    tv.setTextColor(Color.WHITE);
    tv.setTextSize(13);
    // Zero width with weight 1 makes the label take all the space the switch leaves, which pushes
    // the switch to the right edge.
    tv.setLayoutParams(new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f));
    row.addView(tv);

    Switch sw = new Switch(this);
    sw.setChecked(initial);
    row.addView(sw);
    parent.addView(row);
    return sw;
  }

  /**
   * Section heading placed above each group of controls.
   */
  private TextView makeLabel(String text) {
    TextView tv = new TextView(this);
    tv.setText(text);
    tv.setTextColor(Color.parseColor("#CBD5E1"));
    tv.setTextSize(12);
    tv.setTypeface(null, Typeface.BOLD);
    tv.setPadding(0, dp(14), 0, dp(6));
    return tv;
  }

  /**
   * Rounded background with a 1 dp border; both colours are hex strings passed to
   * Color.parseColor.
   */
  private GradientDrawable makeRoundedBg(String bgColor, String borderColor) {
    GradientDrawable gd = new GradientDrawable();
    gd.setColor(Color.parseColor(bgColor));
    gd.setCornerRadius(dp(12));
    gd.setStroke(dp(1), Color.parseColor(borderColor));
    return gd;
  }

  /**
   * Converts density-independent pixels to pixels, rounding to the nearest; at density 2.75,
   * dp(20) gives 55.
   */
  private int dp(int val) {
    float density = getResources().getDisplayMetrics().density;
    return Math.round(val * density);
  }
}
