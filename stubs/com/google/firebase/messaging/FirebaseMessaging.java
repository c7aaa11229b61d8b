// Stand-in for Firebase Cloud Messaging's client: the real one works through Google Play services
// and Google's servers, neither of which is here. Its Tasks are real play-services-tasks Tasks.
package com.google.firebase.messaging;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.UUID;
import java.util.regex.Pattern;

public class FirebaseMessaging {
    private static final Pattern TOPIC_NAME = Pattern.compile("[a-zA-Z0-9-_.~%]{1,900}");
    private static FirebaseMessaging instance;

    private final String token = UUID.randomUUID().toString();

    public static synchronized FirebaseMessaging getInstance() {
        if (instance == null)
            instance = new FirebaseMessaging();
        return instance;
    }

    public Task<String> getToken() {
        return Tasks.forResult(token);
    }

    public Task<Void> subscribeToTopic(String topic) {
        return topicTask(topic);
    }

    public Task<Void> unsubscribeFromTopic(String topic) {
        return topicTask(topic);
    }

    private static Task<Void> topicTask(String topic) {
        if (topic == null || !TOPIC_NAME.matcher(topic).matches())
            return Tasks.forException(new IllegalArgumentException("Invalid topic name: " + topic));
        return Tasks.forResult(null);
    }
}
