/*
 * Stand-in for Firebase Cloud Messaging, which needs Google's servers and Play services on the
 * device and can't be had here. It holds only what FcmHelper calls: getInstance() and getToken(),
 * whose token is a random UUID made once per app process, handed out as an already completed Task
 * of the real com.google.android.gms.tasks package.
 */
package com.google.firebase.messaging;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.UUID;

public class FirebaseMessaging {
    private static final FirebaseMessaging INSTANCE = new FirebaseMessaging();
    private final String token = UUID.randomUUID().toString();

    public static FirebaseMessaging getInstance() {
        return INSTANCE;
    }

    public Task<String> getToken() {
        return Tasks.forResult(token);
    }
}
