package com.telrinix.app;

import static org.junit.Assert.*;

import android.app.Application;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class FcmHelperTest {
    @Test
    public void registerCurrentTokenPostsItWithTheKey() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        try (LocalServer server = new LocalServer()) {
            server.answer("/api/fcm/register", 200, "{}");
            Prefs.setServerUrl(app, server.url());
            Prefs.setAccessToken(app, "cq_demo");
            Prefs.setMemberId(app, "m1");

            FcmHelper.registerCurrentToken(app);
            LocalServer.waitFor(() -> server.requests.containsKey("/api/fcm/register"));

            LocalServer.Request r = server.requests.get("/api/fcm/register");
            assertEquals("cq_demo", r.token);
            JSONObject body = new JSONObject(r.body);
            assertFalse(body.getString("token").isEmpty());
            assertEquals("m1", body.getString("member_id"));
            assertTrue(body.has("device_name"));
        }
    }
}
