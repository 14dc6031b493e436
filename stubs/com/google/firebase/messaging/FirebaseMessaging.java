// Stand-in for the Firebase Messaging client's entry point (a push service behind Google's servers).
package com.google.firebase.messaging;

import android.content.Context;
import android.content.SharedPreferences;

import com.google.android.gms.tasks.Task;

import java.util.UUID;

/**
 * Gives this device's push token. The token is made on the device: a random UUID, kept in the
 * preferences "firebase_messaging" so that it stays the same until the app's data is cleared.
 */
public final class FirebaseMessaging {
    private static final FirebaseMessaging INSTANCE = new FirebaseMessaging();

    public static FirebaseMessaging getInstance() {
        return INSTANCE;
    }

    public Task<String> getToken() {
        try {
            // The real client knows its application from its own start-up; here it is asked of the process.
            Context context = (Context) Class.forName("android.app.ActivityThread").getMethod("currentApplication").invoke(null);
            SharedPreferences prefs = context.getSharedPreferences("firebase_messaging", Context.MODE_PRIVATE);
            String token = prefs.getString("token", null);
            if (token == null) {
                token = UUID.randomUUID().toString();
                prefs.edit().putString("token", token).apply();
            }
            return new Task<>(token, null);
        } catch (Exception e) {
            return new Task<>(null, e);
        }
    }
}
