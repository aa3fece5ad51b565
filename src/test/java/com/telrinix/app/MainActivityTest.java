package com.telrinix.app;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.NotificationManager;
import android.content.Intent;
import android.view.ViewGroup;
import android.webkit.WebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowWebView;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void withoutServerOpensSettings() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertTrue(main.isFinishing());
        assertEquals(SettingsActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void showsTheWebAppOnTheWidgetsLink() {
        Prefs.setServerUrl(app, "http://127.0.0.1:9006/");
        Prefs.setAccessToken(app, "cq_demo");
        Intent link = new Intent(app, MainActivity.class).putExtra("cq_dl", "pending_tasks").putExtra("cq_member", "m 2");
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class, link).setup();
        ViewGroup root = (ViewGroup) ((ViewGroup) controller.get().findViewById(android.R.id.content)).getChildAt(0);
        ShadowWebView web = shadowOf((WebView) root.getChildAt(1));

        assertEquals("http://127.0.0.1:9006/?cq_dl=pending_tasks&cq_member=m%202", web.getLastLoadedUrl());
        assertEquals("cq_demo", web.getLastAdditionalHttpHeaders().get("X-TelriNix-Token"));
        NotificationManager nm = app.getSystemService(NotificationManager.class);
        assertNotNull(nm.getNotificationChannel(FcmHelper.CH_URGENT));
        assertNotNull(nm.getNotificationChannel(FcmHelper.CH_REMINDERS));
        assertNotNull(nm.getNotificationChannel(FcmHelper.CH_GENERAL));

        controller.newIntent(new Intent(app, MainActivity.class).putExtra("cq_dl", "leaderboard"));
        assertEquals("http://127.0.0.1:9006/?cq_dl=leaderboard", web.getLastLoadedUrl());

        ((ViewGroup) root.getChildAt(0)).getChildAt(1).performClick();
        assertEquals(SettingsActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
    }
}
