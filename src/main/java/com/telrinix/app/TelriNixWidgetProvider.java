/*
 * Renders the TelriNix home-screen widget from a server JSON snapshot of the daily focus,
 * routines, pending tasks and weekly leaderboard for the member chosen for each widget. System
 * updates, the refresh-button broadcast and the static refreshAllWidgets entry point all lead into
 * updateSingleWidget. That method reads the global server settings from Prefs and the per-widget
 * options from WidgetPrefs on the caller's thread, then fetches the data and fills the views on a
 * new thread. buildBaseViews applies the theme and click targets first, so every outcome,
 * including errors, publishes a fully styled widget with working buttons.
 */
package com.telrinix.app;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.view.View;
import android.widget.RemoteViews;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Provider del widget con dati reali dal server.
 * HTTP chiama GET /api/app/widget?member_id=<id>
 */
public class TelriNixWidgetProvider extends AppWidgetProvider {

    /**
     * Custom broadcast action set on the refresh button's intent in buildBaseViews; onReceive
     * matches on it to tell a manual refresh apart from the standard widget broadcasts.
     */
    public static final String ACTION_REFRESH = "com.telrinix.app.WIDGET_REFRESH";

    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
        // Each widget is refreshed on its own, so widgets bound to different members or themes
        // each get their own request and their own views.
        for (int id : appWidgetIds) updateSingleWidget(context, appWidgetManager, id);
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // The superclass call still routes the standard widget actions, such as updates and
        // deletions, to onUpdate and onDeleted before the custom action is checked.
        super.onReceive(context, intent);
        if (intent == null || !ACTION_REFRESH.equals(intent.getAction())) return;
        // An intent with no widget id yields INVALID_APPWIDGET_ID, so that case falls back to
        // refreshing every placed instance.
        int id = intent.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, AppWidgetManager.INVALID_APPWIDGET_ID);
        AppWidgetManager mgr = AppWidgetManager.getInstance(context);
        if (id != AppWidgetManager.INVALID_APPWIDGET_ID) {
            updateSingleWidget(context, mgr, id);
        } else {
            refreshAllWidgets(context);
        }
    }

    @Override
    public void onDeleted(Context context, int[] appWidgetIds) {
        // Pulisce le preferenze del widget rimosso
        for (int id : appWidgetIds) {
            WidgetPrefs.delete(context, id);
        }
    }

    /**
     * Static, so other code can redraw every placed instance without holding an AppWidgetManager;
     * any failure is swallowed so the caller is never interrupted by widget errors.
     */
    public static void refreshAllWidgets(Context context) {
        try {
            AppWidgetManager mgr = AppWidgetManager.getInstance(context);
            // Ids are looked up by this provider's component, so only widgets of this type are
            // touched; a null array is skipped.
            int[] ids = mgr.getAppWidgetIds(new ComponentName(context, TelriNixWidgetProvider.class));
            if (ids != null) {
                for (int id : ids) updateSingleWidget(context, mgr, id);
            }
        } catch (Exception ignored) {}
    }

    /**
     * Settings are read here, before the thread starts, and captured by the lambda; the thread
     * builds fresh views and always ends by pushing them, whether the fetch succeeded, returned an
     * error code or threw.
     */
    public static void updateSingleWidget(Context context, AppWidgetManager appWidgetManager, int appWidgetId) {
        String serverUrl = Prefs.getServerUrl(context);
        String accessToken = Prefs.getAccessToken(context);

        String title = WidgetPrefs.getTitle(context, appWidgetId);
        String memberId = WidgetPrefs.getMemberId(context, appWidgetId);
        boolean sFocus = WidgetPrefs.showFocus(context, appWidgetId);
        boolean sRoutines = WidgetPrefs.showRoutines(context, appWidgetId);
        boolean sTasks = WidgetPrefs.showTasks(context, appWidgetId);
        boolean sLeaderboard = WidgetPrefs.showLeaderboard(context, appWidgetId);
        int maxItems = WidgetPrefs.getMaxItems(context, appWidgetId);
        String theme = WidgetPrefs.getTheme(context, appWidgetId);
        boolean isTransparent = WidgetPrefs.isTransparent(context, appWidgetId);
        
        // With no server configured there is nothing to fetch, so a setup hint is shown
        // synchronously with all four sections hidden, and no thread is started.
        if (serverUrl.isEmpty()) {
            RemoteViews views = buildBaseViews(context, appWidgetId, title, theme, isTransparent, memberId);
            views.setViewVisibility(R.id.widget_status_msg, View.VISIBLE);
            views.setTextViewText(R.id.widget_status_msg, "⚙️ Apri l'app TelriNix per configurare il server.");
            views.setViewVisibility(R.id.widget_sec_focus, View.GONE);
            views.setViewVisibility(R.id.widget_sec_routines, View.GONE);
            views.setViewVisibility(R.id.widget_sec_tasks, View.GONE);
            views.setViewVisibility(R.id.widget_sec_leaderboard, View.GONE);
            appWidgetManager.updateAppWidget(appWidgetId, views);
            return;
        }

        // Fetch API in background thread
        new Thread(() -> {
            // Network I/O runs off the calling thread because broadcast callbacks arrive on the
            // main thread, where Android forbids network access; base views are rebuilt inside the
            // thread so each run starts from the unmodified layout.
            RemoteViews views = buildBaseViews(context, appWidgetId, title, theme, isTransparent, memberId);
            HttpURLConnection conn = null;
            try {
                // memberId is URL-encoded so ids with spaces or reserved characters arrive as one
                // query value; Prefs has already stripped trailing slashes from the server URL, so
                // the path joins with a single slash.
                String urlStr = serverUrl + "/api/app/widget?member_id=" + URLEncoder.encode(memberId, "UTF-8");
                URL url = new URL(urlStr);
                conn = (HttpURLConnection) url.openConnection();
                // Six-second connect and read limits bound how long the thread can hang; a timeout
                // throws and ends in the offline message below.
                conn.setConnectTimeout(6000);
                conn.setReadTimeout(6000);
                // The token header is sent only when a token is stored; a server that requires one
                // answers 401, which is handled below.
                if (!accessToken.isEmpty()) {
                    conn.setRequestProperty("X-TelriNix-Token", accessToken);
                }
                
                // Only 200 is parsed into sections; 401 and every other code show a status message
                // instead.
                int code = conn.getResponseCode();
                if (code == 200) {
                    BufferedReader reader = new BufferedReader(new InputStreamReader(conn.getInputStream(), "UTF-8"));
                    StringBuilder respSb = new StringBuilder();
                    String line;
                    while ((line = reader.readLine()) != null) respSb.append(line);
                    reader.close();

                    // The whole body is joined without line breaks and parsed as one JSON object;
                    // a malformed body throws and falls through to the offline message.
                    JSONObject json = new JSONObject(respSb.toString());
                    
                    // Aggiorna orario di aggiornamento
                    views.setTextViewText(R.id.widget_updated, json.optString("updated_at", ""));
                    views.setViewVisibility(R.id.widget_status_msg, View.GONE);

                    // 1. Focus della Giornata (Daily Focus)
                    JSONObject focus = json.optJSONObject("daily_focus");
                    // The focus card appears only when it is enabled for this widget and present
                    // in the response; otherwise it is hidden, so a missing key looks the same as
                    // a disabled section.
                    if (sFocus && focus != null) {
                        views.setViewVisibility(R.id.widget_sec_focus, View.VISIBLE);
                        boolean isDone = focus.optBoolean("member_completed", false);
                        String fName = focus.optString("name", "");
                        String fDesc = focus.optString("description", "");
                        // Completion swaps the leading icon and appends a done marker: a completed
                        // focus named X reads as the check icon followed by "Giornata del X
                        // (Fatta!)".
                        views.setTextViewText(R.id.widget_focus_title, (isDone ? "✅ " : "🌟 ") + "Giornata del " + fName + (isDone ? " (Fatta!)" : ""));
                        // An empty description hides its line, so the card shrinks instead of
                        // showing a blank row.
                        if (!fDesc.isEmpty()) {
                            views.setViewVisibility(R.id.widget_focus_desc, View.VISIBLE);
                            views.setTextViewText(R.id.widget_focus_desc, fDesc);
                        } else {
                            views.setViewVisibility(R.id.widget_focus_desc, View.GONE);
                        }
                    } else {
                        views.setViewVisibility(R.id.widget_sec_focus, View.GONE);
                    }

                    // 2. Routine (Overdue & Today)
                    if (sRoutines) {
                        views.setViewVisibility(R.id.widget_sec_routines, View.VISIBLE);
                        JSONArray overdue = json.optJSONArray("overdue_routines");
                        JSONArray today = json.optJSONArray("today_routines");
                        // The header counts use the full array lengths, not the cut-down list, so
                        // they stay accurate when maxItems shortens the body.
                        int overdueCount = overdue != null ? overdue.length() : 0;
                        int todayCount = today != null ? today.length() : 0;
                        views.setTextViewText(R.id.widget_routines_header, "🚨 Routine (" + overdueCount + " scadute, " + todayCount + " oggi)");
                        
                        StringBuilder sb = new StringBuilder();
                        // shown is shared by both loops, so maxItems caps overdue and today
                        // routines together, with overdue ones listed first.
                        int shown = 0;
                        if (overdue != null) {
                            // Both i and shown advance per item; the loop stops at whichever limit
                            // it reaches first.
                            for (int i = 0; i < overdue.length() && shown < maxItems; i++, shown++) {
                                JSONObject r = overdue.getJSONObject(i);
                                if (sb.length() > 0) sb.append("\n");
                                // A routine without overdue_days is shown as one day overdue.
                                sb.append("🔴 ").append(r.optString("name")).append(" (").append(r.optInt("overdue_days", 1)).append("gg fa)");
                            }
                        }
                        if (today != null) {
                            for (int i = 0; i < today.length() && shown < maxItems; i++, shown++) {
                                JSONObject r = today.getJSONObject(i);
                                if (sb.length() > 0) sb.append("\n");
                                sb.append("🟡 ").append(r.optString("name")).append(" (Oggi)");
                            }
                        }
                        // Worked example: maxItems 3 with two overdue and four today gives two red
                        // lines, one yellow line, then "...e altre 3"; when both arrays are empty
                        // or absent, the all-clear line is shown instead.
                        if (shown == 0) {
                            sb.append("✅ Nessuna routine urgente!");
                        } else if (overdueCount + todayCount > shown) {
                            sb.append("\n...e altre ").append((overdueCount + todayCount) - shown);
                        }
                        views.setTextViewText(R.id.widget_routines_body, sb.toString());
                    } else {
                        views.setViewVisibility(R.id.widget_sec_routines, View.GONE);
                    }

                    // 3. Task in Sospeso (Pending Tasks)
                    if (sTasks) {
                        views.setViewVisibility(R.id.widget_sec_tasks, View.VISIBLE);
                        JSONArray pending = json.optJSONArray("pending_tasks");
                        // A missing pending_tasks array counts as zero, which also keeps the else
                        // branch from dereferencing a null pending.
                        int pendingCount = pending != null ? pending.length() : 0;
                        views.setTextViewText(R.id.widget_tasks_header, "📋 Task in Sospeso (" + pendingCount + ")");
                        
                        StringBuilder sb = new StringBuilder();
                        if (pendingCount == 0) {
                            sb.append("✨ Nessun task in sospeso!");
                        } else {
                            // The list is cut at maxItems and the rest is summarised: 7 tasks with
                            // maxItems 5 show five lines plus "...e altri 2".
                            int displayCount = Math.min(pendingCount, maxItems);
                            for (int i = 0; i < displayCount; i++) {
                                JSONObject t = pending.getJSONObject(i);
                                if (sb.length() > 0) sb.append("\n");
                                boolean isPersistent = t.optBoolean("is_persistent", false);
                                boolean isFuture = t.optBoolean("is_future", false);
                                int daysUntil = t.optInt("days_until", 0);
                                
                                // Icon priority is persistent, then future, then overdue, while
                                // the suffix ignores persistence: a future task reads "tra Ngg";
                                // otherwise days_until 0 reads "Oggi" and any other value reads
                                // "Scaduto".
                                String icon = isPersistent ? "📌 " : (isFuture ? "📅 " : "⚠️ ");
                                String suffix = isFuture ? ("tra " + daysUntil + "gg") : (daysUntil == 0 ? "Oggi" : "Scaduto");
                                sb.append(icon).append(t.optString("title")).append(" (").append(suffix).append(")");
                            }
                            if (pendingCount > displayCount) {
                                sb.append("\n...e altri ").append(pendingCount - displayCount);
                            }
                        }
                        views.setTextViewText(R.id.widget_tasks_body, sb.toString());
                    } else {
                        views.setViewVisibility(R.id.widget_sec_tasks, View.GONE);
                    }

                    // 4. Leaderboard Mini (Top 3)
                    if (sLeaderboard) {
                        JSONArray leaderboard = json.optJSONArray("leaderboard");
                        // Unlike routines and tasks, the leaderboard card is hidden when its array
                        // is missing or empty, rather than shown with a placeholder line.
                        if (leaderboard != null && leaderboard.length() > 0) {
                            views.setViewVisibility(R.id.widget_sec_leaderboard, View.VISIBLE);
                            StringBuilder sb = new StringBuilder();
                            String[] medals = new String[]{"🥇", "🥈", "🥉"};
                            // At most three entries are shown, which keeps medals[i] within its
                            // three elements.
                            for (int i = 0; i < Math.min(leaderboard.length(), 3); i++) {
                                JSONObject m = leaderboard.getJSONObject(i);
                                if (i > 0) sb.append("  •  ");
                                sb.append(medals[i]).append(" ").append(m.optString("name")).append(" ").append(m.optInt("weekly_points", 0)).append("pt");
                            }
                            views.setTextViewText(R.id.widget_leaderboard_body, sb.toString());
                        } else {
                            views.setViewVisibility(R.id.widget_sec_leaderboard, View.GONE);
                        }
                    } else {
                        views.setViewVisibility(R.id.widget_sec_leaderboard, View.GONE);
                    }

                } else if (code == 401) {
                    // A 401 means the server wants the family key, which the user enters in the
                    // app; any other non-200 code shows the raw status number.
                    views.setViewVisibility(R.id.widget_status_msg, View.VISIBLE);
                    views.setTextViewText(R.id.widget_status_msg, "🔒 Chiave Famiglia richiesta (apri ⚙️ nell'app)");
                } else {
                    views.setViewVisibility(R.id.widget_status_msg, View.VISIBLE);
                    views.setTextViewText(R.id.widget_status_msg, "⚠️ Errore server HTTP " + code);
                }
            } catch (Exception e) {
                // Any exception, from an unreachable host to malformed JSON, yields the same
                // offline hint, and the refresh button wired by buildBaseViews still works for a
                // retry.
                views.setViewVisibility(R.id.widget_status_msg, View.VISIBLE);
                views.setTextViewText(R.id.widget_status_msg, "📡 Offline — tocca 🔄 per riprovare");
            } finally {
                if (conn != null) conn.disconnect();
            }

            // Every branch, success or failure, reaches this single publish of the views built for
            // this run.
            appWidgetManager.updateAppWidget(appWidgetId, views);
        }).start();
    }

    /**
     * Creates the widget's RemoteViews with theme colours, backgrounds and all click targets but
     * no data; callers then set visibility and text to suit each outcome.
     */
    private static RemoteViews buildBaseViews(Context context, int appWidgetId, String title, String theme, boolean isTransparent, String memberId) {
        RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.widget_telrinix);
        views.setTextViewText(R.id.widget_title, title);

        // Determina layout background root e card
        int rootBg;
        int cardBg;
        int titleCol;
        int bodyCol;
        int updateCol;
        int focusTitleCol;
        int routinesTitleCol;
        int tasksTitleCol;
        int lbCol;

        // Only "light" selects the light palette; any other value, including null, uses the dark
        // palette, where "indigo" and "amoled" change just the root background.
        boolean isLight = "light".equals(theme);
        if (isLight) {
            // Transparency affects only the root background; the section cards use the same
            // drawable either way.
            rootBg = isTransparent ? R.drawable.widget_bg_light_trans : R.drawable.widget_bg_light;
            cardBg = R.drawable.widget_card_light;
            titleCol = Color.parseColor("#0F172A");
            bodyCol = Color.parseColor("#334155");
            updateCol = Color.parseColor("#64748B");
            focusTitleCol = Color.parseColor("#B45309"); // Amber scuro per leggibilità
            routinesTitleCol = Color.parseColor("#BE123C"); // Rosa scuro
            tasksTitleCol = Color.parseColor("#0369A1"); // Blu scuro
            lbCol = Color.parseColor("#92400E"); // Oro scuro
        } else {
            if ("indigo".equals(theme)) {
                rootBg = isTransparent ? R.drawable.widget_bg_indigo_trans : R.drawable.widget_bg_indigo;
            } else if ("amoled".equals(theme)) {
                rootBg = isTransparent ? R.drawable.widget_bg_amoled_trans : R.drawable.widget_bg_amoled;
            } else {
                rootBg = isTransparent ? R.drawable.widget_bg_dark_trans : R.drawable.widget_bg_dark;
            }
            cardBg = R.drawable.widget_card_dark;
            titleCol = Color.WHITE;
            bodyCol = Color.parseColor("#E2E8F0");
            updateCol = Color.parseColor("#94A3B8");
            focusTitleCol = Color.parseColor("#FBBF24");
            routinesTitleCol = Color.parseColor("#FB7185");
            tasksTitleCol = Color.parseColor("#38BDF8");
            lbCol = Color.parseColor("#FDE68A");
        }

        // RemoteViews.setInt calls the named view method by reflection when the host applies the
        // views, putting the chosen drawable on the root and on each section card.
        views.setInt(R.id.widget_root, "setBackgroundResource", rootBg);
        views.setInt(R.id.widget_sec_focus, "setBackgroundResource", cardBg);
        views.setInt(R.id.widget_sec_routines, "setBackgroundResource", cardBg);
        views.setInt(R.id.widget_sec_tasks, "setBackgroundResource", cardBg);
        views.setInt(R.id.widget_sec_leaderboard, "setBackgroundResource", cardBg);

        views.setTextColor(R.id.widget_title, titleCol);
        views.setTextColor(R.id.widget_updated, updateCol);
        views.setTextColor(R.id.widget_status_msg, bodyCol);
        
        views.setTextColor(R.id.widget_focus_title, focusTitleCol);
        views.setTextColor(R.id.widget_focus_desc, bodyCol);
        
        views.setTextColor(R.id.widget_routines_header, routinesTitleCol);
        views.setTextColor(R.id.widget_routines_body, bodyCol);
        
        views.setTextColor(R.id.widget_tasks_header, tasksTitleCol);
        views.setTextColor(R.id.widget_tasks_body, bodyCol);
        
        views.setTextColor(R.id.widget_leaderboard_body, lbCol);

        // Request codes are spaced ten apart per widget so each widget gets its own
        // PendingIntents: widget 42 uses 421 for refresh, 422 for config and 423 to 427 for deep
        // links. These intents differ only in extras, so a shared code combined with
        // FLAG_UPDATE_CURRENT would overwrite another widget's extras.
        int reqBase = appWidgetId * 10;

        // PendingIntent 1: Aggiornamento (request code: appWidgetId * 10 + 1)
        Intent refreshIntent = new Intent(context, TelriNixWidgetProvider.class);
        refreshIntent.setAction(ACTION_REFRESH);
        // The id extra lets onReceive refresh just this widget instead of all of them.
        refreshIntent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
        PendingIntent refreshPi = PendingIntent.getBroadcast(
                context, reqBase + 1, refreshIntent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        views.setOnClickPendingIntent(R.id.widget_btn_refresh, refreshPi);

        // PendingIntent 2: Configurazione (request code: appWidgetId * 10 + 2)
        Intent cfgIntent = new Intent(context, WidgetConfigActivity.class);
        cfgIntent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
        PendingIntent cfgPi = PendingIntent.getActivity(
                context, reqBase + 2, cfgIntent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        views.setOnClickPendingIntent(R.id.widget_btn_config, cfgPi);

        // Deep-link specifici per sezione (request code distinti)
        // Home
        views.setOnClickPendingIntent(R.id.widget_title, makeDeepLinkPi(context, reqBase + 3, "home", "", memberId));
        // Focus
        views.setOnClickPendingIntent(R.id.widget_sec_focus, makeDeepLinkPi(context, reqBase + 4, "daily_focus", "", memberId));
        // Routine
        views.setOnClickPendingIntent(R.id.widget_sec_routines, makeDeepLinkPi(context, reqBase + 5, "overdue", "", memberId));
        // Task in sospeso
        views.setOnClickPendingIntent(R.id.widget_sec_tasks, makeDeepLinkPi(context, reqBase + 6, "pending_tasks", "", memberId));
        // Classifica
        views.setOnClickPendingIntent(R.id.widget_sec_leaderboard, makeDeepLinkPi(context, reqBase + 7, "leaderboard", "", memberId));

        return views;
    }

    /**
     * Builds an activity PendingIntent that opens MainActivity with extras naming the section to
     * show; CLEAR_TOP with SINGLE_TOP reuses a MainActivity already in the task instead of
     * stacking a new copy. The "all" member id, the whole-family default in Prefs, is left out
     * along with empty ids, so only a specific member is passed. Every caller in this file passes
     * an empty deepLinkId, so cq_id is never set from here.
     */
    private static PendingIntent makeDeepLinkPi(Context context, int reqCode, String type, String deepLinkId, String memberId) {
        Intent intent = new Intent(context, MainActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        intent.putExtra("cq_dl", type);
        if (deepLinkId != null && !deepLinkId.isEmpty()) {
            intent.putExtra("cq_id", deepLinkId);
        }
        if (memberId != null && !memberId.isEmpty() && !"all".equals(memberId)) {
            intent.putExtra("cq_member", memberId);
        }
        return PendingIntent.getActivity(
                context, reqCode, intent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    }
}
