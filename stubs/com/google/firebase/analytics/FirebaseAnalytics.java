package com.google.firebase.analytics;

import android.content.Context;

import com.google.android.gms.internal.measurement.k0_2;

/**
 * Stand-in for Firebase Analytics (com.google.firebase:firebase-analytics, not served by Maven):
 * only what the app calls. Events go to an in-memory client ({@link k0_2}) that keeps and logs
 * them; nothing is sent anywhere.
 */
public final class FirebaseAnalytics {
    private static FirebaseAnalytics instance;

    /** The measurement client the events are handed to. */
    public final k0_2 a_3;

    private FirebaseAnalytics(k0_2 client) {
        this.a_3 = client;
    }

    public static synchronized FirebaseAnalytics getInstance(Context context) {
        if (instance == null) {
            instance = new FirebaseAnalytics(new k0_2());
            instance.a_3.cachedAppId = context.getPackageName();
        }
        return instance;
    }

    /** Event parameter names. */
    public static final class Param {
        public static final String ITEM_ID = "item_id";
        public static final String ITEM_NAME = "item_name";
        public static final String CONTENT_TYPE = "content_type";

        private Param() {
        }
    }
}
