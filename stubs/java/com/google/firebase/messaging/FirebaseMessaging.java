// Stand-in for Firebase Cloud Messaging (no registry serves it here): topic subscriptions are kept and logged.
package com.google.firebase.messaging;

import android.util.Log;

import java.util.LinkedHashSet;
import java.util.Set;

public class FirebaseMessaging {
    private static final FirebaseMessaging instance = new FirebaseMessaging();

    /** The topics subscribed to. */
    public final Set<String> topics = new LinkedHashSet<>();

    public static FirebaseMessaging getInstance() {
        return instance;
    }

    /**
     * Returns nothing here; Firebase returns a Task.
     */
    public void subscribeToTopic(String topic) {
        topics.add(topic);
        Log.i("FirebaseMessaging", "subscribe " + topic);
    }

    public void unsubscribeFromTopic(String topic) {
        topics.remove(topic);
        Log.i("FirebaseMessaging", "unsubscribe " + topic);
    }
}
