/*
 * Keeps the settings of each widget instance in one private SharedPreferences file, with every key
 * built from the widget id so several widgets hold separate values. Getters return a fixed default
 * when a key is missing. The exceptions are the member id and name, which fall back to what Prefs
 * returns. save trims the title, replaces null or empty strings with defaults and clamps the row
 * count to 1..8 (10 becomes 8, 0 becomes 1), then writes everything in one apply. delete removes
 * every key of one id.
 */
package com.telrinix.app;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Gestisce le preferenze per ogni widget individualmente,
 * identificato dall'appWidgetId di Android.
 * Ogni chiave viene prefissata con "w_<id>_" per evitare collisioni.
 */
public class WidgetPrefs {

  /**
   * All widget instances share this one file; the key prefix keeps them apart.
   */
  private static final String FILE = "telrinix_widgets";

  private static SharedPreferences get(Context ctx) {
    return ctx.getSharedPreferences(FILE, Context.MODE_PRIVATE);
  }

  /**
   * For id 42 and key "title" this gives "w_42_title"; the trailing underscore keeps widget 4's
   * prefix from matching widget 42's keys.
   */
  private static String k(int id, String key) { return "w_" + id + "_" + key; }

  // ── Label ──────────────────────────────────────────────────────
  public static String getTitle(Context ctx, int id) {
    return get(ctx).getString(k(id, "title"), "🏆 TelriNix");
  }

  // ── Membro filtrato ────────────────────────────────────────────
  public static String getMemberId(Context ctx, int id) {
    // Until this widget is saved, the member defaults to the value held by Prefs.
    return get(ctx).getString(k(id, "member_id"), Prefs.getMemberId(ctx));
  }
  public static String getMemberName(Context ctx, int id) {
    return get(ctx).getString(k(id, "member_name"), Prefs.getMemberName(ctx));
  }

  // ── Sezioni visibili ───────────────────────────────────────────
  public static boolean showFocus(Context ctx, int id) {
    // All four sections are shown by default.
    return get(ctx).getBoolean(k(id, "show_focus"), true);
  }
  public static boolean showRoutines(Context ctx, int id) {
    return get(ctx).getBoolean(k(id, "show_routines"), true);
  }
  public static boolean showTasks(Context ctx, int id) {
    return get(ctx).getBoolean(k(id, "show_tasks"), true);
  }
  public static boolean showLeaderboard(Context ctx, int id) {
    return get(ctx).getBoolean(k(id, "show_leaderboard"), true);
  }

  // ── Numero massimo elementi per lista ─────────────────────────
  public static int getMaxItems(Context ctx, int id) {
    // The default of 4 matches the index-2 fallback in the config screen.
    return get(ctx).getInt(k(id, "max_items"), 4);
  }

  // ── Tema ──────────────────────────────────────────────────────
  public static String getTheme(Context ctx, int id) {
    return get(ctx).getString(k(id, "theme"), "dark");
  }

  // ── Trasparenza sfondo ────────────────────────────────────────
  public static boolean isTransparent(Context ctx, int id) {
    return get(ctx).getBoolean(k(id, "transparent"), false);
  }

  // ── Salvataggio in blocco ──────────────────────────────────────
  public static void save(
    Context ctx, int id,
    String title, String memberId, String memberName,
    boolean showFocus, boolean showRoutines, boolean showTasks, boolean showLB,
    int maxItems, String theme, boolean transparent
  ) {
    get(ctx).edit()
      .putString(k(id, "title"),       (title    == null || title.trim().isEmpty()) ? "🏆 TelriNix" : title.trim())
      .putString(k(id, "member_id"),   (memberId  == null || memberId.isEmpty())     ? "all" : memberId)
      .putString(k(id, "member_name"), (memberName == null || memberName.isEmpty()) ? "Famiglia" : memberName)
      .putBoolean(k(id, "show_focus"), showFocus)
      .putBoolean(k(id, "show_routines"), showRoutines)
      .putBoolean(k(id, "show_tasks"), showTasks)
      .putBoolean(k(id, "show_leaderboard"), showLB)
      .putInt(k(id, "max_items"), Math.max(1, Math.min(8, maxItems)))
      .putString(k(id, "theme"), (theme == null || theme.isEmpty()) ? "dark" : theme)
      .putBoolean(k(id, "transparent"), transparent)
      .apply();
  }

  /**
   * Scans every key in the shared file and removes only those with this widget's prefix, leaving
   * other widgets untouched.
   */
  public static void delete(Context ctx, int id) {
    String prefix = "w_" + id + "_";
    SharedPreferences p = get(ctx);
    SharedPreferences.Editor ed = p.edit();
    // Removals are queued on one editor, so the file changes only when apply runs.
    for (String key : p.getAll().keySet()) if (key.startsWith(prefix)) ed.remove(key);
    ed.apply();
  }
}
