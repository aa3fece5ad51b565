/*
 * Stores the app's shared settings in one private SharedPreferences file and normalises them on
 * the way in and on the way out, so readers such as the widget and push registration always get
 * non-null values. Writes use apply, which updates the in-memory copy at once and saves to disk
 * asynchronously.
 */
package com.telrinix.app;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Helper per le impostazioni persistenti (URL server, selezione membro in corso e access token).
 */
public class Prefs {
    private static final String FILE = "telrinix_prefs";
    private static final String KEY_URL = "server_url";
    private static final String KEY_MEMBER_ID = "member_id";
    private static final String KEY_MEMBER_NAME = "member_name";
    private static final String KEY_ACCESS_TOKEN = "access_token";

    private static SharedPreferences get(Context ctx) {
        return ctx.getSharedPreferences(FILE, Context.MODE_PRIVATE);
    }

    public static String getServerUrl(Context ctx) {
        // Trailing slashes are stripped on read as well as on write, so "server//" becomes
        // "server" and joins cleanly with paths such as "/api/app/widget"; an empty string means
        // no server is configured.
        String u = get(ctx).getString(KEY_URL, "");
        if (u == null) return "";
        u = u.trim();
        while (u.endsWith("/")) u = u.substring(0, u.length() - 1);
        return u;
    }

    public static void setServerUrl(Context ctx, String url) {
        if (url == null) url = "";
        url = url.trim();
        while (url.endsWith("/")) url = url.substring(0, url.length() - 1);
        get(ctx).edit().putString(KEY_URL, url).apply();
    }

    public static String getMemberId(Context ctx) {
        // "all" stands for the whole family; setMemberId stores it for null or empty input, and
        // the widget leaves it out of deep links.
        return get(ctx).getString(KEY_MEMBER_ID, "all");
    }

    public static void setMemberId(Context ctx, String id) {
        get(ctx).edit().putString(KEY_MEMBER_ID, id == null || id.isEmpty() ? "all" : id).apply();
    }

    public static String getMemberName(Context ctx) {
        // This default name goes with the "all" member id used when nothing has been chosen.
        return get(ctx).getString(KEY_MEMBER_NAME, "Tutta la Famiglia");
    }

    public static void setMemberName(Context ctx, String name) {
        get(ctx).edit().putString(KEY_MEMBER_NAME, name == null || name.isEmpty() ? "Tutta la Famiglia" : name).apply();
    }

    public static String getAccessToken(Context ctx) {
        // Trimmed so stray whitespace from pasting never reaches the request header; an empty
        // value means callers send no token header.
        String t = get(ctx).getString(KEY_ACCESS_TOKEN, "");
        return t == null ? "" : t.trim();
    }

    public static void setAccessToken(Context ctx, String token) {
        get(ctx).edit().putString(KEY_ACCESS_TOKEN, token != null ? token.trim() : "").apply();
    }
}
